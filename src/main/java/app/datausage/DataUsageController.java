/*
 * Applies a mobile data usage policy taken from a server message, checks usage in the current
 * cycle against the warning and threshold limits, sends alerts and switches the mobile data state.
 * All methods share DataUsagePolicy.current and its two alert statuses, which run from -1 to 3 and
 * are saved through the policy's setters, plus the static lastBlockTime. applyPolicy swaps in a
 * new policy and resets both statuses to -1. refreshUsageState escalates alerts and then sets the
 * data state. When a block is applied, a background thread calls updateDataBlockState again five
 * minutes later.
 */
package app.datausage;

import android.content.Context;
import android.os.Message;

import app.util.AndroidUtils;
import app.util.FileLogger;

import app.jobs.QueuedJob;

import com.lordalia.DeviceUtils;
import com.lordalia.NixApplication;
import com.lordalia.NixService;
import com.lordalia.NixSettings;
import com.lordalia.NixXmlMessages;
import com.lordalia.R;
import com.lordalia.Beverage;

/**
 * Holds only static members, so all state is global to the process.
 */
public class DataUsageController {
	/**
	 * Stays -1 until the first block; the unblock thread reads it as well as the polling caller.
	 */
	private static long lastBlockTime= -1;

	/**
	 * Apply Data usage settings from policy
	 *
	 * @param context
	 *            Application context.
	 * @param stringMsg
	 *            The message having DataUsagePolicy details
	 */
	public static void applyPolicy(Context context, String stringMsg) {
		// Parse Data Usage Settings from message
		DataUsagePolicy policy = null;
		// The block runs from "<DataUsagePolicy" through its closing tag, so the policy parser
		// only ever sees that element.
		String dataUsageSettings = extractPolicyBlock(stringMsg,
				"DataUsagePolicy");
		// Any existing block is cleared before parsing, even if the parse then fails.
		if (!AndroidUtils.isBlank(dataUsageSettings)) {
			// reset data block first
			resetDataBlock();

			
			
			// parse policy from the message
			try {
				// If construction throws, policy stays null and current, the stored settings and
				// the monitors are left as they were.
				policy = new DataUsagePolicy(true, dataUsageSettings);
			} catch (Exception e) {
				// log error
				String string = NixXmlMessages
						.buildLogMessage("Device("+NixSettings.getDeviceName()+"):Failed to apply DataUsageSettings Policy");
				NixService.handler.sendMessage(Message.obtain(NixService.handler, 3, string));
			}

			if (policy != null) {

				// Monitoring is stopped before current is replaced and restarted only after the
				// statuses and ignore flag are reset.
				NixService.stopMonitoring();

				//apply policy
				DataUsagePolicy.current = policy;

				//store policy in settings
				NixSettings.setDataUsagePolicy(dataUsageSettings);
				
				// The constructor loads saved statuses, so both are forced back to -1 and saved;
				// the new policy then starts its alert sequence from the beginning.
				DataUsagePolicy.current.setWarningAlertStatus( NixSettings.appContext,
						true, -1);
				DataUsagePolicy.current.setThresholdAlertStatus(NixSettings.appContext,
						true, -1);
				
				NixSettings.setIgnoreBlockMobileDataTillNextCycle(false);
				new QueuedJob(NixXmlMessages.buildDataUsagePolicyMessage(), "SENDDATAUSAGESTATUS", Beverage.MILK).send(null);;

				NixService.restartDeviceMonitors();
			}
		}else{
			// log error
			String string = NixXmlMessages
					.buildLogMessage("Device("+NixSettings.getDeviceName()+"):Failed to apply DataUsageSettings Policy");
			NixService.handler.sendMessage(Message.obtain(NixService.handler, 3, string));
		}

	}

	/**
	 * True when a status is 3 and at least 300000 ms have passed since lastBlockTime, or when
	 * lastBlockTime is later than now because the clock went back. Example: block at T, a check at
	 * T+299000 gives false and one at T+300000 gives true.
	 */
	private static boolean isBlockExpired() {
		return ((DataUsagePolicy.current != null && (DataUsagePolicy.current.thresholdAlertStatus==3 || DataUsagePolicy.current.warningAlertStatus==3))
				&& System.currentTimeMillis()-lastBlockTime>=5 * 60 * 1000) || lastBlockTime>System.currentTimeMillis() ;
	}

	/**
	 * Alerts are checked first so the data state below reflects any status just raised to 3.
	 */
	public static void refreshUsageState() {
		checkCycleAlerts();
		updateDataBlockState();
	}

	/**
	 * State 2 when the block has expired and is not ignored, state 1 when the block is ignored but
	 * a status is still 3, otherwise state 0.
	 */
	public static void updateDataBlockState() {
		try {
			boolean ignoreBlock = NixSettings.isIgnoreBlockMobileDataTillNextCycle();

			if( !ignoreBlock && isBlockExpired() ) {
				try {
					// Failures are logged and the method returns without falling through to state
					// 0.
					NixApplication.getServiceProvider(NixSettings.appContext).setMobileDataState(2);
				} catch (Throwable e) {
					FileLogger.logError(e);
				}
				return;
			}

			if(ignoreBlock && isBlockedState()) {
				try {
					NixApplication.getServiceProvider(NixSettings.appContext).setMobileDataState(1);
				} catch (Throwable e) {
					FileLogger.logError(e);
				}
				return;
			}

			NixApplication.getServiceProvider(NixSettings.appContext).setMobileDataState(0);

		} catch (Exception e) {
			FileLogger.logError(e);
		}

	}

	/**
	 * Nothing is checked when no cycle type between 0 and 3 was loaded.
	 */
	private static void checkCycleAlerts() {
		// check if usage data alert settings not loaded, ignore
		if (DataUsagePolicy.current == null)
			return;

		// check cycle date is set
		if (DataUsagePolicy.current.hasCycle()) {
			long[] cycle = DataUsagePolicy.current.getCycleRange();
			if (cycle == null || cycle.length != 2)
				return;

			// Usage is summed over the cycle's start and end in milliseconds.
			long totalUsage = DeviceDataUsageDao.getUsageBetween(cycle[0], cycle[1]);

			// Integer division truncates, so 1.5 MB is logged as 1MB.
			FileLogger.logInfo("#DataUsage consumption for current cycle" + totalUsage/1024/1024+"MB");

			// Usage at or below the limit with a status other than -1 is taken as a new cycle: the
			// status returns to -1, a status of 3 also lifts the block, and the ignore flag is
			// cleared. Example: limit 500 MB is 524288000 bytes; usage of 600 MB with status -1
			// sends the warning alert.
			long warningLimitBytes = DataUsagePolicy.current.getWarningLimitBytes();
			// if cycle changed reset all alert sent status
			if(totalUsage<=warningLimitBytes){

				if(DataUsagePolicy.current.warningAlertStatus!=-1){
					if(DataUsagePolicy.current.warningAlertStatus==3) {
						resetDataBlock();
					}
					FileLogger.logInfo("#DataUsage cycle change detected warningLimitAlertSent status settings");
					DataUsagePolicy.current.setWarningAlertStatus( NixSettings.appContext,
							true, -1);
					DataUsagePolicy.current.warningAlertStatus=-1;

					NixSettings.setIgnoreBlockMobileDataTillNextCycle(false);
				}

			}else if(warningLimitBytes > 0 && totalUsage > 0 && DataUsagePolicy.current.warningAlertStatus < 3){
				sendWarningAlert();

			}

			long thresholdLimitBytes = DataUsagePolicy.current
					.getThresholdLimitBytes();
			if(totalUsage<=thresholdLimitBytes){

				if(DataUsagePolicy.current.thresholdAlertStatus!=-1){
					if(DataUsagePolicy.current.thresholdAlertStatus==3) {
						resetDataBlock();
					}
					FileLogger.logInfo("#DataUsage cycle change detected thresholdLimitAlertSent status settings");
					DataUsagePolicy.current.setThresholdAlertStatus(NixSettings.appContext,
							true, -1);
					DataUsagePolicy.current.thresholdAlertStatus =-1;
					NixSettings.setIgnoreBlockMobileDataTillNextCycle(false);
				}
			}else if (thresholdLimitBytes > 0 && totalUsage > 0 && DataUsagePolicy.current.thresholdAlertStatus < 3) {
				sendThresholdAlert();
			}

		}
	}

	/**
	 * Sends the threshold alert to the device, the MDM and the e-mail address
	 * in turn and blocks mobile data if the policy asks for it.
	 */
	private static void sendThresholdAlert() {
		// Placeholders are filled in; the limit is shown in MB for type 2 and in GB otherwise.
		String subjectBody = NixSettings.appContext.getResources().getString(R.string.subMsgForThreshold);
		subjectBody = subjectBody.replace("$deviceName" , NixSettings.getDeviceName());
		String messageBody= NixSettings.appContext.getResources().getString(R.string.msgForThreshold);
		messageBody = messageBody.replace("$date" , DeviceUtils.formatGmtTime(System.currentTimeMillis())+ "(UTC)");
		messageBody = messageBody.replace("$deviceName" , NixSettings.getDeviceName());
		messageBody = messageBody.replace("$valueFromSharedPref" , DataUsagePolicy.current.thresholdLimit+(DataUsagePolicy.current.thresholdLimitType==2?"MB":"GB"));

		// Each channel runs only while the status is below its level and then raises the status
		// and saves it, so a later poll never repeats it. A channel that is turned off leaves the
		// status unchanged and the next channel is tried.
		if(DataUsagePolicy.current.thresholdAlertDevice
				&& DataUsagePolicy.current.thresholdAlertStatus < 0){

			DeviceUtils.queueMessage(subjectBody,messageBody);
			DataUsagePolicy.current.thresholdAlertStatus=0;
			DataUsagePolicy.current.setThresholdAlertStatus(NixSettings.appContext,true,0);
		}

		if(DataUsagePolicy.current.thresholdAlertMdm
				&& DataUsagePolicy.current.thresholdAlertStatus < 1){
			DeviceUtils.sendMail(subjectBody,messageBody);
			DataUsagePolicy.current.thresholdAlertStatus=1;
			DataUsagePolicy.current.setThresholdAlertStatus(NixSettings.appContext,true,1);
		}


		if(!AndroidUtils.isBlank(DataUsagePolicy.current.thresholdEmail)
				&& DataUsagePolicy.current.thresholdAlertStatus < 2){
			DeviceUtils.sendEmailAlert(subjectBody,messageBody,DataUsagePolicy.current.thresholdEmail);
			DataUsagePolicy.current.thresholdAlertStatus=2;
			DataUsagePolicy.current.setThresholdAlertStatus(NixSettings.appContext,true, 2);
		}

		// A block needs the block flag and no ignore flag. lastBlockTime is set before the forced
		// sync, and status 3 stops any further alerts until the next cycle.
		if(DataUsagePolicy.current.thresholdAlertStatus < 3){
			if(DataUsagePolicy.current.thresholdBlock && !NixSettings.isIgnoreBlockMobileDataTillNextCycle()){

				lastBlockTime = System.currentTimeMillis();
				DataUsageMonitor.syncDataUsage(true, "");//LOCK ALERT
				DataUsagePolicy.current.thresholdAlertStatus=3;
				DataUsagePolicy.current.setThresholdAlertStatus(NixSettings.appContext,true, 3);
				scheduleUnblock(messageBody);

			}
		}
	}

	/**
	 * Sends the warning alert to the device, the MDM and the e-mail address
	 * in turn and blocks mobile data if the policy asks for it.
	 */
	private static void sendWarningAlert() {

		String subjectBody = NixSettings.appContext.getResources().getString(R.string.subMsgForWarning);
		subjectBody = subjectBody.replace("$deviceName" , NixSettings.getDeviceName());
		String messageBody= NixSettings.appContext.getResources().getString(R.string.msgForWarning);
		messageBody = messageBody.replace("$date" , DeviceUtils.formatGmtTime(System.currentTimeMillis())+ "(UTC)");
		messageBody = messageBody.replace("$deviceName" , NixSettings.getDeviceName());
		messageBody = messageBody.replace("$valueFromSharedPref" , DataUsagePolicy.current.warningLimit+(DataUsagePolicy.current.warningLimitType==2?"MB":"GB"));

		if(DataUsagePolicy.current.warningAlertDevice
				&& DataUsagePolicy.current.warningAlertStatus < 0){
			// Unlike the threshold path, a failed device message is logged, and the status still
			// advances to 0.
			if(!DeviceUtils.queueMessage(subjectBody,messageBody)){
				//display alert to device

				FileLogger.logInfo("Unable to send message to device itself");
			}
			DataUsagePolicy.current.warningAlertStatus=0;
			DataUsagePolicy.current.setWarningAlertStatus(NixSettings.appContext,true,0);
		}

		if(DataUsagePolicy.current.warningAlertMdm
				&& DataUsagePolicy.current.warningAlertStatus < 1){
			DeviceUtils.sendMail(subjectBody,messageBody);
			DataUsagePolicy.current.warningAlertStatus=1;
			DataUsagePolicy.current.setWarningAlertStatus(NixSettings.appContext,true,1);
		}


		if(!AndroidUtils.isBlank(DataUsagePolicy.current.warningEmail)
				&& DataUsagePolicy.current.warningAlertStatus < 2){
			DeviceUtils.sendEmailAlert(subjectBody,messageBody,DataUsagePolicy.current.warningEmail);
			DataUsagePolicy.current.warningAlertStatus=2;
			DataUsagePolicy.current.setWarningAlertStatus(NixSettings.appContext,true, 2);
		}

		if(DataUsagePolicy.current.warningAlertStatus < 3){
			if(DataUsagePolicy.current.warningBlock && !NixSettings.isIgnoreBlockMobileDataTillNextCycle()){

				lastBlockTime = System.currentTimeMillis();
				DataUsageMonitor.syncDataUsage(true, "");//LOCK ALERT
				DataUsagePolicy.current.warningAlertStatus=3;
				DataUsagePolicy.current.setWarningAlertStatus(NixSettings.appContext,true,3);
				scheduleUnblock(messageBody);
			}
		}

	}

	/**
	 * Only restores state 1 and leaves the statuses to the caller.
	 */
	private static void resetDataBlock() {
		if(isBlockedState()){
			//reset
			try {
				NixApplication.getServiceProvider(NixSettings.appContext).setMobileDataState(1);
			} catch (Throwable e) {
				FileLogger.logError(e);
			}
		}

	}

	/**
	 * Adding name length plus 3 covers "</", the name and ">". For "DataUsagePolicy" (15
	 * characters) end moves 18 characters forward. The search for the closing tag starts at the
	 * opening tag.
	 */
	private static String extractPolicyBlock(String s, String name) {
		int start = s.indexOf("<" + name);
		int end = s.indexOf("</" + name, start);
		end += name.length() + 3;
		return s.substring(start, end);
	}

	/**
	 * Blocked means a policy is loaded and either status is 3.
	 */
	private static boolean isBlockedState() {
		if (DataUsagePolicy.current != null
				&& (DataUsagePolicy.current.thresholdAlertStatus == 3 || DataUsagePolicy.current.warningAlertStatus == 3))
			return true;
		return false;
	}

	/**
	 * The thread sleeps 300000 ms and then calls updateDataBlockState; by then isBlockExpired
	 * holds unless lastBlockTime moved.
	 */
	private static void scheduleUnblock(final String message) {
		new Thread(){
			public void run() {

				try {
					FileLogger.logInfo("#checkThresholdAlert Threshold has exceeded limit will be blocking datausage after 10mins." + message);
					Thread.sleep(5*60*1000);
					updateDataBlockState();

				} catch (Exception e) {
					FileLogger.logError(e);
				}
			};
		}.start();


	}
}
