/*
 * Restarts the app when the settings manager reports neither a valid license nor a pending
 * activation. It schedules the package's launch intent with the alarm manager 2 seconds ahead,
 * then ends the process.
 */
package com.zallaren.common.tool;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

import app.util.FileLogger;

import com.zallaren.common.ui.ImportExportSettings;

public class ScheduledRestartReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
	    if (!ImportExportSettings.settingsManager.isLicenseValid() && !ImportExportSettings.settingsManager.isActivationPending())
	               restartApp(context);
	}

	private static void restartApp(Context context) {
		FileLogger.logEntering();
		  try{
		Toast.makeText(context, "Restarting in 2 seconds",
				Toast.LENGTH_SHORT).show();
		FileLogger.logInfo ("Restarting " + context.getPackageName() + " in 2 secs");
		// Flushed here because the process exits a few lines later.
		FileLogger.flushBuffer();
		PackageManager packageManager = context.getPackageManager();
		Intent intent = packageManager.getLaunchIntentForPackage(context
				.getPackageName());
		PendingIntent restartIntent = PendingIntent.getActivity(
				context.getApplicationContext(), 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// RTC does not wake the device, so the relaunch fires at the 2000 ms mark or, if the
		// device is asleep, once it wakes.
		alarmManager.set(AlarmManager.RTC,
				System.currentTimeMillis() + 2000, restartIntent);
		System.runFinalization();
		// The alarm is already registered with the system, so it still fires after this process
		// ends.
		System.exit(2);
		  }
          catch(Exception e){
              FileLogger.logError(e);
          }
        FileLogger.logExiting();

	}

}
