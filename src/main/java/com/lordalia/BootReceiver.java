/*
 * Brings device settings into their start state when the broadcast arrives: it initializes
 * settings, zeroes the polling time, schedules reboots, starts the hotspot, clears the
 * reboot-required flag and starts the service if it is enabled. It then launches the configured
 * startup apps on one background thread and sends a "Device Stared." log job on another. Any
 * exception in the receiver's own steps is logged, not rethrown.
 */
package com.lordalia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Message;
import android.util.Base64;

import java.util.List;

import app.device.AppListCodec;
import app.device.WifiConnector;
import app.jobs.QueuedJob;
import threads.ThreadCleaner;
import app.util.FileLogger;
import app.util.PermissionsDatabase;
import wear.util.WearLog;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		WearLog.debugStart();
		try {
			FileLogger.logInfo("***** BootReceiver OnReceive *****");
			if (NixSettings.appContext == null) {
				NixSettings.initialize2(context);
			}
			NixSettings.setPeriodicPollingTime(0L);
			ScheduledRebootSettings.scheduleReboots();
			WifiConnector.startHotspot();
			NixSettings.setRebootRequired(String.valueOf(false));
			NixSettings.initialize2(context);
			FileLogger.logInfo("About to start Service");
			DeviceUtils.startServiceIfEnabled(context);
			FileLogger.logInfo("Service Started");

			BootThread bt = new BootThread();
			bt.start();
			FileLogger.logInfo("BootThread Started");
			new Thread(new Runnable() {

				@Override
				public void run() {
					QueuedJob qj = new QueuedJob(NixXmlMessages.buildLogMessage("Device Stared."), "Log",
							Beverage.WINE, false);
					qj.send(null);

				}
			}).start();
			PermissionsDatabase pDB = new PermissionsDatabase();
		}
		catch (Exception ex) {
			FileLogger.logError(ex);
		}
		WearLog.debugEnd();

	}

	/**
	 * Decodes two Base64 lists, startup packages and their delays in seconds, which are matched by
	 * position. For each package it posts message 21 with the package's launch intent to the
	 * service handler after that package's delay; for example, a delay entry "5" posts after 5000
	 * ms.
	 */
	private class BootThread extends Thread {

		@Override
		public void run() {
			FileLogger.logInfo("Boot Thread is Running");
			WearLog.debugStart();
			List<String> startupAppsArray = (List<String>) AppListCodec
					.deserialize(Base64.decode(NixSettings.getStartupAppList(), Base64.DEFAULT));
			List<String> startupAppDelaysArray = (List<String>) AppListCodec.deserialize(Base64.decode(
					NixSettings.getStartupAppDelayList(), Base64.DEFAULT));
			if (startupAppsArray != null) {
				PackageManager pm;
				for (String s : startupAppsArray) {
					pm = NixSettings.appContext.getPackageManager();
					Intent i = pm.getLaunchIntentForPackage(s);
					// Packages with no launch intent are skipped.
					if (i == null) {
						continue;
					}
					if (NixService.handler != null) {
						// indexOf returns the first match, so a package listed twice uses the
						// first entry's delay. A missing or unparsable delay leaves 0.
						int index = startupAppsArray.indexOf(s);
						long startupDelay = 0L;
						if (startupAppDelaysArray != null) {
							try {
								startupDelay = Long.parseLong(startupAppDelaysArray.get(index)) * 1000;
							}
							catch (Exception ex) {
								FileLogger.logInfo(ex.getMessage());
							}
						}
						// Nothing is posted while NixService.handler is null, so those apps are
						// not launched on this run.
						NixService.handler.sendMessageDelayed(
								Message.obtain(NixService.handler, 21, i),
								startupDelay);
					}
				}
			}
			ThreadCleaner.cleanUp();
			WearLog.debugEnd();
		}

	}
}
