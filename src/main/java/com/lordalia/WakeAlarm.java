/*
 * Broadcast receiver that, on each alarm, checks whether NixService's long-poll thread is running.
 * If the task, its thread or the thread's life is missing, it restarts the service through
 * DeviceUtils. Static counters track wakes and restarts for the log.
 */
package com.lordalia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.jobs.PersistentConnection;
import app.util.FileLogger;

public class WakeAlarm extends BroadcastReceiver {
	public static int serviceRestartCount = 0;
	public static int wakeCount = 0;

	public static void restartNixService(Context context, Intent intent) {
		@SuppressWarnings("unused")
		Intent i = new Intent(context, NixService.class);
		FileLogger.logInfo("Starting the NixService again from wakealarm");

		DeviceUtils.startNixService();

		FileLogger.logInfo("OnServiceKilled execution no: " + serviceRestartCount);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		FileLogger.logInfo("OnRecive of WakeAlarm call no:" + wakeCount);
		wakeCount++;
		PersistentConnection task = NixService.longPollTask;
		// A null task, a null thread or a finished thread all count as dead and lead to a restart.
		if (task != null && task.getPollThread() != null && task.getPollThread().isAlive())
			return;
		// If the thread is dead or not even started
		FileLogger.logInfo("Long Poll connection  thread is either not alive or null");
		restartNixService(context, intent);
		serviceRestartCount++;
		FileLogger.logInfo("OnServiceKilled call no: " + serviceRestartCount);

	}
}
