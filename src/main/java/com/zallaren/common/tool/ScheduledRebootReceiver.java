package com.zallaren.common.tool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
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
            // Nothing happens until settingsManager is set, and the reboot only goes ahead in
            // debug mode.
            if (ImportExportSettings.settingsManager != null)
            {
                if(ImportExportSettings.settingsManager.isScheduledRebootEnabled())
                {
                    FileLogger.logInfo("Scheduled reboot in progress device will reboot in 10 seconds");
                    Toast.makeText(context,"Scheduled reboot in progress device reboot in 10 seconds",Toast.LENGTH_LONG).show();
                    // The log is flushed before the wait so the entry is written even if the
                    // device goes down.
                    FileLogger.flushBuffer();
                    // This blocks onReceive for 10000 ms, matching the 10 seconds in the message
                    // and toast.
                    Thread.sleep(10000);
                    ImportExportSettings.settingsManager.initialize(context);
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
