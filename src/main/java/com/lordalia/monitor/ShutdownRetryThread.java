package com.lordalia.monitor;

import android.os.Looper;

import com.lordalia.capture.Logger;

public class ShutdownRetryThread extends Thread {
	private final MonitorService target;
	private int attempt;
	
	public ShutdownRetryThread(MonitorService target) {
		this.target = target;
	}
	
	public void resetAttempts() {
		this.attempt = -1;
	}
	
	public void run() {		
		Logger.enter();
		if (this.target != null) {
			//Prepare a looper for this worker thread if it has none.
			if (Looper.myLooper() == null) {
				Looper.prepare();
			}					
											
			for (attempt = 0; attempt < 3; attempt++) {		
				try {									
					Logger.debug(this.target.getClass().getSimpleName() + " : trying to turn off. Attempt = " + (attempt+1));
					this.target.start();																		
					sleep(3000L);
				} catch (InterruptedException e) {
					Logger.logError(e);
					break;
				} catch (Exception e) {
					Logger.logError(e);
				}
			}
		}
		Logger.exit();	
	}
}
