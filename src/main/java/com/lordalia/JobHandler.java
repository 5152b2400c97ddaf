/*
 * Runs remote app-management jobs against the device's app list. Each job arrives as a dictionary
 * of string lists keyed by field name, and processJob picks a branch by JobSubType.
 * applyNewSettings handles the JobAction form and returns a log message instead. Many branches
 * answer with buildResult, which encodes the installed-app list, compares its MD5 with the
 * checksum stored in NixSettings, and returns either the full list or an Unchanged marker.
 * Uninstalling several apps and clearing data run on new threads, which post their outcome to
 * NixService.handler as message code 3.
 */
package com.lordalia;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Message;
import android.util.Base64;

import app.device.AppListCodec;
import app.device.AppListManager;
import app.device.SortableItem;
import app.monitor.BlockControl;
import app.util.AndroidUtils;
import app.util.FileLogger;
import com.zallaren.enterpriseagent.EnterpriseAgentService3;
import wear.util.WearLog;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;

public class JobHandler {

    /**
     * The last list that buildResult sent in full; it is set only after the encoded list and its
     * checksum have been stored in NixSettings.
     */
    public static List<SortableItem> appList;

    /**
     * Returns the response text, or an empty string when no branch sets one: an unknown sub-type,
     * RemoveApp without JobAppID, or ApplyAppSettings without JobIsDynamic. Sub-types are matched
     * ignoring case.
     */
    public static String processJob(final Dictionary<String, List<String>> dictionary) {
        WearLog.debugStart();
        String result = "";
        String jobSubType = DeviceUtils.getResponseValue(dictionary, "JobSubType", 0);
        // buildResult never compares this value itself. A blank value forces a full New list, and
        // any other value lets it reply Unchanged when the stored checksum matches the current
        // list.
        String jobCheckSum = DeviceUtils.getResponseValue(dictionary, "JobCheckSum", 0);
        if (jobSubType.compareToIgnoreCase("GetList") == 0) {
            result = buildResult(jobCheckSum);
        } else if (jobSubType.compareToIgnoreCase("RemoveApp") == 0) {                                  // App Uninstall
            List<String> lstAppIds = dictionary.get("JobAppID");
            if (lstAppIds != null) {
                // A single app is uninstalled on the calling thread before the list is built. With
                // several apps the uninstalls run on a new thread, so the list returned here can
                // still contain apps that are about to be removed.
                if (lstAppIds.size() == 1) {
                    uninstallApps(lstAppIds);
                } else {
                    new Thread() {
                        @Override
                        public void run() {
                            uninstallApps(lstAppIds);
                        }
                    }.start();
                }
                result = buildResult(jobCheckSum);
            }
        } else if (jobSubType.compareToIgnoreCase("ClearData") == 0) {
            // The reply only says that clearing has started. The thread's outcome is posted later
            // to NixService.handler as message code 3, and only when it produced a message text.
            result = NixXmlMessages.wrapResponse(NixXmlMessages.buildStatus(true, "Initiated Clear Data."));
            new Thread() {
                @Override
                public void run() {
                    List<String> lstAppIds = dictionary.get("JobAppID");
                    String errorMsg = "";
                    try {
                        EnterpriseAgentService3 provider = NixApplication.getServiceProvider(NixSettings.appContext);
                        // A false return ends the job with a "cannot clear data" message and no
                        // package is touched.
                        boolean result = provider.getDriverSafetyThresholdForProfile();

                        if (!Boolean.valueOf(result)) {
                            errorMsg = "Unable to clear data of applications." +
                                    "Please ensure KNOX or SuperSU is enabled on device.";
                            errorMsg = "Device(" + NixSettings.getDeviceName() + "):" + errorMsg;
                            errorMsg = NixXmlMessages.buildLogMessage(errorMsg);
                        } else {
                            if (lstAppIds != null) {
                                errorMsg = clearAppData(lstAppIds);
                                if (!AndroidUtils.isNullOrEmpty(errorMsg)) {
                                    errorMsg = "Device(" + NixSettings.getDeviceName() + "):" + errorMsg;
                                    errorMsg = NixXmlMessages.buildLogMessage(errorMsg);
                                }
                            }
                        }
                    } catch (Exception e) {
                        FileLogger.logError(e);
                    }

                    if (!AndroidUtils.isNullOrEmpty(errorMsg)) {
                        NixService.handler.sendMessage(Message.obtain(NixService.handler, 3, errorMsg));
                    }
                }
            }.start();
        } else if (jobSubType.compareToIgnoreCase("LockApp") == 0) {
            BlockControl.blockForeground();
            // Only the first JobAppID value is used here. RemoveApp and ClearData loop over every
            // ID instead.
            String lockAppId = DeviceUtils.getResponseValue(dictionary, "JobAppID", 0);
            if (AppListManager.applyLock(lockAppId)) {
                result = buildResult(jobCheckSum);
            } else {
                result = NixXmlMessages.buildStatus(false, "Unable to lock application.");
                result = NixXmlMessages.wrapResponse(result);
            }
            DeviceUtils.checkUsageAccess();
        } else if (jobSubType.compareToIgnoreCase("UnlockApp") == 0) {
            BlockControl.blockForeground();
            String unlockAppId = DeviceUtils.getResponseValue(dictionary, "JobAppID", 0);
            if (AppListManager.applyUnlock(unlockAppId)) {
                result = buildResult(jobCheckSum);
            } else {
                result = NixXmlMessages.buildStatus(false, "Unable to unlock application.");
                result = NixXmlMessages.wrapResponse(result);
            }
        } else if (jobSubType.compareToIgnoreCase("MonitorApp") == 0) {
            String monitorAppId = DeviceUtils.getResponseValue(dictionary, "JobAppID", 0);
            if (AppListManager.addMonitored(monitorAppId)) {
                result = buildResult(jobCheckSum);
            } else {
                result = NixXmlMessages.buildStatus(false, "Unable to lock application.");
                result = NixXmlMessages.wrapResponse(result);
            }
        } else if (jobSubType.compareToIgnoreCase("UnmonitorApp") == 0) {
            String unmonitorAppId = DeviceUtils.getResponseValue(dictionary, "JobAppID", 0);
            if (AppListManager.removeMonitored(unmonitorAppId)) {
                result = buildResult(jobCheckSum);
            } else {
                result = NixXmlMessages.buildStatus(false, "Unable to unlock application.");
                result = NixXmlMessages.wrapResponse(result);
            }
        } else if (jobSubType.compareToIgnoreCase("GetPermissions") == 0) {
            String packageName = DeviceUtils.getResponseValue(dictionary, "JobAppID", 0);
            String appName = DeviceUtils.getResponseValue(dictionary, "JobAppName", 0);
            String[] permArray = null;
            try {
                // GET_PERMISSIONS fills requestedPermissions, which is null for a package that
                // requests none, and that value goes straight to buildPermissions. An unknown
                // package name lands in the catch and yields a failure status.
                PackageInfo packageInfo = NixSettings.appContext.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
                permArray = packageInfo.requestedPermissions;
                result = NixXmlMessages.buildPermissions(true, permArray, appName);
                result = NixXmlMessages.wrapResponse(result);
            } catch (PackageManager.NameNotFoundException e) {
                FileLogger.logWarning(e.getMessage());
                result = NixXmlMessages.buildStatus(false, "Unable to get application permissions.");
                result = NixXmlMessages.wrapResponse(result);
            }
        } else if (jobSubType.compareToIgnoreCase("ApplyAppAdvSetting") == 0) {
            BlockControl.blockForeground();
            // Unlike ApplyAppSettings, this branch always writes the PIN and the monitor-all value
            // from the job, with no fallback to the stored settings.
            String phonePin = DeviceUtils.getResponseValue(dictionary, "JobPhonePin", 0);
            String strValue = DeviceUtils.getResponseValue(dictionary, "JobMonitorAll", 0);
            NixSettings.setMonitorAllMessages(strValue);
            AppListManager.refresh();
            NixSettings.setAppLockPin(phonePin);
            result = NixXmlMessages.buildStatus(true, "");
            result = NixXmlMessages.wrapResponse(result);
        } else if (jobSubType.compareToIgnoreCase("ApplyAppSettings") == 0) {
            // Emptying the stored checksum means the next buildResult with a non-blank job
            // checksum cannot match, because an MD5 hex string is never empty. It therefore sends
            // the full list instead of Unchanged.
            NixSettings.setInstallAppListChksum("");
            BlockControl.blockForeground();
            // Missing fields fall back to the stored PIN and monitor-all value, so a partial job
            // leaves them unchanged.
            String phonePin = DeviceUtils.getResponseValueOrDefault(dictionary, "JobPhonePin", 0, NixSettings.getAppLockPin());
            String strValue = DeviceUtils.getResponseValueOrDefault(dictionary, "JobMonitorAll", 0, NixSettings.getMonitorAllMessages());
            NixSettings.setMonitorAllMessages(strValue);
            String useExistingPin = DeviceUtils.getResponseValue(dictionary, "JobUseExistingPin", 0);
            // The PIN is replaced only when JobUseExistingPin is present and is not "true". When
            // the field is absent, the stored PIN stays.
            if (useExistingPin != null && (!useExistingPin.equalsIgnoreCase(String.valueOf(true)))) {
                NixSettings.setAppLockPin(phonePin);
            }
            String lockAllApps = DeviceUtils.getResponseValue(dictionary, "JobLockAllApps", 0);
            String unlockAllApps = DeviceUtils.getResponseValue(dictionary, "JobUnlockAllApps", 0);

            // Kiosk mode changes only when exactly one of the two flags is sent. Lock-all turns it
            // on and resets the manager only if it was off. Unlock-all turns it off and always
            // resets. When both flags or neither are sent, kiosk mode is left alone.
            if (lockAllApps != null && lockAllApps.equalsIgnoreCase(String.valueOf(true)) && unlockAllApps == null) {
                if (!NixSettings.getKioskMode().equalsIgnoreCase(String.valueOf(true))) {
                    NixSettings.setKioskMode(String.valueOf(true));
                    AppListManager.reset();
                }
            } else if (unlockAllApps != null && unlockAllApps.equalsIgnoreCase(String.valueOf(true)) && lockAllApps == null) {
                NixSettings.setKioskMode(String.valueOf(false));
                AppListManager.reset();
            }
            // The lists are applied in the order lock, unlock, monitor, unmonitor. For an app
            // named in both lists of a pair, the second call runs last.
            List<String> lockAppIds = dictionary.get("JobLockListAppID");
            if (lockAppIds != null) {
                for (String lockAppID : lockAppIds) {
                    AppListManager.applyLock(lockAppID);
                }
                DeviceUtils.checkUsageAccess();
            }
            List<String> unlockAppIds = dictionary.get("JobUnlockListAppID");
            if (unlockAppIds != null) {
                for (String unlockAppId : unlockAppIds) {
                    AppListManager.applyUnlock(unlockAppId);
                }
            }
            List<String> monitorAppIds = dictionary.get("JobMonitorListAppID");
            if (monitorAppIds != null) {
                for (String monitorAppID : monitorAppIds) {
                    AppListManager.addMonitored(monitorAppID);
                }
            }
            List<String> unmonitorAppIds = dictionary.get("JobUnmonitorListAppID");
            if (unmonitorAppIds != null) {
                for (String unmonitorAppID : unmonitorAppIds) {
                    AppListManager.removeMonitored(unmonitorAppID);
                }
            }
            List<String> startupAppIds = dictionary.get("JobStartupListAppID");
            List<String> startupDelays = dictionary.get("JobStartupListAppStartupDelay");
            int i;
            // Delays pair with IDs by position. A missing delay list gives each app "0", and lists
            // of different lengths add nothing. Example: IDs [a, b] with delays [5] adds no entry,
            // while IDs [a, b] with no delay list adds a with 0 and b with 0.
            if (startupAppIds != null) {
                if (startupDelays == null) {
                    startupDelays = new ArrayList<>();
                    for (i = 0; i < startupAppIds.size(); i++) {
                        startupDelays.add("0");
                    }
                }
                if (startupAppIds.size() == startupDelays.size()) {
                    for (i = 0; i < startupAppIds.size(); i++) {
                        AppListManager.addStartup(startupAppIds.get(i), startupDelays.get(i));
                    }
                }
            }
            List<String> dontStartupAppIds = dictionary.get("JobDontStartupListAppID");
            if (dontStartupAppIds != null) {
                for (String dontStartupAppId : dontStartupAppIds) {
                    AppListManager.removeStartup(dontStartupAppId);
                }
            }
            // Only the presence of JobIsDynamic matters, not its value. When it is present the
            // refreshed list is returned. Otherwise the result stays empty and a success log
            // message is posted to the handler.
            String isDynamicStr = DeviceUtils.getResponseValue(dictionary, "JobIsDynamic", 0);
            if (isDynamicStr != null) {
                result = buildResult(jobCheckSum);
            } else {
                String successMsg = NixXmlMessages.buildLogMessage("Successfully applied application settings.");
                NixService.handler.sendMessage(Message.obtain(NixService.handler, 3, successMsg));
            }
        }
        // Runs after every sub-type, including unknown ones and ClearData, whose thread may still
        // be working.
        AppListManager.refresh();
        WearLog.debugEnd();
        return result;
    }

    /**
     * Matches JobAction case-sensitively and always returns a log message text. Unless the action
     * is ClearData, the finally block also posts a full New app list to the handler, and it does
     * so even when the try block failed or the action was unknown.
     */
    public static String applyNewSettings(Dictionary<String, List<String>> dictionary) {
        WearLog.debugStart();
        List<SortableItem> appList = new ArrayList<>();
        String result;
        boolean sendMessage = true;
        try {
            String msg = "";
            NixSettings.setInstallAppListChksum("");
            String jobAction = DeviceUtils.getResponseValue(dictionary, "JobAction", 0);
            List<String> lstAppIds = dictionary.get("JobAppID");
            // The kiosk flag, the stored locked list and the manager are all reset before the new
            // IDs are locked, so this job starts from an empty locked list rather than adding to
            // the stored one.
            if (jobAction.equals("LockApps")) {
                String phonePin = DeviceUtils.getResponseValue(dictionary, "JobPhonePin", 0);
                NixSettings.setKioskMode(String.valueOf(false));
                NixSettings.setLockedAppList("");
                AppListManager.reset();
                NixSettings.setAppLockPin(phonePin);
                if (lstAppIds != null) {
                    for (String lockAppId : lstAppIds) {
                        AppListManager.applyLock(lockAppId);
                    }
                    DeviceUtils.checkUsageAccess();
                }
                AppListManager.refresh();
            } else if (jobAction.equals("RunAtStartup")) {
                // Startup state is emptied both in settings and in the manager's cached
                // startupApps and startupOrder before the IDs are re-added. Delays pair with IDs
                // by index, and each app gets "0" when no delay list is sent.
                NixSettings.setStartupAppList("");
                NixSettings.setStartupAppDelayList("");
                AppListManager.startupApps = null;
                AppListManager.startupOrder = null;
                List<String> startupDelays = dictionary.get("JobAppStartupDelay");
                if (lstAppIds != null) {
                    for (int i = 0; i < lstAppIds.size(); i++) {
                        AppListManager.addStartup(lstAppIds.get(i), startupDelays != null ? startupDelays.get(i) : "0");
                    }
                }
            } else if (jobAction.equals("ClearData")) {
                // Set before any other work, so the finally block skips its post for this action
                // on the early return below, on success and on failure.
                sendMessage = false;
                EnterpriseAgentService3 provider = NixApplication.getServiceProvider(NixSettings.appContext);
                boolean IsRooted = provider.getDriverSafetyThresholdForProfile();
                if (!Boolean.valueOf(IsRooted)) {
                    msg = "Failed to apply Application Settings - New." +
                            "Unable to clear data of applications." +
                            "Please ensure Samsung KNOX or SuperSU is enabled on device.";
                    msg = "Device(" + NixSettings.getDeviceName() + "):" + msg;
                    result = NixXmlMessages.buildLogMessage(msg);
                    return result;
                }
                if (lstAppIds != null) {
                    msg = clearAppData(lstAppIds);
                }
            } else if (jobAction.equals("Uninstall")) {
                if (lstAppIds != null) {
                    uninstallApps(lstAppIds);
                }
            }
            // When JobAppID was sent for ClearData, clearAppData's text starts with a newline, so
            // its summary appears on a new line after this sentence. For other actions msg is
            // still empty here.
            msg = "Successfully applied Application Settings - New." + msg;
            msg = "Device(" + NixSettings.getDeviceName() + "):" + msg;
            result = NixXmlMessages.buildLogMessage(msg);
            return result;
        } catch (Throwable t) {
            result = "Failed to apply Application Settings - New.";
            result = "Device(" + NixSettings.getDeviceName() + "):" + result;
            result = NixXmlMessages.buildLogMessage(result);
            return result;
        } finally {
            if (sendMessage) {                                  // sendMessage is false only for Clear Data
                String refreshJob = buildResult("");
                NixService.handler.sendMessage(Message.obtain(NixService.handler, 3, refreshJob));
            }
        }
    }

    /**
     * Serializes the installed apps, Base64-encodes them and uses the MD5 hex of that text as the
     * checksum. A blank job checksum always returns the full list as New. Otherwise a stored
     * checksum equal to the new one returns an Unchanged reply that carries only the checksum and
     * saves nothing. A different checksum returns the full list as Changed, or as New when no
     * decodable list was stored. Each full reply stores the encoded list, its checksum and
     * appList.
     */
    public static String buildResult(String jobCheckSum) {
        WearLog.debugStart();
        List<SortableItem> appList = AppListManager.getInstalledApps();
        String strAppList = Base64.encodeToString(AppListCodec.serialize(appList), Base64.DEFAULT);
        String listCheckSum = DeviceUtils.md5Hex(strAppList);
        String checkSum = NixSettings.getInstallAppListChksum();
        String result;
        DownloadModel.ChangeState changeState;
        if (AndroidUtils.isBlank(jobCheckSum)) {
            changeState = DownloadModel.ChangeState.New;
        } else {
            if (checkSum.compareTo(listCheckSum) == 0) {
                result = NixXmlMessages.buildAppList(null, DownloadModel.ChangeState.Unchanged, listCheckSum);
                WearLog.debugEnd();
                return result;
            }
            if (appList == null) {
                WearLog.debugEnd();
                return "";
            } else {
                // A stored list that is blank or fails to decode counts as having no earlier list,
                // so the reply is New rather than Changed.
                if (AndroidUtils.isBlank(NixSettings.getInstallAppListStr()) || AppListCodec.deserialize(Base64.decode(NixSettings.getInstallAppListStr(), Base64.DEFAULT)) == null) {
                    changeState = DownloadModel.ChangeState.New;
                } else {
                    changeState = DownloadModel.ChangeState.Changed;
                }
            }
        }
        result = NixXmlMessages.buildAppList(appList, changeState, listCheckSum);

        NixSettings.setInstallAppListStr(strAppList);
        NixSettings.setInstallAppListChksum(listCheckSum);
        JobHandler.appList = appList;
        WearLog.debugEnd();
        return result;
    }

    /**
     * Returns a summary that always starts with a newline. The agent's own package is refused with
     * an immediate message and counted as failed. Packages that are not installed go into one
     * separate message and count neither as cleared nor as failed.
     */
    private static String clearAppData(List<String> lstAppIds) {
        // clear data for Android
        String msg = "";
        List<String> lstFailedData = new ArrayList<String>();
        int successAppDataCount = 0;
        boolean clearedDataForNixAgent = false;
        String packageNamesNotInstalled = "";

        for (String packageName : lstAppIds) {

            if (NixSettings.appContext.getPackageName().equals(packageName)) {
                String errorMsg = "clear data of NixAgent is not supported from SureMDM Console";
                errorMsg = "Device(" + NixSettings.getDeviceName() + "):" + errorMsg;
                errorMsg = NixXmlMessages.buildLogMessage(errorMsg);
                NixService.handler.sendMessage(Message.obtain(NixService.handler, 3, errorMsg));
                lstFailedData.add(packageName);
                clearedDataForNixAgent = true;
                continue;
            }

            if (!AppListManager.isInstalled(packageName)) {
                // Names are joined with a leading comma, which replaceFirst removes below.
                // Example: a then b gives ",a,b" and then "a,b".
                packageNamesNotInstalled = packageNamesNotInstalled + "," + packageName;
                continue;
            }

            boolean isAbleToClearData = AppListManager.clearData(packageName);
            if (isAbleToClearData) {
                successAppDataCount++;
                continue;
            } else {
                lstFailedData.add(packageName);
            }
        }

        if (!"".equals(packageNamesNotInstalled)) {
            packageNamesNotInstalled = packageNamesNotInstalled.replaceFirst(",", "");
            String notInstalledMsg = "unable to clear data of following applications(" + packageNamesNotInstalled + ")." +
                    "Reason: Not Installed ";

            notInstalledMsg = "Device(" + NixSettings.getDeviceName() + "):" + notInstalledMsg;
            notInstalledMsg = NixXmlMessages.buildLogMessage(notInstalledMsg);
            NixService.handler.sendMessage(Message.obtain(NixService.handler, 3, notInstalledMsg));
        }

        boolean isSingleApplication = false;

        // This only chooses "app" or "apps". The count uses the full input size, so 3 IDs with 1
        // cleared, 1 failed and 1 not installed read "Cleared data for 1 of 3 apps."
        if (lstAppIds.size() == 1) {
            isSingleApplication = true;
        }

        // When nothing was cleared the generic failure text is used, unless the agent's own
        // package was listed. In that case the count sentence reports 0 of N instead.
        if (successAppDataCount == 0 && !clearedDataForNixAgent) {
            msg += "\n";
            msg += "Unable to clear data of applications. ";
            msg += "Please ensure Samsung KNOX or SuperSU is enabled on device. ";
        } else if (isSingleApplication) {
            msg += "\n";
            msg += "Cleared data for " + successAppDataCount + " of " + lstAppIds.size() + " app.  ";
        } else {
            msg += "\n";
            msg += "Cleared data for " + successAppDataCount + " of " + lstAppIds.size() + " apps. ";
        }

        // Failed names are listed only when some, but not all, apps were cleared. The loop breaks
        // before the last separator, so there is no trailing comma.
        if (successAppDataCount > 0 && successAppDataCount != lstAppIds.size() && !lstFailedData.isEmpty()) {
            msg += "Unable to clear data of following applications : ";
            int removeCount = 0;
            for (String pname : lstFailedData) {
                msg += pname;
                if (++removeCount == lstFailedData.size())
                    break;
                msg += ", ";
            }
        }
        return msg;
    }


    /**
     * Reports only through message code 3 on the handler, and successful uninstalls send nothing.
     * The agent's own package is refused, each failed uninstall gets its own message, and packages
     * that are not installed are gathered into one comma-joined message after the loop.
     */
    private static void uninstallApps(List<String> lstAppIds) {
        String packageNamesNotInstalled = "";
        for (String packageName : lstAppIds) {

            if (NixSettings.appContext.getPackageName().equals(packageName)) {
                String errorMsg = "uninstall of SureMDM NixAgent is not supported from SureMDM Console";
                errorMsg = "Device(" + NixSettings.getDeviceName() + "):" + errorMsg;
                errorMsg = NixXmlMessages.buildLogMessage(errorMsg);
                NixService.handler.sendMessage(Message.obtain(NixService.handler, 3, errorMsg));
                continue;
            }

            if (!AppListManager.isInstalled(packageName)) {
                packageNamesNotInstalled = packageNamesNotInstalled + "," + packageName;
                continue;
            }

            boolean isUninstalled = AppListManager.uninstallApp(packageName);
            if (!isUninstalled) {
                String errorMsg = "unable to uninstall " + packageName;
                errorMsg = "Device(" + NixSettings.getDeviceName() + "):" + errorMsg;
                errorMsg = NixXmlMessages.buildLogMessage(errorMsg);
                NixService.handler.sendMessage(Message.obtain(NixService.handler, 3, errorMsg));
            }
        }

        if (!"".equals(packageNamesNotInstalled)) {
            packageNamesNotInstalled = packageNamesNotInstalled.replaceFirst(",", "");
            String msg = "unable to uninstall following applications(" + packageNamesNotInstalled + ")." +
                    "Reason: Not Installed ";
            msg = "Device(" + NixSettings.getDeviceName() + "):" + msg;
            msg = NixXmlMessages.buildLogMessage(msg);
            NixService.handler.sendMessage(Message.obtain(NixService.handler, 3, msg));
        }
    }
}
