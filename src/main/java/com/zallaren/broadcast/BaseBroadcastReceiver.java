/*
 * Stores the latest context and intent on each broadcast, then hands the receiver itself to the
 * application's broadcast handler as a message instead of doing the work in onReceive, leaving
 * handleReceive for subclasses.
 */
package com.zallaren.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.zallaren.exceptionhandler.ExceptionHandlerApplication;

public abstract class BaseBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Overwritten on every onReceive call, so the getters return the most recent broadcast's
	 * values.
	 */
	private Context context;
	private Intent intent;

	/**
	 * Handles Broadcast Messages 
	 */
	public abstract void handleReceive(Context context, Intent intent);
	
    public Context getContext() {
		return context;
	}
    
    public Intent getIntent() {
		return intent;
	}
    
	 @Override
	public void onReceive(Context context, Intent intent) {
	        
	    this.context = context;
	    this.intent = intent;
        // Passes this receiver to the application's handler for processing
        Message m = new Message();
        // The pair is stored before sending, so whoever reads m.obj sees this broadcast's context
        // and intent.
        m.obj = this;
        ExceptionHandlerApplication.broadcastHandler.sendMessage(m);
	}
}
