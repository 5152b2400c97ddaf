/*
 * Receives result broadcasts, makes sure the service is started, and reads the uuid, xml, result
 * and err_msg extras. It then passes them to every registered listener on one new background
 * thread.
 */
package com.lordalia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashSet;

import wear.util.WearLog;

public class AppMessageReceiver extends BroadcastReceiver{
	public static interface MessageListener{
		public void onMessage(String uuid, int result, String errMsg, String xml);
	}
	/**
	 * Static, so registrations last beyond each broadcast; listeners equal to one already present
	 * are kept only once.
	 */
	private static final HashSet<MessageListener> listeners = new HashSet<MessageListener>();
	
	public static void registerListener(MessageListener listener){
		listeners.add(listener);
	}
	
	public static void unregisterListener(MessageListener listener){
		listeners.remove(listener);
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		WearLog.debugStart();
		NixService.ensureStarted(context);
		
		Bundle extras = intent.getExtras();
		if(extras != null){
			final String uuid = extras.getString("uuid");
			final String xml = extras.getString("xml");
			final int result = extras.getInt("result");
			// err_msg is read only for a nonzero result, and a missing result reads as 0.
			final String errMsg = result == 0 ? null : extras.getString("err_msg");
			if(listeners.size() > 0){
				// A snapshot array lets listeners register or unregister during delivery without
				// changing this loop.
				final MessageListener[] listenerArray = listeners.toArray(new MessageListener[0]);
				Thread t = new Thread(){
					public void run() {
						for(MessageListener listener : listenerArray){
							listener.onMessage(uuid, result, errMsg, xml);
						}
					};
				};
				t.start();
				WearLog.debugEnd();
			}
		}
	}
}
