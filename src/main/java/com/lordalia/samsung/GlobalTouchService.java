/*
 * Covers the screen with a full-size, translucent, non-focusable overlay in the system-error
 * window layer. It uses the first touch-down on that overlay to decide whether screen coordinates
 * need scaling down. A touch within 5 pixels of the centre on either axis, taken from
 * RotationHolder.rotationInfo's default size, stores "not required" through ScaleDownSettings; any
 * other touch stores "required". The service then stops itself, and onDestroy removes the overlay
 * and ends the remote session.
 */
package com.lordalia.samsung;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import app.util.FileLogger;

import com.samsung.capturescreenedm.remotecontrol.RsupportHelper;

import calibration.ScaleDownSettings;

import app.services.RotationHolder;

public class GlobalTouchService extends Service implements View.OnTouchListener {

    private LinearLayout touchView;

    private WindowManager windowManager;

    /**
     * Set once the overlay is added and cleared after the first touch-down, so only one touch is
     * measured.
     */
    private boolean calibrating = false;

    private static Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        touchView = new LinearLayout(this);
        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        touchView.setLayoutParams(layoutParams);
        touchView.setOnTouchListener(this);

        windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);

        // This window type draws above ordinary app windows, which lets the overlay catch a touch
        // anywhere on screen.
        int type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;

        WindowManager.LayoutParams calibrationParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

        calibrationParams.gravity = Gravity.TOP | Gravity.LEFT;

        windowManager.addView(touchView, calibrationParams);
        calibrating = true;

        FileLogger.logInfo("Adding click calibration view");
    }

    @Override
    public void onDestroy() {
        if (windowManager != null) {
            if (touchView != null) {
                windowManager.removeView(touchView);
            }
            FileLogger.logInfo("Removing click calibration view");
        }
        RsupportHelper.stopRemoteSession();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN && calibrating) {
            FileLogger.logInfo("Click Calibration :" + event.getAction() + "\t X :" + event.getX() + "\t Y :" + event.getY());
            float x = event.getX();
            float y = event.getY();
            // Matching either axis is enough. For example, with a defaultWidth of 1080 and x at
            // 537, 540 − 537 = 3, which is within 5, so no scaling is needed. When rotationInfo is
            // null, scale-down is always marked as required.
            if (RotationHolder.rotationInfo != null && (Math.abs(Math.round(RotationHolder.rotationInfo.defaultWidth / 2 - x)) <= 5 || Math.abs(Math.round(RotationHolder.rotationInfo.defaultHeight / 2 - y)) <= 5)) {
                ScaleDownSettings.setScaleDownRequired(getApplicationContext(), false);
            } else {
                ScaleDownSettings.setScaleDownRequired(getApplicationContext(), true);
            }

            calibrating = false;

            FileLogger.logInfo("ScaleDownRequires :" + ScaleDownSettings.isScaleDownRequired(getApplicationContext()));
            stopSelf();
        }


        // Returning true consumes every event, so touches do not reach the windows beneath while
        // the overlay is present.
        return true;
    }

}
