/*
 * Holds a shared FIFO of RequestData. enqueue appends under the class lock and notifies the
 * dispatcher's listeners, while startWorker starts a new JobProcessor on each call.
 */
package app.device;

import java.util.LinkedList;

import com.lordalia.JobProcessor;

public class EventQueue {
    public static final LinkedList<RequestData> queue = new LinkedList<RequestData>();
    public static boolean running = false;
    public static final EventDispatcher dispatcher = new EventDispatcher();

    public static synchronized void enqueue(RequestData entry) {
        queue.addLast(entry);
        dispatcher.notifyListeners();
    }

    public static void startWorker() {
        JobProcessor job = new JobProcessor();
        job.start();
    }
}
