/*
 * Owns the long-poll thread for the app and restarts it when it stops. One shared instance from
 * getInstance acts as LongPollThread's TaskControl: it supplies the timeout and receives
 * onPollStopped. onPollStopped reconnects unless disconnect2 has marked the instance stopped. The
 * static lock serializes getInstance, connect, disconnect2 and both connectivity callbacks.
 * connect will not start a thread beside a live one and instead tries again after 60 s on a shared
 * daemon timer.
 */
package app.jobs;

import app.util.FileLogger;

import com.lordalia.NixService;

import java.util.Timer;
import java.util.TimerTask;

import wear.util.WearLog;

public class PersistentConnection implements TaskControl {

    private static PersistentConnection instance;

    private LongPollThread poll;
    private final String serverUrl;
    private int retryTimeout;
    private boolean stopped = false;
    private static final Object lock = new Object();
    /**
     * A daemon timer never keeps the process alive. One timer serves every instance.
     */
    private static final Timer retryTimer = new Timer("PersistentConnectionRetry", true);

    /**
     * Returns the object representing a persistent connection
     * to the Nix server.
     */
    public static PersistentConnection getInstance(final String serverUrl, final int retryTimeout) {
        FileLogger.logInfo("#Persistent Connection getInstance()... " + serverUrl);
        synchronized (lock) {
            // A stopped instance is replaced, so a caller after disconnect2 gets a fresh one with
            // the new URL and timeout. Otherwise the arguments are ignored.
            if (instance == null || instance.stopped) {
                instance = new PersistentConnection(serverUrl, retryTimeout);
                instance.stopped = false;
            } else {
                WearLog.debugWarn("Not creating new object....");
            }
            return instance;
        }
    }

    public static void onConnectivityGained() {
        synchronized (lock) {
            FileLogger.logInfo("Connectivity Gained. Reconnecting now...");
            // Forwarded only to a live, running thread of an instance that is not stopped.
            if (instance != null && instance.poll != null && !instance.stopped && instance.poll.isAlive() && instance.poll.isRunning()) {
                instance.poll.onConnectivityGained();
            }
            WearLog.debugEnd();
        }
    }

    @Override
    public void onPollStopped() {
        synchronized (lock) {
            WearLog.debugStart();
            // The singleton is cleared only if it is still this object, so a newer instance
            // created meanwhile survives.
            if (stopped) {
                if (instance == this) instance = null;
                WearLog.debugInfo("Thread stop is confirmed....");
            } else if (instance != null) {
                WearLog.debugInfo("Something happened... retrying...");
                // Reconnects the current singleton, which may be a different object from this one.
                instance.connect();
            }
            WearLog.debugEnd();
        }
    }

    @Override
    public int getTimeoutMs() {

        // LongPollThread uses this for its connect and read timeouts on each cycle, so a
        // setRetryTimeout change applies from the next cycle.
        return retryTimeout;

    }

    private PersistentConnection(final String serverUrl, final int retryTimeout) {
        synchronized (lock) {
            this.serverUrl = serverUrl;
            this.retryTimeout = retryTimeout;

        }
    }

    public void connect() {
        FileLogger.logInfo("#Persistent Connection 2 connect()... " + serverUrl);
        synchronized (lock) {
            WearLog.debugStart();
            // A second poll thread is never started beside an active one. Instead, `onPollStopped` is
            // retried after 60 s. A new thread starts only once `NixService` has started.
            if (poll != null && (poll.isRunning() || poll.isAlive())) {
                FileLogger.logWarning("Did not start Long Polling because a long poll connection is already active");
                retryTimer.schedule(new TimerTask() {
                    public void run() {
                        try {
                            onPollStopped();
                        } catch (Throwable t) { // a task that throws would cancel the shared timer
                            FileLogger.logError(t);
                        }
                    }
                }, 60000);
            } else if (NixService.isNixStarted) {
                // LongPollThread's constructor stops whichever poll thread is still registered as
                // current.
                poll = new LongPollThread(this);
                poll.setName("LongPollThread");
                FileLogger.logInfo("Starting Long poll....");
                poll.startPolling(serverUrl);
            }
            WearLog.debugEnd();
        }
    }

    public void disconnect2() {
        FileLogger.logInfo("#Persistent Connection 3 disconnect()... " + serverUrl);
        synchronized (lock) {
            FileLogger.logEntering();
            // Set before stopping the thread so its later `onPollStopped` clears the singleton instead of
            // reconnecting.
            stopped = true;
            if (poll != null) {
                FileLogger.logInfo("Stopping Long poll....");
                poll.stopPolling();
            }
            FileLogger.logExiting();
        }
    }


    public LongPollThread getPollThread(){
        return poll;
    }

    public void setRetryTimeout(int retryTimeout){
        this.retryTimeout = retryTimeout;
    }

}
