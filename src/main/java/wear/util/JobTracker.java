package wear.util;

/**
 * Records the running file-job threads in AppConstants.store; each DownloadThread reports its
 * start and end from its own thread.
 */
public class JobTracker {

    public static final JobTracker instance = new JobTracker();

    public void jobStarted() {
        AppConstants.store.register();
    }

    public void jobFinished() {
        AppConstants.store.unregister();
    }
}
