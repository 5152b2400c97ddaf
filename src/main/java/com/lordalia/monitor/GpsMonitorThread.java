package com.lordalia.monitor;

import com.lordalia.DeviceUtils;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.lordalia.NixSettings;
import com.lordalia.NixApplication;
import com.lordalia.NixService;
import com.lordalia.capture.Logger;

public class GpsMonitorThread extends Thread {	
	private static Boolean gpsAvailable = null;
	private boolean running = true;
	
	public static void resetGpsCache() {
		gpsAvailable = null;
	}
	
	public static boolean checkGpsAvailable() {
		try {
			Context ctx = NixService.instance.getBaseContext();
			if (ctx != null) {			
				LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
				gpsAvailable = (lm != null) && (lm.getProvider(LocationManager.GPS_PROVIDER) != null) &&
										ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
				gpsAvailable = gpsAvailable && NixApplication.getServiceProvider(NixSettings.appContext).isGpsControlEnabled(); 
				return gpsAvailable;
			}
		} catch (Exception e) {
			Logger.logError(e);
		}
		
		return false;
	}
	
	private static boolean hasGps() {
		if (gpsAvailable == null) {
			return checkGpsAvailable();
		} else {
			return gpsAvailable;
		}		
	}
	
	public GpsMonitorThread() {
	}
	
	public void stopThread() {		
		running = false;
		try {
			this.interrupt();
		} catch (Exception e) {
			//don't care.
			Logger.logError(e);			
		}		
		Logger.debug("thread stopped");
	}

	public boolean isRunning() {
		return this.running;
	}
	
	protected void finalize() throws Throwable {
		super.finalize();
	}


	public void run() {
		Logger.enter();
		DeviceUtils.logEvent("Starting Thread: GPSDog");
		while (running) {
			try {

				DeviceUtils.logEvent("GPSDog: hasGPS = " + hasGps());
				if (hasGps()) {
					if(NixSettings.getEnableDisableGps().equalsIgnoreCase("true")){
						NixApplication.getServiceProvider(NixSettings.appContext).setGpsState(1);
					}else if(NixSettings.getEnableDisableGps().equalsIgnoreCase("false")){
						NixApplication.getServiceProvider(NixSettings.appContext).setGpsState(2);
					}
					else {
						running=false; // no GPS setting to apply
					}

					//stop polling on Samsung devices
					if(NixApplication.getServiceProvider(NixSettings.appContext).getManufacturer().equals("samsung")){
						running=false;
					}
				} else {
					//no hardware support
					running = false;	
				}				
				
				Thread.sleep(5 * 1000);
			} catch (Exception e) {
				Logger.logError(e);
			}
		}
		Logger.exit();
		DeviceUtils.logEvent("Stopping Thread: GPSDog");
	}	
}
