package app.datausage;

import app.jobs.QueuedJob;
import app.util.AndroidUtils;
import app.util.FileLogger;

import com.lordalia.Beverage;
import com.lordalia.NixSettings;
import com.lordalia.NixXmlMessages;

/**
 * Background thread that periodically records data usage, syncs it to the
 * server and refreshes the data usage alert and block state.
 */
public class DataUsageMonitor extends Thread {
	public static DataUsageMonitor instance;
	private boolean running = false;
	/**
	 * Static because the static syncDataUsage reads it. 1000*60*60*24 is 86,400,000 ms (24 hours),
	 * used until a monitor is constructed and replaces it from settings.
	 */
	private static long dataUsageSyncInterval = 1000*60*60*24;
	private long pollInterval = 1000*60*5;
	private static long usageRefreshInterval =  1000*60*60*24;

	public DataUsageMonitor() {
		super();
		setName("DataUsageMonitor");

		running=true;
		// After a restart the stored policy is rebuilt (with its saved alert statuses).
		if (DataUsagePolicy.current == null) {
			DataUsagePolicy.current = new DataUsagePolicy(true, NixSettings.getDataUsagePolicy());
		}
		dataUsageSyncInterval = NixSettings.getDataUsageSyncInterval();
		pollInterval = NixSettings.getDataUsageRefreshInterval();
		usageRefreshInterval = NixSettings.getDataUsageInsertInterval();



	}

	private void runCheck() {
		boolean forceSync = false;
		syncDataUsage(forceSync, "");

	}

	/**
	 * Records device and app data usage and syncs it to the server.
	 * @param forceSync sync even if the sync interval has not elapsed
	 * @param lockStatus lock status passed on to the data usage message
	 */
	public static synchronized void syncDataUsage(boolean forceSync, String lockStatus){
		String message = "";

		FileLogger.logInfo("#1 checkDeviceDataUsage");
		DeviceDataUsageDao.updateDeviceDataUsage(usageRefreshInterval);

		FileLogger.logInfo("#2 checkAppsDataUsage");
		AppDataUsageTable.updateAppDataUsage(usageRefreshInterval);

		long lastSyncTime = NixSettings.getLastDataUsageSyncTime();
		// sync when forced, when the sync interval has elapsed or when the clock went back
		if(forceSync || (System.currentTimeMillis()-lastSyncTime) >= dataUsageSyncInterval || lastSyncTime > System.currentTimeMillis()){
			FileLogger.logInfo("#3 syncDataUsage");
			// A sync that is not forced is skipped while nothing was ever synced and no usage is
			// recorded yet. The sync time stays unset, so the next poll checks again.
			boolean neverSend = !forceSync && lastSyncTime<=0
			&& DeviceDataUsageDao.getTotalUsage()<=0;

			if(!neverSend){
				
				message = NixXmlMessages.buildDataUsageUpdateMessage(lockStatus);
				// Returns before the sync time is stored, so a blank message is retried on the
				// next poll.
				if(AndroidUtils.isBlank(message))return;
				new QueuedJob(message,"DATAUSAGE",Beverage.WINE).send(null);

				DataUsageUtils.updateSyncStatus();

				NixSettings.setLastDataUsageSyncTime(System.currentTimeMillis());

				message = "#syncDataUsage forceSync :" +forceSync+ "lastSyncTime :" + lastSyncTime + "dataUsageSyncInterval in millsecs : " +
						dataUsageSyncInterval + "Current Time in Millis " + System.currentTimeMillis();

			}else{
				message = "#syncDataUsage ignored";
			}

			FileLogger.logInfo(message);
		}
	}

	public void stopMonitor() {
		running=false;
		try {
			this.interrupt();
		} catch (Exception e) {
			FileLogger.logError(e);
		}
		instance=null;
	}

	@Override
	public void run() {
		// The loop ends when stopMonitor runs, when another monitor is assigned to instance, or
		// when the device id is blank. The constructor does not set instance, so it must be
		// assigned before start.
		while(running && this == instance) {
			if(AndroidUtils.isBlank(NixSettings.getDeviceId2()) ) {
				break;
			}
			try {
				runCheck();
				FileLogger.logInfo("#4 checkDataUsage");
				DataUsageController.refreshUsageState();
				// Sleeping after the work makes the first check run as soon as the thread starts.
				Thread.sleep(pollInterval);

			} catch(Throwable e) {
				FileLogger.logError(e);
			}			
		}	
	}	
}
