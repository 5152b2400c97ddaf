package app.monitor;

import android.content.Intent;

import app.util.FileLogger;

import com.lordalia.NixSettings;

import wear.util.WearLog;

/**
 * On the first run this starts the camera thread. On later runs, if no camera can be locked, it
 * sends the user to the home screen.
 */
public class CameraWatchTask extends GuardedTask {
    private static CameraHolder cameraThread = null;

    public static void stopCameraThread() {
        WearLog.debugStart();
        try {
            if (cameraThread != null) {
                // Releasing on the calling thread frees the cameras at once, even while the holder
                // thread is still asleep.
                cameraThread.releaseCameras();
                cameraThread.requestStop();//stop the thread
                cameraThread = null;
            }
        } catch (Exception e) {
            FileLogger.logError(e);
        }
        WearLog.debugEnd();
    }

    /**
     * Do whatever needs to be done at this time interval
     */
    @Override
    protected void perform() {
        WearLog.debugStart();
        if (cameraThread == null) {
            cameraThread = new CameraHolder();//create a thread for locking the camera
            cameraThread.start();
        } else {
            if (!cameraThread.tryLockCamera()) {
                //no camera could be locked => bring the home screen to the front
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                // Starting an activity from a context that is not an Activity requires
                // FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                NixSettings.appContext.startActivity(intent);
            } else {
                WearLog.debugInfo("Thread is already running");
            }
        }
        WearLog.debugEnd();
    }
}
