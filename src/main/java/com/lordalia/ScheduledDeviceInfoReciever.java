/*
 * Runs a chain of one-shot alarms that checks on the service's long-poll connection. scheduleAlarm
 * clears any earlier alarm and sets one for the device-info interval from now. On each alarm,
 * onReceive restarts the service if the poll thread is gone and sends device info when a full
 * interval has passed since the last send. It re-arms the alarm while the app is marked started,
 * and cancelAlarm ends the chain.
 */
package com.lordalia;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import app.util.FileLogger;

public class ScheduledDeviceInfoReciever extends BroadcastReceiver {
	
	public static void cancelAlarm(){
		try{
			// Construct an intent that will execute this receiver
			Intent intent = new Intent(NixApplication.getAppContext(), ScheduledDeviceInfoReciever.class);
			// Request code 144 and this target class must match those in scheduleAlarm, because
			// the alarm manager cancels only a PendingIntent that compares equal to the one it
			// holds.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(NixApplication.getAppContext(), 
				      144, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			AlarmManager alarmManager = (AlarmManager) NixApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);				
			alarmManager.cancel(pendingIntent);
			
		}catch(Throwable tw){
			FileLogger.logError(tw);
		}
	}
	
	public static void scheduleAlarm() {
		try {
			// Cancelling first means repeated calls leave one pending alarm, not several.
			cancelAlarm();
			// Construct an intent that will execute this receiver
			Intent intent = new Intent(NixApplication.getAppContext(), ScheduledDeviceInfoReciever.class);

			// Create a PendingIntent to be triggered when the alarm goes off
			final PendingIntent pIntent = PendingIntent.getBroadcast(NixApplication.getAppContext(), 144, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			AlarmManager alarmManager = (AlarmManager) NixApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);
			
			// RTC does not wake a sleeping device; the alarm is delivered at the next wake after
			// its time. An interval of 900000 ms sets it 15 minutes ahead.
			alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + NixSettings.getDeviceInfoIntervalTime(), pIntent);

		} catch (Throwable tw) {
			FileLogger.logError(tw);
		}
	}

	@Override
	public void onReceive(Context context, Intent arg1) {
		try {
			// When the app is not marked started, the alarm is not re-armed, so the chain ends
			// here.
			if (NixSettings.getIsStarted().equalsIgnoreCase("true")) {
				// Acts only when the long poll thread is missing or dead; the alarm is re-armed
				// either way.
				if (NixService.longPollTask == null || NixService.longPollTask.getPollThread() == null || !NixService.longPollTask.getPollThread().isAlive()) {
					FileLogger.logInfo("ScheduledDeviceInfoReciever: Long Poll connection  thread is either not alive or null");
					WakeAlarm.restartNixService(context, arg1);
					WakeAlarm.serviceRestartCount++;

					// With an interval of 3600000 ms and the last send 3700000 ms ago, the
					// difference meets the interval and device info is requested as message 11
					// with FALSE as its argument.
					if (System.currentTimeMillis() - NixSettings.getLastDeviceInfoSent() >= NixSettings.getDeviceInfoIntervalTime()) {
						FileLogger.logInfo("ScheduledDeviceInfoReciever :sending the scheduled device info");
						Message m = Message.obtain(NixService.handler, 11, Boolean.FALSE);
						NixService.handler.sendMessage(m);
					}
					FileLogger.logInfo("ScheduledDeviceInfoReciever :OnServiceKilled call no: " + WakeAlarm.serviceRestartCount);
				}
				// Re-arming on every delivery is what turns the one-shot alarm into a repeating
				// check.
				scheduleAlarm();
			}

			WakeAlarm.serviceRestartCount++;
		} catch (Throwable tw) {
			// Errors are logged at info level and swallowed, so a failure before scheduleAlarm
			// leaves no alarm set.
			FileLogger.logInfo("ScheduledDeviceInfoReciever :Error while sending device info " + tw);
		}
	}

}
