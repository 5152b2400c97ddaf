/*
 * Reacts to changes in the device location settings. When location is off, it only logs that fact.
 * Otherwise it logs which providers are active: GPS and network, GPS only, or network only. It
 * then asks the service handler to act on the change by sending message 35 after ten seconds.
 */
package com.lordalia.geofencing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import app.util.FileLogger;

import com.lordalia.NixService;

public class GpsProviderChangeReceiver extends BroadcastReceiver {
	
	
	@Override 
	public void onReceive(Context context, Intent intent) {
		LocationManager manager = null;

		// A missing setting reads as LOCATION_MODE_OFF, which takes the log-only path.
		int gps_location_mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,
				Settings.Secure.LOCATION_MODE_OFF);
		String gps_provider_mode_message = "#GpsProviderChangeReciver GPS TurnedOff";
		if (gps_location_mode == Settings.Secure.LOCATION_MODE_OFF) {
			FileLogger.logInfo(gps_provider_mode_message);
		} else {
			manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

			boolean statusOfGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean networkOfGPS = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			// If neither provider is enabled while the mode is not off, no mode line is logged,
			// but message 35 is still scheduled.
			if (statusOfGPS && networkOfGPS) {
				gps_provider_mode_message = "#GpsProviderChangeReciver  High accuracy. Uses GPS, Wi-Fi, and mobile networks to determine location";// high accuracy
				FileLogger.logInfo(gps_provider_mode_message);
			} else if (statusOfGPS) {
				gps_provider_mode_message = "#GpsProviderChangeReciver  Device only. Uses GPS to determine location";
				FileLogger.logInfo(gps_provider_mode_message);
			} else if (networkOfGPS) {
				gps_provider_mode_message = "#GpsProviderChangeReciver  Battery saving. Uses Wi-Fi and mobile networks to determine location";
				FileLogger.logInfo(gps_provider_mode_message);
			}
			if (NixService.handler != null) {
				// Removing the pending message first merges bursts of changes. Three broadcasts
				// within 10 s give one message, sent 10 s after the last broadcast.
				NixService.handler.removeMessages(35);
				NixService.handler.sendEmptyMessageDelayed(35, 10 * 1000);
			}
		}
	}
}
