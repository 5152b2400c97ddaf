package com.zallaren.enterpriseagent;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.RemoteException;

import app.afw.AfwPolicy;
import app.util.FileLogger;

import com.lordalia.NixSettings;

import security.CallerVerifier;

import java.io.FileInputStream;

/**
 * The in-process service provider, used when no enterprise agent app is bound: the general
 * provider, or the Knox one (session "SamsungNix"). It does what Android lets the agent do itself
 * (device-owner installs, device facts); Samsung Knox and root are device platforms this host
 * does not have, so their functions answer "not available". Members the agent never calls throw
 * UnsupportedOperationException, as the interface's proxy does.
 */
public class EnterpriseAgentService2 extends EnterpriseAgentService3.Stub {

    /** The Knox plugin and the enterprise agent app whose signatures the Knox provider checks. */
    private static final String PLUGIN_PACKAGE = "com.zallaren.nixsam";
    private static final String AGENT_PACKAGE = "com.zallaren.enterpriseagent";

    private static EnterpriseAgentService2 instance;

    private final Context context;
    private final boolean knox;

    public EnterpriseAgentService2(Context context, boolean knox) {
        this.context = context.getApplicationContext();
        this.knox = knox;
    }

    public static synchronized EnterpriseAgentService2 getInstance(Context context) {
        if (instance == null) {
            instance = new EnterpriseAgentService2(context, NixSettings.instance != null && NixSettings.instance.isKnoxEnabled());
        }
        return instance;
    }

    public String getAgentSignature() {
        return CallerVerifier.signatureOf(context, AGENT_PACKAGE);
    }

    public String getPluginSignature() {
        return CallerVerifier.signatureOf(context, PLUGIN_PACKAGE);
    }

    /** Knox is never activated on this host. */
    public boolean isKnoxActivated() {
        return false;
    }

    public String getSerialNumber() {
        return Build.SERIAL;
    }

    @Override
    public String queryStatus(int type, int optionFlags) {
        throw new UnsupportedOperationException("queryStatus is not provided in process");
    }

    @Override
    public double getBatteryLevel() throws RemoteException {
        throw new UnsupportedOperationException("getBatteryLevel is not provided in process");
    }

    @Override
    public String getConfig(boolean includeDefaults) throws RemoteException {
        throw new UnsupportedOperationException("getConfig is not provided in process");
    }

    @Override
    public String getHash() throws RemoteException {
        throw new UnsupportedOperationException("getHash is not provided in process");
    }

    @Override
    public String getTranslation(String key) throws RemoteException {
        throw new UnsupportedOperationException("getTranslation is not provided in process");
    }

    @Override
    public String getBuildInfo() throws RemoteException {
        throw new UnsupportedOperationException("getBuildInfo is not provided in process");
    }

    @Override
    public int getCount() {
        throw new UnsupportedOperationException("getCount is not provided in process");
    }

    @Override
    public String getStringFor(String key, int defaultValue) {
        throw new UnsupportedOperationException("getStringFor is not provided in process");
    }

    @Override
    public String getKeyState(boolean includeModifiers) {
        throw new UnsupportedOperationException("getKeyState is not provided in process");
    }

    @Override
    public String getStatusText(boolean verbose) {
        throw new UnsupportedOperationException("getStatusText is not provided in process");
    }

    @Override
    public String getStatusLabel(boolean shortForm) {
        throw new UnsupportedOperationException("getStatusLabel is not provided in process");
    }

    @Override
    public String getNetworkInfo(boolean detailed) {
        throw new UnsupportedOperationException("getNetworkInfo is not provided in process");
    }

    @Override
    public String getAccountId() throws RemoteException {
        return NixSettings.getCustomerId();
    }

    @Override
    public String getDeviceSerial() {
        throw new UnsupportedOperationException("getDeviceSerial is not provided in process");
    }

    @Override
    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public String getDeviceName() {
        throw new UnsupportedOperationException("getDeviceName is not provided in process");
    }

    @Override
    public String getAgentStatus() throws RemoteException {
        throw new UnsupportedOperationException("getAgentStatus is not provided in process");
    }

    @Override
    public String getSimState() {
        throw new UnsupportedOperationException("getSimState is not provided in process");
    }

    @Override
    public String getUserId() {
        throw new UnsupportedOperationException("getUserId is not provided in process");
    }

    @Override
    public String getState() throws RemoteException {
        throw new UnsupportedOperationException("getState is not provided in process");
    }

    @Override
    public String getNetworkType() {
        throw new UnsupportedOperationException("getNetworkType is not provided in process");
    }

    @Override
    public String getDeviceEuid() throws RemoteException {
        throw new UnsupportedOperationException("getDeviceEuid is not provided in process");
    }

    @Override
    public void unlockDevice() {
        throw new UnsupportedOperationException("unlockDevice is not provided in process");
    }

    @Override
    public void restartDevice() throws RemoteException {
        throw new UnsupportedOperationException("restartDevice is not provided in process");
    }

    @Override
    public void setDeviceLocked(boolean locked) {
        throw new UnsupportedOperationException("setDeviceLocked is not provided in process");
    }

    @Override
    public void setDebugMode(boolean enabled) {
        throw new UnsupportedOperationException("setDebugMode is not provided in process");
    }

    @Override
    public String getDeviceImei() {
        throw new UnsupportedOperationException("getDeviceImei is not provided in process");
    }

    @Override
    public String getCarrierName() {
        throw new UnsupportedOperationException("getCarrierName is not provided in process");
    }

    @Override
    public void setTimeoutMinutes(int minutes) throws RemoteException {
        throw new UnsupportedOperationException("setTimeoutMinutes is not provided in process");
    }

    @Override
    public void setKioskMode(boolean enabled) {
        throw new UnsupportedOperationException("setKioskMode is not provided in process");
    }

    @Override
    public void setWifiEnabled(boolean enabled) {
        throw new UnsupportedOperationException("setWifiEnabled is not provided in process");
    }

    @Override
    public void setSilent(boolean enabled) {
        throw new UnsupportedOperationException("setSilent is not provided in process");
    }

    @Override
    public void notifyUser(String message, int durationSeconds) {
        throw new UnsupportedOperationException("notifyUser is not provided in process");
    }

    @Override
    public void setVolume(int level) throws RemoteException {
        throw new UnsupportedOperationException("setVolume is not provided in process");
    }

    @Override
    public void screenshot() throws RemoteException {
        throw new UnsupportedOperationException("screenshot is not provided in process");
    }

    @Override
    public String getPowerState(boolean includeBattery) {
        throw new UnsupportedOperationException("getPowerState is not provided in process");
    }

    @Override
    public String getWifiStatus(boolean includeSettings) {
        throw new UnsupportedOperationException("getWifiStatus is not provided in process");
    }

    @Override
    public String getRegion(boolean full) {
        throw new UnsupportedOperationException("getRegion is not provided in process");
    }

    @Override
    public String formatTimestamp(long epochMs) throws RemoteException {
        throw new UnsupportedOperationException("formatTimestamp is not provided in process");
    }

    /** The agent's version (the EnterpriseAgent screen shows it): in process, that of the app it runs in. */
    @Override
    public String getVersion() throws RemoteException {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RemoteException(e.getMessage());
        }
    }

    @Override
    public String requestToken(String clientId) throws RemoteException {
        throw new UnsupportedOperationException("requestToken is not provided in process");
    }

    @Override
    public String getNetworkName() throws RemoteException {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network == null ? "" : network.getTypeName();
    }

    @Override
    public String getLastError() {
        throw new UnsupportedOperationException("getLastError is not provided in process");
    }

    @Override
    public String submitJsonData(String appId, String date, String eventType, String yyyyMMdd, String hhmrVersion, int jsonType, int sendApplogs, boolean advanceReportGenAndUpload, boolean createZipSynchronously, boolean deleteDatFileAfterZipUp, boolean doingPeriodicScan, String jsonResult, String activationKey, String mdmServerUrl) throws RemoteException {
        throw new UnsupportedOperationException("submitJsonData is not provided in process");
    }

    @Override
    public void clearCache() {
        throw new UnsupportedOperationException("clearCache is not provided in process");
    }

    @Override
    public String getSetting(String key) throws RemoteException {
        throw new UnsupportedOperationException("getSetting is not provided in process");
    }

    @Override
    public void setSetting(String key, String value) {
        throw new UnsupportedOperationException("setSetting is not provided in process");
    }

    @Override
    public String getAppInfo(String packageName) throws RemoteException {
        throw new UnsupportedOperationException("getAppInfo is not provided in process");
    }

    @Override
    public String getMessage(String key) throws RemoteException {
        throw new UnsupportedOperationException("getMessage is not provided in process");
    }

    @Override
    public String getItemName(int index, String prefix) {
        throw new UnsupportedOperationException("getItemName is not provided in process");
    }

    @Override
    public String getProfileName() {
        throw new UnsupportedOperationException("getProfileName is not provided in process");
    }

    @Override
    public String getLocale() {
        throw new UnsupportedOperationException("getLocale is not provided in process");
    }

    @Override
    public String getModel() {
        return Build.MODEL;
    }

    @Override
    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    @Override
    public String getNameForType(int type) {
        throw new UnsupportedOperationException("getNameForType is not provided in process");
    }

    @Override
    public String getDeviceMode(boolean detailed) {
        throw new UnsupportedOperationException("getDeviceMode is not provided in process");
    }

    @Override
    public String getAppStatus(boolean shortForm) {
        throw new UnsupportedOperationException("getAppStatus is not provided in process");
    }

    @Override
    public String getPathFor(String key) {
        throw new UnsupportedOperationException("getPathFor is not provided in process");
    }

    @Override
    public String getOption(int index, boolean lockedOnly) {
        throw new UnsupportedOperationException("getOption is not provided in process");
    }

    @Override
    public void resetDevice() {
        throw new UnsupportedOperationException("resetDevice is not provided in process");
    }

    @Override
    public void enableLockdown(boolean lock) {
        throw new UnsupportedOperationException("enableLockdown is not provided in process");
    }

    @Override
    public void toggleWifi(boolean enabled) {
        throw new UnsupportedOperationException("toggleWifi is not provided in process");
    }

    @Override
    public void installApps(String[] appList) {
        throw new UnsupportedOperationException("installApps is not provided in process");
    }

    @Override
    public void uninstallApps(String[] appList) throws RemoteException {
        throw new UnsupportedOperationException("uninstallApps is not provided in process");
    }

    @Override
    public void blockApps(String[] appList) {
        throw new UnsupportedOperationException("blockApps is not provided in process");
    }

    @Override
    public void updateConfig(android.os.Bundle configUpdates) {
        throw new UnsupportedOperationException("updateConfig is not provided in process");
    }

    @Override
    public void toggleAdmin(boolean enabled) {
        throw new UnsupportedOperationException("toggleAdmin is not provided in process");
    }

    @Override
    public void clearAllData() {
        throw new UnsupportedOperationException("clearAllData is not provided in process");
    }

    @Override
    public void exchangeMessage(android.os.Bundle message, int messageType) throws RemoteException {
        throw new UnsupportedOperationException("exchangeMessage is not provided in process");
    }

    @Override
    public android.os.Bundle exchangeData(String target, android.os.Bundle payload, android.os.Bundle result) throws RemoteException {
        // The agent app's data requests (such as "getMostCpuUsageApps") have no in-process source:
        // the result comes back as it was passed.
        return result;
    }

    @Override
    public void setVolumeLevelNoAudio(int level) throws RemoteException {
        throw new UnsupportedOperationException("setVolumeLevelNoAudio is not provided in process");
    }

    @Override
    public void triggerAlarm(int stream, boolean enabled) throws RemoteException {
        throw new UnsupportedOperationException("triggerAlarm is not provided in process");
    }

    @Override
    public void setScreenBrightness(int level) {
        throw new UnsupportedOperationException("setScreenBrightness is not provided in process");
    }

    @Override
    public void rotateScreen(int orientation) {
        throw new UnsupportedOperationException("rotateScreen is not provided in process");
    }

    @Override
    public String queryPolicy(String[] policyIds) throws RemoteException {
        throw new UnsupportedOperationException("queryPolicy is not provided in process");
    }

    @Override
    public String getDeliveryStatus(String[] filters) throws RemoteException {
        throw new UnsupportedOperationException("getDeliveryStatus is not provided in process");
    }

    @Override
    public String sendAsyncMessage(String endpoint, String payload, String headers, String contextId, String correlationId, int timeoutSeconds, int maxPayloadKb, boolean includeDeviceId, boolean compressLargeData, boolean forceReplace, boolean autoApply, String successCallback, String errorCallback, String uiTarget) throws RemoteException {
        throw new UnsupportedOperationException("sendAsyncMessage is not provided in process");
    }

    @Override
    public String sendSyncMessage(String endpoint, String payload, String headers, String contextId, String correlationId, int timeoutSeconds, int maxPayloadKb, boolean includeDeviceId, boolean compressLargeData, boolean forceReplace, boolean autoApply, String successCallback, String errorCallback, String uiTarget) throws RemoteException {
        throw new UnsupportedOperationException("sendSyncMessage is not provided in process");
    }

    @Override
    public String sendMessage(String endpoint, String payload, String headers, String contextId, String correlationId, int timeoutSeconds, int maxPayloadKb, boolean includeDeviceId, boolean compressLargeData, boolean forceReplace, boolean autoApply, String successCallback, String errorCallback, String uiTarget) throws RemoteException {
        throw new UnsupportedOperationException("sendMessage is not provided in process");
    }

    @Override
    public String getDisplayName(String key) throws RemoteException {
        try {
            PackageManager pm = context.getPackageManager();
            return pm.getApplicationLabel(pm.getApplicationInfo(key, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public int getIntValue(String key) throws RemoteException {
        throw new UnsupportedOperationException("getIntValue is not provided in process");
    }

    @Override
    public String getPropertyValue(String key) {
        throw new UnsupportedOperationException("getPropertyValue is not provided in process");
    }

    @Override
    public String[] getAppList() {
        throw new UnsupportedOperationException("getAppList is not provided in process");
    }

    @Override
    public String getText(String key) {
        throw new UnsupportedOperationException("getText is not provided in process");
    }

    @Override
    public void setOrientationPortrait(boolean enabled) {
        throw new UnsupportedOperationException("setOrientationPortrait is not provided in process");
    }

    @Override
    public void setTimeout(int timeoutMs) {
        throw new UnsupportedOperationException("setTimeout is not provided in process");
    }

    @Override
    public void flushCache() {
        throw new UnsupportedOperationException("flushCache is not provided in process");
    }

    @Override
    public void injectTouchEvent(int action, float x, float y) {
        throw new UnsupportedOperationException("injectTouchEvent is not provided in process");
    }

    @Override
    public android.graphics.Bitmap getAppSignature(float x, float y, boolean isStart) throws RemoteException {
        throw new UnsupportedOperationException("getAppSignature is not provided in process");
    }

    @Override
    public String getSessionId() throws RemoteException {
        return knox ? "SamsungNix" : "Nix";
    }

    @Override
    public void getLawViolationDetails(String message, String subject, String history, String extended, String reason, String severity, String user, String location, String timestamp, String note, String ref) {
        throw new UnsupportedOperationException("getLawViolationDetails is not provided in process");
    }

    @Override
    public void configureLayout(int x, int y, boolean visible, int option) throws RemoteException {
        throw new UnsupportedOperationException("configureLayout is not provided in process");
    }

    @Override
    public void dispatchTouch(android.view.MotionEvent event) {
        throw new UnsupportedOperationException("dispatchTouch is not provided in process");
    }

    @Override
    public void applyRules(int[] configIds, int mode) {
        throw new UnsupportedOperationException("applyRules is not provided in process");
    }

    @Override
    public boolean getDriverSafetyThresholdForProfile() {
        return knox && isKnoxActivated();
    }

    @Override
    public boolean uninstallPackage(String packageName) {
        return false;
    }

    @Override
    public boolean clearAppData(String packageName) {
        return false;
    }

    @Override
    public boolean isSilentInstallSupported() {
        return hasDeviceOwnerRights();
    }

    @Override
    public boolean hasDeviceOwnerRights() {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm != null && dpm.isDeviceOwnerApp(context.getPackageName());
    }

    @Override
    public boolean installApk(String apkPath) {
        if (!hasDeviceOwnerRights()) {
            return false;
        }
        try {
            PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
            if (archive == null) {
                return false;
            }
            AfwPolicy.installPackage(context, new FileInputStream(apkPath), archive.packageName);
            return true;
        } catch (Exception e) {
            FileLogger.logError(e);
            return false;
        }
    }

    /** Switching GPS needs Knox, which this host does not have. */
    @Override
    public boolean isGpsControlEnabled() {
        return knox && isKnoxActivated();
    }

    @Override
    public void setGpsState(int state) {
        throw new UnsupportedOperationException("GPS control needs Knox");
    }

    /** Blocking mobile data needs Knox, which this host does not have: the request is logged. */
    @Override
    public void setMobileDataState(int state) {
        FileLogger.logWarning("Mobile data state " + state + " not applied: needs Knox");
    }

    // Members SettingsFrm2, ScheduledRebootReceiver and
    // RemoteControlLollipopAlert call.

    @Override
    public boolean isKnoxEnabled() {
        return knox;
    }

    /** The reboot: Android lets a device owner reboot the device (API 24+); others cannot. */
    @Override
    public void stopMonitoring() {
        if (!hasDeviceOwnerRights() || Build.VERSION.SDK_INT < 24) {
            FileLogger.logInfo("Reboot not possible: the agent is not device owner");
            return;
        }
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        dpm.reboot(new android.content.ComponentName(context, com.lordalia.NixDeviceAdmin.class));
    }

    /** No remote-control service of the enterprise agent app runs in process. */
    @Override
    public boolean isServiceRunning() {
        return false;
    }

    // NixCommandReceiver's kiosk_enable and self_update_admin.

    /** A device owner may pin the listed packages as lock-task (kiosk) apps; others cannot. */
    @Override
    public boolean enableKiosk(String packageList) {
        if (!hasDeviceOwnerRights() || packageList == null) {
            return false;
        }
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        dpm.setLockTaskPackages(new android.content.ComponentName(context, com.lordalia.NixDeviceAdmin.class),
                packageList.split(","));
        return true;
    }

    /**
     * A device owner installs the agent's new APK from the URL itself (on a thread: 0 = started);
     * without device-owner rights nothing can be installed silently (-1).
     */
    @Override
    public int selfUpdate(final String downloadUrl) {
        if (!hasDeviceOwnerRights() || downloadUrl == null) {
            return -1;
        }
        new Thread("SelfUpdate") {
            @Override
            public void run() {
                try {
                    AfwPolicy.installPackage(context, new java.net.URL(downloadUrl).openStream(), context.getPackageName());
                } catch (Exception e) {
                    FileLogger.logError(e);
                }
            }
        }.start();
        return 0;
    }

    // The EnterpriseAgent screen's check.

    /**
     * The enterprise agent works only where the platform signed it: its signature must match the
     * system's ("android"); on other devices its screen offers to uninstall it.
     */
    public static boolean checkDeviceAllowed(Context context) {
        return context.getPackageManager().checkSignatures("android", context.getPackageName())
                == PackageManager.SIGNATURE_MATCH;
    }
}
