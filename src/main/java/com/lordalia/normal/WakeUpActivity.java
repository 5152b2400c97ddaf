/*
 * Wakes the device: it sets window flags to turn the screen on and show over the lock screen,
 * acquires a bright-screen wake lock that causes a wakeup, then finishes at once. Each step has
 * its own try block, so a failure setting the window flags does not stop the wake lock. Failures
 * are sent to RemoteLogger.
 */
package com.lordalia.normal;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.WindowManager;

import app.device2.RemoteLogger;

/**
 * Handles Wakeup of Device
 *
 */
public class WakeUpActivity extends Activity {

    PowerManager.WakeLock wakeLock;

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        } catch (Exception e) {
            RemoteLogger.logException(e);
        }


        try {
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "tag:TAG");
            // The timeout is in milliseconds, so the lock releases itself after 10 ms. The
            // activity finishes right after acquiring it.
            wakeLock.acquire(10L);
            finish();
        } catch (Exception e) {
            RemoteLogger.logException(e);
        }
    }
}
