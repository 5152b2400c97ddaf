/*
 * Reacts to connectivity broadcasts and applies device network rules around them. Each broadcast
 * first refreshes network callbacks, the service and the network receivers through DeviceUtils.
 * When a connected network exists, the receiver stores its name and can drop a Wi-Fi network
 * weaker than the configured minimum security on a background thread. It also notifies
 * PersistentConnection and ThreadCleaner, queues delayed messages on NixService.handler and may
 * run a deferred settings import; when offline it queues a different delayed message. Both
 * branches end in ConnectionSettings.applyNetworkPolicy, and the static helpers turn Bluetooth or
 * Wi-Fi off when settings require it.
 */
package com.lordalia;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Message;

import com.zallaren.common.tool.SettingsStore;
import app.config.SettingsImporter;
import app.jobs.PersistentConnection;
import threads.ThreadCleaner;
import app.util.AndroidUtils;
import app.util.FileLogger;
import wear.util.WearLog;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NetworkStateReceiver extends BroadcastReceiver 
{

	/**
	 * Returns true only when an active network exists and reports connected; any exception from
	 * the service lookup is logged and gives false, and the finally block pairs debugEnd with
	 * debugStart on every path.
	 */
	public static boolean isOnline(Context context) 
	{
		try
		{
			WearLog.debugStart();
			ConnectivityManager cm = (ConnectivityManager)context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			return (netInfo != null && netInfo.isConnected());
		}catch(Exception ex)
		{
			FileLogger.logError(ex);
		}finally
		{
			WearLog.debugEnd();
		}
		return false;
	}
	
	
	/**
	 * A Wi-Fi SSID is returned as WifiManager reports it, without the stripQuotes step used later;
	 * other network types defer to ThreadCleaner. With no active network it returns "Unknown", the
	 * same sentinel onReceive compares the stored last network against.
	 */
	private static String getCurrentNetworkName(Context context)
	{
		NetworkInfo netInfo = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if(netInfo != null)
		{
	        if(netInfo.getType() == ConnectivityManager.TYPE_WIFI)
	        {
	            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	            return wifiManager.getConnectionInfo().getSSID();
	        }else
	        	return ThreadCleaner.getNetworkName();
		}
		else
			return "Unknown";
	}
	
	
	public static void disableBluetooth(){

		try{
			WearLog.debugStart();
			// Both settings must parse as true; Boolean.parseBoolean gives false for null or any
			// other text, so a missing setting leaves Bluetooth alone.
			boolean disableBluetooth = Boolean.parseBoolean(NixSettings.getEnforcePeripheralSettings()) && Boolean.parseBoolean(NixSettings.getDisableBluetooth());
			if (disableBluetooth){
				// A Looper is prepared only for a thread that has none, because Looper.prepare
				// throws if called twice on the same thread.
				if (Looper.myLooper() == null) {
					Looper.prepare();
				}
				BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				if( mBluetoothAdapter.isEnabled() )
					mBluetoothAdapter.disable();
			}
		}catch(Exception e){
			FileLogger.logError(e);
		}
		// Runs after the try, so the debug section is closed even when an exception was logged.
		WearLog.debugEnd();
	}

	public static void disableWifi(){
		try{
			WearLog.debugStart();
			// Uses the same two-flag gate as disableBluetooth, and Wi-Fi is switched off only if
			// it is currently on.
			boolean disableWifi = Boolean.parseBoolean(NixSettings.getEnforcePeripheralSettings()) && Boolean.parseBoolean(NixSettings.getDisableWifi());
			if (disableWifi ){
				Object wifiService = NixSettings.appContext.getSystemService(Context.WIFI_SERVICE);
				if (wifiService != null){
					WifiManager wifiManager = (WifiManager) wifiService;
					if (wifiManager.isWifiEnabled()){
						wifiManager.setWifiEnabled(false);
					}
				}
			}

		}catch(Exception e){ 
			FileLogger.logError(e);

		}
		WearLog.debugEnd();

	}
	
	/**
	 * Called for each connectivity broadcast; any exception is logged and skips the remaining
	 * steps, including applyNetworkPolicy.
	 */
	@Override
	public void onReceive(final Context context, Intent intent) {
		try
		{
			FileLogger.logInfo("Connectivity Changed:" + intent.getAction());
			DeviceUtils.manageNetworkCallback(context);
			DeviceUtils.startServiceIfEnabled(context);
			DeviceUtils.startNetworkReceivers();
		
			if(isOnline(context) )
			{
				final String networkName = getCurrentNetworkName(context);
				FileLogger.logInfo("Connectivity Gained! Network = " + networkName);
				// A value of 0 disables the check; other values are compared with
				// AndroidUtils.getSecurityType for each configured network.
				final int minNetworkSett = SettingsStore.getMinimumWifiSecurity();
				// A minimum of 0 turns the security check off. The check also waits until
				// NixSettings reports started.
				if(minNetworkSett != 0 && NixSettings.isStarted())
				{
					// Drop the current Wi-Fi network if it is weaker than the minimum security and fall back to a compliant one
					new Thread(new Runnable() {
						
						// The active network is read again because this runs later on its own
						// thread; only a Wi-Fi connection is checked.
						@Override
						public void run() {
							NetworkInfo activeNetwork = 
									((ConnectivityManager)(NixApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE))).getActiveNetworkInfo();
							
							if(activeNetwork != null)
							{
								if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) 
								{
									WifiManager wm = (WifiManager) NixApplication.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
									// Quotes are stripped so the current SSID can be compared with
									// the stripped SSIDs of configured networks.
									final String currentSSID = AndroidUtils.stripQuotes(wm.getConnectionInfo().getSSID());
								
									List<WifiConfiguration> configuredWifiNw =  wm.getConfiguredNetworks();
									if (configuredWifiNw != null) {
										
										// Highest priority first, then by network id
										Collections.sort(configuredWifiNw,
												new Comparator<WifiConfiguration>() {
													@Override
													public int compare(WifiConfiguration a, WifiConfiguration b) {
														// Example: priorities 5 and 2 put the 5 first; two
														// networks of priority 3 with ids 7 and 4 put id 4
														// first.
														if (a.priority < b.priority) {
															return 1;
														} else if (a.priority > b.priority) {
															return -1;
														} else {
															if (a.networkId < b.networkId) {
																return -1;
															} else if (a.networkId > b.networkId) {
																return 1;
															}
															return 0;
														}
													}
												});
									}
									
										
									if (configuredWifiNw == null)
										return;
									// Set once the current network has been dropped; after that
									// the first branch can no longer end the loop.
									boolean currentNetworkQuarantined = false;
									for (WifiConfiguration i : configuredWifiNw) {
										int currentWifSec = AndroidUtils.getSecurityType(i);
										final String ssid = AndroidUtils.stripQuotes(i.SSID);
										// If the current network is met first and meets the
										// minimum, nothing needs to change.
										if(!currentNetworkQuarantined && (currentSSID.equals(ssid) && currentWifSec >=minNetworkSett) )
										{
											break;
										}
										else if( currentWifSec < minNetworkSett && currentSSID.equals(ssid))
										{
											// Disconnects, disables and saves the weaker current
											// network, then keeps scanning for a replacement.
											wm.disconnect();
											wm.disableNetwork(i.networkId);
											i.status = WifiConfiguration.Status.DISABLED;
											wm.updateNetwork(i);
											currentNetworkQuarantined = true;
											FileLogger.logWarning("MinimumWifiSecurity => Disabling network - " + wm.getConnectionInfo().getSSID());
										}
										else if (wm.getConnectionInfo().getNetworkId() == -1 && minNetworkSett <= currentWifSec ){
											wm.enableNetwork(i.networkId, true);
											break;
										}
									}
									
									// Requests a reconnect if the device still has no network id
									// after the scan.
									if( wm.getConnectionInfo().getNetworkId() == -1 )
										wm.reconnect();

									try {
										// Waits 2.5 seconds for the connection attempt before
										// re-enabling other networks.
										Thread.sleep(2500);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}

									if(currentNetworkQuarantined){	
										for (WifiConfiguration i : configuredWifiNw) {
											int currentWifSec = AndroidUtils.getSecurityType(i);
											if(currentWifSec >=minNetworkSett)
											{
												// Re-enables each compliant network without
												// disabling others, undoing the disableOthers effect
												// while weaker ones stay disabled.
												wm.enableNetwork(i.networkId,false);
											}

										}
									}
								}
							}
						}
					}).start();
					
				}
				// The stored name is rewritten when it differs from networkName or still holds the
				// "Unknown" sentinel.
				if(NixSettings.getLastConnectedNetwork().equals("Unknown") || !NixSettings.getLastConnectedNetwork().equals(networkName))
				{
					NixSettings.setLastConnectedNetwork(networkName);
				}				
				
				PersistentConnection.onConnectivityGained();
				ThreadCleaner.onConnected();
				
				if(NixService.handler != null)
				{
					// Each message is removed before sending, so repeated broadcasts leave at most
					// one pending per code and restart its delay; the obtained message is not yet
					// queued and survives the removal.
					Message reinitMsg = Message.obtain(NixService.handler, 42);
					NixService.handler.removeMessages(42);
					NixService.handler.sendMessageDelayed(reinitMsg,5000);
					
					Message msg = Message.obtain(NixService.handler,37);
					NixService.handler.removeMessages(37);
					NixService.handler.sendMessageDelayed(msg, 20000);
					
					// This third message is queued only while the app is not in the foreground.
					if(!DeviceUtils.isAppInForeground()){

						Message forceUpdate = Message.obtain(NixService.handler, 68);
						NixService.handler.removeMessages(68);
						NixService.handler.sendMessageDelayed(forceUpdate,4000);
						
					}
				}	
				
				if(SDCardMountReciver.isSdCardMounted()){
					// The deferred import runs only with a mounted SD card and a flagged service
					// instance; clearing the flag makes it run once.
					if(NixService.instance!=null && NixService.instance.deferredStart)
					{
						SettingsImporter.startImport(context);
						NixService.instance.deferredStart = false;
					}
				}
				
			}
			else
			{
				if(NixService.handler != null)
				{
					// Offline broadcasts queue their own code after 10 seconds, deduplicated the
					// same way.
					Message msg = Message.obtain(NixService.handler, 41);
					NixService.handler.removeMessages(41);
					NixService.handler.sendMessageDelayed(msg, 10000);
				}
				FileLogger.logInfo("Connectivity Lost!");
			}
			ConnectionSettings.applyNetworkPolicy();
		}catch(Exception ex)
		{
			FileLogger.logError(ex);
		}
		WearLog.debugEnd();
	}
}
