/*
 * Bound service whose INixSureLockInterface binder methods carry out Wi-Fi operations on the
 * shared WifiManager. Each method first asks DeviceUtils.isCallerTrusted and, for an untrusted
 * caller, returns without acting, or returns false. The operations are: setLockState removes a
 * saved network, setStartupEnabled turns Wi-Fi on or off, addIncompleteJob connects to a network,
 * disconnect disconnects, isAppAllowed disables a network, requestUnlock reconnects and
 * setAppState enables a network. The int argument is used as the network id.
 */
package com.lordalia;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import app.device.WifiConnector;
import app.util.FileLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Service for managing WiFi. Bound callers that pass the trust check can
 * switch WiFi, connect, disconnect and enable, disable or remove networks.
 */
public class WifiService extends Service {

	/**
	 * Set in onCreate from the application context; the binder methods depend on it, and onCreate
	 * runs before any client can bind.
	 */
	private WifiManager wifiManager;

	// invoked when a client binds to the service
	@Override
	public IBinder onBind(Intent arg0) {
		return serviceBinder;
	}

	// invoked when the service is starting
	@Override
	public void onCreate() {
		super.onCreate();
		if (wifiManager == null)
			wifiManager = (WifiManager) getApplicationContext().getSystemService(
					Context.WIFI_SERVICE);

	}

	private INixSureLockInterface.Stub serviceBinder = new INixSureLockInterface.Stub() {

		@Override
		public void setLockState(int nListType) {
			if (!DeviceUtils.isCallerTrusted(WifiService.this))
				return;
			FileLogger.logInfo("WifiService: Removing Network"); 
			// Disables the network first, then removes it; saveConfiguration writes the changed
			// network list to storage.
			wifiManager.disableNetwork(nListType);
			wifiManager.removeNetwork(nListType);
			wifiManager.saveConfiguration();

		}

		@Override
		public void setStartupEnabled(boolean bState) {
			if (!DeviceUtils.isCallerTrusted(WifiService.this))
				return;
			FileLogger.logInfo("WifiService: Switching Wifi: " + bState); 
			wifiManager.setWifiEnabled(bState);

		}

		@Override
		public void addIncompleteJob(String networkSSID, String networkEncryption, String networkPassword) {
			if (!DeviceUtils.isCallerTrusted(WifiService.this))
				return;
			
	
			FileLogger.logInfo("WifiService: connecting to network"); 

			// A new single-thread executor is made for each call. shutdown lets the queued connect
			// task finish and then ends the thread. The call returns at once and gives the caller
			// no result from the connection.
			ExecutorService connectExecutor = Executors.newFixedThreadPool(1);
			connectExecutor.execute(()-> connectWifi(networkSSID, networkEncryption, networkPassword));
			connectExecutor.shutdown();
			

		}

		private void connectWifi(String networkSSID, String networkEncryption, String networkPassword)
		{
			// The instance is not kept; the work is done by constructing it with these settings.
			new WifiConnector(getApplicationContext(), networkSSID, networkEncryption, networkPassword, "true", "false", "false",null);

		}

		@Override
		public void disconnect() {
			if (!DeviceUtils.isCallerTrusted(WifiService.this))
				return;
			FileLogger.logInfo("WifiService: disconnect"); 
			wifiManager.disconnect();
		}

		@Override
		public boolean isAppAllowed(int nListType) {
			// A trusted caller gets the boolean result of disableNetwork; an untrusted caller gets
			// false.
			if (DeviceUtils.isCallerTrusted(WifiService.this))
			{
				FileLogger.logInfo("WifiService: disabled " + (nListType ));	
				return wifiManager.disableNetwork(nListType);
			}

			
			
			FileLogger.logInfo("WifiService: disableNetwork false"); 
			return false ;
				
		}



		@Override
		public void requestUnlock() {
			if (!DeviceUtils.isCallerTrusted(WifiService.this))
				return;
			FileLogger.logInfo("WifiService: reconnect"); 
			wifiManager.reconnect();

		}

		@Override
		public boolean setAppState(int nListType, boolean bState) {



			// This is logged before the trust check, so untrusted calls are logged as well.
			FileLogger.logInfo("WifiService: enabling network :"+(nListType)); 
			
			
			if(DeviceUtils.isCallerTrusted(WifiService.this))
			{	
				// bState is the second argument of enableNetwork; when true, the system also
				// disables all other configured networks.
				return  wifiManager.enableNetwork(nListType,bState);
			}
				
			return false ;

		}

	};




}
