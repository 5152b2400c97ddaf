/*
 * Receives geofence transition events and turns enter and exit transitions into delayed jobs.
 * Error events are logged and dropped. An enter or exit calls scheduleJob unless that same job has
 * already run (status 3 or 4). scheduleJob reads the fencing config from its stored JSON, records
 * a status and an absolute due time in NixSettings, and arms a one-shot alarm. When the alarm
 * fires, GeoFenceBroadcastReciever reads that status, runs the job and sets the status to 3 or 4.
 */
package com.lordalia.geofencing;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.util.AndroidUtils;
import app.util.FileLogger;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.gson.Gson;
import com.lordalia.NixService;
import com.lordalia.NixSettings;
import com.lordalia.R;

import java.util.Calendar;

import app.geofence.GeofenceErrors;

import app.geofence.model.GeofenceConfig;

public class GeofenceTransitionsIntentService extends IntentService {
	
	public GeofenceTransitionsIntentService() {
		super("GeofenceTransitionsIS");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
		// Handle Error
		if (geofencingEvent.hasError()) {
			String errorMessage = GeofenceErrors.getErrorMessage(this, geofencingEvent.getErrorCode());
			Log.e("GeofenceTransitionsIS", errorMessage);
			return;
		}
		int geofenceTransition = geofencingEvent.getGeofenceTransition();
		if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
			// Status 3 means the enter job already ran, so a repeated enter is ignored. After an
			// exit has run (status 4), a new enter can still be scheduled.
			if(NixSettings.getGeoFenceJobStatus() != 3) {
				scheduleJob(true);
			}
		} else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
			if(NixSettings.getGeoFenceJobStatus() != 4) {
				scheduleJob(false);
			}
		} else {
			// other type / invalid geo fence transition
			Log.e("GeofenceTransitionsIS", getString(R.string.geofence_transition_invalid_type, geofenceTransition));
		}
	}

	/**
	 * Schedules the enter or exit geofence job after its configured delay and sets an
	 * alarm that triggers GeoFenceBroadcastReciever at that time.
	 * Job status: 1 = enter scheduled, 2 = exit scheduled, 3 = enter executed, 4 = exit executed.
	 */
	private void scheduleJob(boolean isEnteringJob) {
		FileLogger.logEntering();
		// With no service handler nothing is scheduled and the status is left unchanged.
		if (NixService.handler != null) {
			GeofenceConfig fencingData = null;
			String jobJson = NixSettings.getFencingJobJson();
			
			// A blank or missing config leaves fencingData null, which takes the disabled branch.
			if (!AndroidUtils.isBlank(jobJson)) {
				fencingData = new Gson().fromJson(jobJson, GeofenceConfig.class);
			}
			
			if (fencingData != null && fencingData.enabled) {
				// The same job is already pending, so its earlier due time is kept and repeated
				// events do not push it back. The alarm below is still re-armed for that stored
				// time.
				if ((NixSettings.getGeoFenceJobStatus() == 1 && isEnteringJob) ||
					(NixSettings.getGeoFenceJobStatus() == 2 && !isEnteringJob)) {
					//do nothing job is on
				}
				else {
					if (isEnteringJob) {
						NixSettings.setGeoFenceJobStatus(1);
					}
					else {
						NixSettings.setGeoFenceJobStatus(2);
					}
					
					// Example: enterDelayMinutes = 5 gives 5 * 60 * 1000 = 300000 ms. Negative
					// values are clamped to 0 so the job is due now.
					long delayTimeInMs = (isEnteringJob ? fencingData.enterDelayMinutes : fencingData.exitDelayMinutes) * 60 * 1000;
					if (delayTimeInMs < 0) {
						delayTimeInMs = 0;
					}
					
					// Stored as an absolute wall-clock time, not a delay. The receiver resets it
					// to 0 after the job runs.
					NixSettings.setGeoFenceJobDelayInMs(Calendar.getInstance().getTimeInMillis() + delayTimeInMs);
					FileLogger.logInfo("#GeoFence  GeoFencing jobs will be applied after "+delayTimeInMs+" millsecs Entering "+isEnteringJob);
				}
				FileLogger.logInfo("entered for alarm to trigger for time "+isEnteringJob);
				Intent i = new Intent(this, GeoFenceBroadcastReciever.class);
				int requestCode = 141;
				// A fixed request code together with FLAG_CANCEL_CURRENT replaces any earlier
				// alarm intent. So switching from enter to exit cancels the pending enter alarm.
				PendingIntent servicePendingIntent = PendingIntent.getBroadcast(getApplicationContext(),
						requestCode,
						i,
						PendingIntent.FLAG_CANCEL_CURRENT);

				AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				// RTC uses wall-clock time and does not wake the device. A due time already in the
				// past fires right away.
				alarmMgr.set(AlarmManager.RTC, NixSettings.getGeoFenceJobDelayInMs(), servicePendingIntent);
				
			}
			else {
				FileLogger.logInfo("#GeoFence  GeoFencing is disabled No job will be applied");
			}
		}
		FileLogger.logExiting();
	}
}
