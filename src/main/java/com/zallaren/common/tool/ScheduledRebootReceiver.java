package com.zallaren.common.tool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import app.util.FileLogger;

import com.zallaren.common.ui.ImportExportSettings;

/**
 * BroadcastReceiver that handles scheduled reboots
 */
public class ScheduledRebootReceiver extends BroadcastReceiver

{

    @Override
    public void onReceive(Context context, Intent intent)
    {

        FileLogger.logEntering();
        try
        {
            // Nothing happens until settingsManager is set, and the reboot only goes ahead while
            // scheduled reboot is on.
            if (ImportExportSettings.settingsManager != null)
            {
                if(ImportExportSettings.settingsManager.isScheduledRebootEnabled())
                {
                    FileLogger.logInfo("Scheduled reboot in progress device will reboot in 10 seconds");
                    Toast.makeText(context,"Scheduled reboot in progress device reboot in 10 seconds",Toast.LENGTH_LONG).show();
                    // The log is flushed before the wait so the entry is written even if the
                    // device goes down.
                    FileLogger.flushBuffer();
                    // The 10000 ms wait, matching the 10 seconds in the message and toast, runs on
                    // the main looper so that onReceive returns at once.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ImportExportSettings.settingsManager.initialize(context);
                        }
                    }, 10000);
                }
                else{
                    FileLogger.logInfo("Scheduled reboot not enabled");
                }

            }
        }
        catch (Exception e)
        {
            FileLogger.logError(e);
        }
        FileLogger.logExiting();
    }

}
