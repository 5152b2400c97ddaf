package app.device;

/**
 * Wakes the job worker when EventQueue gets a job. An event that comes before the worker waits
 * is kept, so none is lost.
 */
public class EventDispatcher {

    private int pending;

    public synchronized void notifyListeners() {
        pending++;
        notifyAll();
    }

    /** Waits up to timeoutMs for an event; true when one came. */
    public synchronized boolean waitForEvent(long timeoutMs) throws InterruptedException {
        if (pending == 0) {
            wait(timeoutMs);
        }
        boolean got = pending > 0;
        pending = 0;
        return got;
    }
}
