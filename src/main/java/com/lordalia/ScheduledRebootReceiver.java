/*
 * Receives the weekly reboot alarms and acts only when scheduled reboot is still enabled and the
 * current hour and minute equal the stored time. It then shows a notice and, 10 seconds later on
 * the main thread, calls stopMonitoring on the service provider.
 */
package com.lordalia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import app.util.FileLogger;

import java.util.Calendar;

public class ScheduledRebootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        FileLogger.logEntering();

        try {
            // When settings are not loaded, the broadcast is ignored without any log entry.
            if (NixSettings.instance != null) {
                if (NixSettings.instance.isScheduledRebootEnabled()) {
                    Calendar calendar = Calendar.getInstance();

                    // The time is stored as hours*100+minutes, so 1430 gives hour 14 and minute
                    // 30. An alarm delivered in any other minute does nothing.
                    if (calendar.get(Calendar.HOUR_OF_DAY) == (NixSettings.instance.getScheduledRebootTime() / 100) && calendar.get(Calendar.MINUTE) == (NixSettings.instance.getScheduledRebootTime() % 100)) {
                        FileLogger.logInfo("Scheduled reboot in progress device will reboot in 10 seconds");
                        Toast.makeText(context, "Scheduled reboot in progress device reboot in 10 seconds", Toast.LENGTH_LONG).show();
                        // The log is flushed before the 10-second wait, so the entry is written
                        // before stopMonitoring runs. The wait runs on the main looper, not in
                        // onReceive, so the toast shows and the broadcast returns at once.
                        FileLogger.flushBuffer();
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                NixApplication.getServiceProvider(NixSettings.appContext).stopMonitoring();
                            }
                        }, 10000);
                    }
                } else {
                    FileLogger.logInfo("Scheduled reboot not enabled");
                }
            }
        } catch (Exception ex) {
            // Exceptions are logged so that onReceive still returns normally.
            FileLogger.logError(ex);
        }

        FileLogger.logExiting();
    }
}
