/*
 * Reacts to a broadcast by initializing settings and scheduling a NixService restart two seconds
 * later. When the intent's data string contains this app's package name, it also marks the install
 * complete. If an update record is stored, it queues a job acknowledgement and a success log, then
 * clears that record.
 */
package com.lordalia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import app.jobs.QueuedJob;
import com.lordalia.capture.Logger;

public class OnUpgradeReciever extends BroadcastReceiver {
	private Handler handler; 
	private final ServiceRestarter restartTask = new ServiceRestarter();
	Context context = null;

	/**
	 * Besides starting the service, this sets the device registered flag.
	 */
	private class ServiceRestarter implements Runnable {
		@Override
		public void run() {
			Intent intent = new Intent(NixSettings.appContext,
					NixService.class); 
			
			NixSettings.appContext.startService(intent);
			NixSettings.setDeviceRegistered(true);
			Log.i("OnUpgradeReciever", "****** Service restarted after upgrade ******");
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		NixSettings.initialize2(context);
		handler = new Handler();
		// The restart is posted on every broadcast, including ones whose data does not name this
		// package.
		this.handler.postDelayed(this.restartTask, 2 * 1000);

		if (intent != null
				&& !DeviceUtils.isBlank(intent.getDataString())
				&& intent.getDataString().contains(context.getPackageName())) {
			Logger.logInfo("Nix Updated succesfully");
			NixService.setupHandler();
			String data = NixSettings.getNixUpdate();

			if (NixSettings.instance == null)
				NixSettings.instance = new NixSettings(
						NixSettings.appContext, "NixSettings.xml"); 

			if (!NixSettings.instance.isInstallComplete()) {
				NixSettings.instance.setInstallComplete(true);
			}

			if (!DeviceUtils.isBlank(data)) {
				// The first two comma-separated fields of the stored record become the
				// acknowledgement's arguments.
				String[] downlaod = data.split(",");				
								
				String xmlInfo = NixXmlMessages.buildJobAckMessage(downlaod[0],
						downlaod[1], true);

				QueuedJob jobAck = new QueuedJob(xmlInfo, "DOWNLOADMSG",
						Beverage.WINE);

				jobAck.send(null);

				String logInfo = NixSettings.getDeviceName() + ": Installation successfull.";

				xmlInfo = NixXmlMessages.buildLogMessage(logInfo);
				QueuedJob forcestatusJob = new QueuedJob(xmlInfo,
						"DOWNLOADMSG", Beverage.WINE);

				forcestatusJob.send(null);
				// Clearing the record ensures the next upgrade broadcast does not send the same
				// acknowledgement again.
				NixSettings.setNixUpdate("");
			}
		}
	}
}
