/*
 * Keeps app settings in one Android SharedPreferences file, whose name a subclass passes in, and
 * declares the abstract settings, licensing and sync calls each subclass must supply. Every read
 * and write goes through the typed helpers near the bottom: reads fall back to the caller's
 * default when the stored value has another type, and writes commit synchronously on the calling
 * thread. Many accessors, the static ones among them, go through
 * ImportExportSettings.settingsManager rather than this instance, so that shared store must be
 * assigned before they run. Export builds its map through getPreferencesForBackup, and import
 * applies one through applySettingsMap. Both drop device-bound keys, and clearing removes exactly
 * the keys an export would hold, so those dropped keys survive a clear.
 */
package com.zallaren.common.tool;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import app.util.AndroidUtils;
import app.util.FileLogger;
import license.LicenseConfig.LicenseInfo;

import com.zallaren.common.ui.ImportExportSettings;

import java.io.File;
import java.util.Map;
import java.util.UUID;

public abstract class SettingsStore {

	/**
	 * Keys of the driver safety group, 15 in all. They are taken out as a block from the backup
	 * map when a reset asks for it, and from an incoming map when driver safety is not to come
	 * from the cloud. Because the array is public and mutable, any change to it changes both
	 * paths.
	 */
	public static final String[] driverSafetyKeys = {"EnableDriveSafety", "DriverSafetyThreshold", "DriverSafetyThresholdForProfile",
    		"DriverSafetyThresholdForOverlay", "EnableEmailAlertForDriverSafety", "DriverSafetyThresholdForEmail",
    		"DriverSafetyThresholdUnitForEmail", "DriverSafetyEmail", "EnableDriverSafetyProfile",
    		"DriverSafetyProfileSettings", "DriverSafetyThresholdUnitForProfile", "DriverSafetyLocationUpdateInterval",
    		"EnableDriverSafetyOverlay", "DriverSafetyThresholdUnitForOverlay", "onetimeSettings"};

	/**
	 * Name of the SharedPreferences file that every instance helper reads and writes; hasSetting
	 * also looks the key up in the file with this name.
	 */
	protected final String prefsName;

	/**
	 * Used for every preferences access in this class, so it must stay valid for the life of the
	 * store.
	 */
	public final Context context;

	/**
	 * Stored by its constant name through toString, so renaming a constant makes already stored
	 * values read back as Miles.
	 */
	public enum DistanceUnit {
		Km, Miles
	}

	/**
	 * Subclasses choose the preferences file. Nothing is read or written here.
	 */
	protected SettingsStore(Context c, String prefs) {
		this.prefsName = prefs;
		this.context = c;
	}

	public abstract void initialize(Context c);

	public abstract void setScheduledRebootEnabled(boolean enabled);
	public abstract boolean isScheduledRebootEnabled();

	public abstract boolean isSyncEnabled();
	public abstract void setScreensaverEnabled(boolean enabled);


	public void setExportAutoImportSettings(boolean value) {
		putBoolean("ExportAutoImportSettings", value);
	}

	public boolean isExportAutoImportSettings() {
		return getBoolean("ExportAutoImportSettings", false);
	}

	public void setExportKey(boolean value) {
		putBoolean("ExportKey", value);
	}

	public boolean isExportKey() {
		// Defaults to true, so a fresh install includes the key in exports until this is turned
		// off.
		return getBoolean("ExportKey", true);
	}


	public String getActivationCode() {
		return getString("ActivationCode", "");
	}


	/**
	 * A non-blank code also resets expiredBuildDate to -1, the value getExpiredBuildDate returns
	 * when nothing is stored. That reset goes through the static settingsManager, not through this
	 * instance. A blank code is stored but leaves the expiry date as it is.
	 */
	public void setActivationCode(String activationId) {
		putString("ActivationCode", activationId);

		if (!AndroidUtils.isBlank(activationId)) {
			if(getExpiredBuildDate() != -1){
				setExpiredBuildDate(-1);
			}
		}
	}

	public String getActivationName() {
		return getString("ActivationName", "");
	}

	public void setActivationName(String lastActivationUsername) {
		putString("ActivationName", lastActivationUsername);
	}



	/**
	 * The driver safety accessors go through ImportExportSettings.settingsManager rather than this
	 * instance. They share that store's preferences file and need that field to be non-null.
	 */
	public boolean isEnableDriveSafety() {
		return ImportExportSettings.settingsManager.getBoolean("EnableDriveSafety", false);
	}

	public void setEnableDriveSafety(boolean enableDriveSafety) {
		ImportExportSettings.settingsManager.putBoolean("EnableDriveSafety", enableDriveSafety);
	}

	public int getDriverSafetyThreshold() {
		// Falls back to 40 when the key is absent. The overlay and profile thresholds use this
		// value as their own fallback.
		return ImportExportSettings.settingsManager.getInt("DriverSafetyThreshold", 40);
	}

	public void setDriverSafetyThreshold(int driverSafetyThreshold) {
		ImportExportSettings.settingsManager.putInt("DriverSafetyThreshold", driverSafetyThreshold);
	}


	public int getDriverSafetyThresholdForOverlay() {
		// Inherits the general threshold while unset. For example, with DriverSafetyThreshold
		// stored as 55 and no overlay value, this returns 55; with neither stored it returns 40.
		return ImportExportSettings.settingsManager.getInt("DriverSafetyThresholdForOverlay", getDriverSafetyThreshold());
	}

	public void setDriverSafetyThresholdForOverlay(int driverSafetyThresholdForOverlay) {
		ImportExportSettings.settingsManager.putInt("DriverSafetyThresholdForOverlay", driverSafetyThresholdForOverlay);
	}

	public int getDriverSafetyThresholdForProfile() {
		return ImportExportSettings.settingsManager.getInt("DriverSafetyThresholdForProfile", getDriverSafetyThreshold());
	}

	public void setDriverSafetyThresholdForProfile(int driverSafetyThresholdForProfile) {
		ImportExportSettings.settingsManager.putInt("DriverSafetyThresholdForProfile", driverSafetyThresholdForProfile);
	}

	public boolean isEnableEmailAlertForDriverSafety() {
		return ImportExportSettings.settingsManager.getBoolean("EnableEmailAlertForDriverSafety", false);
	}

	public void setEnableEmailAlertForDriverSafety(boolean enableEmailAlertForDriverSafety) {
		ImportExportSettings.settingsManager.putBoolean("EnableEmailAlertForDriverSafety", enableEmailAlertForDriverSafety);
	}

	public DistanceUnit getDriverSafetyThresholdUnitForEmail() {
		String driverSafetyThresholdForEmailUnit = ImportExportSettings.settingsManager.getString("DriverSafetyThresholdUnitForEmail", DistanceUnit.Miles.toString());

		// Only the exact text "Km" selects kilometres. A missing key, "km", "Miles" or any other
		// text all give Miles.
		if (driverSafetyThresholdForEmailUnit.equals(DistanceUnit.Km.toString()))
		{
			return DistanceUnit.Km;
		}
		else
		{
			return DistanceUnit.Miles;
		}
	}

	public void setDriverSafetyThresholdUnitForEmail(DistanceUnit driverSafetyThresholdForEmailUnit) {
		// Writes the enum name, which is the only spelling the matching getter recognises.
		ImportExportSettings.settingsManager.putString("DriverSafetyThresholdUnitForEmail", driverSafetyThresholdForEmailUnit.toString());
	}

	public String getDriverSafetyEmail() {
		return ImportExportSettings.settingsManager.getString("DriverSafetyEmail", "");
	}

	public void setDriverSafetyEmail(String driverSafetyEmail) {
		ImportExportSettings.settingsManager.putString("DriverSafetyEmail", driverSafetyEmail);
	}

	public String getDriverSafetyProfileSettings() {
		return ImportExportSettings.settingsManager.getString("DriverSafetyProfileSettings", "");
	}

	public void setDriverSafetyProfileSettings(String driverSafetyProfileSettings) {
		ImportExportSettings.settingsManager.putString("DriverSafetyProfileSettings", driverSafetyProfileSettings);
	}

	public DistanceUnit getDriverSafetyThresholdUnitForProfile() {
		String driverSafetyThresholdForProfileUnit = ImportExportSettings.settingsManager.getString("DriverSafetyThresholdUnitForProfile", DistanceUnit.Miles.toString());

		// Same parsing as the email unit: exactly "Km" gives Km and anything else gives Miles.
		if (driverSafetyThresholdForProfileUnit.equals(DistanceUnit.Km.toString()))
		{
			return DistanceUnit.Km;
		}
		else
		{
			return DistanceUnit.Miles;
		}
	}

	public void setDriverSafetyThresholdUnitForProfile(DistanceUnit driverSafetyThresholdForProfileUnit) {
		ImportExportSettings.settingsManager.putString("DriverSafetyThresholdUnitForProfile", driverSafetyThresholdForProfileUnit.toString());
	}

	public int getLocationUpdateInterval() {
		// Without profile settings the stored interval is ignored and 5 is returned, even if a
		// different value was saved.
		if(AndroidUtils.isBlank(getDriverSafetyProfileSettings())) {
			return 5; // no profile settings stored: use the default interval
		}
		int locationUpdateInterval = ImportExportSettings.settingsManager.getInt("DriverSafetyLocationUpdateInterval", 5);

		// An out-of-range value falls back to 5, not to the nearest bound: 4 gives 5, 120 gives 5,
		// and 30 comes back unchanged as 30.
		if ((locationUpdateInterval < 5) || (locationUpdateInterval > 90))
		{
			return 5;
		}
		else
		{
			return locationUpdateInterval;
		}
	}

	public void setDriverSafetyLocationUpdateInterval(int locationUpdateInterval) {
		// Stores the raw value without a range check; the limits apply only when
		// getLocationUpdateInterval reads it back.
		ImportExportSettings.settingsManager.putInt("DriverSafetyLocationUpdateInterval", locationUpdateInterval);
	}

	public boolean isEnableDriverSafetyOverlay() {
		return ImportExportSettings.settingsManager.getBoolean("EnableDriverSafetyOverlay", true);
	}

	public void setEnableDriverSafetyOverlay(boolean enableDriverSafetyOverlay) {
		ImportExportSettings.settingsManager.putBoolean("EnableDriverSafetyOverlay", enableDriverSafetyOverlay);
	}

	public DistanceUnit getDriverSafetyThresholdUnitForOverlay() {
		String driverSafetyThresholdForOverlayUnit = ImportExportSettings.settingsManager.getString("DriverSafetyThresholdUnitForOverlay", DistanceUnit.Miles.toString());

		// Same rule as the other unit getters: only exactly "Km" maps to Km.
		if (driverSafetyThresholdForOverlayUnit.equals(DistanceUnit.Km.toString()))
		{
			return DistanceUnit.Km;
		}
		else
		{
			return DistanceUnit.Miles;
		}
	}

	public void setDriverSafetyThresholdUnitForOverlay(DistanceUnit driverSafetyThresholdForOverlayUnit) {
		ImportExportSettings.settingsManager.putString("DriverSafetyThresholdUnitForOverlay", driverSafetyThresholdForOverlayUnit.toString());
	}

	public long getTimeForAppCrash() {
		return getLong("timeForAppCrash", 1);
	}

	public void setTimeForAppCrash(long timeForAppCrash) {
		putLong("timeForAppCrash", timeForAppCrash);
	}

	public int getNoOfCrashReportMailsPerDay() {
		// There is no setter in this class, so the default of 5 applies unless a subclass or an
		// import writes the key.
		return getInt("noOfCrashReportMailsPerDay", 5);
	}


	public void setApplicationCrashed(String appCrashed) {
		putString("ApplicationCrashed", appCrashed);
	}

	public String getApplicationCrashed() {
		return getString("ApplicationCrashed", "");
	}

	public String getFcmToken() {
		// Read from the shared store, with a fixed text returned when it is absent. The key is
		// also dropped from both export and import, so a device keeps its own token.
		return ImportExportSettings.settingsManager.getString("fcmToken", "Not Available");
	}

	/** While driver safety is on, screens stay on over the keyguard. */
	public boolean isDriverSafetyActive() {
		return isEnableDriveSafety();
	}

	/** How the agent reaches the enterprise agent's service provider (shown as "Connection ..."). */
	public String getLicenseKey() {
		return String.valueOf(com.zallaren.enterpriseagent.client.AgentServiceConnector.getConnectionStatus());
	}

	/** Applies what an import or reset left in the store; the product decides how. */
	public void onCompleteSettingsApply() {
	}

	/** Base address of the cloud data service (cloud settings, log upload); ends with "/". */
	public String getCloudServerUrl() {
		// This key is dropped from exports, so each device keeps its own server address, but an
		// imported map can still set it.
		return getString("CloudServerUrl", "https://clouddata.example/");
	}

	public boolean isDisableOtherHomeScreens() {
		return getBoolean("DisableOtherHomeScreens", false);
	}

	public void setImportEnabled(boolean enabled) {
		putBoolean("ImportEnabled", enabled);
	}

	public void setExportEnabled(boolean enabled) {
		putBoolean("ExportEnabled", enabled);
	}

	/** Device-admin enable and disable are reported to the server only while this is on. */
	public boolean isAdminStateWatched() {
		// Defaults to on. The key is stripped on both export and import, so it never moves between
		// devices.
		return getBoolean("isActivateAdminRequired", true);
	}

	public boolean getAdminFlag() {
		// Any non-zero stored int counts as true, so setAdminFlag(2) and setAdminFlag(1) read back
		// the same.
		return getInt("AdminFlag", 0) != 0;
	}

	public void setAdminFlag(int flag) {
		putInt("AdminFlag", flag);
	}

	/** The image, page or video the screensaver shows: the path its settings screen stores. */
	public String getScreensaverSource() {
		return getScreensaverPath();
	}

	/** The screensaver's timeout in ms, read back through getScreensaverTimeout. */
	public void setScreenTimeout(int timeoutMs) {
		setScreensaverTimeout(timeoutMs);
	}

	/** A screensaver without image or page: its background is see-through. */
	public boolean isScreensaverTransparent() {
		return getBoolean("ScreensaverTransparent", false);
	}

	/** The screensaver's second theme. */
	public boolean useAlternateTheme() {
		return getBoolean("UseAlternateTheme", false);
	}

	/** Whether an offline key verifies for this build; no key does without the product's verifier. */
	public boolean isSettingMatching(String buildVersion, String key) {
		return false;
	}

	/** An activation request that has been sent and not answered yet. */
	public boolean isActivationPending() {
		return getBoolean("ActivationPending", false);
	}

	/** The folder the log files are written to. */
	public String getLogFolderPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	public String getLogsCloudId() {
		return getString("logsCloudId", "");
	}

	public void setLogsCloudId(String id) {
		putString("logsCloudId", id);
	}


	/**
	 * Returns the stored GUID, creating and storing a new one first if none exists.
	 */
	public final String getOrCreateGuid() {
		// Reads this instance's file, unlike the driver safety accessors.
		String storedGuid = getString("GUID", "");
		if (AndroidUtils.isBlank(storedGuid))
		{
			// A random UUID in upper case, so later reads match whatever was returned the first
			// time.
			storeGuid(UUID.randomUUID().toString().trim().toUpperCase());
			// Returns the value read back from the store rather than the generated text, so the
			// caller gets what was actually committed.
			return getString("GUID", "").trim().toUpperCase();
		}
		else
		{
			return storedGuid;
		}
	}

	/**
	 * Private, so the GUID only changes through getOrCreateGuid, and it is never exported or
	 * imported.
	 */
	private final void storeGuid(String newGuid)
	{
		putString("GUID", newGuid);
	}

	public abstract void setScreensaverPath(String path);
	public abstract String getScreensaverPath();

	public abstract String getCloudId();
	public abstract boolean isCloudEnabled();

	public String getCloudExportId() {
		return getString("CloudExportID", "");
	}

	public void setCloudExportId(String cloudId) {
		putString("CloudExportID", cloudId);
	}

	public void setCloudUsedOnce(boolean cloudUsedOnce) {
		putBoolean("CloudUsedOnce", cloudUsedOnce);
	}

	public boolean isCloudUsedOnce() {
		return getBoolean("CloudUsedOnce", false);
	}


	public abstract String getServerUrl();

	public abstract void setUseSystemWallpaper(boolean enabled);


	public abstract boolean isDeviceOwner();

	public abstract int getIdleTimeout();
	public abstract boolean isLicensed();
	public abstract boolean isLicenseValid();
	public abstract boolean isTrialActive();


	public abstract LicenseInfo getLicenseInfo();
	public abstract void startSync();
	public abstract void stopSync();

	public abstract boolean isCredentialValid(String userName, String password);
	public abstract boolean isValidLogin(String userName, String password);

	public abstract CharSequence getStatusText();


	public abstract boolean isUseSystemWallpaper();

	public abstract int getScreensaverTimeout();
	public abstract void setScreensaverTimeout(int timeoutMs);

	public abstract int getScheduledRebootTime();
	public abstract void setScheduledRebootTime(int time);

	public void setLastDeviceSyncTime(String lastDeviceSyncTime) {
		putString("lastDeviceSyncTime", lastDeviceSyncTime);
	}

	public void setLoadPageInBackground(boolean autoReport) {
		putBoolean("LoadPageInBackground", autoReport);
	}


	public boolean isLoadPageInBackground() {
		return getBoolean("LoadPageInBackground", false);
	}

	public String getLastDeviceSyncTime() {
		return getString("lastDeviceSyncTime", "");
	}

	public abstract boolean isIdleTimeoutEnabled();


	public abstract boolean isScreensaverEnabled();

	public abstract ImportExportResult requestActivation(String code, boolean setAlreadyActivated);

	/** The settings as the XML that an export writes. */
	public abstract String getSettingsData();

	/** Puts the product's own defaults back after the settings were cleared. */
	public void loadDefaultSettings() {
	}

	/**
	 * Both branches commit the same edit on the caller's thread. commit blocks until the file is
	 * written, and its boolean result is ignored.
	 */
	protected void putString(final String key, final String value) {
		// with a looper present the write still runs synchronously through Thread.run()
		if (Looper.myLooper() != null) {
			Thread thread = new Thread() {
				@Override public void run() {
					super.run();
					context.getSharedPreferences(prefsName,Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS).edit().putString(key, value).commit();
				}
			};
			thread.run();
		} else {
			context.getSharedPreferences(prefsName,Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS).edit().putString(key, value).commit();
		}
	}



	public abstract void resetLicense();


	protected void putLong(final String key, final long value) {
		// Same pattern as putString: the Thread object is only a wrapper, and run() executes
		// inline.
		if (Looper.myLooper() != null) {
			Thread thread = new Thread() {
				@Override public void run() {
					super.run();
					context.getSharedPreferences(prefsName,Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS).edit().putLong(key, value).commit();
				}
			};
			thread.run();
		} else {
			context.getSharedPreferences(prefsName,Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS).edit().putLong(key, value).commit();
		}
	}


	/**
	 * Unlike the other put helpers it has no Looper branch, but the result is the same synchronous
	 * commit.
	 */
	protected void putInt(String key, int value) {
		context.getSharedPreferences(prefsName,Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS).edit().putInt(key, value).commit();
	}


	protected void putBoolean(final String key, final boolean value) {
		// Both paths commit inline on the current thread, so a value read right after this call
		// sees the write.
		if (Looper.myLooper() != null) {
			Thread thread = new Thread() {
				@Override public void run() {
					super.run();
					context.getSharedPreferences(prefsName,Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS).edit().putBoolean(key, value).commit();
				}
			};
			thread.run();
		} else {
			context.getSharedPreferences(prefsName,Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS).edit().putBoolean(key, value).commit();
		}
	}

	/**
	 * If the key holds another type, SharedPreferences throws ClassCastException. That is logged
	 * and the default is returned. For example, a key stored as Boolean and read here yields
	 * defaultValue. The other three getters follow the same rule.
	 */
	protected String getString(String key, String defaultValue) {
		try {
			return context.getSharedPreferences(prefsName,Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS).getString(key, defaultValue);
		} catch (ClassCastException ce) {
			FileLogger.logError(ce);
		}

		return defaultValue;
	}

	protected boolean getBoolean(String key, boolean defaultValue) {
		try {
			return context.getSharedPreferences(prefsName,Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS).getBoolean(key, defaultValue);
		} catch (ClassCastException ce) {
			FileLogger.logError(ce);
		}

		return defaultValue;
	}

	protected int getInt(String key, int defaultValue) {
		try {
			// An int read of a key stored as a Long also raises ClassCastException and ends in the
			// default.
			return context.getSharedPreferences(prefsName,Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS).getInt(key, defaultValue);
		} catch (ClassCastException ce) {
			FileLogger.logError(ce);
		}

		return defaultValue;
	}

	protected long getLong(String key, long defaultValue) {
		try {
			return context.getSharedPreferences(prefsName,Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS).getLong(key, defaultValue);
		} catch (ClassCastException ce) {
			FileLogger.logError(ce);
		}

		return defaultValue;
	}

	public final boolean hasSetting(String key) {
		// Looks in the file named by this instance's prefsName, but opens it through the shared
		// settingsManager's context, so that field must be non-null.
		return ImportExportSettings.settingsManager.context.getSharedPreferences(prefsName,Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS).contains(key);
	}

	public abstract String getScheduledRebootDays();
	public abstract void setScheduledRebootDays(String days);
	public abstract String getAppId();
	public abstract boolean isServerSyncPending();

	public abstract double getLocationLatitude();
	public abstract boolean isValidActivationCode(String code);
	public abstract void setLocationTracking(boolean locaationTracking);
	public final void setScreenCapLolliEula(boolean screenCapLolliEula){
		putBoolean("screenCapLolliEula", screenCapLolliEula);
	}

	public void setAutoImportFile(String autoImportFile) {
		putString("AutoImportFile", autoImportFile);
	}

	public void setAutoImportCloudId(String autoImportCloudId) {
		putString("autoImportCloudID", autoImportCloudId);
	}

	/**
	 * The int meaning of each source is defined by the callers; this store only keeps the number,
	 * with 0 as the default.
	 */
	public void setAutoImportSource(int autoImportType) {
		putInt("autoImportSource", autoImportType);
	}

	public String getAutoImportCloudId() {
		return getString("autoImportCloudID", "");
	}

	public int getAutoImportSource() {
		return getInt("autoImportSource", 0);
	}

	public String getAutoImportFilePath(String defaultFileLocation) {
		String filePath = getString("AutoImportFile", "");
		// A stored non-blank path wins. Otherwise, for example with defaultFileLocation
		// "settings.xml", the result is that file directly under the external storage directory.
		if (!AndroidUtils.isBlank(filePath)) {
			return filePath;
		}
		return new File(Environment.getExternalStorageDirectory(), defaultFileLocation).getAbsolutePath();
	}

	public abstract boolean isPackageAllowed(String packageName);
	public abstract boolean isDeviceAdmin();


	public boolean isAutoReportCrashLog() {
		return getBoolean("autoReportCrashLog", false);
	}

	public void setForceActivateLicense(boolean isForceActivation) {
		putBoolean("forceActivateLicense", isForceActivation);
	}

	public boolean isForceActivateLicense() {
		return getBoolean("forceActivateLicense", false);
	}

	public int getAutoReportMailCounter() {
		return getInt("autoReportMailCounter", 0);
	}

	public void setAutoReportMailCounter(int autoReportMailCounter) {
		putInt("autoReportMailCounter", autoReportMailCounter);
	}

	public abstract String getAppVersionName();
	public abstract String getTimeZone();
	public abstract String getAppName();

	public String getReleaseVersion() {
		return getString("ReleaseVersion", "");
	}

	public void setReleaseVersion(String  value) {
		putString("ReleaseVersion", value);
	}

	public String getBuildVersion() {
		return getString("BuildVersion", "");
	}

	public void setBuildVersion(String value) {
		// A blank build version also blanks a non-blank release version, so both clear together. A
		// non-blank value leaves the release version untouched.
		if (AndroidUtils.isBlank(value)) {
			if (!AndroidUtils.isBlank(getReleaseVersion()))
				setReleaseVersion(value);
		}
		putString("BuildVersion", value);
	}


	public static final void setBlockAdminAccessAfterLoading(boolean blockAdminAccessAfterLoading) {
		// Like the other static accessors below, this throws NullPointerException if
		// ImportExportSettings.settingsManager has not been assigned.
		ImportExportSettings.settingsManager.putBoolean("blockAdminAccessAfterLoading", blockAdminAccessAfterLoading);
	}

	public abstract boolean isBlockAdminAccessAfterLoading();


	public static final void setSuccessfulLoginCountPerDay(int count) {
		ImportExportSettings.settingsManager.putInt("successfulLoginCountPerDay", count);
	}
	public static final int getSuccessfulLoginCountPerDay() {
		return ImportExportSettings.settingsManager.getInt("successfulLoginCountPerDay", 0);
	}
	public static final int getFailedLoginCountPerDay() {
		return ImportExportSettings.settingsManager.getInt("failedLoginCountPerDay", 0);
	}

	public static final void setNotifyThroughMail(boolean enable) {
		ImportExportSettings.settingsManager.putBoolean("notifythroughmail", enable);
	}
	public void setUnattendedLocationTracking(Boolean enableUnattendedLocationTracking) {
		putBoolean("UnattendedLocationTracking",enableUnattendedLocationTracking);
	}
	
	public boolean isUnattendedLocationTracking() {
		// The default depends on the device: on when the app is not profile owner, off when it is.
		return getBoolean("UnattendedLocationTracking", !AndroidUtils.isProfileOwner(context));
	}
	
	public void setGoogleInAppCountry(String country) {
		putString("GoogleInAppCountry",country);
	}

	public void setGoogleInAppOrderId(String id) {
		putString("GoogleInAppOrderId",id);
	}
	
	public void setGoogleInAppOrgName(String name) {
		putString("GoogleInAppOrgName",name);
	}
	
	public void setGoogleInAppPhone(String phone) {
		putString("GoogleInAppPhone",phone);
	}
	
	public void setGoogleInAppEmailAddress(String emailAddress) {
		putString("GoogleInAppEmailAddress",emailAddress);
	}
	
	public void setGoogleInAppPurchaseToken(String purchaseToken) {
		putString("GoogleInAppPurchaseToken",purchaseToken);
	}
	
	public String getGoogleInAppEmailAddress() {
		return getString("GoogleInAppEmailAddress","");
	}
	
	public String getGoogleInAppOrderId() {
		return getString("GoogleInAppOrderId","");
	}
	
	public String getGoogleInAppOrgName() {
		return getString("GoogleInAppOrgName","");
	}
	
	public String getGoogleInAppPhone() {
		return getString("GoogleInAppPhone","");
	}
	
	public static final boolean isNotifyThroughMail() {
		// When the shared store reports device admin, this returns false whatever was saved; the
		// stored flag is kept and shows again once that check is false.
		if(ImportExportSettings.settingsManager.isDeviceAdmin())
		{
			return false;
		}
		return ImportExportSettings.settingsManager.getBoolean("notifythroughmail", false);
	}

	public static final void setNotifyThroughMdm(boolean enable) {
		ImportExportSettings.settingsManager.putBoolean("notifythroughmdm", enable);
	}
	public static final boolean isNotifyThroughMdm() {
		if(ImportExportSettings.settingsManager.isDeviceAdmin())
		{
			return false;
		}
		return ImportExportSettings.settingsManager.getBoolean("notifythroughmdm", false);
	}

	public boolean isScheduledRestartApp() {
		return getBoolean("EnableScheduledRestartApp", false);
	}

	public boolean isSamActivationCompleted() {
		return getBoolean("samActivationCompleted", false);
	}

	public  void setSamActivationCompleted(boolean samWhiteListEnabled) {
		putBoolean("samActivationCompleted", samWhiteListEnabled);
	}

	public void setEnableScheduledRestartApp(boolean enableScheduleRestart) {
		putBoolean("EnableScheduledRestartApp", enableScheduleRestart);
	}

	public static final String getRegisterMailForExitNotification() {
		if(ImportExportSettings.settingsManager.isDeviceAdmin())
		{
			// A single space is both the device-admin answer and the default, so callers see the
			// same value in both cases.
			return " ";
		}

		return ImportExportSettings.settingsManager.getString("registerMailforExitNotification", " ");
	}

	public static final void setRegisterMailForExitNotification(String email) {
		ImportExportSettings.settingsManager.putString("registerMailforExitNotification", email);
	}

	public int getScheduledRestartAppIntervalType() {
		return getInt("ScheduledRestartAppIntervalType", 1);
	}

	public void setScheduledRestartAppIntervalType(int interval) {
		putInt("ScheduledRestartAppIntervalType", interval);
	}

	public int getScheduledRestartAppStartTime() {
		return getInt("ScheduledRestartAppStartTime", 0);
	}

	public void setScheduledRestartAppStartTime(int startTime) {
		putInt("ScheduledRestartAppStartTime", startTime);
	}


	public int getScheduledRestartAppTimeInterval() {
		// Falls back to 400 when the key is absent.
		int timeInterval = getInt("ScheduledRestartAppTimeInterval", 400);
		// Any value outside 0 through 2359 reads as 0: for example 2400 or -5 gives 0, while 1730
		// is returned as is.
		if((timeInterval>2359) || (timeInterval<0)){
			timeInterval = 0;
		}

		return timeInterval;
	}

	public void setScheduledRestartAppTimeInterval(int timeInterval) {
		putInt("ScheduledRestartAppTimeInterval", timeInterval);
	}

	public String getScheduledRestartAppDays()
	{
		// Defaults to all seven day names, comma-separated, in upper case.
		return getString("ScheduledRestartAppDays", "SUNDAY,MONDAY,TUESDAY,WEDNESDAY,THURSDAY,FRIDAY,SATURDAY");
	}

	public void setScheduledRestartAppDays(String days)
	{
		putString("ScheduledRestartAppDays", days);
	}

	public static boolean isWatchFace() {
		return ImportExportSettings.settingsManager.getBoolean("watchFace", false);
	}
	
	public static void setWatchFace(boolean enableWatchFace) {
		ImportExportSettings.settingsManager.putBoolean("watchFace", enableWatchFace);
	}

	public static int getForcedScreenSize(int defaultValue) {
		// The caller supplies the default, so different callers can see different values while the
		// key is absent.
		return ImportExportSettings.settingsManager.getInt("forcedScreenSize", defaultValue);
	}

	public static synchronized int getMinimumWifiSecurity() {
		// Synchronized on the class, not on an instance, so it serialises only against other
		// static synchronized methods.
		return ImportExportSettings.settingsManager.getInt("minimumWifiSecurity", 0);
	}

	public static void setUnattendedRemoteSupport(Boolean unattendedRS) {
		ImportExportSettings.settingsManager.putBoolean("UnattendedRemoteSupport",unattendedRS);
	}
	
	public static boolean isUnattendedRemoteSupport() {
		return ImportExportSettings.settingsManager.getBoolean("UnattendedRemoteSupport", true);
	}
	
	/**
	 * The ctx argument is not used. Any failure, including a missing settingsManager, is logged
	 * and the value is not stored.
	 */
	public static void setDefaultCalibrationString(Context ctx, String str)
	{
		try
		{
			ImportExportSettings.settingsManager.putString("DefaultCalibrationString", str);
		}
		catch(Exception e)
		{
			FileLogger.logError(e);
		}
	}
	
	public static void setRotatedCalibrationString(Context ctx, String str)
	{
		try
		{
			ImportExportSettings.settingsManager.putString("RotatedCalibrationString", str);
		}
		catch(Exception e)
		{
			FileLogger.logError(e);
		}
	}

	public static void setNixReset(boolean reset) {
		ImportExportSettings.settingsManager.putBoolean("isNixReset", reset);
	}
	
	public static boolean getNixReset() {
		return ImportExportSettings.settingsManager.getBoolean("isNixReset", false);
	}

	/**
	 * Returns the stored preferences without the keys that are never exported.
	 **/
	protected Map<String, ?> getPreferencesForBackup(boolean specialExport, boolean doResetSettings) {
		// Reads a snapshot of the whole file and removes entries from it, so the file itself is
		// not changed here.
		Map<String, ?> prefs = context.getSharedPreferences(prefsName,Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS).getAll();

		// The keys removed from here on are device-bound state such as activation, GUID, version
		// and first-run flags. Because clearSettingsExcept clears only the keys left in this map,
		// these keys also survive any clear.
		prefs.remove("ActivationName");
		prefs.remove("ActivationCode");
		prefs.remove("isAppSettingsLaunchedFirstTime");
		prefs.remove("IsAppLaunchedFirstTime");
		prefs.remove("expiredBuildDate");
		prefs.remove("isTrialLicence");
		prefs.remove("ID");
		prefs.remove("BuildVersion");
		prefs.remove("ReleaseVersion");
		prefs.remove("CloudUsedOnce");
		prefs.remove("GUID"); //this should not be exported
		prefs.remove("fcmToken"); //this should not be exported
		prefs.remove("FirstRun");
		prefs.remove("FirstRunQS");
		prefs.remove("screenCapLolliEula");//this should not be exported
		prefs.remove("FirstLatestImport");
		prefs.remove("FailedImportVersion");
		prefs.remove("SettingsXMLChecksum");
		prefs.remove("AutoImportCheckSum");
		prefs.remove("isAlreadyMigrated");
		
		prefs.remove("knoxEnabled");
		
		prefs.remove("isIconSizeUpdateRequired");
		prefs.remove("analyticsDate");

		prefs.remove("EnableScreenSaverOnAndroidTV");
		prefs.remove("copySureLockToSystemFolder");
		prefs.remove("logsCloudId");
		prefs.remove("CloudServerUrl");

		prefs.remove("isActivateAdminRequired");
		
		
		prefs.remove("queryallapps");
		// A reset also keeps the driver safety group out of the map, so it is neither exported nor
		// cleared.
		if(doResetSettings){
			for(String key: driverSafetyKeys) {
				prefs.remove(key);
			}
		}

		// The app lock PIN stays in the map only when ImportExportSettings.forceFlag was set
		// before this call.
		if(!ImportExportSettings.forceFlag){
			prefs.remove("AppLockPIN");
		}
		// The flag is consumed here. Every call resets it, including calls made only to clear
		// settings, so a forced PIN export covers one call.
		ImportExportSettings.forceFlag = false;
		// Special exports also leave out the auto import schedule and source, so a clear with
		// specialExport true keeps them.
		if (specialExport) {
			// auto import settings are left out as well
			prefs.remove("AutoImportFile");
			prefs.remove("autoImportSource");
			prefs.remove("autoImportCloudID");
			prefs.remove("AutoImport");
			prefs.remove("AutoImportTime");
			prefs.remove("ScheduleAutoImport");
			prefs.remove("ScheduleAutoImportStart");
			prefs.remove("ScheduleAutoImportEnd");
		}
		return prefs;
	}

	
	

	/**
	 * Without merge, the target is first cleared through clearSettingsExcept(true, ...), which
	 * keeps the auto import keys and, when the flag is set, the driver safety keys. The incoming
	 * map is then filtered and written key by key.
	 */
	protected synchronized void applySettingsMap(Map<String, ?> settingsMap, boolean merge, boolean isDriverSafetyNotBasedOnCloud) {
		if (!merge) {
			clearSettingsExcept(true, isDriverSafetyNotBasedOnCloud);
		}

		// Removes entries from the caller's map itself, so the caller sees it filtered afterwards.
		settingsMap.remove("ActivationName");
		settingsMap.remove("ActivationCode");
		settingsMap.remove("expiredBuildDate");
		settingsMap.remove("isTrialLicence");
		settingsMap.remove("ID");
		settingsMap.remove("BuildVersion");
		settingsMap.remove("ReleaseVersion");
		settingsMap.remove("GUID"); //this should not be imported
		settingsMap.remove("fcmToken"); //this should not be imported
		settingsMap.remove("FirstRun");
		settingsMap.remove("FirstRunQS");
		settingsMap.remove("FirstLatestImport");
		settingsMap.remove("FailedImportVersion");
		settingsMap.remove("AutoImportCheckSum");
		settingsMap.remove("SettingsXMLChecksum");
		settingsMap.remove("NextSchedule");
		settingsMap.remove("isAlreadyMigrated");
		settingsMap.remove("isActivateAdminRequired");
		// With the flag set, the device's current driver safety values are neither cleared
		// beforehand nor overwritten.
		if(isDriverSafetyNotBasedOnCloud) {
			for(String key: driverSafetyKeys) {
				settingsMap.remove(key);
			}
		}

		// Each entry is committed separately, so a map of N keys makes N separate file commits.
		for (String key : settingsMap.keySet()) {
			Object obj = settingsMap.get(key);
			
			// Only String, Boolean, Integer and Long are written. Other types, such as Float or a
			// string set, are skipped with a warning.
			if (obj instanceof String) {
				putString(key, (String) obj);
			} else if (obj instanceof Boolean){
				putBoolean(key, (Boolean) obj);
			} else if (obj instanceof Integer){
				putInt(key, (Integer) obj);
			} else if (obj instanceof Long){
				putLong(key, (Long) obj);
			} else {
				// Skip adding.
				FileLogger.logWarning("Unknown Datatype: "+obj.getClass().getCanonicalName());
			}
		}
	}

	public void clearAllSettings() {
		// Passes false for specialCase, so auto import keys are removed too, and the driver safety
		// group is cleared because no reset flag is passed.
		clearSettings(false);
	}

	public void clearSettings(boolean specialCase) {
		clearSettingsExcept(specialCase,false);
	}

	/**
	 * Removes every key an export would contain and keeps the ones getPreferencesForBackup strips.
	 * As a side effect this also resets ImportExportSettings.forceFlag.
	 */
	public void clearSettingsExcept(boolean specialExport, boolean isDriverSafetyNotBasedOnCloud) {
		Map<String, ?> prefs = this.getPreferencesForBackup(specialExport, isDriverSafetyNotBasedOnCloud);

		// Keys are removed one at a time, each with its own commit.
		for (String key : prefs.keySet()) {
			removeSetting(key);
		}
	}


	protected void removeSetting(final String key) {
		// Runs inline like the put helpers, so the key is gone when this returns.
		if (Looper.myLooper() != null) {
			Thread thread = new Thread() {
				@Override public void run() {
					super.run();
					context.getSharedPreferences(prefsName,Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS).edit().remove(key).commit();
				}
			};
			thread.run();
		} else {
			context.getSharedPreferences(prefsName,Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS).edit().remove(key).commit();
		}
	}

	protected synchronized void restoreSettings(Map<String, ?> settingsMap) {
		// A full restore: merge is false, so existing exportable settings are cleared before the
		// map is applied.
		restoreSettingsWithFlag(settingsMap, false);
	}

	protected synchronized void restoreSettingsWithFlag(Map<String, ?> settingsMap, boolean merge) {
		// Always passes false for the driver safety flag, so imported driver safety keys are
		// applied.
		applySettingsMap(settingsMap, merge, false);
	}

	public int getActPrefIdType() {
		// -1 when unset.
		return getInt("actPrefIdType", -1);
	}
	
	public void setActPrefIdType(int value) {
		putInt("actPrefIdType", value);
	}
	
	public String getActPrefIdName() {
		return getString("actPrefIdName", "");
	}
	
	public void setActPrefIdName(String prefName) {
		putString("actPrefIdName", prefName);
	}

	public static long getExpiredBuildDate() {
		// Unlike most static accessors, this one tolerates an unset settingsManager and answers
		// -1, the same value as a missing key.
		if (ImportExportSettings.settingsManager != null) {
			return ImportExportSettings.settingsManager.getLong("expiredBuildDate", -1);
		} else {
			return -1;
		}
	}

	public static void setExpiredBuildDate(long l) {
		// Without a shared store the call does nothing.
		if (ImportExportSettings.settingsManager != null) {
			ImportExportSettings.settingsManager.putLong("expiredBuildDate", l);
		}
	}

	public static boolean isFeatureDisabled()
	{
		return false;
	}

	public static boolean isRestrictedBuild()
	{
		return false;
	}


	
	public abstract boolean isAppLocked();

	public static void setInvalid(boolean invalid){
		ImportExportSettings.settingsManager.putBoolean("isInvalid",invalid);
	}
	
	public static boolean isInvalid(){
		return ImportExportSettings.settingsManager.getBoolean("isInvalid",false);
	}
	
	public boolean isKnoxEnabled() {
		return getBoolean("knoxEnabled", false);
	}

	public void setKnoxEnabled(boolean knoxEnabledFlag) {
		putBoolean("knoxEnabled", knoxEnabledFlag);
	}
	public static final void setFailedLoginCountPerDay(int value){
		ImportExportSettings.settingsManager.putInt("failedLoginCountPerDay", value);
	}

	public static final void setSendMailOnFailedAttempt(boolean sendMailOnFailedAttempt){
		ImportExportSettings.settingsManager.putBoolean("sendMailOnFailedAttempt", sendMailOnFailedAttempt);
	}

	public static final boolean isSendMailOnFailedAttempt(){
		return ImportExportSettings.settingsManager.getBoolean("sendMailOnFailedAttempt", false);
	}

	public static final void setLoginBlockTime(int value){
		ImportExportSettings.settingsManager.putInt("LoginBlockTime", value);
	}

	public static final int getLoginBlockTime(){
		// Falls back to 30 when the key is absent.
		int loginBlockTime =  ImportExportSettings.settingsManager.getInt("LoginBlockTime", 30);

		// Zero or a negative stored value also becomes 30, so the result is always positive.
		if(loginBlockTime<=0) {
			loginBlockTime = 30;
		}
		return loginBlockTime;
	}

	public static void setRemoteScreenSkew(boolean skew) {
		ImportExportSettings.settingsManager.putBoolean("remoteScreenSkew", skew);
	}

	public static void setLollipopScreenCapture(boolean lollipop) {
		// This setter and isLollipopScreenCapture check for null, so they are safe to call before
		// the shared store is set; the other remote screen accessors are not.
		if (ImportExportSettings.settingsManager != null) {
			ImportExportSettings.settingsManager.putBoolean("LollipopScreenCapture", lollipop);
		}
	}

	public static boolean isLollipopScreenCapture() {
		if (ImportExportSettings.settingsManager != null) {
			return ImportExportSettings.settingsManager.getBoolean("LollipopScreenCapture", false);
		}
		return false;
	}

	public static void setRemoteScreenQuality(String quality) {
		ImportExportSettings.settingsManager.putString("remoteScreenQuality", quality);
	}
	
	public static boolean isRemoteScreenDeviceSleep() {
		return ImportExportSettings.settingsManager.getBoolean("remoteScreenDeviceSleep", false);
	}

	public static String getRemoteScreenQuality(String value) {
		return ImportExportSettings.settingsManager.getString("remoteScreenQuality", value);
	}

	public static boolean isRemoteScreenSkew() {
		return ImportExportSettings.settingsManager.getBoolean("remoteScreenSkew", false);
	}

	public static void setRemoteScreenRotation(int rotationValue) {
		ImportExportSettings.settingsManager.putInt("remoteScreenRotation", rotationValue);
	}

	public static int getRemoteScreenRotation() {
		return ImportExportSettings.settingsManager.getInt("remoteScreenRotation", 0);
	}
	public static boolean isIgnoreImageScaleDown() {
		return ImportExportSettings.settingsManager.getBoolean("IgnoreImageScaleDown", false);
	}
	public static void setLollipopScreenCapturePermissionGranted(boolean lollipopPermissionGranted) {
		ImportExportSettings.settingsManager.putBoolean("LollipopScreenCapturePermissionGranted", lollipopPermissionGranted);
	}
	public static int getRsDelay() {
		return ImportExportSettings.settingsManager.getInt("rs_delay", 0);	
	}

	public static final void setAdminLoginSecurity(boolean value) {
		ImportExportSettings.settingsManager.putBoolean("adminLoginSecurity",  value);
	}

	public static final boolean isAdminLoginSecurity() {
		// Like the notification flags above, this reads false while the shared store reports
		// device admin.
		if(ImportExportSettings.settingsManager.isDeviceAdmin())
		{
			return false;
		}
		return ImportExportSettings.settingsManager.getBoolean("adminLoginSecurity", false);
	}

	public static final void setAdminLoginSecurityDailyReport(boolean value) {
		ImportExportSettings.settingsManager.putBoolean("adminLoginSecurityDailyReport", value);
	}

	public static final boolean isAdminLoginSecurityDailyReport() {
		return ImportExportSettings.settingsManager.getBoolean("adminLoginSecurityDailyReport", false);
	}

	public static final int getAdminLoginSecurityDailyReportTime() {
		// Falls back to 800 when the key is absent.
		return ImportExportSettings.settingsManager.getInt("adminLoginSecurityDailyReportTime", 800);
	}

	public static final void setAdminLoginSecurityDailyReportTime(int value) {
		ImportExportSettings.settingsManager.putInt("adminLoginSecurityDailyReportTime", value);
	}



	public static final void setBlockLoginForSpecifiedTime(boolean value){
		ImportExportSettings.settingsManager.putBoolean("blockLoginForSpecifiedTime", value);
	}

	public static final boolean isBlockLoginForSpecifiedTime(){
		return ImportExportSettings.settingsManager.getBoolean("blockLoginForSpecifiedTime", false);
	}

	public static final void setBlockLoginTillMessage(boolean value){
		ImportExportSettings.settingsManager.putBoolean("blockLoginTillMessage", value);
	}

	public abstract boolean isBlockLoginTillMessage();

	public static final void setBlockLoginTillReboot(boolean value){
		ImportExportSettings.settingsManager.putBoolean("blockLoginTillReboot", value);
	}

	public abstract boolean isBlockLoginTillReboot();

	public static final void setLoginThreshold(int value){
		ImportExportSettings.settingsManager.putInt("LoginThreshold", value);
	}

	public static final int getLoginThreshold(){
		// Falls back to 3 when the key is absent. No lower bound is applied, unlike
		// getLoginBlockTime.
		return ImportExportSettings.settingsManager.getInt("LoginThreshold", 3);
	}

	public static final boolean isIgnoreRebootDependency() {
		return ImportExportSettings.settingsManager.getBoolean("ignoreRebootDependency",false);
	}

}
