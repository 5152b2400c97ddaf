/*
 * Queries and applies Android device-policy state for this app. It ranks how far the app owns the
 * device, hides or restores other apps' launcher entries, installs and uninstalls packages through
 * PackageInstaller, reads provisioning extras and finishes provisioning. The ownership checks
 * isDeviceOwner, isProfileOwner and isOwnerApp gate the hide, unhide and disable paths. Hiding and
 * unhiding share a set of package names stored through NixSettings: hideLauncherApps adds each
 * newly hidden package to it, and unhideApps restores every entry and then clears it. Install and
 * uninstall outcomes are not returned to the caller; they arrive later as broadcasts sent through
 * PendingIntents.
 */
package app.afw;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;

import app.util.AndroidUtils;
import app.util.FileLogger;

import com.lordalia.DeviceUtils;
import com.lordalia.NixDeviceAdmin;
import com.lordalia.NixService;
import com.lordalia.NixSettings;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AfwPolicy {

    /**
     * Packages that hideLauncherApps never hides, even when they expose a launcher activity;
     * matched by exact name.
     */
    private static String[] protectedPackages = new String[] {
            "com.google.android.launcher",
            "com.android.settings",
            "com.google.android.googlequicksearchbox" };

    /**
     * Read-modify-write of the stored hidden set: a null stored value starts a new set, and adding
     * a name already present changes nothing. It runs under the class lock that hideLauncherApps
     * holds, which unhideApps also takes, so the read and the write are not interleaved with those
     * methods.
     */
    private static void saveHiddenApp(String packageName){
        Set<String> hiddenApps = NixSettings.getHiddenProfileApps();
        if (null == hiddenApps) {

            hiddenApps = new HashSet<String>();
        }
        hiddenApps.add(packageName);
        NixSettings.setHiddenProfileApps(hiddenApps);
    }

    /**
     * Renders each non-null entry as key=value followed by " ~ ", after a header and a tab; a null
     * bundle gives an empty string. Example: a=1 and b=null give "Bundle Values:\ta=1 ~ ".
     */
    public static String bundleToString(Bundle bundle) {
        StringBuilder out = new StringBuilder();
        if (bundle != null) {
            out.append("Bundle Values:\t");
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value != null) {
                    out.append(key);
                    out.append("=");
                    out.append(value);
                    out.append(" ~ ");
                }
            }
        }
        return out.toString();
    }

    /**
     * Wraps a broadcast PendingIntent for the action. The request code helps tell PendingIntents
     * apart, so installPackage passes the session id to get one per session.
     */
    private static IntentSender getBroadcastSender(Context context, int code, String action) {
        return PendingIntent.getBroadcast(
                context, code, new Intent(action), 0).getIntentSender();
    }

    /**
     * Getting the Owner Level App.
     *
     * @param context owner level context
     * @return 1- if not owner level app
     * 2- if provisioning is ok ---Managed Profile
     * 3 - if owner level onwer admin
     * 4 -- profile Level owner
     * 5 ---Device Owner App
     */
    public static int getOwnershipLevel(Context context) {
        // Checks run from strongest to weakest and the first match wins, so a device owner reports
        // 5 even if later checks would also hold. Example: on API 21+, if this app owns nothing
        // but another active admin is a device owner, the result is 3; below API 21 the result is
        // always 1.
        if (Build.VERSION.SDK_INT >= 21) {
            if (isDeviceOwner(context)) {
                return 5;
            }
            else if (isProfileOwner(context)) {
                return 4;
            }

            else if (hasOwnerAdmin(context)) {
                return 3;
            }
            else if (isManagedProfileProvisionable(context)) {
                return 2;
            }
        }
        return 1;
    }

    /**
     * Packages that can serve as the home screen, excluding this app; hideLauncherApps subtracts
     * them so home apps stay visible.
     */
    private static Set<String> getHomeApps(Context context, PackageManager pm) {
        Set<String> apps = new HashSet<String>();
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for(ResolveInfo r : list)
            if (!r.activityInfo.packageName.equals(context.getPackageName())) apps.add(r.activityInfo.packageName);
        return apps;
    }

    /**
     * Packages with at least one CATEGORY_LAUNCHER activity, excluding this app by
     * case-insensitive name; null entries in the query result are skipped.
     */
    private static Set<String> getLauncherApps(Context context, PackageManager pm) {
        Set<String> list = new HashSet<String>();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> listSystemApps = pm.queryIntentActivities(intent, 0);
        if (listSystemApps != null) {
            for (ResolveInfo resolveInfo : listSystemApps) {
                if ((null != resolveInfo) && (null != resolveInfo.activityInfo) &&
                        (null != resolveInfo.activityInfo.packageName)
                        && !resolveInfo.activityInfo.packageName.equalsIgnoreCase
                        (context.getPackageName())) {
                    list.add(resolveInfo.activityInfo.packageName);
                }
            }
        }
        return list;
    }

    // Hides all launcher apps except home apps and the protected packages.
    public static synchronized int hideLauncherApps(Context context) {
        int count = 0;
        // Returns 0 without touching anything unless this app is a profile or device owner, since
        // hiding apps needs owner rights.
        if (null == context  || !AfwPolicy.isOwnerApp(context)) {
            return count;
        }
        PackageManager pm = context.getPackageManager();
        Set<String> appsToBeDisabled = AfwPolicy.getLauncherApps(context, pm);
        // Set difference: launcher packages minus home apps minus protectedPackages. Example:
        // launchers {A, B, com.android.settings} with home app B leave {A}.
        appsToBeDisabled.removeAll(getHomeApps(context, pm));
        appsToBeDisabled.removeAll(Arrays.asList(protectedPackages));
        System.out.println("setAppStatus appsToBeDisabled1 - " + appsToBeDisabled);
        if (!appsToBeDisabled.isEmpty()) {
            System.out.println("setAppStatus appsToBeDisabled2 - " + appsToBeDisabled);
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.
                    getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName componentName = new ComponentName(context.getApplicationContext(),
                    NixDeviceAdmin.class);
            for (String packageName : appsToBeDisabled) {

                try {
                    if (null != packageName &&
                            !packageName.equalsIgnoreCase(context.getPackageName())){
                        // Counted and saved only when setAppHidden reports a change; on API 23+ a
                        // package that is already hidden returns false, so it is neither counted
                        // nor added to the stored set.
                        if (AfwPolicy.setAppHidden(devicePolicyManager, componentName, packageName, true)) {
                            System.out.println("setAppStatus addAppToHideList - " + packageName);
                            saveHiddenApp(packageName);
                            count++;
                        }
                        else {
                            System.out.println("setAppStatus CANNOT addAppToHideList - " + packageName);
                        }
                    }
                } catch (Exception e) {
                    FileLogger.logError(e);
                }
            }
        }
        return count;
    }

    /**
     * Streams the APK bytes from the input into a new full-install session for packageName and
     * commits it; the method returns before installation finishes and reports nothing to the
     * caller.
     */
    public static void installPackage(Context context, InputStream in, String packageName) {
        PackageInstaller.Session session = null;
        OutputStream out = null;
        try {
            PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(packageName);
            int sessionId = packageInstaller.createSession(params);
            session = packageInstaller.openSession(sessionId);
            // The write stream is named COSU, starts at offset 0 and has length -1, so the total
            // size is not declared up front.
            out = session.openWrite("COSU", 0, -1);
            // Copies in 64 KiB chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[65536];
            int c;
            while ((c = in.read(buffer)) != -1) {
                out.write(buffer, 0, c);
            }
            // The data is synced before the stream is closed, and the session is committed only
            // after that. The result arrives later as an INSTALL_COMPLETE broadcast. The streams
            // and the session are also closed when an exception is thrown.
            session.fsync(out);
            in.close();
            out.close();

            session.commit(getBroadcastSender(context, sessionId, "com.lordalia.afw.INSTALL_COMPLETE"));
        } catch (Exception e) {
            FileLogger.logError(e);
            if (session != null) {
                try {
                    session.abandon();
                } catch (Exception ex) {
                    FileLogger.logError(ex);
                }
            }
        } finally {
            DeviceUtils.closeQuietly(in);
            DeviceUtils.closeQuietly(out);
            DeviceUtils.closeQuietly(session);
        }
    }

    /**
     * True only when the device supports managed users and some activity resolves the
     * managed-profile provisioning action. Any exception counts as not provisionable, with its
     * message logged at info level.
     */
    public static boolean isManagedProfileProvisionable(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            if (!pm.hasSystemFeature(PackageManager.FEATURE_MANAGED_USERS)) {
                return false;
            }
            Intent provisioningIntent = new Intent("android.app.action.PROVISION_MANAGED_PROFILE");
            ComponentName provisioningActivity = provisioningIntent.resolveActivity(pm);
            return provisioningActivity != null;
        } catch (Exception e) {
            FileLogger.logInfo(e.getMessage());
        }
        return false;
    }

    public static boolean isOwnerApp(Context context) {

        // Owner in either role; this is the gate checked before hiding, unhiding and disabling.
        return isProfileOwner(context) || isDeviceOwner(context);
    }

    public static boolean isDeviceOwner(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager)
                context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm.isDeviceOwnerApp(context.getPackageName());
    }

    public static boolean hasOwnerAdmin(Context context) {
        // Check whether any active admin is a device or profile owner
        if (Build.VERSION.SDK_INT < 21) {
            return false;
        }

        boolean isOwner = false;
        DevicePolicyManager dpm = (DevicePolicyManager) context.
                getSystemService(Context.DEVICE_POLICY_SERVICE);
        // A null list means no admins are active, which is reported as false.
        List<ComponentName> admins = dpm.getActiveAdmins();
        if (null == admins) {
            return isOwner;
        }
        // Returns true on the first active admin, this app included, that is a device or profile
        // owner.
        for (ComponentName admin : admins) {
            String adminPackageName = admin.getPackageName();
            if (dpm.isDeviceOwnerApp(adminPackageName) ||
                    dpm.isProfileOwnerApp(adminPackageName)){

                return true;
            };
        }
        return isOwner;
    }

    public static boolean isProfileOwner(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager)
                context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm.isProfileOwnerApp(context.getPackageName());
    }

    /**
     * Sets the hidden state of the given package through the device admin.
     */
    private static boolean setAppHidden(DevicePolicyManager developerPolicyManager,
                                        ComponentName componentName, String packageName,
                                        boolean status) {
        // Below API 23 the platform call's result is ignored and success is assumed once it
        // returns. From API 23 the call is made only when the current state differs, so requesting
        // the state a package already has yields false.
        int versionCode = Build.VERSION.SDK_INT;
        try {
            if (versionCode < 23) {
                developerPolicyManager.setApplicationHidden(componentName, packageName, status);
                return true;
            } else if  (status != developerPolicyManager.isApplicationHidden(componentName, packageName)) {
                return developerPolicyManager.setApplicationHidden(componentName, packageName, status);
            }
        } catch (Exception e) {
            // Any exception is logged and reported as false.
            FileLogger.logError(e);
        }
        return false;
    }

    public static void disableNixAfterDelay(final int delayMillis) {
        // Acts only when this app is not an owner. It marks the agent stopped, signals the service
        // handler, clears the second device id and gives up its device admin; then, after
        // delayMillis plus 1000 ms, it disables its own package and clears its data.
        if (!AfwPolicy.isOwnerApp(NixSettings.appContext)) {
            // Not an owner app: mark the agent as stopped
            NixSettings.setStarted("false");
            Handler handler = NixService.handler;
            if (null != handler) {
                // Message code 1 goes to the service's handler; nothing is sent when the service
                // has no handler.
                handler.sendMessage(Message.obtain(handler, 1));
            }

            try {
                NixSettings.setDeviceId2("");
                FileLogger.logInfo("Warning!! Stopping Nix because AFW is enabled!");
                NixSettings.setStarted("false");
                try {
                    DevicePolicyManager dpm = (DevicePolicyManager) NixSettings.appContext
                            .getSystemService(Context.DEVICE_POLICY_SERVICE);
                    // A failure to remove the admin is logged without stopping the rest of the
                    // shutdown.
                    dpm.removeActiveAdmin(new ComponentName(
                            NixSettings.appContext.getApplicationContext(),
                            NixDeviceAdmin.class));
                } catch (Exception e) {
                    FileLogger.logError(e);
                }
                // The wait runs on a new thread so the caller is not blocked, and the disabling is
                // posted to the service handler 1000 ms later. Ownership is checked again after
                // the sleep, so nothing is disabled if the app became an owner meanwhile or if the
                // handler is null by then.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(delayMillis);
                            if (null != NixService.handler) {
                                if (!AfwPolicy.isOwnerApp(NixSettings.appContext)) {
                                    NixService.handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                FileLogger.logInfo("Warning!! Disabling Nix!");
                                                // Flags 0 leave out DONT_KILL_APP, so the platform
                                                // may stop this app's process once its own package
                                                // is disabled.
                                                NixSettings.appContext.getPackageManager()
                                                        .setApplicationEnabledSetting(
                                                                NixSettings.appContext.
                                                                        getPackageName(),
                                                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                                                0);
                                                FileLogger.logInfo("Nix Disabled!");

                                                // clearApplicationUserData exists only from API 19,
                                                // hence the version check.
                                                if (19 <= Build.VERSION.SDK_INT) {
                                                    ((ActivityManager)NixSettings.appContext.
                                                            getSystemService(Context.ACTIVITY_SERVICE)). clearApplicationUserData();
                                                }
                                            } catch (Exception e) {
                                                FileLogger.logError(e);
                                            }

                                        }
                                    }, 1000);
                                }
                            }
                        } catch (Exception e) {
                            FileLogger.logError(e);
                        }

                    }
                }.start();
            } catch (Exception e) {
                FileLogger.logError(e);
            }
        }
    }

    /**
     * Restores every package in the stored hidden set and returns how many changed state. It needs
     * owner rights and an applied profile job; otherwise it returns 0 and keeps the stored set.
     */
    public static synchronized int unhideApps(Context context) {
        int count = 0;
        if (null == context || !AfwPolicy.isOwnerApp(context)|| !NixSettings.isProfileJobApplied()){
            return count;
        }
        Set<String> packages = NixSettings.getHiddenProfileApps();
        if (packages != null && !packages.isEmpty()) {
            DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName componentName = new ComponentName(context.getApplicationContext(), NixDeviceAdmin.class);
            for (String pkg : packages) {
                try{
                    if (null == pkg) {
                        continue;
                    }
                    // Names are trimmed before use; on API 23+ a package that is already visible
                    // yields false and is not counted.
                    if (AfwPolicy.setAppHidden(manager, componentName, pkg.trim(), false)) {
                        count++;
                    }
                }catch (Exception e) {
                    FileLogger.logError(e);
                }
            }
        }
        // The stored set is cleared after the loop even when some packages failed to unhide, so
        // those are not retried on a later call.
        NixSettings.setHiddenProfileApps(null);
        return count;
    }

    /**
     * Returns true once the uninstall request is handed to PackageInstaller, not once removal is
     * done; the outcome comes later as an UNINSTALL_COMPLETE broadcast, and any thrown exception
     * gives false.
     */
    public static boolean uninstallPackage(Context context, String packageName) {
        try {
            PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
            packageInstaller.uninstall(packageName,
                    getBroadcastSender(context, 0, "com.lordalia.afw.UNINSTALL_COMPLETE"));
            return true;
        } catch (Exception e) {
            FileLogger.logError(e);
        }
        return false;
    }

    /** The admin extras of a provisioning this agent started: ProvisionAfw puts the AccountId in them. */
    public static boolean isProvisionedAdmin(PersistableBundle adminExtras) {
        // Presence of the key is enough; its value is not checked.
        return adminExtras != null && adminExtras.containsKey("AccountId");
    }

    /** A dedicated (COSU) device: the admin extras carry COSU=true. */
    public static boolean isCosu(PersistableBundle adminExtras) {
        // A missing key gives null, which parseBoolean treats as false; only "true", in any letter
        // case, counts.
        return adminExtras != null && Boolean.parseBoolean(adminExtras.getString("COSU"));
    }

    /** The account the provisioning was made for (the admin extras' ActiveDirectoryEmail), or null. */
    public static String getAccountName(PersistableBundle adminExtras) {
        // Both a missing and a blank name come back as null, so callers need only one check.
        String name = adminExtras == null ? null : adminExtras.getString("ActiveDirectoryEmail");
        return AndroidUtils.isBlank(name) ? null : name;
    }

    /**
     * Ends a provisioning that made this app an owner: a new managed profile gets its name and is
     * switched on (it stays hidden until then), and the agent, marked started by the caller, is
     * started under Android Enterprise.
     */
    public static void completeProvisioning(Context context) {
        try {
            // Naming and enabling the profile apply only to a profile owner; a device owner goes
            // straight to the flag and the service start.
            if (isProfileOwner(context)) {
                DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                ComponentName admin = new ComponentName(context.getApplicationContext(), NixDeviceAdmin.class);
                // The profile name is this app's label as loaded through PackageManager.
                dpm.setProfileName(admin, String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager())));
                dpm.setProfileEnabled(admin);
            }
            NixSettings.setAfwDeviceEnabled(true);
            DeviceUtils.startServiceIfEnabled(context);
        } catch (Exception e) {
            // Failures are logged, not thrown; an exception in the profile steps also skips the
            // flag and the service start.
            FileLogger.logError(e);
        }
    }
}
