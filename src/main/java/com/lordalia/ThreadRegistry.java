/*
 * Tracks running DownloadThread instances so download jobs can be cancelled, or have their
 * notifications shown or hidden, from other code. Threads add and remove themselves. The static
 * helpers work on the shared instance in AppConstants.store and lock the set while iterating it.
 */
package com.lordalia;

import app.util.FileLogger;
import wear.util.AppConstants;
import wear.util.WearLog;

import java.util.HashSet;
import java.util.Set;

public class ThreadRegistry {

    private final Set<DownloadThread> threads;

    public ThreadRegistry() {
        this.threads = new HashSet<DownloadThread>();
    }

    public Set<DownloadThread> getThreads() {
        return threads;
    }

    /**
     * Must be called on the download thread itself, because the current thread is cast to
     * DownloadThread and any other thread type throws ClassCastException.
     */
    public void register() {
        synchronized (this.threads) {
            this.threads.add((DownloadThread) Thread.currentThread());
        }
    }

    public void unregister() {
        synchronized (this.threads) {
            this.threads.remove(Thread.currentThread());
        }
    }

    /**
     * For each key, cancels the first thread whose jobId matches ignoring case, then deletes that
     * key's incomplete job whether or not a thread matched. An exception stops the remaining keys
     * and is only logged.
     */
    public static void stopApps(String[] appKeys) {
        WearLog.debugStart();
        try {
            for (String appKey : appKeys) {
                ThreadRegistry store = AppConstants.store;
                synchronized (store.threads) {
                    if (store != null && store.threads != null && store.threads.size() > 0) {

                        for (DownloadThread downloadThread : store.threads) {
                            if (downloadThread.jobId.equalsIgnoreCase(appKey)) {
                                downloadThread.cancelDownload();
                                break;
                            }
                        }
                    }
                }
                DownloadManagerUtils.deleteIncompleteJob(appKey);
            }
        } catch (Exception ex) {
            FileLogger.logError(ex);
        }
        WearLog.debugEnd();
    }

    /**
     * A true argument shows the progress notification of every registered thread, and false
     * cancels them.
     */
    public static void applyToAll(boolean show) {
        WearLog.debugStart();
        try {

            ThreadRegistry store = AppConstants.store;
            synchronized (store.threads) {
                if (store != null && store.threads != null && store.threads.size() > 0) {

                    for (DownloadThread downloadThread : store.threads) {
                        if (show) {
                            downloadThread.showProgressNotification();
                        } else {
                            downloadThread.cancelNotification(false);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            FileLogger.logError(ex);
        }
        WearLog.debugEnd();
    }

}
