/*
 * Runs a scheduled geofence job when its alarm fires. It turns the stored job status into an enter
 * or exit flag and sends that flag to the service handler as message 34. It then marks the job as
 * executed.
 */
package com.lordalia.geofencing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import app.util.FileLogger;

import com.lordalia.NixService;
import com.lordalia.NixSettings;

public class GeoFenceBroadcastReciever extends BroadcastReceiver {
	
	
	@Override 
	public void onReceive(Context context, Intent intent) {
		// job status: 1 = enter scheduled, 2 = exit scheduled, 3 = enter executed, 4 = exit executed
		int jobStatus = NixSettings.getGeoFenceJobStatus();
		// Stays null for status 3, 4 or any other value, so an alarm for a job that already ran
		// does nothing.
		Boolean isEnterIn = null;
		if (jobStatus == 1) {
			isEnterIn = true;
		}
		else if (jobStatus == 2) {
			isEnterIn = false;
		}
		
		if (isEnterIn != null) {
			FileLogger.logInfo("enter for job execution"+"enterIn True if jobIn "+isEnterIn);
			Message messageGps = new Message();
			messageGps.what = 34;
			messageGps.obj = isEnterIn;
			if (NixService.handler != null) {
				// Drops any queued message 34 so that only this enter/exit decision is delivered.
				NixService.handler.removeMessages(34);
				NixService.handler.sendMessage(messageGps);
				// Runs only when the message was sent; with no handler the status stays 1 or 2.
				NixSettings.setGeoFenceJobStatus(isEnterIn ? 3 : 4);
				NixSettings.setGeoFenceJobDelayInMs(0);
			}
		}
	}
	
}
