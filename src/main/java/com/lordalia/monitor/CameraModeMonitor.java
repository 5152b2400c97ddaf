package com.lordalia.monitor;

import android.content.Intent;

import com.lordalia.NixSettings;
import com.lordalia.NixEnums;
import com.lordalia.capture.Logger;

import java.util.Vector;

public class CameraModeMonitor extends MonitorService implements LogListener {	
	private static CameraHolderThread cameraThread;
	public static void stopCameraMonitor() {
		Logger.enter();
		try {
			if (cameraThread != null) {
				cameraThread.releaseCameras();
				cameraThread.stopMonitoring();
				cameraThread = null;
			}
		} catch (Exception e) {
    		Logger.logError(e);
		}
		Logger.exit();		
	}
		
	@Override
	public void onLogLine(String logLine) {
		if (logLine != null) {
			if (logLine.contains("startCameraMode")) {				
				wakeWorker();
			}
		}
	}	

	@Override
	public Vector<LogFilter> getFilters() {
		Vector<LogFilter> filters = new Vector<LogFilter>();
		filters.add(new LogFilter(NixEnums.LogLevel.DEBUG, NixEnums.LogTag.CAMERASERVICE));
		return filters;		
	}


	@Override
	protected void stopWatching() {		
		Logger.enter();
		if (cameraThread != null && cameraThread.isRunning()) {
			cameraThread.stopMonitoring();
			stopCameraMonitor();
			cameraThread = null;
		} else {
			Logger.debug("Thread is not running");
		}
		Logger.exit();
	}

	@Override
	protected void startWatching() {
		Logger.enter();
		if (cameraThread == null) {
			cameraThread = new CameraHolderThread();
			cameraThread.start();
		} else if(!cameraThread.hasCameraHeld()) {			
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			NixSettings.appContext.startActivity(intent);			
		} else {			
			Logger.debug("Thread is already running");
		}		
		Logger.exit();
		
	}

	@Override
	protected boolean isNotRunning() {
		if (cameraThread == null) {						
			//camera holder thread not started yet
			return true;
		} else {			
			return !cameraThread.hasCameraHeld();
		}
	}
	
	@Override
    public boolean isEnabled() {
		return Boolean.parseBoolean(NixSettings.getEnforcePeripheralSettings())	&&
   			   Boolean.parseBoolean(NixSettings.getDisableCamera());
    }
}
