/*
 * Passes every broadcast this receiver gets to all listeners in a static list, in the order they
 * were registered, without looking at the intent.
 */
package com.lordalia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class WifiBroadCastReceiver extends BroadcastReceiver{


	private static final ArrayList<NetworkChangeListener> listeners=new ArrayList<NetworkChangeListener>();

	public static void registerListener(NetworkChangeListener listener)
	{
		// Duplicates are kept, so a listener added twice is called twice; unregisterListener
		// removes one occurrence at a time.
		listeners.add(listener);
	}

	public static void unregisterListener(NetworkChangeListener listener)
	{
		listeners.remove(listener);
	}




	@Override
	public void onReceive(Context context, Intent intent) 
	{
		for (NetworkChangeListener listener : listeners) {
			listener.onNetworkChanged();
		}

	}

	public interface NetworkChangeListener {
		void onNetworkChanged();
	}



}
