package com.lordalia.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.device.AppListManager;
import app.monitor.AppWatchDog;

/**
 * Pauses the app watchdog while the screen is off and starts it again, with the current lists,
 * when the screen comes on.
 */
public class WatchDogScreenOnOffRecevier extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            AppWatchDog.terminateWatch(true);
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            AppListManager.refresh();
        }
    }
}
