/*
 * Shows a layout as an activity that ignores the back button and consumes every touch, so neither
 * input can close it.
 */
package com.zallaren.common.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import app.util.FileLogger;

import res.LayoutIds;

public class DriverSafetyOverlay extends Activity
{
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.driverSafetyOverlay);
	}
	
	/**
	 * The empty override drops the back press instead of finishing the activity.
	 */
	@Override
	public void onBackPressed(){
	
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
	  // Returning true marks each touch as handled.
	  return true;
	}

	public DriverSafetyOverlay()
	{
		// The handler is created but never stored, so nothing posts to it
		new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	            // Message code 1 finishes the activity, and any exception is logged.
	            if (msg.what == 1)
	                try{
	                	finish();
	                }catch(Exception ex){
	                	FileLogger.logError(ex);
	                }
	        }
	    };
	}
}
