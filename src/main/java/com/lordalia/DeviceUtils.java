/*
 * Static helpers for a device-management agent on a wearable: they start and reschedule the
 * background service, apply device-owner policies (hiding apps, Bluetooth restrictions,
 * allowlists, permission grants), read device identity, run the QR-code enrolment and
 * deregistration flows, and parse server XML replies. Most of them reach the app through the
 * shared context in NixSettings.appContext and talk to the running service by posting numbered
 * messages to NixService.handler. Server replies flow through handleResponseXml, parseResponse and
 * parseXmlNodes into a key-to-values table, and getResponseValue reads from that table. The static
 * fields restartTimer, networkCallback, usageAccessDialog, responseData and authType carry state
 * between calls.
 */
package com.lordalia;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.Process;
import android.os.UserManager;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.zallaren.common.tool.SettingsStore;
import com.zallaren.exceptionhandler.ExceptionHandlerApplication;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.lordalia.ui.EnableUsageAccessActivity;
import com.lordalia.ui.PermissionChecklist;

import app.afw.AfwPolicy;
import app.util.AndroidUtils;
import app.util.FileLogger;
import app.util.PbeCipher;
import config.AppConfig;
import config.NetworkUtils;
import wear.util.AppConstants;
import wear.util.JobTracker;
import wear.util.WearLog;
import app.device.SuperSuPrefs;
import app.jobs.DeviceServiceRequest;
import app.jobs.QueuedJob;
import app.jobs.ResultListener;
import app.perm.PermissionChecker;
import security.CallerVerifier;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class DeviceUtils {

    /**
     * To schedule nix service to restart after specified time interval
     */
    public static void scheduleNixRestart() {
        // Everything, the restart-time setting included, runs inside the catch, so a failing
        // settings read is logged and no timer is left half-built.
        try {
            FileLogger.logInfo("checkNixServiceRestart ~ shouldStartNixService ~ " + shouldStartNixService());
            if (shouldStartNixService()) {
                // The setting is in minutes and is turned into milliseconds: a value of 5 gives 5
                // * 60 * 1000 = 300000 ms before the task runs.
                int delay = NixSettings.getNixServiceRestartTime() * 60 * 1000;
                // Any earlier timer is cancelled first, so repeated calls leave only the newest
                // restart pending.
                if (restartTimer != null) {
                    restartTimer.cancel();
                }
                restartTimer = new Timer();
                restartTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The condition is checked again when the timer fires because the service
                        // may have started during the delay; the started flag is set only if it is
                        // still needed, yet startNixService runs either way.
                        if (shouldStartNixService()) {
                            FileLogger.logInfo("#online Settings.IsStarted(true) 9");
                            NixSettings.setStarted("true");
                        }
                        startNixService();
                        if (NixService.handler != null) {
                            // Any queued message 31 is removed before a fresh one is posted one
                            // second later, so each restart leaves at most one such message from
                            // this path.
                            NixService.handler.removeMessages(31);
                            NixService.handler.sendMessageDelayed(Message.obtain(NixService.handler, 31), 1000);
                        }
                    }
                }, delay);
            }

        } catch (Throwable thr) {
            FileLogger.logError(thr);
        }

    }

    /**
     * True only when a positive restart interval is set, the restart flag equals "1", and either
     * the service is not running or the stored started flag is false.
     */
    private static boolean shouldStartNixService() {
        return (NixSettings.getNixServiceRestartTime() > 0)
                && AndroidUtils.equalsNullSafe(NixSettings.getNixRestartEnabled(), "1") && (!NixService.isNixStarted || !NixSettings.isStarted());
    }

    /**
     * From API 26 the service must be launched as a foreground service; older releases use a plain
     * startService.
     */
    public static void startNixService() {
        try {
            Intent serviceIntent = new Intent(NixApplication.getAppContext(), NixService.class);
            if (Build.VERSION.SDK_INT >= 26) {
                NixApplication.getAppContext().startForegroundService(serviceIntent);
            } else {
                NixApplication.getAppContext().startService(serviceIntent);
            }

        } catch (Throwable thr) {
            FileLogger.logError(thr);
        }
    }

    /**
     * Timer owned by scheduleNixRestart; it is replaced on each scheduling so that at most one
     * restart task is pending.
     */
    private static Timer restartTimer;

    /**
     * Set by the mobile-data callback in manageNetworkCallback: true once the requested cellular
     * network becomes available, false when it is lost or the callback is removed.
     */
    public static boolean networkAvailable;


    /**
     * Authentication type read from an admission reply by checkAuthRequired; applyQrConfig parses
     * it as an integer to choose between the naming dialog and direct start.
     */
    public static String authType = "0";


    /**
     * Table of the most recent parsed server reply; handleResponseXml replaces it with a new table
     * on each non-blank input.
     */
    static Hashtable<String, List<String>> responseData;

    /**
     * Set to true whenever the usage-access dialog is dismissed, by either button or any other
     * way.
     */
    public static boolean usageDialogDismissed;

    /**
     * Checks if is empty.
     *
     * @param argCollection the arg collection
     * @return true, if is empty
     */
    public static boolean isEmpty(Collection<?> argCollection) {
        // Null counts as empty, so callers can pass the null that getRemoteServicePackages or
        // getSensorPackages return on failure.
        return argCollection == null || argCollection.size() == 0;
    }

    /**
     * The list type is "wifi" only for 0; every other value sends "bluetooth".
     */
    public static void clearAllowlist(int allowedType) {
        Intent i = new Intent("com.zallaren.surelockwear.COMMUNICATOR");
        i.putExtra("command", "clear_allowlist");
        i.putExtra("sender", "SUREMDM_NIX");
        i.putExtra("listtype", allowedType == 0 ? "wifi" : "bluetooth");
        NixSettings.appContext.sendBroadcast(i);
    }

    /**
     * Returns the first group of the last match of the pattern, or an empty string.
     * Only one group is captured, so alternatives belong in a single group.
     */
    public static String extractRegexGroup(String str, final String pattern) {
        // Stays empty when nothing matches; the loop overwrites it on each find, so for input
        // "a1b2" and pattern "(\\d)" the result is "2".
        String extractedValue = "";
        try {
            Matcher m = Pattern.compile(pattern).matcher(str);
            while (m.find()) {
                extractedValue = m.group(1);
            }
        } catch (Exception e) {
            // A null input or a pattern without a group throws here, and the method then returns
            // whatever value it held before the failure.
            FileLogger.logError(e);
        }
        return extractedValue;

    }

    public static void closeQuietly(Closeable stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            FileLogger.logError(e);
        }
    }


    /**
     * True only when PermissionChecker reports PERMISSION_GRANTED; any other result counts as not
     * granted.
     */
    public static boolean hasPermission(Context context, String permission) {
        return PermissionChecker.checkPermission(context, permission) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * isShow inverts into the hidden flag: true unhides the package and false hides it. Only the
     * device owner can call setApplicationHidden.
     */
    public static void setAppHidden(String packageName, boolean isShow) {
        try {
            ComponentName r2Handler = new ComponentName(NixSettings.appContext, NixDeviceAdmin.class);
            DevicePolicyManager dpManager = (DevicePolicyManager) NixSettings.appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
            String response;
            if (dpManager.isDeviceOwnerApp(ExceptionHandlerApplication.getAppContext().getPackageName())) {
                // Packages in systemPackages are never touched, yet the log line below still
                // reports them as shown or hidden.
                if (!systemPackages.contains(packageName)) {
                    dpManager.setApplicationHidden(r2Handler, packageName, !isShow);
                }
                response = "App :" + packageName + (isShow ? " Showed" : " Hidden");
            } else
                response = "SureMDM Agent is not Device Owner";

            FileLogger.logInfo(response);
        } catch (Exception e) {
            FileLogger.logError(e);
        }
    }

    /**
     * Fixed list of launcher, settings and system-UI packages that the hide, tile and sensor
     * operations skip, so those packages are never hidden by these helpers.
     */
    private static List<String> systemPackages = Arrays.asList(
            "com.google.android.launcher",
            "com.google.android.apps.wearable.settings",
            "com.android.settings",
            "com.google.android.googlequicksearchbox",
            "com.google.android.gms",
            "com.google.android.wearable.sysui");

    public static boolean isScreenRound(Context context) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        return configuration.isScreenRound();
    }

    /**
     * Hides or shows every system app that has a launcher entry, including disabled and
     * uninstalled ones, apart from those in systemPackages.
     */
    public static void setAllSystemAppsHidden(boolean isShow) {
        try {
            ComponentName r2Handler = new ComponentName(NixSettings.appContext, NixDeviceAdmin.class);
            DevicePolicyManager dpManager = (DevicePolicyManager) NixSettings.appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
            String response;
            Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
            launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            int flags = PackageManager.MATCH_SYSTEM_ONLY | PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_UNINSTALLED_PACKAGES;
            // The query runs before the owner check, so it happens even when nothing will be
            // changed.
            List<ResolveInfo> packageList = ExceptionHandlerApplication.getAppContext().getPackageManager().queryIntentActivities(launcherIntent, flags);
            if (dpManager.isDeviceOwnerApp(ExceptionHandlerApplication.getAppContext().getPackageName())) {
                for (ResolveInfo info : packageList) {
                    if (!systemPackages.contains(info.activityInfo.packageName))
                        dpManager.setApplicationHidden(r2Handler, info.activityInfo.packageName, !isShow);
                }
                response = "All System Apps : " + (isShow ? "Showed" : "Hidden");
            } else
                response = "SureMDM Agent is not Device Owner";

            FileLogger.logInfo(response);
        } catch (Exception e) {
            FileLogger.logError(e);
        }
    }

    public static boolean isValidHostName(String hostName) {
        // Accepts any non-blank string with at least two dots: "a.b.c" passes and "a.b" fails.
        // normalizeVersion uses it as a test for a dotted version.
        return !isBlank(hostName) && countChar(hostName, '.', 0) >= 2;
    }

    /**
     * Writes two lowercase hex digits per byte, high nibble first: 0x30 + n gives '0'..'9' and
     * 0x57 + n gives 'a'..'f' for n from 10, so byte 0x3c becomes "3c".
     */
    private static String toHex(byte[] bytes) {
        // Initialize StringBuffer
        StringBuffer sb = new StringBuffer();
        // Loop through each byte
        for (byte b : bytes) {
            // Pass i = 0 shifts by 4 to take the high nibble, and pass i = 1 shifts by 0 to take
            // the low one; the mask drops sign bits, so negative bytes work too.
            for (int i = 0; i < 2; i++) {
                // grab pieces of the byte
                int intInt = (b >>> (4 * (1 - i))) & 0x0f;

                // reference the matching hex character
                sb.append((char) (intInt < 0xa ? (0x30 + intInt) : (0x57 + intInt)));
            }
        }
        // Return the buffer as string
        return sb.toString();
    }

    /**
     * True as soon as the package exposes a service for any action in
     * AppConstants.wearTileActions; disabled and uninstalled components count as well.
     */
    public static boolean hasRemoteService(Context context, String packageName) {
        try {
            for (String wearTileAction :
                    AppConstants.wearTileActions) {
                Intent tileIntent = new Intent(wearTileAction);
                tileIntent.setPackage(packageName);
                int flags = PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_META_DATA;
                List<ResolveInfo> infoList = context.getPackageManager().queryIntentServices(tileIntent, flags);
                if (!isEmpty(infoList)) {
                    return true;
                }
            }


        } catch (Exception er) {
            FileLogger.logError(er);
        }
        return false;
    }


    /**
     * Expects at least five entries: package, activity, URL, label, and a path that is decoded as
     * an image file despite its name. A short array or unreadable image leaves the later fields or
     * the icon null.
     */
    public static void createShortcut(String[] packageData) {
        Bitmap icon = null;
        String pkgName = null, actName = null, url = null, shortcutName = null, base64Image = null;
        try {
            pkgName = packageData[0];
            actName = packageData[1];
            url = packageData[2];
            shortcutName = packageData[3];
            base64Image = packageData[4];
            // The icon is scaled to 128 by 128 pixels; if decoding fails the shortcut is still
            // sent, without an icon.
            icon = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(base64Image), 128, 128, true);
        } catch (Exception e1) {
            FileLogger.logError(e1);
        }

        try {
            Intent mIntent = new Intent();
            ComponentName comp = new ComponentName(pkgName, actName);
            mIntent.setComponent(comp);
            // Packages whose name contains the checked marker take the URL as a "URL" extra; all
            // others get it as the intent's data URI.
            if (pkgName.contains("surefox"))
                mIntent.putExtra("URL", url);
            else
                mIntent.setData(Uri.parse(url));
            mIntent.setAction(Intent.ACTION_MAIN);

            // Set up the shortcut intent
            Intent shortcutIntent = new Intent();
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, mIntent);
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
            // Allows the launcher to add the shortcut again even if one with the same name already
            // exists.
            shortcutIntent.putExtra("duplicate", true);
            shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            NixSettings.appContext.sendBroadcast(shortcutIntent);

        } catch (Exception e) {
            FileLogger.logError(e);
        }
    }

    /**
     * On releases above LOLLIPOP_MR1 the result is always true; on older ones the device counts as
     * healthy only when two or fewer processes are listed.
     */
    public static boolean isMemoryHealthy(Context context) {
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                return true;
            }
            // A null process list throws here and the method falls through to false.
            return procList.size() <= 2;

        } catch (Exception e) {
            FileLogger.logError(e);
        }
        return false;
    }

    /**
     * The deregistration is asynchronous: the server reply arrives in the listener, which
     * dismisses the progress dialog if it is still showing before acting.
     */
    public static void deregisterDevice(Context context, boolean shouldDeleteAdmin, ProgressDialog progressDialog) {

        String deregisterMessage = NixXmlMessages.buildDeregisterMessage();

        DeviceServiceRequest request = new DeviceServiceRequest(deregisterMessage);
        request.send(new ResultListener() {

            @Override
            public void onComplete(DeviceServiceRequest.RequestResult result) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // A reply saying the device is unknown counts as success too, so a device already
                // removed on the server is still cleaned up locally.
                if (result.response.contains("<Result>True</Result>") || result.response.contains("<Reason>Device not found</Reason>")) {
                    NixSettings.setDeviceId2("");
                    FileLogger.logInfo("#Settings.IsStarted is set to false6...");
                    NixSettings.setStarted("false");
                    FileLogger.logInfo("#STOP_NIX called7..");
                    // Message 1 goes to the service handler after the started flag is cleared;
                    // this relies on NixService.handler being set by the time the reply arrives.
                    NixService.handler.sendMessage(Message.obtain(NixService.handler, 1));
                    // The stored state is reset and set to "HIDEEAM" only when it is "SHOWEAM"
                    // (any case) or empty.
                    if (AppConfig.getInstance(NixSettings.appContext).getEamState().equalsIgnoreCase("SHOWEAM") || AppConfig.getInstance(NixSettings.appContext).getEamState().isEmpty()) {
                        NetworkUtils.reset(NixSettings.appContext);
                        AppConfig.getInstance(NixSettings.appContext).setEamState("HIDEEAM");
                    }
                    Toast.makeText(context, R.string.deregistered, Toast.LENGTH_LONG).show();
                    // Admin removal depends on the role: a profile owner removes its profile and
                    // closes this activity and MainFrm, a device owner keeps its admin, and a
                    // plain admin is removed.
                    if (shouldDeleteAdmin) {
                        if (AfwPolicy.isProfileOwner(context)) {
                            FileLogger.logWarning(NixDeviceAdmin.removeProfileOwner());
                            if (context instanceof Activity)
                                ((Activity) context).finish();

                            if (MainFrm.instance != null) {
                                if (!MainFrm.instance.isDestroyed()) {
                                    MainFrm.instance.finish();
                                }
                            }

                        } else if (!AfwPolicy.isDeviceOwner(context)) {
                            NixDeviceAdmin.removeAdmin(context);
                        }
                    }
                } else {
                    Toast.makeText(context, R.string.enableNix, Toast.LENGTH_LONG).show();
                }

            }
        });
    }


    /**
     * Only MODE_ALLOWED counts; a default or denied mode, or any failure, returns false.
     */
    public static boolean hasUsageAccess(Context context) {
        boolean isEnabled = false;
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName);
            return mode == AppOpsManager.MODE_ALLOWED;

        } catch (Throwable ignored) {
        }
        return isEnabled;
    }


    /**
     * Acts only when this app is device owner on Android O or newer; the log message for the other
     * branch is the same whether ownership or the version check failed.
     */
    public static void setBluetoothAllowed(boolean allowed) {
        try {
            ComponentName r2Handler = new ComponentName(NixSettings.appContext, NixDeviceAdmin.class);
            DevicePolicyManager dpManager = (DevicePolicyManager) NixSettings.appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
            String response;
            if (dpManager.isDeviceOwnerApp(ExceptionHandlerApplication.getAppContext().getPackageName()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (allowed) {
                    dpManager.clearUserRestriction(r2Handler, UserManager.DISALLOW_BLUETOOTH);
                } else {
                    dpManager.addUserRestriction(r2Handler, UserManager.DISALLOW_BLUETOOTH);
                }
                response = "Bluetooth Status Changed: " + allowed;
            } else
                response = "SureMDM Agent is not Device Owner";

            FileLogger.logInfo(response);
        } catch (Exception e) {
            FileLogger.logError(e);
        }
    }

    public static boolean isValidEmail(String email) {
        String emailRegex = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]{2,})(\\.[A-Za-z]{2,})?$";

        return email.matches(emailRegex);
    }


    /**
     * status is passed straight to setAppHidden as isShow, so true unhides and false hides each
     * matching package.
     */
    public static void setSensorAppsStatus(boolean status) {
        try {
            if (!AfwPolicy.isDeviceOwner(NixSettings.appContext)) {
                return;
            }
            // Every non-system package that requests the body-sensor or activity-recognition
            // permission is affected.
            List<String> infoList = getSensorPackages(NixApplication.getAppContext());
            if (!isEmpty(infoList)) {
                FileLogger.logInfo("Set Sensors Requested Application Status: " + status);
                for (String packageName : infoList) {
                    setAppHidden(packageName, status);
                }

            }
        } catch (Exception e) {
            FileLogger.logError(e);
        }
    }

    /**
     * True only on CDMA phones whose id is empty or begins with eight zeros; GSM phones always
     * give false.
     */
    private static boolean isCdmaIdInvalid(TelephonyManager tm, String cdmaId) {

        try {
            if ((tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)
                    && (AndroidUtils.isNullOrEmpty(cdmaId)
                    || cdmaId.startsWith("00000000")))
                return true;
        } catch (Exception e) {
            FileLogger.logError(e);
        }
        return false;
    }


    /**
     * Same flow as setSensorAppsStatus, but the package set comes from the tile-service query.
     */
    public static void setTileAppsStatus(boolean status) {
        try {
            if (!AfwPolicy.isDeviceOwner(NixSettings.appContext)) {
                return;
            }
            HashSet<String> infoList = getRemoteServicePackages(NixApplication.getAppContext());
            if (!isEmpty(infoList)) {
                FileLogger.logInfo("Set Tiles Application Status: " + status);
                for (String packageName : infoList) {
                    setAppHidden(packageName, status);
                }

            }
        } catch (Exception e) {
            FileLogger.logError(e);
        }
    }

    /**
     * Enforces an allowlist on the device itself. Type 0 disconnects from a Wi-Fi network not
     * listed in the comma-separated data; type 1 unpairs Bluetooth devices whose names are not
     * found in the data.
     */
    private static void applyAllowlist(int allowedType, String data) {
        try {
            // The Wi-Fi branch runs only while location is enabled, and the Bluetooth branch only
            // while the adapter is on; if neither holds, nothing is enforced.
            if (allowedType == 0 && isLocationEnabled(NixSettings.appContext)) {
                WifiManager wifiMgr = (WifiManager) NixSettings.appContext.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                String name = wifiInfo != null ? wifiInfo.getSSID() : "";
                name = stripQuotes(name);
                if (!AndroidUtils.isNullOrEmpty(data)) {
                    List<String> allowedSsids = Arrays.asList(data.split(","));
                    // The comparison uses the SSID with its surrounding quotes removed, so
                    // "\"Office\"" matches an entry "Office".
                    if (!AndroidUtils.isCollectionEmpty(allowedSsids) && !allowedSsids.contains(name)) {
                        // From Q on, the network is removed only when this app is device owner;
                        // below Q it is always removed.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || AfwPolicy.isDeviceOwner(NixSettings.appContext)) {
                            wifiMgr.disableNetwork(wifiInfo.getNetworkId());
                            wifiMgr.removeNetwork(wifiInfo.getNetworkId());
                        }
                    }
                }

            } else
            if (allowedType == 1 && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
                if (!AndroidUtils.isNullOrEmpty(data)) {
                    for (BluetoothDevice bt : pairedDevices) {
                        // Matching is a substring test on the raw data, so with data "Watch,Buds"
                        // a device named "Bud" is also kept. A device with a null name throws, and
                        // the loop stops at the catch.
                        if (!data.contains(bt.getName())) {
                            // removeBond is not public API, so it is looked up and invoked by
                            // reflection.
                            Method m = bt.getClass().getMethod("removeBond", (Class[]) null);
                            m.invoke(bt, (Object[])null);
                        }
                    }
                }
            }
        } catch (Exception e) {
            FileLogger.logError(e);
        }
    }

    /**
     * Removes one leading and one trailing quote when present: "\"Home\"" becomes "Home". A null
     * argument throws, so callers pass "" for a missing name.
     */
    private static String stripQuotes(String wifiName) {
        if (wifiName.startsWith("\"")) {
            wifiName = wifiName.substring(1);
        }
        if (wifiName.endsWith("\"")) {
            wifiName = wifiName.substring(0, wifiName.length() - 1);
        }
        return wifiName;
    }

    public static Document parseXml(String xml)
            throws IOException, ParserConfigurationException, SAXException {
        WearLog.debugStart();
        DocumentBuilderFactory factory = DocumentBuilderFactory
                .newInstance();
        // Coalescing merges CDATA sections into adjacent text, so parseXmlNodes sees one text node
        // where the markup has mixed text and CDATA.
        factory.setCoalescing(true);
        try {
            // reject DOCTYPE declarations where the parser supports it
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
        }

        DocumentBuilder builder = factory.newDocumentBuilder();

        InputSource is;

        is = new InputSource(new StringReader(xml));

        // The debug end marker is logged before parse runs, so parse errors propagate after the
        // marker.
        WearLog.debugEnd();
        return builder.parse(is);
    }


    /**
     * Collects services answering any tile action in AppConstants.wearTileActions. The HashSet
     * removes duplicates when one package serves several actions. Returns null on any failure.
     */
    public static HashSet<String> getRemoteServicePackages(Context context) {
        try {
            List<ResolveInfo> resolveInfos = new ArrayList<>();
            for (String wearTileAction :
                    AppConstants.wearTileActions) {
                Intent tileIntent = new Intent(wearTileAction);
                int flags = PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_UNINSTALLED_PACKAGES |
                        PackageManager.GET_META_DATA;
                List<ResolveInfo> resolveList = context.getPackageManager().queryIntentServices(tileIntent, flags);
                resolveInfos.addAll(resolveList);
            }
            HashSet<String> nonSystemApps = new HashSet<>();
            for (ResolveInfo resolveInfo : resolveInfos) {
                if (systemPackages.contains(resolveInfo.serviceInfo.packageName)) {
                    continue;
                }
                nonSystemApps.add(resolveInfo.serviceInfo.packageName);
            }
            return nonSystemApps;
        } catch (Exception er) {
            FileLogger.logError(er);
        }
        return null;
    }


    /**
     * The allowlist entry goes out by broadcast first, and local enforcement then runs on a new
     * background thread so the caller is not blocked by network or Bluetooth calls.
     */
    public static void addToAllowlist(int allowedType, String name) {
        try {
            Intent i = new Intent("com.zallaren.surelockwear.COMMUNICATOR");
            i.putExtra("command", "add_allowlist");
            i.putExtra("sender", "SUREMDM_NIX");
            i.putExtra("listtype", allowedType == 0 ? "wifi" : "bluetooth");
            i.putExtra("data", name);
            NixSettings.appContext.sendBroadcast(i);
            new Thread(() -> applyAllowlist(allowedType, name)).start();
        } catch (Exception e) {
            FileLogger.logError(e);
        }
    }


    /**
     * Returns the BSSID only when the active network is Wi-Fi; with no active network the type
     * lookup throws and the result is "".
     */
    public static String getConnectedBssid(Context context) {
        try {
            final ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager == null || connManager.getActiveNetworkInfo().getType() != ConnectivityManager.TYPE_WIFI) {
                return "";
            }
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    return wifiInfo.getBSSID();
                }
            }

        } catch (Throwable thr) {
            FileLogger.logError(thr);
        }
        return "";
    }

    /**
     * get the android id of the device
     */
    public static String getAndroidId(Context context) {

        // Blank ids and ids containing "Unknown" are both reported as "Not Available", as is any
        // failure.
        String androidId = "";
        try {
            androidId =
                    Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
            if (AndroidUtils.isBlank(androidId)) {
                androidId = "Not Available";
            } else if (androidId.contains("Unknown")) {
                androidId = "Not Available";
            }
        } catch (Exception e) {
            FileLogger.logError(e);
            androidId = "Not Available";
        }
        return androidId;
    }


    /**
     * Synchronized so that two callers never toggle the adapter at the same time. The adapter is
     * queried when no name is cached or when the caller passes any non-empty name; otherwise the
     * cached name is returned.
     */
    public static synchronized String getBluetoothName(String existingBtName) {
        String btDeviceName = null;
        try {
            // query the adapter when no name is stored or a name was passed in
            if (AndroidUtils.isNullOrEmpty(NixSettings.getBtDeviceName()) || !AndroidUtils.isNullOrEmpty(existingBtName)) {
                final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // An adapter that is off is switched on and given three seconds before its name is
                // read, then switched off again, so the user's Bluetooth state is restored.
                if (!adapter.isEnabled()) {
                    //If Bluetooth is not enabled
                    // enable, get the name, and disable.
                    adapter.enable();
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        FileLogger.logError(e);
                    }
                    btDeviceName = adapter.getName();
                    NixSettings.setBtDeviceName(btDeviceName);
                    adapter.disable();
                } else {
                    btDeviceName = adapter.getName();
                    NixSettings.setBtDeviceName(btDeviceName);
                }
            }
        } catch (Throwable th) {
            FileLogger.logError(th);
        }
        // Falls back to the cached name, then to "Unknown", so the result is never null or empty.
        if (AndroidUtils.isNullOrEmpty(btDeviceName))
            btDeviceName = NixSettings.getBtDeviceName();
        if (AndroidUtils.isNullOrEmpty(btDeviceName))
            btDeviceName = "Unknown";
        return btDeviceName;
    }

    /**
     * Same as readImei without forcing IMEI, so CDMA phones may return an MEID.
     */
    public static String getImei(final int slotIndex) {
        return readImei(slotIndex, false);
    }

    /**
     * Read info from /proc/cpuinfo
     *
     * @return dictionary of cpu information
     */
    public static Map<String, String> readCpuInfo() throws IOException {
        // The reader is opened outside the try, so a missing file throws IOException to the caller
        // rather than returning an empty map.
        BufferedReader br = new BufferedReader(new FileReader("/proc/cpuinfo"));
        Map<String, String> map = new HashMap<String, String>();
        try {
            String line = null;
            while ((line = br.readLine()) != null) {
                // Only the part after the first colon is kept, and lines without a colon are
                // skipped. "model name : X" becomes key "model_name" and is then renamed to
                // "cpu_model".
                String tokens[] = line.split(":");
                if (tokens.length > 1) {
                    String key = tokens[0].trim().replace(" ", "_");
                    if (key.equals("model_name")) {
                        key = "cpu_model";
                    }
                    // On multi-core systems keys repeat, so the last occurrence of each key wins.
                    map.put(key, tokens[1].trim());
                }
            }
        } catch (Exception e) {
            FileLogger.logError(e);
        } finally {
            br.close();
        }
        FileLogger.logInfo("#reading /proc/cpuinfo: " + map.toString());
        return map;
    }

    /*
     * get IMEI if applicable for the device
     */
    public static String readImei(final int slotIndex, boolean forceFetchIMEI) {
        // The method tries, in order, an MEID for CDMA phones (unless forceFetchIMEI is set),
        // getImei, and then getDeviceId. Each step runs only while the current value is still
        // invalid by isInvalidImei.
        String imei = "";
        try {
            // imei is still "" here, so the first test is always true and the gate depends only on
            // hasScopedStorageAccess.
            if (isInvalidImei(imei, AndroidUtils.isNullOrEmpty(imei))
                    && hasScopedStorageAccess()) {
                TelephonyManager tm = (TelephonyManager) ExceptionHandlerApplication.getAppContext()
                        .getSystemService(Context.TELEPHONY_SERVICE);

                FileLogger.logInfo("#readIMEI slotIndex " + slotIndex + "phone type " + tm.getPhoneType());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA && !forceFetchIMEI) {
                            imei = tm.getMeid(slotIndex);
                            FileLogger.logInfo("getting MEID : " + imei);
                        }

                        // GSM phones go straight to getImei; CDMA phones reach it only when the
                        // MEID was empty or began with eight zeros, or when MEID was skipped
                        // because forceFetchIMEI was set.
                        if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM || isCdmaIdInvalid(tm, imei)) {
                            imei = tm.getImei(slotIndex);
                            FileLogger.logInfo("getting IMEI : " + imei);
                        }
                    } catch (Exception er) {
                        FileLogger.logError(er);
                    }

                    if (!isInvalidImei(imei, AndroidUtils.isNullOrEmpty(imei))) {
                        return imei;
                    }
                }

                // Retried outside the O block; below O getImei does not exist, so the Throwable
                // catch absorbs the failure and the deviceId step follows.
                if (isInvalidImei(imei, AndroidUtils.isNullOrEmpty(imei))) {
                    try {
                        imei = tm.getImei(slotIndex);
                        FileLogger.logInfo("getting IMEI from OREO API : " + imei);

                    } catch (Throwable e) {
                        FileLogger.logError(e);
                    }
                }

                if (isInvalidImei(imei, AndroidUtils.isNullOrEmpty(imei))) {
                    // getDeviceId takes a slot only from M; older releases read the single device
                    // id.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        imei = tm.getDeviceId(slotIndex);
                        FileLogger.logInfo("getting deviceId slot: " + imei);
                    } else {
                        imei = tm.getDeviceId();
                        FileLogger.logInfo("getting deviceId : " + imei);
                    }
                }

            }
        } catch (Exception ex) {
            FileLogger.logError(ex);
        }
        // Any invalid result, including "", "unknown" in any case, or all zeros, is reported as
        // "Unknown", the value getPrimaryImei compares against.
        return (isInvalidImei(imei, AndroidUtils.isNullOrEmpty(imei))) ? "Unknown" : imei;
    }

    public static String getContactName(final Context context, final String phoneNumber) {
        try {
            ContentResolver cr = context.getContentResolver();
            // The phone number is URL-encoded and appended to the phone-lookup filter URI, so the
            // provider matches it the way the contacts app does.
            final Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(phoneNumber));
            final String[] projection = new String[]{
                    PhoneLookup.DISPLAY_NAME};

            Cursor cursor = cr.query(uri, projection, null, null, null);

            if (cursor == null) {
                return null;
            }

            String contactName = null;
            // Only the first matching contact is used; with no match the name stays null.
            if (cursor.moveToFirst()) {
                contactName = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
            }

            if (!cursor.isClosed()) {
                cursor.close();
            }

            return contactName;
        } catch (Throwable thr) {
            FileLogger.logError(thr);
        }
        return null;
    }

    /**
     * Clears both shown check-in times and the polling time, then sends message 32 to the service
     * so it picks up the change.
     */
    public static void resetCheckinTimes() {
        NixSettings.setLastHitTime("");
        NixSettings.setNextHitTime("");
        NixSettings.setPeriodicPollingTime(0L);
        NixService.handler.sendMessage(Message.obtain(NixService.handler, 32));
    }

    public static final String getHomePackage(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
            // Resolves the default home activity; if none resolves, the null result throws and
            // "UNKNOWN" is returned.
            ResolveInfo res = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return res.activityInfo.packageName;
        } catch (Exception er) {
        }
        return "UNKNOWN";
    }

    /**
     * Schedules MainFrm about one second ahead with a one-shot wake-up alarm, then kills the
     * current process, so the app comes back in a fresh process.
     */
    public static void restartApp(Context context) {
        try {
            Intent mStartActivity = new Intent(context, MainFrm.class);
            int mPendingIntentId = 0;
            PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The alarm must be set before killProcess, since nothing after the kill runs.
            mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1010, mPendingIntent);
            Process.killProcess(Process.myPid());
        } catch (Throwable th) {
            FileLogger.logError(th);
        }

    }

    /**
     * Hashes an input with the SHA-512 algorithm.
     *
     * @param input clear text input string
     * @return a SHA-512 hex-encoded hash, or null if SHA-512 is unavailable
     */
    public static final String sha512Hex(final String input) {
        // The input is encoded with the platform default charset, so the same text can hash
        // differently if that charset differs.
        WearLog.debugStart();
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("SHA-512");
            messageDigest.update(input.getBytes());
            byte[] resultByte = messageDigest.digest();
            final StringBuilder hexString = new StringBuilder(128);
            for (final byte element : resultByte) {
                // Adding 0x100 forces three hex digits and substring(1) keeps the last two, so
                // byte 0x0a gives "10a" and then "0a". Sixty-four bytes give 128 characters, which
                // matches the builder's capacity.
                hexString.append(Integer.toString((element & 0xff) + 0x100, 16)
                        .substring(1));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            FileLogger.logError(e);
            WearLog.debugEnd();
            return null;
        }
    }

    /**
     * The QR payload is decrypted with PbeCipher and read as JSON. It stores customer, server,
     * group and protocol settings, then either asks the server whether a manual name is needed or
     * picks a name from the naming type and starts authentication.
     */
    public static void applyQrConfig(String qrCodeConfig, Context context) {
        String decryptedQRString = PbeCipher.decrypt(qrCodeConfig);
        try {
            if (AndroidUtils.isBlank(decryptedQRString)) {
                Toast.makeText(NixSettings.appContext, "Incorrect QR code",
                        Toast.LENGTH_LONG).show();
            } else {
                JSONObject config = new JSONObject(decryptedQRString);
                // optString returns "" for missing keys, so absent fields are stored as empty
                // strings.
                final String customerId = config.optString("CustomerId");
                final String serverPath = config.optString("ServerPath");
                final String password = config.optString("Password");
                String groupPath = config.optString("GroupPath");
                String deviceNameType = config.optString("DeviceNameType");
                if (deviceNameType == null) {
                    deviceNameType = "";
                }

                NixSettings.setGroupPath(groupPath);

                boolean isServerHTTPS = config.optBoolean("isHttps");

                FileLogger.logInfo("Setting Customer ID - 6");
                NixSettings.setCustomerId(customerId);
                // The device id is cleared so that the device registers again with the new server
                // settings.
                NixSettings.setDeviceId2("");
                NixSettings.setSetupComplete(1);
                NixSettings.setHttpHeader((isServerHTTPS) ? "https://" : "http://");
                NixSettings.setServer(serverPath);

                // Only the SHA-512 hex digest of the password is stored.
                NixSettings.setAuthenticationPassword(AndroidUtils.sha512Hex(password));
                if (deviceNameType.equals("SetManually")) {
                    String xmlMessage = NixXmlMessages.buildAuthenticationRequiredMessage();

                    DeviceServiceRequest request = new DeviceServiceRequest(xmlMessage);

                    request.send(new ResultListener() {

                        @Override
                        public void onComplete(DeviceServiceRequest.RequestResult result) {
                            WearLog.debugInfo("is Success " + result.success);
                            if (result.success) {
                                try {
                                    NixSettings.setLastGetNextJobTime(System.currentTimeMillis());
                                    handleResponseXml(result.response);
                                    // Auth types 2 and 3 skip the name prompt and start
                                    // authentication directly; a null authType makes parseInt
                                    // throw, and the catch logs it with no dialog shown.
                                    if ((Integer.parseInt(authType) != 2) && (Integer.parseInt(authType) != 3)) {
                                        showDeviceNameDialog(context);
                                    } else {
                                        NixSettings.setSetupComplete(3);
                                        NixSettings.setStarted("true");
                                        NixSettings.setAuthenticationPassed(false);
                                        final String xmlMessage = NixXmlMessages.buildAuthenticationRequiredMessage();

                                        DeviceServiceRequest deviceServiceRequest = new DeviceServiceRequest(xmlMessage);

                                        deviceServiceRequest.send(NixService.responseCallback);
                                    }
                                } catch (Exception e) {
                                    FileLogger.logError(e);
                                }
                            } else {
                                // A failed server request still shows the naming dialog, so the
                                // user can continue setup.
                                showDeviceNameDialog(context);
                            }
                        }

                    });

                } else {
                    String deviceName = "";
                    if (deviceNameType.equals("UseIMEI")) {
                        NixSettings.setSetDeviceNameType(DeviceIdType.USEIMEI.getCode());
                        deviceName = NixXmlMessages.getImei();
                        NixSettings.setDeviceName(deviceName);
                    } else if (TextUtils.isEmpty(deviceNameType) || deviceNameType.equals("UseSystemGenerated")) {
                        NixSettings.setSetDeviceNameType(DeviceIdType.USESYSTEMGENERATED.getCode());
                        deviceName = "ClientXXX";
                        NixSettings.setDeviceName(deviceName);
                    } else if (deviceNameType.equals("UseMac")) {
                        NixSettings.setSetDeviceNameType(DeviceIdType.USEMAC.getCode());
                        // Separators are stripped and letters upper-cased: a hardware id
                        // "aa:bb-cc" becomes "AABBCC".
                        deviceName = NixService.getHardwareId().replace(":", "").replace("-", "").toUpperCase();
                        NixSettings.setDeviceName(deviceName);
                    }

                    // Setup state 3 and the started flag are set before the authentication
                    // request, whose reply is handled by NixService.responseCallback.
                    NixSettings.setSetupComplete(3);
                    NixSettings.setStarted("true");
                    NixSettings.setAuthenticationPassed(false);
                    String xmlMessage = NixXmlMessages.buildAuthenticationRequiredMessage();

                    DeviceServiceRequest request = new DeviceServiceRequest(xmlMessage);

                    request.send(NixService.responseCallback);
                }
            }
        } catch (Exception e) {
            Toast.makeText(NixSettings.appContext, "Incorrect QR code",
                    Toast.LENGTH_LONG).show();
            FileLogger.logError(e);
        }
    }

    /**
     * Returns non-system packages that request body-sensor or activity-recognition permission,
     * including uninstalled and disabled-until-used ones, or null on failure.
     */
    public static List<String> getSensorPackages(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            List<String> nonSystemApps = new ArrayList<>();

            int flags = PackageManager.GET_PERMISSIONS | PackageManager.GET_UNINSTALLED_PACKAGES
                    | PackageManager.GET_META_DATA | PackageManager.MATCH_DISABLED_UNTIL_USED_COMPONENTS;
            List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(flags);


            for (PackageInfo packageInfo : packageInfoList) {
                String[] permissions = packageInfo.requestedPermissions;

                // Packages that request no permissions are skipped before the list is built.
                if (permissions == null || permissions.length == 0)
                    continue;

                List<String> permissionList = Arrays.asList(permissions);
                if (systemPackages.contains(packageInfo.packageName)) {
                    continue;
                }
                if (permissionList.contains(Manifest.permission.BODY_SENSORS)
                        || permissionList.contains(Manifest.permission.ACTIVITY_RECOGNITION)) {
                    nonSystemApps.add(packageInfo.packageName);
                }

            }
            return nonSystemApps;
        } catch (Exception er) {
            FileLogger.logError(er);
        }
        return null;
    }

    /**
     * Acts only when the service instance exists and isMemoryHealthy passes; it then logs a server
     * message (handler message 3) and opens the usage-access screen in a new task.
     */
    public static void checkUsageAccess() {
        try {
            if (NixService.instance != null && isMemoryHealthy(NixService.instance)) {
                if (!hasUsageAccess(NixService.instance)) {
                    String xmlLogMessage = NixXmlMessages
                            .buildLogMessage(NixService.instance.getResources().getString(R.string.logMsgForUsageAccess));
                    NixService.handler.sendMessage(Message.obtain(NixService.handler, 3, xmlLogMessage));
                    NixService.instance.startActivity(new Intent(NixService.instance, EnableUsageAccessActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        } catch (Exception er) {
            FileLogger.logError(er);
        }
    }

    /**
     * Slot 0 first; if it yields "Unknown", slot 1's value is returned as is, which may also be
     * "Unknown".
     */
    public static String getPrimaryImei() {
        final String firstSimimei = getImei(0);
        if (firstSimimei.equalsIgnoreCase("Unknown")) {
            return getImei(1);
        } else {
            return firstSimimei;
        }
    }

    /**
     * Always returns true; the job is queued without a listener, so the result says nothing about
     * delivery.
     */
    public static boolean sendEmailAlert(String emailTo, String planName, String message) {
        String messageXml = NixXmlMessages.buildDataUsageAlertMail(message, emailTo, planName);
        QueuedJob request = new QueuedJob(messageXml,
                "SENDEMAILALERT", Beverage.WINE);
        request.send(null);
        return true;
    }


    /**
     * Finds apps that can open the privacy-policy URL and treats them as browsers; two wearable
     * framework packages are removed because they also answer such intents.
     */
    public static List<String> getBrowserPackages(Context context) {
        List<String> browserPackages = new ArrayList<>();

        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            Uri privacyUri = Uri.parse(AppConstants.privacyPolicyUrl);
            browserIntent.setData(privacyUri);
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(browserIntent, PackageManager.MATCH_DEFAULT_ONLY);

            for (ResolveInfo resolveInfo :
                    resolveInfoList) {
                browserPackages.add(resolveInfo.activityInfo.packageName);
            }
            browserPackages.remove("com.google.android.wearable.app");
            browserPackages.remove("com.google.android.wearable.frameworkpackagestubs");


        } catch (Exception er) {
            FileLogger.logError(er);
        }


        return browserPackages;
    }

    /**
     * True means the job was built and handed to send without error, not that mail was delivered.
     */
    public static boolean sendMail(String email, String jobNumber) {
        try {
            String messageXml = NixXmlMessages.buildApplicationDataMessage(email, jobNumber);
            QueuedJob request = new QueuedJob(messageXml,
                    "SENDMAIL", Beverage.WINE);
            request.send(null);
            return true;
        } catch (Exception er) {
            FileLogger.logError(er);
        }
        return false;
    }

    /**
     * Returns the Wi-Fi interface address in dotted form; any failure gives null.
     */
    public static String getIpAddress2() {
        WearLog.debugStart();
        try {
            WifiManager wifiManager = (WifiManager) NixSettings.appContext
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            return Formatter.formatIpAddress(wifiInfo.getIpAddress());
        } catch (Exception e) {
            FileLogger.logError(e);
            WearLog.debugEnd();
            return null;
        }
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each call replaces the
     * previous alarm and its extras. RTC alarms do not wake the device.
     */
    public static void scheduleJobAlarm(Context context, long alarmTime, long requestId, String HitType,
                                        String tempJobNumberTOQueue) {
        Bundle arguments = new Bundle();
        arguments.putLong("Id", requestId);
        arguments.putString("JobId", HitType);
        arguments.putString("JobQueueId", tempJobNumberTOQueue);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmReceiverIntent = new Intent(context, DelayJobAlarmReceiver.class);
        alarmReceiverIntent.putExtras(arguments);
        PendingIntent pendingintent = PendingIntent.getBroadcast(context, 0, alarmReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.set(AlarmManager.RTC, alarmTime, pendingintent);
    }


    /**
     * Tries the ARM "Processor" key first, then the renamed "cpu_model" key; if neither has a
     * value it returns "N/A". IOException from reading the file reaches the caller.
     */
    public static String getProcessorName() throws IOException {

        Map<String, String> cpuInfo = readCpuInfo();
        String processorName = cpuInfo.get("Processor");
        if (processorName != null) {
            if (!processorName.isEmpty()) {
                FileLogger.logInfo("#reading Processor details: " + processorName);
                return processorName;
            }
        }

        processorName = cpuInfo.get("cpu_model");
        if (processorName != null) {
            if (!processorName.isEmpty()) {
                FileLogger.logInfo("#reading Processor details: " + processorName);
                return processorName;
            }
        }
        FileLogger.logInfo("#reading Processor details: " + "Could Not Fetch Processor Details");
        return "N/A";
    }

    /**
     * nextHitTime is an offset from now in milliseconds: 600000 shows a next check-in ten minutes
     * ahead. Periodic updates leave the last-check-in text unchanged.
     */
    public static void updateCheckinTimes(long nextHitTime, boolean isPeriodic) {
        long currentTime = System.currentTimeMillis();
        if (!isPeriodic) {
            NixSettings.setLastHitTime("Last check-in time:" + formatDate(currentTime));
        }
        NixSettings.setNextHitTime("Next check-in time:" + formatDate(currentTime + nextHitTime));
        // Message 32 tells the service handler to refresh the shown check-in times, as in
        // resetCheckinTimes.
        NixService.handler.sendMessage(Message.obtain(NixService.handler, 32));
    }

    private static String formatDate(long executionTime) {
        // hh is the 12-hour field, shown with the aa marker, as in "02:05 PM".
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yy hh:mm aa");
        return sdf.format(new Date(executionTime));
    }


    /**
     * Returns "NA" below M, where Build.VERSION.SECURITY_PATCH does not exist.
     */
    protected static String getSecurityPatch() {
        String securityPatchVersion = "NA";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                securityPatchVersion = Build.VERSION.SECURITY_PATCH;
            }
        } catch (Exception er) {
            FileLogger.logError(er);
        }
        return securityPatchVersion;
    }

    /**
     * Writes the value as escaped text, never as CDATA.
     */
    public static void writeTag(XmlSerializer i_xmlSerializer, String i_xmlTag, String i_xmlTagValue)
            throws IOException {
        writeTagText(i_xmlSerializer, i_xmlTag, i_xmlTagValue, false);
    }


    // check if the string contains only 0s
    public static boolean isNotAllZeros(String str) {
        // Returns true when the whole string is one or more zeros: "000" matches and yields group
        // "0", which is not blank; "0120" does not match and yields "", so the result is false.
        return !AndroidUtils.isBlank(DeviceUtils.extractRegexGroup(str, "^(0)*$"));
    }

    /**
     * A value with at least two dots is split at its commas into a prefix up to the first comma
     * and a suffix after the last one. A three-part suffix has its last dot replaced by '0'. Other
     * input falls back to the app's version name.
     */
    public static String normalizeVersion(String version) {
        try {
            if (isBlank(version))
                return "N/A";
            if (isValidHostName(version)) {
                String versionPrefix = "", versionPostfix = version;
                if (version.indexOf(",") != -1) {
                    // For "7, 1.2.3" the prefix is "7," and the suffix is "1.2.3"; without a comma
                    // the whole string is the suffix.
                    versionPrefix = version.substring(0, version.indexOf(',') + 1).trim();
                    versionPostfix = version.substring(version.lastIndexOf(",") + 1).trim();
                }
                String[] tokens = null;
                if (!isBlank(versionPostfix)) {
                    tokens = versionPostfix.split("[.]");
                }

                // A suffix with fewer than three parts throws here, and the catch leads to
                // getAppVersionName.
                if (isBlank(tokens[0]) || isBlank(tokens[1]) || isBlank(tokens[2])) {
                    return getAppVersionName();
                }

                if (tokens.length == 3) {
                    int lastDot = versionPostfix.lastIndexOf(".");
                    StringBuilder sb = new StringBuilder(versionPostfix);
                    // setCharAt replaces the dot itself, so "1.2.3" becomes "1.203" and the
                    // example above returns "7,1.203".
                    sb.setCharAt(lastDot, '0');
                    versionPostfix = sb.toString();
                } else {
                    // Suffixes with four or more parts are dropped, leaving only the prefix.
                    versionPostfix = "";
                }

                if (isBlank(versionPrefix)) {
                    versionPrefix = "";
                }
                if (isBlank(versionPostfix)) {
                    versionPostfix = "";
                }
                return (versionPrefix + versionPostfix).trim();
            }
        } catch (Exception e) {
            FileLogger.logError(e);
        }
        return getAppVersionName();

    }

    /**
     * Builds an inbox entry already marked open and posts it to the service handler as message 8;
     * true means the post ran without throwing.
     */
    public static boolean queueMessage(String txtMessage, String from) {

        try {

            NixService.InboxMessage messageToInsert = new NixService.InboxMessage(from, txtMessage, false);
            messageToInsert.open = true;
            NixService.handler.sendMessage(Message.obtain(NixService.handler, 8, messageToInsert));

            return true;
        } catch (Throwable e) {
            FileLogger.logError(e);
            return false;
        }
    }


    /**
     * Recursive count that starts at idx. Only the dot character is counted; for any other c, a
     * blank string or idx -1 the result is 0. For "a.b.c" from 0 it returns 2, with recursion as
     * deep as the string is long.
     */
    public static int countChar(String str, char c, int idx) {
        try {
            if (!isBlank(str) && c == '.' && idx != -1) {
                int strLength = str.length();
                if (idx >= strLength) {
                    return 0;
                }
                return (str.charAt(idx)) == c ? (countChar(str, c, idx + 1) + 1) : countChar(str, c, idx + 1);
            }
        } catch (Exception e) {
            FileLogger.logError(e);
        }
        return 0;
    }

    /**
     * The single usage-access dialog kept across calls, so that a second call does not stack
     * another one.
     */
    private static AlertDialog usageAccessDialog = null;

    /**
     * Shows the usage-access prompt unless one is already on screen. The dialog cannot be
     * cancelled with back, and its OK button opens the system usage-access settings.
     */
    public static void showUsageAccessDialog(final Activity activity) {
        if (usageAccessDialog != null && usageAccessDialog.isShowing()) {
            return;
        }

        try {
            // A dialog that exists but is not showing is dismissed and dropped before a new one is
            // built.
            if (usageAccessDialog != null) {
                usageAccessDialog.dismiss();
                usageAccessDialog = null;
            }
        } catch (Exception er) {
            FileLogger.logError(er);
        }

        usageAccessDialog = (AlertDialog) new AlertDialog.Builder(activity).setTitle(R.string.enableUsageAccessLabel)
                .setCancelable(false)
                .setMessage(R.string.enableUsageAccessMsg)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final synchronized void onClick(DialogInterface dialog, int id) {
                        try {
                            dialog.dismiss();
                            // The settings screen opens in a new task and is kept out of recents;
                            // if no activity handles it, a toast tells the user instead.
                            activity.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                            Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
                        } catch (Exception er) {
                            FileLogger.logError(er);
                            Toast.makeText(activity, R.string.enableUsageAccessSettingsMsg2,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).
                        setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                usageDialogDismissed = true;
                            }
                        }).create();

        usageAccessDialog.show();
    }


    /**
     * Only strings beginning with "<Job>" get the declaration, prefixed by '@'; parseResponse
     * later cuts everything before the first '<', so the '@' never reaches the parser.
     */
    private static String prependXmlHeader(String s) {
        WearLog.debugStart();
        if (s.startsWith("<Job>")) {
            s = "@<?xml version=\"1.0\" encoding=\"utf-8\"?>" + s;
        } else {
            WearLog.debugEnd();
            return s;
        }
        return s;
    }

    /**
     * Tries the four listed packages in order and returns the first installed one's "code,name"
     * version, or "0" if none is installed.
     */
    public static String getSureFoxVersion(Context context) {
        String versioCode = getPackageVersion(context, "com.zallaren.surefoxsam");
        if (versioCode.equals("0")) {
            versioCode = getPackageVersion(context, "com.zallaren.surefoxc");
            if (versioCode.equals("0")) {
                versioCode = getPackageVersion(context, "com.zallaren.surefoxx");
                if (!versioCode.equals("0")) {
                    return versioCode;
                }
                versioCode = getPackageVersion(context, "com.zallaren.surefox");
                if (!versioCode.equals("0")) {
                    return versioCode;
                }
                return "0";
            }
            return versioCode;
        }
        return versioCode;
    }

    /**
     * Opens and closes the tag around the value, writing it as a CDATA section when
     * i_optionAsCData is set and as escaped text otherwise; no namespace is used.
     */
    public static void writeTagText(XmlSerializer i_xmlSerializer, String i_xmlTag, String i_xmlTagValue,
                                    boolean i_optionAsCData)
            throws IOException {
        i_xmlSerializer.startTag(null, i_xmlTag);
        if (i_optionAsCData) {
            i_xmlSerializer.cdsect(i_xmlTagValue);
        } else {
            i_xmlSerializer.text(i_xmlTagValue);
        }
        i_xmlSerializer.endTag(null, i_xmlTag);
    }

    /**
     * Checks the two listed packages in order and returns the first installed one's version, or
     * "0".
     */
    public static String getSureLockVersion(Context context) {
        String versionCode = getPackageVersion(context, "com.zallaren.surelocksam");
        if (versionCode.equals("0")) {
            versionCode = getPackageVersion(context, "com.zallaren.surelockwear");
            if (!versionCode.equals("0")) {
                return versionCode;
            }
            return "0";
        }
        return versionCode;

    }


    /**
     * Without device ownership, the APK goes through the service provider's silent install when
     * supported, or else to the system installer. As device owner it is installed directly from
     * the file. success starts true and turns false only on provider failure or an exception.
     */
    public static JobProcessor.DownloadResult installApk(JobProcessor.DownloadJob downloadJob) {

        JobProcessor.DownloadResult res = new JobProcessor.DownloadResult();
        res.success = true;
        try {
            if (!AfwPolicy.isDeviceOwner(NixSettings.appContext)) {
                // not device owner: install through the service provider or the system installer

                if (Boolean.valueOf(NixApplication.getServiceProvider(NixSettings.appContext).isSilentInstallSupported())) {
                    // When the archive is this app itself, the update job ids are saved as
                    // "jobId,queueId" and the current job is closed before the install, since
                    // installing replaces the running process.
                    if (isArchiveForPackage(
                            NixSettings.appContext,
                            downloadJob.directory + downloadJob.fileName,
                            NixSettings.appContext.getPackageName())) {
                        SuperSuPrefs.setReauthenticate(false);
                        FileLogger.logInfo("Intsall job updating lordalia");
                        NixSettings.setNixUpdate(downloadJob.responseJobId + "," + downloadJob.responseJobQueueId);
                        DownloadManagerUtils.deleteIncompleteJob(downloadJob.responseJobId);
                        JobTracker.instance.jobFinished();
                        NixSettings.putStringSetting(downloadJob.responseJobId, null);
                    } else if (isArchiveForPackage(
                            NixSettings.appContext,
                            downloadJob.directory + downloadJob.fileName,
                            "com.zallaren.surelockwear")) {
                        // For the second listed package, other home screens are enabled first,
                        // with a three-second pause, before its install.
                        JobProcessor.enableOtherHomeScreens();
                        Thread.sleep(3000);
                    }
                    if (Boolean.valueOf(NixApplication.getServiceProvider(NixSettings.appContext).installApk(
                            downloadJob.directory + downloadJob.fileName))) {
                        res.message = NixSettings.getDeviceName() + ": Installation successful.";
                    } else {
                        // A failed provider install clears the saved update marker so that the job
                        // is not treated as a self-update.
                        NixSettings.setNixUpdate("");
                        res.success = false;
                        res.message = NixSettings.getDeviceName() + ": Installation failed.";
                    }
                } else {
                    String uriStr = "file://" + new File(downloadJob.directory + downloadJob.fileName).getAbsolutePath();
                    String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
                    if (sdcard.startsWith("/")) {
                        sdcard = sdcard.substring(1);
                    }
                    if (sdcard.endsWith("/")) {
                        sdcard = sdcard.substring(0, sdcard.length() - 1);
                    }
                    uriStr = uriStr.replace("sdcard", sdcard);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(uriStr);
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    NixSettings.appContext.startActivity(intent);
                    // This branch only starts the system installer, so the message says
                    // installation was initiated, not completed.
                    res.message = NixSettings.getDeviceName() + ": Initiated installation...";
                }

            } else {
                // device owner: install the package directly
                PackageInfo packageInfo = null;
                String packageName = null;
                packageInfo = NixSettings.appContext.getPackageManager().getPackageArchiveInfo(
                        downloadJob.directory + downloadJob.fileName, 0);
                // An archive whose package cannot be read installs nothing, yet the result still
                // reports success.
                if (packageInfo != null && packageInfo.packageName != null) {
                    packageName = packageInfo.packageName;
                    FileLogger.logInfo("Install " + packageName +
                            " from " + new File(downloadJob.directory + downloadJob.fileName).getAbsolutePath());
                    // Install apk
                    FileInputStream is = new FileInputStream(downloadJob.directory + downloadJob.fileName);
                    AfwPolicy.installPackage(NixSettings.appContext, is, packageName);
                }
            }
        } catch (Throwable tt) {
            FileLogger.logError(tt);
            res.success = false;
        }
        return res;
    }


    /**
     * Returns the listed package's version, or "0" if it is not installed.
     */
    public static String getSureVideoVersion(Context context) {
        String versioCode = getPackageVersion(context, "com.zallaren.surevideo");
        if (versioCode.equals("0")) {
            return "0";
        }
        return versioCode;
    }

    /**
     * An unreadable archive gives a null PackageInfo; the resulting exception is caught, so the
     * answer is false.
     */
    public static boolean isArchiveForPackage(Context ctx,
                                              String archiveLocation, String packageName) {
        try {

            PackageInfo packageInfo = ctx.getPackageManager()
                    .getPackageArchiveInfo(archiveLocation, 0);
            return packageInfo.packageName.equals(packageName);
        } catch (Exception e) {
            FileLogger.logError(e);
        }

        return false;
    }

    public static String md5Hex(String str) {
        try {

            MessageDigest digest = MessageDigest.getInstance("MD5");
            // ISO-8859-1 maps each character to one byte, so str.length() covers the whole encoded
            // input; a failure returns "".
            digest.update(str.getBytes("iso-8859-1"), 0, str.length());
            byte[] md5hash = digest.digest();

            return toHex(md5hash);
        } catch (Exception er) {
            return "";
        }


    }

    /**
     * Formats as "yyyy-MM-dd HH:mm:ss" on a 24-hour clock in the time zone named by the
     * gmt_placeholder resource.
     */
    public static String formatGmtTime(long time) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(NixSettings.appContext.getString(R.string.gmt_placeholder)));
        calendar.setTimeInMillis(time);
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone(NixSettings.appContext.getString(R.string.gmt_placeholder)));
        return String.valueOf(format.format(calendar.getTime()));
    }

    /**
     * isEmpty is computed by the caller and checked first, so a null imei never reaches the string
     * tests. "Unknown" in any case and all-zero values also count as invalid.
     */
    public static boolean isInvalidImei(String imei, boolean isEmpty) {
        return isEmpty || imei.equalsIgnoreCase("Unknown") || DeviceUtils.isNotAllZeros(imei);
    }


    /**
     * Adds every text value of the reply to data, under keys built from element names. Blank input
     * is ignored, and parse errors are only logged.
     */
    public static void parseResponse(Dictionary<String, List<String>> data, String xmlInput) {
        WearLog.debugStart();
        try {
            if (isBlank(xmlInput))
                return;
            xmlInput = prependXmlHeader(xmlInput);
            xmlInput = xmlInput.trim();
            Document xmlDoc = null;
            try {
                // Everything before the first '<' is dropped, including the '@' added by
                // prependXmlHeader.
                xmlDoc = parseXml(xmlInput.substring(xmlInput.indexOf('<')));
            } catch (SAXException | IOException e) {
                FileLogger.logError(e);
            }
            // If parsing failed, xmlDoc is null; the outer catch logs the resulting exception and
            // data stays as it was.
            parseXmlNodes(data, xmlDoc.getChildNodes(), "");

        } catch (Exception e) {
            FileLogger.logError(e);
        }

    }

    /**
     * Returns "versionCode,versionName", for example "42,1.4.2", or "0" when the package is not
     * installed; the version helpers above rely on that "0".
     */
    public static String getPackageVersion(Context ctx, String packageName) {
        PackageManager pm = ctx.getPackageManager();
        String packageVersion = "0";
        try {

            PackageInfo pinfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            packageVersion = pinfo.versionCode + "," + pinfo.versionName;
        } catch (Exception e) {
            FileLogger.logInfo(e.getLocalizedMessage());
        }

        return packageVersion;
    }

    public static void logEvent(String eventName) {

    }

    /**
     * Keys are concatenated element paths from parseXmlNodes; null is returned for a null table, a
     * missing key, or an index beyond the values stored.
     */
    public static String getResponseValue(Dictionary<String, List<String>> data, String key, int index) {
        WearLog.debugStart();
        if (data == null)
            return null;
        List<String> values = data.get(key);
        if (values != null && values.size() > index) {
            return values.get(index);
        }
        WearLog.debugEnd();
        return null;
    }


    /**
     * setMode is a hidden AppOpsManager method, so it is found by reflection; without the
     * privilege it needs, the failure is only logged.
     */
    public static void grantAppOp(int permission) {
        try {
            FileLogger.logInfo("grantSpecialPermissions permission " + permission);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
            AppOpsManager appOps = (AppOpsManager) ExceptionHandlerApplication.getAppContext().getSystemService(Context.APP_OPS_SERVICE);
            Method methodAppOps = AppOpsManager.class.getDeclaredMethod("setMode", int.class, int.class, String.class, int.class);
            methodAppOps.invoke(appOps, permission, Process.myUid(), ExceptionHandlerApplication.getAppContext().getPackageName(), AppOpsManager.MODE_ALLOWED);
            FileLogger.logInfo("grantSpecialPermissions permission granted");
        } catch (Throwable tt) {
            FileLogger.logInfo("grantPermission Cannot grant for " + permission + " exception :" + tt);
            FileLogger.logError(tt);
        }
    }

    /**
     * Returns defaultValue only when no value exists; an empty stored string is returned as is.
     */
    public static String getResponseValueOrDefault(Dictionary<String, List<String>> data, String key, int index, String defaultValue) {
        String value = getResponseValue(data, key, index);
        return value != null ? value : defaultValue;
    }


    /**
     * Same reflective setMode call as grantAppOp, with the op code fixed at 24 for this process's
     * uid and package.
     */
    public static void grantUsageAccessOp() {
        try {
            AppOpsManager appOps = (AppOpsManager)
                    ExceptionHandlerApplication.getAppContext().getSystemService(Context.APP_OPS_SERVICE);
            Method methodAppOps = AppOpsManager.class.getMethod("setMode", new Class[]{Integer.TYPE, Integer.TYPE, String.class, Integer.TYPE});
            methodAppOps.invoke(appOps, 24, Process.myUid(),
                    ExceptionHandlerApplication.getAppContext().getPackageName(), AppOpsManager.MODE_ALLOWED);
        } catch (Exception e) {
            FileLogger.logError(e);
        }


    }

    /**
     * Returns "Unknown" when the package lookup fails; a package without a version name returns
     * null.
     */
    public static String getAppVersionName() {
        WearLog.debugStart();
        String versionName = "Unknown";
        try {
            PackageInfo pInfo = NixSettings.appContext.getPackageManager().getPackageInfo(NixSettings.appContext.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            FileLogger.logError(e);
        }
        WearLog.debugEnd();
        return versionName;
    }

    /**
     * Any phone type other than PHONE_TYPE_NONE counts as phone hardware; failures give false.
     */
    public static final boolean hasPhoneHardware(Context context) {
        try {
            final TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            int phoneType = telephonyManager.getPhoneType();
            return phoneType != TelephonyManager.PHONE_TYPE_NONE;
        } catch (Exception e) {
            FileLogger.logError(e);
        }
        return false;
    }

    /**
     * Expects a ResponseSubMsgType value in the table; for "IsAuthenticationRequired" replies it
     * copies ResponseAuthType into authType, possibly as null.
     */
    private static void checkAuthRequired(Dictionary<String, List<String>> data) {
        WearLog.debugStart();
        String subMsgType = getResponseValue(data, "ResponseSubMsgType", 0);
        System.err.println("subMsgType " + subMsgType);
        if (subMsgType.equals("IsAuthenticationRequired")) {

            authType = getResponseValue(data, "ResponseAuthType", 0);

            return;
        }
    }

    /**
     * Depth-first walk in which each element appends its name to the key without a separator, so
     * <Response><MsgType>X</MsgType></Response> stores "X" under "ResponseMsgType". Repeated
     * elements append to the same list in document order.
     */
    private static void parseXmlNodes(Dictionary<String, List<String>> data, NodeList xmlNodes, String ancestorType) {
        WearLog.debugStart();
        for (int i = 0; i < xmlNodes.getLength(); i++) {
            Node n = xmlNodes.item(i);
            NodeList childNodes = n.getChildNodes();
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                if (childNodes != null) {
                    parseXmlNodes(data, childNodes, ancestorType + n.getNodeName());
                }
            } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                // Whitespace-only text between elements is skipped; attributes and comments are
                // never read.
                if (n.getNodeValue() == null)
                    continue;
                String text = n.getNodeValue().trim();
                if (text.length() > 0) {
                    List<String> values = data.get(ancestorType);
                    if (values == null) {
                        values = new ArrayList<>();
                        data.put(ancestorType, values);
                    }
                    values.add(text);
                }
            }
        }
        WearLog.debugEnd();
    }

    /**
     * Sends an authentication-required request whose listener marks SettingsStore invalid when the
     * reply equals the configured empty-response text; the return value is the flag as read right
     * after send returns.
     */
    public static boolean checkServerConnection() {
        String xmlMessage = NixXmlMessages.buildAuthenticationRequiredMessage();

        DeviceServiceRequest request = new DeviceServiceRequest(xmlMessage);

        request.send(new ResultListener() {

            @Override
            public void onComplete(DeviceServiceRequest.RequestResult result) {

                SettingsStore.setInvalid(result.response.equalsIgnoreCase(ExceptionHandlerApplication.getAppContext().getResources().getString(R.string.pluto_empty_response)));
            }
        });
        return SettingsStore.isInvalid();
    }


    /**
     * Parses a server response and reads the authentication type from admission replies.
     */
    public static void handleResponseXml(String propertyXml) {
        WearLog.debugStart();
        if (!isBlank(propertyXml)) {
            responseData = new Hashtable<>();
            parseResponse(responseData, propertyXml);
            String requestMsgType = getResponseValue(responseData, "ResponseMsgType", 0);
            if (requestMsgType == null)
                requestMsgType = getResponseValue(responseData, "RequestMsgType", 0);
            if (requestMsgType != null) {
                if (requestMsgType
                        .equals("Admission")) {
                    checkAuthRequired(responseData);

                }
            }
        }
        WearLog.debugEnd();
    }

    /**
     * Reads this process's own importance; both foreground and visible count as in the foreground.
     */
    public static boolean isAppInForeground() {
        ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(processInfo);
        return (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                || processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE);
    }

    /**
     * Prompts for a device name with the current name preselected. A non-empty entry saves it,
     * marks setup complete, starts the service and reopens MainFrm in a cleared task; an empty
     * entry only shows a toast.
     */
    private static void showDeviceNameDialog(final Context context) {
        final EditText input = new EditText(context);
        input.setSingleLine(true);
        input.setText(NixSettings.getDeviceName());
        input.setSelectAllOnFocus(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Enter Device Name: ")
                .setView(input)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String deviceName2 = input.getText().toString();
                        if (deviceName2 != null && !deviceName2.equals("")) {
                            NixSettings.setDeviceName(deviceName2);
                            NixSettings.setSetupComplete(3);
                            NixSettings.setStarted("true");
                            NixSettings.setDeviceNameRequired(false);
                            NixSettings.setAuthenticationPassed(false);
                            NixService.startNix();
                            Intent intent = new Intent(context, MainFrm.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(intent);
                        } else {
                            Toast.makeText(context, "Device name should not be empty.", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        builder.show();
    }


    /**
     * getPackageInfo is tried first; if it throws, getApplicationInfo decides, and a second
     * failure ends in the outer catch with false.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo pi = null;
            try {
                pi = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            } catch (Exception e) {
                FileLogger.logError(e);
                ApplicationInfo appInfo = null;
                appInfo = packageManager.getApplicationInfo(packageName, 0);
                // A null ApplicationInfo returns pi != null, which is false here because pi was
                // never set.
                if (appInfo == null)
                    return pi != null;
            }
            return true;
        } catch (Exception e) {
            FileLogger.logError(e);
        }
        return false;
    }

    /**
     * Posts the text to the service handler as message 9.
     */
    public static void sendNixMessage(String txtMessage) {
        NixService.handler.sendMessage(Message.obtain(NixService.handler,
                9, txtMessage));
    }


    /**
     * Compares only the top activity of the first running task; any failure, including an empty
     * task list, gives false.
     */
    public static boolean isTopActivity(String packageName) {
        try {

            ActivityManager am = (ActivityManager) NixSettings.appContext.getSystemService(Context.ACTIVITY_SERVICE);

            // The first in the list of RunningTasks is always the foreground task.
            ActivityManager.RunningTaskInfo foregroundTaskInfo = am.getRunningTasks(1).get(0);
            String foregroundTaskPackageName = foregroundTaskInfo.topActivity
                    .getPackageName();

            if (foregroundTaskPackageName.equals(packageName))
                return true;
        } catch (Exception er) {
            FileLogger.logError(er);
        }
        return false;
    }

    /**
     * check whether the given text is base64 encoded or not,
     *
     * @return boolean
     */
    public static boolean isBase64Encoded(String text) {
        try {
            // The whole text must consist of four-character groups ending with an optional one or
            // two '=' pads: "QUJD" and "QUI=" pass, while "abc" fails because its length is not a
            // multiple of four.
            String base64Pattern = "^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)$";
            Pattern p = Pattern.compile(base64Pattern);
            Matcher m = p.matcher(text);
            boolean result = m.find();
            FileLogger.logInfo("checkForEncode : Encoded = " + result);
            return result;
        } catch (Throwable th) {
            FileLogger.logError(th);
        }
        return false;
    }

  /**
   * Null, empty and whitespace-only strings are all blank.
   */
  public static boolean isBlank(String str) {
    return ((str == null) || str.equals("") || (str.trim().length() == 0));
  }

    public static boolean hasBrowsers(Context context) {
        return getBrowserPackages(context).size() > 0;
    }


    /**
     * Always false unless the query-all-apps setting is on; from Q on, all-files access is also
     * needed.
     */
    public static boolean hasRequiredPermissions(Context context) {
        boolean hasPermissions = false;
        boolean canQuery = NixSettings.isQueryAllApps();
        if (canQuery) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                hasPermissions = DeviceUtils.hasStorageAndPhonePermissions(context) &&
                        DeviceUtils.hasAllFilesAccess();
            } else {
                hasPermissions = DeviceUtils.hasStorageAndPhonePermissions(context);
            }
        }
        return hasPermissions;
    }

    public static boolean isOreoOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Storage, phone-state and fine-location permission must all be granted.
     */
    public static boolean hasStorageAndPhonePermissions(Context context) {
        return DeviceUtils.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                && DeviceUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE)
                && DeviceUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Returns "1" or "0" as a string for the message builders; any failure leaves "0".
     */
    public static String isGpsEnabled() {
        String isGpsEnabled = "0";
        try {
            LocationManager locationManager = ((LocationManager) NixSettings.appContext.getSystemService(Context.LOCATION_SERVICE));
            boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            isGpsEnabled = String.valueOf(gps_enabled ? 1 : 0);
        } catch (Exception e) {
            FileLogger.logError(e);
        }
        return isGpsEnabled;
    }

    /**
     * setPermissionGrantState works only for a device or profile owner, and nothing here catches
     * the SecurityException thrown otherwise; each permission in the checklist is granted to this
     * app.
     */
    public static void grantAllPermissions() {
        DevicePolicyManager manager = (DevicePolicyManager) NixSettings.appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName r2Handler = new ComponentName(NixSettings.appContext, NixDeviceAdmin.class);

        for (String permission : PermissionChecklist.requiredPermissions) {
            manager.setPermissionGrantState(r2Handler, r2Handler.getPackageName(), permission, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
        }
    }


    /**
     * True only for ConnectionResult.SUCCESS; outdated or missing services, or any throw, give
     * false.
     */
    public static boolean isPlayServicesAvailable(Context context) {
        boolean isPlayServicesAvailable = false;
        try {
            GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
            if (googleApiAvailability.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                isPlayServicesAvailable = true;
            }
        } catch (Throwable thr) {
            FileLogger.logError(thr);
        }
        return isPlayServicesAvailable;
    }


    /**
     * Below Q the answer is always true; from Q on it requires this app to be an owner app, since
     * reading device identifiers is restricted there.
     */
    public static boolean hasScopedStorageAccess() {
        int sdk = Build.VERSION.SDK_INT;
        return sdk < Build.VERSION_CODES.Q ||
                (sdk >= Build.VERSION_CODES.Q && AfwPolicy.isOwnerApp(NixApplication.getAppContext()));
    }


    /**
     * From P the system location switch is enough; on any version an enabled GPS provider also
     * counts.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) && lm.isLocationEnabled()) ||
                lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * True only for an HTTP 200 reply from the fixed URL; any exception, including the 5-second
     * connect timeout, gives false.
     */
    public static boolean isInternetReachable() {
        try {
            //make a URL to a known source
            URL url = new URL("https://www.google.com/");
            //open a connection to that source
            HttpURLConnection urlConnect = (HttpURLConnection) url.openConnection();
            urlConnect.setRequestProperty("User-Agent", "test");
            urlConnect.setRequestProperty("Connection", "close");
            urlConnect.setConnectTimeout(5000);
            urlConnect.connect();
            return (urlConnect.getResponseCode() == 200);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True only when at least one camera exists and the HDMI connect file reads 0; if the file
     * cannot be read, the camera count alone decides.
     */
    public static boolean hasCameraWithoutHdmi(Context context) {
        int status = Camera.getNumberOfCameras();
        boolean hdmistatus = true;
        String str;
        try {
            File file = new File("/sys/class/display/display0.HDMI/connect");
            InputStream inputStream = new FileInputStream(file);
            byte[] bytes = new byte[0x8000];
            str = null;
            int len;

            // Each read replaces str, so only the last chunk is kept; the file holds one short
            // value.
            while ((len = inputStream.read(bytes, 0, 0x8000)) != -1) {
                str = new String(bytes, 0, len);
                Log.v("String_whilecondition", "string=" + str);
            }

            inputStream.close();
        } catch (Exception e) {
            FileLogger.logError(e);
            return !(status == 0);
        }
        // A file that yields no data leaves str null, and the resulting exception leaves the
        // method.
        if (status == 0 || Integer.parseInt(str.trim()) != 0) {
            hdmistatus = false;
        }
        return hdmistatus;
    }

    public static boolean isTestPageReachable() {
        try {
            URL url = new URL(NixSettings.getHttpHeader() + NixSettings.getServer() + "/test.html");
            //open a connection to that source
            HttpURLConnection urlConnect = (HttpURLConnection) url.openConnection();
            urlConnect.setRequestProperty("User-Agent", "test");
            urlConnect.setRequestProperty("Connection", "close");
            urlConnect.setConnectTimeout(5000);
            urlConnect.setRequestMethod("GET");
            urlConnect.connect();
            return (urlConnect.getResponseCode() == 200);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The all-files-access grant decides only on R, the one version whose checklist asks for it;
     * below R the grant does not exist.
     */
    public static boolean hasAllFilesAccess() {
        // Every release other than R returns true without checking.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.R) {
            return true;
        }
        if (Environment.isExternalStorageManager())
            return true;

        return false;
    }

    /**
     * Resolves the Binder caller's uid to a package name and asks CallerVerifier about it; any
     * failure leaves the answer false.
     */
    public static boolean isCallerTrusted(Context context) {
        boolean trusted = false;
        try {
            String packageName = NixApplication.getAppContext()
                    .getPackageManager()
                    .getNameForUid(Binder.getCallingUid());
            trusted = CallerVerifier.isTrusted(NixApplication.getAppContext(), packageName);
        } catch (Exception e) {
            FileLogger.logError(e);
        }
        return trusted;
    }

    /**
     * Connection type 0 allows any network, 1 only Wi-Fi and 2 only mobile; other values, no
     * active network, or an exception give false.
     */
    public static boolean isNetworkTypeAllowed() {
        boolean isAllowed = false;
        try {
            ConnectivityManager conMgr = (ConnectivityManager) NixSettings.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
            if (activeNetwork != null) {
                int isMobileNetworkAllowed = NixSettings.getConnectionType();
                switch (isMobileNetworkAllowed) {
                    case 0:
                        isAllowed = true;
                        break;
                    case 1:
                        if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                            isAllowed = true;
                        }
                        break;
                    case 2:
                        if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                            isAllowed = true;
                        }
                        break;
                }
            }
        } catch (Exception er) {
        }
        return isAllowed;
    }

    /**
     * Callback owned by manageNetworkCallback; non-null exactly while a cellular request is
     * registered.
     */
    private static ConnectivityManager.NetworkCallback networkCallback;


    /**
     * Adds and removes the network call back listener based on the user's settings
     */
    public static void manageNetworkCallback(Context context) {
        // Calls are idempotent: the callback is registered only when forcing mobile data with none
        // registered, and removed only when forcing is off and one exists.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            boolean isForceMobileData = NixSettings.isForceMobileData();
            if (networkCallback == null && isForceMobileData) {
                networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Binding the process sends all of the app's sockets over the cellular
                            // network once it is up; M and later use bindProcessToNetwork, older
                            // releases the static call.
                            connectivityManager.bindProcessToNetwork(network);
                        } else {
                            ConnectivityManager.setProcessDefaultNetwork(network);
                        }
                        networkAvailable = true;
                    }

                    @Override
                    public void onLost(Network network) {
                        networkAvailable = false;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            connectivityManager.bindProcessToNetwork(null);
                        } else {
                            ConnectivityManager.setProcessDefaultNetwork(null);
                        }
                    }
                };

                try {
                    NetworkRequest.Builder builder = new NetworkRequest.Builder();
                    builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                    builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
                    NetworkRequest request = builder.build();
                    if (request != null && networkCallback != null) {
                        // requestNetwork asks the system to bring up a cellular network with
                        // internet, and the callback receives it through onAvailable.
                        connectivityManager.requestNetwork(request, networkCallback);
                    }
                } catch (Throwable thr) {
                    FileLogger.logError(thr);
                }
            } else if (networkCallback != null && !isForceMobileData) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // The process binding is cleared before unregistering, so traffic returns
                        // to the default network.
                        connectivityManager.bindProcessToNetwork(null);
                    } else {
                        ConnectivityManager.setProcessDefaultNetwork(null);
                    }
                    connectivityManager.unregisterNetworkCallback(DeviceUtils.networkCallback);
                } catch (Throwable th) {
                    FileLogger.logError(th);
                } finally {
                    // Cleared in finally so that a failed unregister still lets a later call
                    // register afresh.
                    networkCallback = null;
                    networkAvailable = false;
                }
            }
        }
    }

    /**
     * True when the first running task's top activity belongs to this package; null context or any
     * failure gives false.
     */
    public static boolean isOwnAppOnTop(Context context) {
        boolean ownActivityOnTop = false;
        if (context != null) {
            try {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.RunningTaskInfo foregroundTaskInfo = am.getRunningTasks(1).get(0);
                String activityName = foregroundTaskInfo.topActivity.getPackageName();
                String appName = context.getPackageName();
                ownActivityOnTop = activityName.equals(appName);
            } catch (Exception e) {
                FileLogger.logError(e);
            }
        }
        return ownActivityOnTop;
    }

    /**
     * Applies the Wi-Fi, Bluetooth and mobile-data policies in that order.
     */
    public static void startNetworkReceivers() {
        WearLog.debugStart();
        NetworkStateReceiver.disableWifi();
        NetworkStateReceiver.disableBluetooth();
        MobileConnectivityReceiver.applyMobileDataPolicy();

        WearLog.debugEnd();

    }

    /**
     * Fills in the shared context if unset, then starts the service only when it is not running
     * and the stored started flag parses as "true" in any case.
     */
    public static void startServiceIfEnabled(Context context) {
        if (NixSettings.appContext == null) {
            NixSettings.appContext = context;
        }
        if (!NixService.isNixStarted && Boolean.valueOf(NixSettings.getIsStarted())) {
            FileLogger.logInfo("About to start Service ");
            Intent serviceIntent = new Intent(NixSettings.appContext, NixService.class);
            NixSettings.appContext.startService(serviceIntent);
            FileLogger.logInfo("Service Started ");
        }
    }

}
