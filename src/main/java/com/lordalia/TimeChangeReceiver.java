package com.lordalia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.FileLogger;

/**
 * Notes that the clock, date or time zone was changed, so a jump in the clock is not taken for a
 * reboot.
 */
public class TimeChangeReceiver extends BroadcastReceiver {

    public static volatile boolean timeChanged;

    @Override
    public void onReceive(Context context, Intent intent) {
        timeChanged = true;
        FileLogger.logInfo("Time changed: " + intent.getAction());
    }
}
