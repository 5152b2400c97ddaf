package app.monitor;

import android.annotation.SuppressLint;
import android.hardware.Camera;
import android.os.Build;

import app.util.FileLogger;

import wear.util.WearLog;

import java.util.Vector;

/**
 * Thread that keeps every camera open, previewing and locked, and reopens them every hour. The
 * cameras vector is static, so all instances share one set of handles.
 */
public class CameraHolder extends Thread {
    private boolean running = true;
    //vector to keep references to all the used cameras
    private static Vector<Camera> cameras = new Vector<>();

    /**
     * open all the available cameras
     * */
    @SuppressLint("NewApi")
    private void openCameras() {
        WearLog.debugStart();
        int camerasNumber = Camera.getNumberOfCameras();
        for (int i = 0; i < camerasNumber; i++) {
            try {
                Camera cam = Camera.open(i);//open each camera and get reference
                cameras.add(cam);
                cam.startPreview();//start preview
                cam.lock();//lock the camera so to prevent it access by other apps
            } catch (RuntimeException e) {
                FileLogger.logError(e);
                // Any failure aborts the whole loop. Cameras opened before the failure stay in the
                // vector, so releaseCameras can still free them.
                throw new RuntimeException("Cannot acquire camera : open");
            }
        }
        WearLog.debugEnd();
    }

    /**
     * acquire all the available cameras
     * */
    private synchronized void acquireCameras() {
        WearLog.debugStart();
        // finalize sets the shared vector to null, so it is recreated before use.
        if (cameras == null) {
            cameras = new Vector<Camera>();
        }
        if (Build.VERSION.SDK_INT >= 9) {
            //on newer platforms, we can acquire multiple cameras
            openCameras();
        } else {
            //on older platforms, there's only one camera
            openDefaultCamera();
        }
        WearLog.debugEnd();
    }

    /**
     * open the default camera on the device
     * */
    @SuppressWarnings("deprecation")
    private void openDefaultCamera() {
        Camera c = Camera.open();
        cameras.add(c);
        c.startPreview();
        c.lock();
    }

    /**
     * Tries to lock one of the cameras
     * */
    public synchronized boolean tryLockCamera() {
        WearLog.debugStart();
        try {
            if (cameras == null) {
                cameras = new Vector<Camera>();
            }
            // An empty vector means nothing is held yet. This returns false without releasing
            // anything.
            if (cameras.size() == 0) {
                return false;
            }
            // Returns true as soon as any one camera locks. The remaining cameras are not tried.
            for (Camera c : cameras) {
                try {
                    c.lock();
                    return true;
                } catch (RuntimeException e) {
                    //camera is not available anymore => exception occurs
                    FileLogger.logError(e);
                }
            }
            // No camera could be locked, so all handles are dropped. The next acquireCameras then
            // starts from an empty vector.
            releaseCameras();
            return false;
        } finally {
            WearLog.debugEnd();
        }
    }

    /**
     * Release all the cameras in the vector
     */
    public synchronized void releaseCameras() {
        WearLog.debugStart();
        if (cameras != null) {
            for (Camera c : cameras) {
                // Each step has its own try so that one failure does not skip unlock or release
                // for this camera or the ones after it.
                try {
                    c.stopPreview();//stop the preview
                } catch (RuntimeException e) {
                    FileLogger.logError(e);
                }
                try {
                    c.unlock();//unlock the camera
                } catch (RuntimeException e) {
                    FileLogger.logError(e);
                }
                try {
                    c.release();//release the camera
                } catch (RuntimeException e) {
                    FileLogger.logError(e);
                }
            }
            // Emptying the vector makes a later tryLockCamera return false until the cameras are
            // acquired again.
            cameras.removeAllElements();
        }
        WearLog.debugEnd();
    }

    /**
     * Stop the thread
     */
    public void requestStop() {
        WearLog.debugStart();
        // The flag is cleared before the interrupt so the loop ends once it is woken from its
        // sleep.
        running = false;
        try {
            this.interrupt();
        } catch (Exception e) {
            FileLogger.logError(e);
        }
        WearLog.debugInfo("thread stopped");
        WearLog.debugEnd();
    }

    /**
     * Finalizer
     */
    @Override
    protected void finalize() throws Throwable {
        releaseCameras();
        cameras = null;
        super.finalize();
    }

    /**
     * Code for the thread to be run
     */
    @SuppressLint("NewApi")
    @Override
    public void run() {
        WearLog.debugStart();
        while (running) {
            try {
                if (tryLockCamera()) {
                    //a camera could still be locked => release the cameras before acquiring them again
                    releaseCameras();
                    WearLog.debugInfo("Camera(s) released for reacquiring them.");
                    // After releasing, the thread waits one second before reopening the same
                    // cameras.
                    Thread.sleep(1000);
                }
                try {
                    acquireCameras();//acquire the cameras
                    WearLog.debugInfo("Camera(s) acquired.");
                    // An interrupt from requestStop cuts this hour short.
                    Thread.sleep(60 * 60 * 1000);//wait for an hour

                } catch (RuntimeException e) {
                    //for some reason acquiring the camera failed
                    FileLogger.logError(e);
                    Thread.sleep(1000);//wait for a second, and then make another try
                }
            } catch (Exception e) {
                // InterruptedException from either sleep lands here. The loop then rechecks
                // running.
                FileLogger.logError(e);
            }
        }
        // Cameras are freed on every exit from the loop.
        releaseCameras();//release all the cameras
        WearLog.debugEnd();
    }
}
