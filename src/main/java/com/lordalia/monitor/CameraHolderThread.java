package com.lordalia.monitor;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.os.Build;

import com.lordalia.capture.Logger;

import java.util.Iterator;
import java.util.Vector;

public class CameraHolderThread extends Thread {
	private static Vector<Camera> cameras = new Vector<Camera>();
	private boolean running = true;
	
	private synchronized void acquireCameras() {
		Logger.enter();
		
		if (cameras == null) {
			cameras = new Vector<Camera>(); 
		}
		
		if (Build.VERSION.SDK_INT >= 9) {		
			openAllCameras();		
		} else {
			openSingleCamera();	
		}

		Logger.exit();
	}
	
	@TargetApi(10)
	private void openSingleCamera() {
		Camera c = Camera.open();
		cameras.add(c);
		c.startPreview();
		c.lock();
	}
	
	@TargetApi(9)
	private void openAllCameras() {
		Logger.enter();
		
		// Open all cameras.
		int numberOfCameras = Camera.getNumberOfCameras();			
		for (int i=0; i < numberOfCameras; i++) {
			Camera c;
			try {
				c = Camera.open(i);
				cameras.add(c);
				c.startPreview();
				c.lock();
				
			} catch (RuntimeException e) {
	    		Logger.logError(e);
				throw new RuntimeException("Cannot acquire camera : open");
			}
		}
		
		Logger.exit();
	}

	public void stopMonitoring() {
		Logger.enter();
		
		running = false;
		try {
			this.interrupt();
		} catch (Exception e) {
			//don't care.
    		Logger.logError(e);			
		}		

		Logger.debug("thread stopped");
		Logger.exit();
	}	
	
	public boolean isRunning() {
		return running;
	}
	
	@TargetApi(10)
	public synchronized boolean hasCameraHeld() {		
		try {
			Logger.enter();
			if (cameras == null) {
				cameras = new Vector<Camera>(); 
			}
			
			if (cameras.size() == 0) {
				return false;
			}
			
			Iterator<Camera> i = cameras.iterator();
			while(i.hasNext()) {
				Camera c = i.next();
				try {
					c.lock();
					return true;
				} catch (RuntimeException e) {
		    		Logger.logError(e);
				}
			}
			
			//no camera could be locked, so release them all.
			releaseCameras();
			
		} finally {	
			Logger.exit();
		}
		return false;
	}
	
	public synchronized void releaseCameras() {
		Logger.enter();
		try {
			if (cameras != null) {
				Iterator<Camera> i = cameras.iterator();
				while(i.hasNext()) {
					Camera c = i.next();
					try {
						c.stopPreview();
					} catch (RuntimeException e) {
			    		Logger.logError(e);
					}
					
					try {
						c.unlock();
					} catch (RuntimeException e) {
			    		Logger.logError(e);
					}
					
					try {
						c.release();
					} catch (RuntimeException e) {
			    		Logger.logError(e);
					}
				}
				
				cameras.removeAllElements();
			}
		} finally {
			Logger.exit();
		}
	}
		
	
	@Override
	protected void finalize() throws Throwable {
		releaseCameras();
		cameras = null;
		super.finalize();
	}


	@Override
	public void run() {
		Logger.enter();
		
		//wait after releasing cameras before reacquiring them
		final int failureDelay = 1000;
		
		//retry soon after a failed acquire, otherwise hold the cameras for an hour
		final int shortSleep = 1000;
		final int longSleep = 3600000;
		int sleep = longSleep; 		
		
		while (running) {
			try {
															
				if (hasCameraHeld()) {
					//if somethings wrong, release them.
					releaseCameras();
					Logger.debug("Camera(s) released for reacquiring them.");
					Thread.sleep(failureDelay);
				}					
								
				
				try {
					acquireCameras();
					Logger.debug("Camera(s) acquired.");
					sleep = longSleep;
				} catch (RuntimeException e) {
					sleep = shortSleep;					
					Logger.logError(e);				
				}														
				
				Thread.sleep(sleep);						
					
			} catch (Exception e) {
	    		Logger.logError(e);
			}
		}
		
		//final cleanup.
		releaseCameras();
		
		Logger.exit();
	}
}
