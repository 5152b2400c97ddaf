package com.lordalia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.FileLogger;

/**
 * Notes that the device is shutting down or rebooting, so file jobs cut off by it are not
 * reported to the server as finished.
 */
public class RebootReceiver extends BroadcastReceiver {

    public static volatile boolean isShuttingDown;

    @Override
    public void onReceive(Context context, Intent intent) {
        isShuttingDown = true;
        FileLogger.logInfo("Device is shutting down: " + intent.getAction());
    }
}
