/*
 * An overlay service catches one touch anywhere on the screen for calibration. onCreate adds a
 * full-screen, translucent, non-focusable overlay view with this service as its touch listener.
 * onStartCommand builds a TouchEventHandler from the intent extras, starts injection and arms a
 * five-second watchdog, or stops the service if injection fails. The first touch on the overlay
 * feeds its event to the handler, stores any result through CalibrationHelper.setCalibrationResult
 * and stops the service. onDestroy removes the overlay and clears the fields that the watchdog
 * thread checks before it stops the service.
 */
package com.lordalia.ix.calibration;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import app.util.FileLogger;

import remote.touch.CalibrationResult;
import remote.touch.TouchEventHandler;

public class GlobalTouchService extends Service implements View.OnTouchListener {

    private WindowManager windowManager;
    private LinearLayout touchView;
    /**
     * Holds the handler of the latest start command; each start replaces it and onDestroy sets it
     * to null.
     */
    private TouchEventHandler calibration;

    // Stops the service if no calibration click has arrived after five seconds
    private void setWatchdog() {
        // The captured handler lets the watchdog act only if no later start command has replaced
        // it.
        final TouchEventHandler watched = calibration;
        new Thread() {
            @Override
            public void run() {
                try {
                    sleep(5000L);
                    // Both fields are cleared only in onDestroy, so a service already stopped by a
                    // touch is not stopped again. A newer start command replaces calibration, so
                    // an older watchdog leaves the newer calibration running.
                    if ((touchView != null || windowManager != null) && calibration == watched) {
                        FileLogger.logInfo("Remote-Support Samsunox GlobalTouchService setWatchdog - calibration click NOT received. Killing service");
                        stopSelf();
                    }
                } catch (Exception e) {
                    FileLogger.logError(e);
                    // Any exception, including an interrupted sleep, is logged and the interrupt
                    // flag is restored.
                    currentThread().interrupt();
                }
            }
        }.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered, so the service only runs as a started service.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        WindowManager.LayoutParams params;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Without a window manager no overlay is created, and onStartCommand then takes its else
        // branch.
        if (null != windowManager) {
            touchView = new LinearLayout(this);
            final LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            touchView.setLayoutParams(params1);
            touchView.setOnTouchListener(this);
            // Before Android O this system window type is used; from O on, app overlays must use
            // TYPE_APPLICATION_OVERLAY.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                params = new WindowManager.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT
                );
            } else {
                params = new WindowManager.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                        PixelFormat.TRANSLUCENT
                );
            }
            // The overlay is anchored at the top-left, and its full-screen size covers the whole
            // screen.
            params.gravity = Gravity.TOP | Gravity.START;
            windowManager.addView(touchView, params);
            try {
                // The view has not been laid out yet, so the logged size is normally 0 by 0.
                FileLogger.logInfo("GlobalTouchService added View size " + touchView.getWidth() + "*" + touchView.getHeight());
            } catch (Exception e) {
                FileLogger.logError(e);
            }
        }
        FileLogger.logInfo("Remote-Support Samsunox GlobalTouchService onCreate");
    }

    @Override
    public void onDestroy() {
        try {
            FileLogger.logInfo("Remote-Support Samsunox GlobalTouchService onDestroy");
            // The view is removed only while both references exist, and nulling them tells a
            // pending watchdog that the service is already torn down.
            if (windowManager != null && touchView != null) {
                windowManager.removeView(touchView);
                touchView = null;
                windowManager = null;
            }
            calibration = null;
        } catch (Exception e) {
            FileLogger.logError(e);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Both fields are set only by a successful onCreate, so a new handler is built only
            // when the overlay exists.
            if (windowManager != null && touchView != null) {
                calibration = new TouchEventHandler(getApplicationContext(), intent.getExtras());
                if (calibration.startInjection()) {
                    setWatchdog();
                    FileLogger.logInfo("Remote-Support Samsunox GlobalTouchService onStartCommand - injecting calibration");
                } else {
                    FileLogger.logInfo("Remote-Support Samsunox GlobalTouchService onStartCommand - failed");
                    stopSelf();
                }
            } else {
                FileLogger.logInfo("Remote-Support Samsunox GlobalTouchService onStartCommand - ignoring request. Service is already running");
                // No new handler is created here; the watchdog compares against whatever handler
                // is current.
                setWatchdog();
            }

        } catch (Exception e) {
            FileLogger.logError(e);
            stopSelf();
        }
        // The base implementation's return value decides how the system restarts the service.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            if (calibration != null) {
                FileLogger.logInfo("Remote-Support Samsunox GlobalTouchService onTouch - calibration click received");
                // The handler is not cleared here; stopSelf leads to onDestroy, which clears it.
                CalibrationResult calibrationResult = calibration.onTouchEvent(event);
                if (calibrationResult != null) {
                    CalibrationHelper.setCalibrationResult(calibrationResult);
                }
            }
            // Every touch stops the service, whether or not a calibration was active.
            stopSelf();
        } catch (Exception e) {
            FileLogger.logError(e);
            stopSelf();
        }
        return true;
    }
}
