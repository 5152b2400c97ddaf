/*
 * A touch-catching activity waits for one calibration click and then closes. onStart builds a
 * TouchEventHandler from the intent extras and starts injection. If injection starts, a watchdog
 * thread finishes the activity after five seconds unless a touch has taken the handler first. The
 * first touch passes its event to the handler, clears the field, stores any result through
 * CalibrationHelper.setCalibrationResult and finishes. On any exception the activity logs it and
 * finishes.
 */
package com.lordalia.ix.calibration;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.util.FileLogger;

import remote.touch.CalibrationResult;
import remote.touch.TouchEventHandler;

public class GlobalTouchActivity extends AppCompatActivity {

    /**
     * The watchdog thread reads this field while the UI thread writes it, hence volatile; null
     * means no session is waiting for a touch.
     */
    private volatile TouchEventHandler calibration;

    // Closes the activity if no calibration click has arrived after five seconds
    private void setWatchdog() {
        // The handler is captured now so that, five seconds later, an identity check can tell
        // whether this same session is still waiting.
        final TouchEventHandler armedCalibration = calibration;
        new Thread() {
            @Override
            public void run() {
                try {
                    sleep(5000L);
                    // calibration is cleared when a click arrives and replaced on a new onStart,
                    // so this check passes only for the unanswered session it was armed for.
                    if (armedCalibration != null && calibration == armedCalibration) {
                        FileLogger.logInfo("Remote-Support Samsunox GlobalTouchActivity setWatchdog - calibration click NOT received. Killing activity");
                        finish();
                    }
                } catch (Exception e) {
                    FileLogger.logError(e);
                    // Any exception, including an interrupted sleep, is logged and the thread's
                    // interrupt flag is set again.
                    currentThread().interrupt();
                }
            }
        }.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            RelativeLayout layoutView = new RelativeLayout(this);
            // The layout has no children and no listeners, so touches are not consumed by a view
            // and reach the activity's onTouchEvent.
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            layoutView.setLayoutParams(params);
            setContentView(layoutView);

            FileLogger.logInfo("Adding click calibration view");
            // This runs before any layout pass, so the logged width and height are normally 0.
            FileLogger.logInfo("GlobalTouchActivity" + " added View size " + layoutView.getWidth() + "*" + layoutView.getHeight());

        } catch (Exception e) {
            FileLogger.logError(e);
        }
        FileLogger.logInfo("Remote-Support Samsunox GlobalTouchActivity onCreate");
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Each onStart replaces the handler, which makes the watchdog armed by an earlier
            // start see a different object and do nothing.
            calibration = new TouchEventHandler(getApplicationContext(), this.getIntent().getExtras());
            boolean isInjecting = calibration.startInjection();
            String logInfo;
            if (isInjecting) {
                setWatchdog();
                logInfo = "Remote-Support Samsunox GlobalTouchActivity onStartCommand - injecting calibration";
            } else {
                finish();
                logInfo = "Remote-Support Samsunox GlobalTouchActivity onStartCommand - failed";
            }
            FileLogger.logInfo(logInfo);
        } catch (Exception e) {
            FileLogger.logError(e);
            finish();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            if (calibration != null) {
                FileLogger.logInfo("Remote-Support Samsunox GlobalTouchActivity onTouch - calibration click received");
                CalibrationResult calibrationResult = calibration.onTouchEvent(event);
                // The field is cleared before the result is stored, so a late watchdog sees no
                // pending session and a second touch does not reach this handler.
                calibration = null;
                if (calibrationResult != null) {
                    CalibrationHelper.setCalibrationResult(calibrationResult);
                }
            }
            // Any touch ends the activity, even when no session is active.
            finish();
        } catch (Exception e) {
            FileLogger.logError(e);
            finish();
        }
        // Returning true marks every touch as consumed.
        return true;
    }
}
