package app.datausage;

import android.net.TrafficStats;
import android.os.SystemClock;

import app.util.FileLogger;

public class TrafficSnapshot {

	public long bootTime = -1;
	public long txBytes = 0;
	public long rxBytes = 0;
	public long txDelta = 0;
	public long rxDelta = 0;

	private boolean clockJumped = false;

	TrafficSnapshot(){
		
	}
	/**
	 * Counters come from TrafficStats. The delta is measured against the stored snapshot
	 * totalUsage.
	 */
	TrafficSnapshot(TrafficSnapshot totalUsage) {
		super();
		this.rxBytes = TrafficStats.getTotalRxBytes();
		this.txBytes = TrafficStats.getTotalTxBytes();

		// wall-clock time of the last boot
		bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();

		// check if clock jumped in the meanwhile
		clockJumped = DataUsageUtils.isClockJump(totalUsage.bootTime, bootTime);

		// A clock jump is handled like a reboot: counters restarted, so the whole counter is the
		// delta. If neither case applies, both deltas stay 0 and nothing is added.
		if (clockJumped || (totalUsage.txBytes <= txBytes && totalUsage.rxBytes <= rxBytes)) { // clock jumped, or counters did not drop since the stored snapshot
			if(clockJumped) {
				txDelta = txBytes;
				rxDelta = rxBytes;
			}else{
				txDelta = txBytes - totalUsage.txBytes;
				rxDelta = rxBytes - totalUsage.rxBytes;
			}
		} else {
			FileLogger.logInfo("#DataUsage Something went wrong with device datausage reset happened without reboot");
		}
	}
}
