package app.datausage;

import android.content.Context;

import app.util.FileLogger;

import com.lordalia.DeviceUtils;
import com.lordalia.NixSettings;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Mobile data usage policy read from a server message.
 */
public class DataUsagePolicy {
	public static DataUsagePolicy current;

	private int cycleType = -1, cycleDay = -1; //0=DAY of the month 1=DAY of the week 2=EVERY DAY
	/**
	 * If cycleType = 3 this is start date and customDays is the period
	 */
	private Calendar cycleStartDate = null;
	private int customDays = -1;

	public float warningLimit = -1;
	public int warningLimitType=-1;
	public boolean warningBlock = false;
	public boolean warningAlertMdm = false;
	public boolean warningAlertDevice = false;
	public String warningEmail = null;
	public float thresholdLimit = -1;
	public int thresholdLimitType = -1;
	public boolean thresholdBlock = false;
	public boolean thresholdAlertMdm = false;
	public boolean thresholdAlertDevice = false;
	public String thresholdEmail = null;
	public boolean isDefault = false;
	public boolean enabled = false;

	/**
	 * -1 [default] - no alerts sent to anyone
	 * 	0 - alert sent to device itself
	 *  1 - alert sent to MDM
	 *  2 - alert sent to Email
	 *  3 - limit exceeded, mobile data blocked
	 */
	public int warningAlertStatus = -1;
	public int thresholdAlertStatus = -1;

	/**
	 * A parse failure is logged and loadPolicy still runs on whatever was parsed.
	 */
	public DataUsagePolicy(boolean mobile, String string) {


		Hashtable<String, List<String>> ht = null;
		try {
			ht = new Hashtable<String, List<String>>();
			DeviceUtils.parseResponse(ht, string);
		} catch (Exception e) {			
			FileLogger.logError(e);
		}

		loadPolicy(ht);
	}


	/**
	 * The key is the data type prefix plus the name, e.g. "mobile" + "warningLimitAlertSent".
	 * saveAlertStatus builds the same key, so the two must stay in step.
	 */
	private int getAlertStatus(Context context, boolean mobile, String keyName,
			int defaultStatus) {
		NixSettings.getInstance(context);
		String dataType = mobile ? "mobile" : "wifi";
		keyName = new StringBuilder().append(dataType).append(keyName)
				.toString();
		return NixSettings.getIntSetting(keyName, defaultStatus);
	}

	/**
	 * Find number of bytes for the provided limitValue, if the limitType is
	 * invalid or the value is not positive zero is returned
	 *
	 * @param limitValue
	 *            The value specified for the limit
	 * @param limitType
	 *            2 = MB 3 = GB
	 * @return Bytes for the value
	 */
	private long getBytes(float limitValue, int limitType) {
		// Example: 500 with type 2 is 500 * 1024 * 1024 = 524,288,000 bytes. 2 with type 3 is 2048
		// MB = 2,147,483,648 bytes.
		if (limitValue <= 0 || limitType < 2 || limitType > 3)
			return 0;
		if (limitType == 3)
			limitValue = limitValue * 1024; // convert GB to MB
		return (long) (limitValue * 1024 * 1024); // convert MB to bytes
	}

	/**
	 * Get threshold alert sent status
	 *
	 * @param context
	 * @param isMobile
	 * @return status valid values: 0-Alert to device, 1-Alert to MDM, 2 Alert
	 *         to email 3-Mobile Data Block
	 */
	private int getThresholdAlertStatus(Context context, boolean isMobile) {
		return getAlertStatus(context, isMobile, "thresholdLimitAlertSent", -1);
	}

	/**
	 * Read settings from the server message
	 *
	 * @param ht
	 *            Processed server message as hashtable
	 */
	private void loadPolicy(Dictionary<String, List<String>> ht) {
		// Every field is reset first, so a disabled policy or an exception part way through leaves
		// the unread fields at these defaults. With cycleType -1, hasCycle is false and no alerts
		// are checked.
		cycleType = -1;
		cycleDay = -1; 
		customDays = -1;
		warningLimit = -1;
		warningLimitType=-1; 
		warningBlock = false;
		warningAlertMdm = false;
		warningAlertDevice = false; 
		warningEmail = "";
		thresholdLimit = -1; 
		thresholdLimitType = -1; 
		thresholdBlock = false; 
		thresholdAlertMdm = false; 
		thresholdAlertDevice = false;
		thresholdEmail = "";
		
		// Default alert status is -1
		warningAlertStatus = -1;
		thresholdAlertStatus = -1;

		isDefault = false;

		try{
			enabled = Boolean.parseBoolean(DeviceUtils.getResponseValueOrDefault(ht, "DataUsagePolicyMobilePolicyEnableDataUsage", 0, "False").toLowerCase());

			if(!enabled)
				return;

			isDefault = Boolean.parseBoolean(DeviceUtils.getResponseValueOrDefault(ht, "DataUsagePolicyIsDefault", 0, "False").toLowerCase());

			// Statuses come from settings so that alerts already sent are not repeated when the
			// policy is rebuilt.
			warningAlertStatus = getWarningAlertStatus( NixSettings.appContext,
					true);
			thresholdAlertStatus = getThresholdAlertStatus(NixSettings.appContext,
					true);

			cycleType = Integer.parseInt(DeviceUtils.getResponseValueOrDefault(ht,"DataUsagePolicyMobilePolicyDataUsageCycle", 0, "-1"));
			if(cycleType==3){
				String startDate = DeviceUtils.getResponseValueOrDefault(ht,"DataUsagePolicyMobilePolicyDataUsageCycleDay", 0, "-1");

				// The start date is month/day/year split on "/". A value without three parts, such
				// as the default "-1", throws and ends loading. The month is converted to
				// Calendar's 0-based month.
				String [] s=startDate.split("/");

				int month = Integer.parseInt(s[0]);
				int date = Integer.parseInt(s[1]);
				int year = Integer.parseInt(s[2]);
				Calendar c = Calendar.getInstance();
				c.set(year,month-1, date, 0, 0, 0);				
				cycleStartDate = (Calendar) c.clone();

			}else{
				cycleDay = Integer.parseInt(DeviceUtils.getResponseValueOrDefault(ht, "DataUsagePolicyMobilePolicyDataUsageCycleDay", 0, "-1"));
			}

			// Read for every cycle type but used only by type 3.
			customDays = Integer.parseInt(DeviceUtils.getResponseValueOrDefault(ht,"DataUsagePolicyMobilePolicyCustomNoOfDays", 0, "-1"));

			warningLimit = Float.parseFloat(DeviceUtils.getResponseValueOrDefault(ht,"DataUsagePolicyMobilePolicyWarningLimit", 0, "-1"));
			// The type is read only for a positive limit. Otherwise it stays -1 and getBytes gives
			// 0, so no alert of that kind is sent.
			if (warningLimit > 0) {
				warningLimitType = Integer.parseInt(DeviceUtils.getResponseValueOrDefault(ht,"DataUsagePolicyMobilePolicyWarningLimitType", 0, "-1"));
			}

			warningAlertMdm = Boolean.parseBoolean(DeviceUtils.getResponseValueOrDefault( ht, "DataUsagePolicyMobilePolicyWarningAlertToMDM", 0, "False").toLowerCase());
			warningAlertDevice = Boolean.parseBoolean(DeviceUtils.getResponseValueOrDefault( ht, "DataUsagePolicyMobilePolicyWarningAlertToDevice", 0, "False").toLowerCase());
			warningBlock= Boolean.parseBoolean(DeviceUtils.getResponseValueOrDefault( ht, "DataUsagePolicyMobilePolicyWarningBlockDataUsage", 0, "False").toLowerCase());
			warningEmail = DeviceUtils.getResponseValueOrDefault( ht, "DataUsagePolicyMobilePolicyWarningEmailAddress", 0, "");


			thresholdLimit = Float.parseFloat(DeviceUtils.getResponseValueOrDefault( ht, "DataUsagePolicyMobilePolicyThresholdLimit", 0, "-1"));
			if (thresholdLimit > 0) {
				thresholdLimitType  = Integer.parseInt(DeviceUtils.getResponseValueOrDefault( ht, "DataUsagePolicyMobilePolicyThresholdLimitType", 0, "-1"));
			}


			thresholdAlertMdm = Boolean.parseBoolean(DeviceUtils.getResponseValueOrDefault( ht, "DataUsagePolicyMobilePolicyAlertToMDM", 0, "False").toLowerCase());
			thresholdAlertDevice = Boolean.parseBoolean(DeviceUtils.getResponseValueOrDefault( ht, "DataUsagePolicyMobilePolicyAlertToDevice", 0, "False").toLowerCase());
			thresholdBlock= Boolean.parseBoolean(DeviceUtils.getResponseValueOrDefault( ht, "DataUsagePolicyMobilePolicyThresholdBlockDataUsage", 0, "False").toLowerCase());
			thresholdEmail = DeviceUtils.getResponseValueOrDefault( ht, "DataUsagePolicyMobilePolicyEmailAddress", 0, "");

			long dataUsageSyncInterval = Long.parseLong(DeviceUtils.getResponseValueOrDefault( ht, "DataUsagePolicyDataUsageSyncInterval", 0, String.valueOf(-1)));
			long dataUsageRefreshInterval = Long.parseLong(DeviceUtils.getResponseValueOrDefault( ht, "DataUsagePolicyDataUsageRefreshInterval", 0,  String.valueOf(-1)));
			long dataUsageInsertInterval = Long.parseLong(DeviceUtils.getResponseValueOrDefault( ht, "DataUsagePolicyDataUsageInsertInterval", 0, String.valueOf(-1)));

			// Only positive intervals replace the stored ones. DataUsageMonitor reads them only in
			// its constructor.
			if(dataUsageSyncInterval > 0){
				NixSettings.setDataUsageSyncInterval(dataUsageSyncInterval);
			}
			if(dataUsageRefreshInterval > 0){
				NixSettings.setDataUsageRefreshInterval(dataUsageRefreshInterval);
			}
			if(dataUsageInsertInterval > 0){
				NixSettings.setDataUsageInsertInterval(dataUsageInsertInterval);
			}

		}catch (Exception e) {

			FileLogger.logError( e);
		}


	}

	/**
	 * Get warning alert sent status
	 * 
	 * @param context
	 * @param mobile
	 * @return status 0-Alert to device, 1-Alert to MDM, 2 Alert to email
	 *         3-Mobile Data Block
	 */
	private int getWarningAlertStatus(Context context, boolean mobile) {
		return getAlertStatus(context, mobile, "warningLimitAlertSent", -1);
	}

	/*
	 * Returns start and end of the current cycle in milliseconds. Cycle type
	 * 0 (monthly) starts on cycleDay of the month, 1 (weekly) on cycleDay of
	 * the week, 2 (daily) at the start of today, 3 (custom) on the start date
	 * moved forward in periods of customDays. For an invalid cycle both
	 * values stay 0.
	 */
	public long[] getCycleRange() {
		long[] dates = new long[2];
		Calendar cal = Calendar.getInstance();
		// Times start at midnight; milliseconds are left as they are until each end is set.
		cal.set(Calendar.HOUR_OF_DAY,0);
		cal.set(Calendar.MINUTE,0);
		cal.set(Calendar.SECOND,0);

		if (cycleType < 0 || cycleType > 3)
			;
		else if (cycleType == 0 && cycleDay >= 1 && cycleDay <= 31) {

			// Days up to 28 exist in every month, so no clamping is needed.
			if(cycleDay<=28){

				// Example: cycleDay 10 on the 5th gives the 10th of last month at 00:00 to the 9th
				// of this month at 23:59:59.999.
				if(cal.get(Calendar.DAY_OF_MONTH) < cycleDay){
					cal.add(Calendar.MONTH, -1);
				}
				cal.set(Calendar.DAY_OF_MONTH, cycleDay);
				dates[0]= cal.getTimeInMillis();				
				cal.add(Calendar.MONTH, 1);
				// On a lenient Calendar, MILLISECOND -1 rolls back to the last millisecond before
				// the next cycle starts, so the end is inclusive.
				cal.set(Calendar.MILLISECOND, -1); 
				dates[1]= cal.getTimeInMillis();			

			}else{

				if(cal.get(Calendar.DAY_OF_MONTH) < cycleDay){
					cal.add(Calendar.MONTH, -1);
				}
				// Larger days are clamped to the month length, e.g. cycleDay 31 becomes 28 in a
				// 28-day month.
				int maxDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
				if (cycleDay <= maxDays) { 
					cal.set(Calendar.DAY_OF_MONTH, cycleDay);
				} else { 
					cal.set(Calendar.DAY_OF_MONTH, maxDays);
				}

				dates[0]=cal.getTimeInMillis();

				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal.add(Calendar.MONTH, 1);
				maxDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
				if (cycleDay <= maxDays) { 
					cal.set(Calendar.DAY_OF_MONTH, cycleDay);
				} else { 
					cal.set(Calendar.DAY_OF_MONTH, maxDays);
				}
				cal.set(Calendar.MILLISECOND, -1); 


				// Clamping can put the first end before now. Example: cycleDay 31 on the 30th of a
				// 30-day month that follows a 31-day month starts on the 31st of last month and
				// ends on the 29th. The range then moves forward to start on the 30th.
				if(Calendar.getInstance().after(cal)){

					cal.add(Calendar.MILLISECOND, 1);
					dates[0]=cal.getTimeInMillis();

					cal.set(Calendar.DAY_OF_MONTH, 1);
					cal.add(Calendar.MONTH, 1);
					maxDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
					if (cycleDay <= maxDays) { 
						cal.set(Calendar.DAY_OF_MONTH, cycleDay);
					} else { 
						cal.set(Calendar.DAY_OF_MONTH, maxDays);
					}
					cal.set(Calendar.MILLISECOND, -1); 
				}

				dates[1]= cal.getTimeInMillis();

			}

		} else if (cycleType == 2) {
			dates[0] = cal.getTimeInMillis();
			cal.add(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.MILLISECOND, -1);
			dates[1] = cal.getTimeInMillis();

		} else if (cycleType == 1 && cycleDay >= 1 && cycleDay <= 7) {

			// set at the start of week
			int c = cal.get(Calendar.DAY_OF_WEEK);
			// DAY_OF_WEEK runs from 1 (Sunday) to 7. Example: cycleDay 2 on a Wednesday (4) moves
			// back 2 days. On a Sunday (1) it moves back 7 and then forward 1, to the Monday 6
			// days ago.
			if (c != cycleDay) {
				if (c < cycleDay)
					cal.add(Calendar.DAY_OF_MONTH, -7);
				cal.add(Calendar.DAY_OF_WEEK, cycleDay - c);
			}

			dates[0] = cal.getTimeInMillis();
			cal.add(Calendar.DAY_OF_MONTH, 7);
			cal.set(Calendar.MILLISECOND, -1);
			dates[1] = cal.getTimeInMillis();

		} else if (cycleType == 3 && cycleStartDate != null ) {
			Calendar startTime = (Calendar) cycleStartDate.clone();
			Calendar endTime = (Calendar) cycleStartDate.clone();
			endTime.add(Calendar.DAY_OF_MONTH, customDays);
			endTime.set(Calendar.MILLISECOND, -1);

			//if endtime is greater than current time
			if (endTime.after(cal)) {

				dates[0] = startTime.getTimeInMillis();
				dates[1] = endTime.getTimeInMillis();

			} else {  //else move startTime forward by whole periods
				// Whole days since the start, rounded down to a multiple of customDays. Example:
				// customDays 30 with 75 days elapsed gives 75 / 30 = 2, so the cycle runs from day
				// 60 to the end of day 89.
				long days = Math.round((cal.getTimeInMillis()- startTime.getTimeInMillis()) / (double) TimeUnit.DAYS.toMillis(1));

				days=(long) (days/customDays);
				startTime.add(Calendar.DAY_OF_MONTH, (int) days * customDays);
				dates[0] = startTime.getTimeInMillis();
				startTime.add(Calendar.DAY_OF_MONTH, customDays);
				startTime.set(Calendar.MILLISECOND, -1);
				dates[1] = startTime.getTimeInMillis();
			}

		}


		FileLogger.logInfo("Start Time :"+ DateFormat.getDateInstance(DateFormat.MEDIUM).format(dates[0]) +"End Time:" + DateFormat.getDateInstance(DateFormat.MEDIUM).format(dates[1]));
		return dates;
	}

	public long getThresholdLimitBytes() {
		return getBytes(thresholdLimit, thresholdLimitType);
	}

	public long getWarningLimitBytes() {
		return getBytes(warningLimit, warningLimitType);
	}

	/**
	 * Check if cycle settings are Valid
	 * 
	 * @return true if settings are valid 
	 * <br>false if invalid
	 */
	public boolean hasCycle() {
		// Only the type is checked. An out-of-range cycleDay still counts, and getCycleRange then
		// returns {0, 0}.
		return cycleType >= 0 && cycleType  <= 3;
	}

	/**
	 * Persists the status and sets it on DataUsagePolicy.current rather than on this instance, so
	 * current must not be null.
	 */
	public void setThresholdAlertStatus(Context context, boolean mobile,
			int status) {
		saveAlertStatus(context, mobile, "thresholdLimitAlertSent", status);
		DataUsagePolicy.current.thresholdAlertStatus = status;
	}


	public void setWarningAlertStatus( Context context, boolean mobile,
			int status) {
		saveAlertStatus(context, mobile, "warningLimitAlertSent", status);
		DataUsagePolicy.current.warningAlertStatus = status;
	}

	private static void saveAlertStatus(
			Context context, boolean mobile, String alertName, int alertStatus) {
		NixSettings.getInstance(context);
		String dataType = mobile ? "mobile" : "wifi";
		String keyName = new StringBuilder().append(dataType).append(alertName)
				.toString();
		NixSettings.putIntSetting(keyName, alertStatus);
	}

}
