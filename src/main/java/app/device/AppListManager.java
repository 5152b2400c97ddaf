/*
 * Keeps four per-package lists (locked, monitored, startup, and the startup delays) as Base64
 * strings of AppListCodec bytes in NixSettings, and caches each in a static field that a method
 * decodes the first time it needs it. The add and remove methods change a cached list and then
 * write the whole list back. Locked and monitored changes then call refresh, which passes the
 * locked list to AppWatchDog. The kiosk-mode setting flips what the locked list means, so
 * applyLock, applyUnlock and isListed read that setting before acting. getInstalledApps combines
 * these lists with the installed packages into one sorted list, and other methods uninstall a
 * package or clear its data.
 */
package app.device;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Base64;

import app.afw.AfwPolicy;
import app.monitor.AppWatchDog;
import wear.util.WearLog;
import app.util.FileLogger;

import com.lordalia.AccessPolicy;
import com.lordalia.NixSettings;
import com.lordalia.DeviceUtils;
import com.lordalia.LockState;
import com.lordalia.NixApplication;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppListManager {
    /**
     * Set once to System.currentTimeMillis() by the static block when the class is first loaded.
     */
    public static long startTime;
    /**
     * Cached locked list, null until a method reads it from NixSettings. In kiosk mode it holds
     * the allowed packages; otherwise it holds the blocked ones.
     */
    public static List<String> lockedApps;
    public static List<String> startupApps;
    /**
     * Delay strings kept parallel to startupApps: entry i is the delay for startupApps entry i, so
     * every change must touch both lists at the same index.
     */
    public static List<String> startupOrder;
    public static AccessPolicy settings;
    /**
     * Filled lazily by isInstalled only; the other methods fetch the manager from
     * NixSettings.appContext each time.
     */
    static PackageManager packageManager;
    /**
     * Private cache of monitored packages, loaded on first use like the other lists and null until
     * then.
     */
    private static List<String> monitoredApps;

    static {
        startTime = System.currentTimeMillis();
    }

    /**
     * Adds pkg to the monitored list and rewrites the stored setting only if pkg was absent;
     * refresh runs either way. Returns false if any step throws, for example on a stored value
     * that is not valid Base64, and the cache can then stay null.
     */
    public static boolean addMonitored(String pkg) {
        try {
            WearLog.debugStart();
            if (monitoredApps == null) {
                byte[] encbuf = Base64.decode(
                        NixSettings.getMoniteredAppList(), Base64.DEFAULT);
                monitoredApps = (List<String>) AppListCodec
                        .deserialize(encbuf);
                // A null result from the codec becomes an empty list, so the add below never meets
                // null.
                if (monitoredApps == null)
                    monitoredApps = new ArrayList<String>();
            }

            // With MONITERED, isListed tests the monitoredApps field instead of its first
            // argument; here both are the same list.
            if (!isListed(monitoredApps, pkg, LockState.MONITERED)) {
                monitoredApps.add(pkg);
                // The whole list is serialized and Base64-encoded again on each change, not just
                // the new entry.
                byte[] encbuf = AppListCodec.serialize(monitoredApps);
                NixSettings.setMoniteredAppList(
                        Base64.encodeToString(encbuf, Base64.DEFAULT));
            }

            // Runs on every call, changed or not, so AppWatchDog.startWatch is called each time.
            AppListManager.refresh();
            WearLog.debugEnd();

            return true;

        } catch (Exception ex) {
            FileLogger.logError(ex);
            return false;
        }
    }

    /**
     * Adds pkg with its delay string, or replaces the delay when pkg is already listed. Example:
     * startupApps [a, b] with delays ["0", "5"]; addStartup(c, "3") gives [a, b, c] and ["0", "5",
     * "3"], and a later addStartup(b, "10") gives delays ["0", "10", "3"].
     */
    public static boolean addStartup(String pkg, String delay) {
        try {
            WearLog.debugStart();
            if (startupApps == null) {
                byte[] encbuf = Base64
                        .decode(NixSettings.getStartupAppList(),
                                Base64.DEFAULT);
                startupApps = (List<String>) AppListCodec
                        .deserialize(encbuf);
                if (startupApps == null)
                    startupApps = new ArrayList<String>();
            }
            // Must run after startupApps is loaded, because when no delays are stored it pads one
            // "0" per startup app to keep the indexes aligned.
            loadStartupOrder();

            // Taken before any change; it matters only in the else branch, where pkg is already
            // present.
            int index = AppListManager.startupApps.indexOf(pkg);
            if (!isListed(startupApps, pkg, LockState.STARTUP)) {
                startupApps.add(pkg);
                byte[] encbuf = AppListCodec.serialize(startupApps);
                NixSettings.setStartupAppList(
                        Base64.encodeToString(encbuf, Base64.DEFAULT));
                // Appended in the same step as pkg, so its index matches pkg's index in
                // startupApps.
                startupOrder.add(delay);
                encbuf = AppListCodec.serialize(startupOrder);
                String order1 = Base64.encodeToString(encbuf, Base64.DEFAULT);
                NixSettings.setStartupAppDelayList(order1);
            } else {
                // The size check keeps get(index) in range when fewer delays than startup apps are
                // stored; an unchanged delay causes no write.
                if (index != -1 && AppListManager.startupOrder.size() > index
                        && !AppListManager.startupOrder.get(index).equals(delay)) {
                    if (AppListManager.startupOrder.size() > index) {
                        startupOrder.set(index, delay);
                        byte[] encbuf;
                        encbuf = AppListCodec.serialize(startupOrder);
                        String string = Base64.encodeToString(encbuf, Base64.DEFAULT);
                        NixSettings.setStartupAppDelayList(string);
                    }
                }
            }
            WearLog.debugEnd();

        } catch (Exception ex) {
            FileLogger.logError(ex);
            return false;
        }

        return true;
    }

    /**
     * Makes sure the locked list is loaded, then hands it to AppWatchDog.startWatch with true in
     * kiosk mode and false otherwise. It then loads the monitored list if that is still missing.
     * Any exception is logged as a warning with only its message, and the caller is not told.
     */
    public static void refresh() {
        WearLog.debugStart();
        try {

            if (lockedApps == null) {
                String list = NixSettings.getLockedAppList();
                try {

                    // A bad stored value is swallowed here and leaves lockedApps null. Unlike the
                    // other loaders, no empty list takes its place, so in kiosk mode startWatch
                    // can receive null.
                    byte[] encbuf = Base64.decode(list, Base64.DEFAULT);
                    lockedApps = (List<String>) AppListCodec.deserialize(encbuf);
                } catch (Exception e) {

                }
            }

            if (NixSettings.getKioskMode().equalsIgnoreCase(String.valueOf(true))) {   //locked list is whitelist
                AppWatchDog.startWatch(lockedApps, true);
            } else {   // locked list is blacklist
                if (NixSettings.isSuppressSystemDialogs()) {
                    // A missing or empty blacklist is passed as null, so the watchdog gets null
                    // rather than an empty list.
                    if (lockedApps == null || lockedApps.size() < 1)
                        AppWatchDog.startWatch(null, false);
                    else
                        AppWatchDog.startWatch(lockedApps, false);
                } else {
                    if (lockedApps == null || lockedApps.size() < 1)
                        AppWatchDog.startWatch(null, false);
                    else
                        AppWatchDog.startWatch(lockedApps, false);
                }
            }

            // No fallback to an empty list here: if the codec returns null the field stays null,
            // and the next loader reads the setting again.
            if (monitoredApps == null) {
                byte[] encbuf = Base64.decode(
                        NixSettings.getMoniteredAppList(), Base64.DEFAULT);
                monitoredApps = (List<String>) AppListCodec
                        .deserialize(encbuf);
            }
        } catch (Exception ex) {
            FileLogger.logWarning(ex.getMessage());
        }
        WearLog.debugEnd();

    }

    /**
     * Drops the cached locked list and stores an empty string, so the next method that needs the
     * list reads that setting back. refresh is not called, so AppWatchDog is not updated here.
     */
    public static void reset() {
        lockedApps = null;

        NixSettings.setLockedAppList("");
    }

    /**
     * Returns one SortableItem per installed package, carrying its label, version, launch class, a
     * 32x32 PNG icon in Base64, the system flag, the locked, monitored and startup flags, and, for
     * startup apps, a rank taken from the stored delay. It loads every cached list first, so it
     * can be the first call made. Exceptions from those loaders are not caught and reach the
     * caller. Non-system packages are always returned; system and updated-system packages are
     * returned only when isSendAllSystemApps is true.
     */
    public static List<SortableItem> getInstalledApps() {
        WearLog.debugStart();
        List<SortableItem> answer = new ArrayList<SortableItem>();
        PackageManager manager = NixSettings.appContext.getPackageManager();

        List<PackageInfo> packages = manager.getInstalledPackages(0);

        if (lockedApps == null) {
            byte[] encbuf;
            encbuf = Base64.decode(NixSettings.getLockedAppList(), Base64.DEFAULT);
            lockedApps = (List<String>) AppListCodec.deserialize(encbuf);
            if (lockedApps == null)
                lockedApps = new ArrayList<String>();
        }
        if (monitoredApps == null) {
            byte[] encbuf;
            encbuf = Base64.decode(NixSettings.getMoniteredAppList(), Base64.DEFAULT);
            monitoredApps = (List<String>) AppListCodec.deserialize(encbuf);
            if (monitoredApps == null)
                monitoredApps = new ArrayList<String>();
        }
        if (startupApps == null) {
            byte[] encbuf;
            encbuf = Base64.decode(NixSettings.getStartupAppList(),
                    Base64.DEFAULT);
            startupApps = (List<String>) AppListCodec.deserialize(encbuf);
            if (startupApps == null)
                startupApps = new ArrayList<String>();
        }

        loadStartupOrder();
        for (PackageInfo pack : packages) {
            String label = getAppLabel(manager, pack.packageName);

            // Looked up again through getApplicationInfo; if the package is gone by now,
            // NameNotFoundException leaves it marked as not a system app.
            boolean is_system_app = false;
            try {
                is_system_app = (NixSettings.appContext.getPackageManager()
                        .getApplicationInfo(pack.packageName, 0).flags
                        & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
            } catch (PackageManager.NameNotFoundException e) {

            }
            SortableItem info = new SortableItem(label, 0, pack.packageName,
                    is_system_app, getVersionName(manager, pack.packageName),
                    getLaunchClassName(manager, pack.packageName), getIconEncoded(manager, pack.packageName));

            // In kiosk mode isListed inverts the test, so any package missing from the whitelist
            // is flagged as locked.
            if (AppListManager.isListed(lockedApps, pack.packageName,
                    LockState.LOCKED)) {
                info.applyFlag(LockState.LOCKED, true);
            }
            if (monitoredApps.contains(pack.packageName))
                info.applyFlag(LockState.MONITERED, true);

            if (startupApps.contains(pack.packageName)) {
                info.applyFlag(LockState.STARTUP, true);
                int index = startupApps.indexOf(pack.packageName);
                // The delay at the package's index becomes its rank: with startupApps [a, b] and
                // delays ["0", "7"], b gets rank 7. A delay that is not an integer makes parseInt
                // throw NumberFormatException, which ends the whole method.
                if (index != -1 && startupOrder.size() > index)
                    info.rank = Integer.parseInt(startupOrder.get(index));
            }

            // For an item not yet present, binarySearch returns -(insertion point) - 1, so -i - 1
            // recovers the insertion point; i = -3 gives index 2. Order follows SortableItem's own
            // comparison, and the list stays sorted after each insert.
            int i = Collections.binarySearch(answer, info);
            // Inclusion is decided from the listed PackageInfo's flags, not from the is_system_app
            // value computed above.
            if ((pack.applicationInfo.flags
                    & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0
                    || NixSettings.isSendAllSystemApps()) {
                answer.add(-i - 1, info);
            }
        }
        WearLog.debugEnd();

        return answer;
    }

    /**
     * LOCKED tests src and is inverted in kiosk mode. MONITERED and STARTUP ignore src and test
     * the cached fields, so those fields must be loaded first. A null list, or any other
     * LockState, gives false. Example: with kiosk mode on and src [x], the result is true for y
     * and false for x.
     */
    public static boolean isListed(List<String> src, String entry, LockState list) {
        switch (list) {
            case LOCKED:
                if (NixSettings.getKioskMode().equalsIgnoreCase(String.valueOf(true)))
                    return src != null && !src.contains(entry);
                else
                    return src != null && src.contains(entry);
            case MONITERED:
                return monitoredApps != null && monitoredApps.contains(entry);
            case STARTUP:
                return startupApps != null && startupApps.contains(entry);
        }
        return false;
    }

    /**
     * Locking means adding pkg to the blacklist, or in kiosk mode removing it from the whitelist;
     * both paths refresh the watchdog.
     */
    public static boolean applyLock(String pkg) {
        if (NixSettings.getKioskMode().equalsIgnoreCase(String.valueOf(true)))
            return removeLocked(pkg);
        else
            return addLocked(pkg);
    }

    /**
     * Tries three routes in order. First, the service provider's uninstallPackage, used when its
     * getDriverSafetyThresholdForProfile flag is true. Second, AfwPolicy, when the app is device
     * owner. Third, the system uninstall screen. Any exception is logged and gives false.
     */
    public static boolean uninstallApp(String pkg) {
        boolean success = false;

        try {
            WearLog.debugStart();
            Boolean isUseRootedOperation = Boolean.valueOf(
                    NixApplication
                            .getServiceProvider(NixSettings.appContext)
                            .getDriverSafetyThresholdForProfile());
            if (isUseRootedOperation) {
                success = Boolean.valueOf(NixApplication
                        .getServiceProvider(NixSettings.appContext).uninstallPackage(pkg));
            } else if (AfwPolicy.isDeviceOwner(NixSettings.appContext)
                    && AfwPolicy.uninstallPackage(NixSettings.appContext, pkg)) {
                success = true;
            } else {
                // Reached when the app is not device owner or when AfwPolicy reports failure. A
                // true result here only means the screen opened, not that the package is gone.
                success = launchUninstall(pkg);
            }
            WearLog.debugEnd();

        } catch (Exception ex) {
            FileLogger.logError(ex);
            success = false;
        }
        return success;
    }

    /**
     * Mirror of addMonitored: removes pkg only if it is listed, rewrites the stored list, and
     * calls refresh whenever no exception occurs.
     */
    public static boolean removeMonitored(String pkg) {
        try {
            WearLog.debugStart();
            if (monitoredApps == null) {

                byte[] encbuf = Base64.decode(
                        NixSettings.getMoniteredAppList(), Base64.DEFAULT);
                monitoredApps = (List<String>) AppListCodec
                        .deserialize(encbuf);
                if (monitoredApps == null) {
                    monitoredApps = new ArrayList<String>();
                }
            }
            if (isListed(monitoredApps, pkg, LockState.MONITERED)) {
                // remove(Object) drops only the first matching entry.
                monitoredApps.remove(pkg);
                byte[] encbuf = AppListCodec.serialize(monitoredApps);
                NixSettings.setMoniteredAppList(
                        Base64.encodeToString(encbuf, Base64.DEFAULT));
            }

            AppListManager.refresh();
            WearLog.debugEnd();

        } catch (Exception ex) {
            FileLogger.logError(ex);
            return false;
        }
        return true;
    }

    /**
     * Removes pkg and its delay at the same index, then writes both lists back. Example: [a, b, c]
     * with delays ["0", "5", "9"] becomes [a, c] and ["0", "9"] after removing b.
     */
    public static boolean removeStartup(String pkg) {
        try {
            WearLog.debugStart();
            if (startupApps == null) {
                byte[] encbuf = Base64
                        .decode(NixSettings.getStartupAppList(),
                                Base64.DEFAULT);
                startupApps = (List<String>) AppListCodec
                        .deserialize(encbuf);
                if (startupApps == null)
                    startupApps = new ArrayList<String>();
            }
            loadStartupOrder();

            if (isListed(startupApps, pkg, LockState.STARTUP)) {
                int index = AppListManager.startupApps.indexOf(pkg);
                if (index != -1 && startupOrder.size() >= index) {
                    // Both removals use the index found before either list changes, which keeps
                    // the two lists aligned.
                    startupOrder.remove(index);
                    startupApps.remove(pkg);
                }
                // Both settings are rewritten whenever pkg was listed, even if the removals above
                // were skipped.
                byte[] encbuf = AppListCodec.serialize(startupApps);
                NixSettings.setStartupAppList(
                        Base64.encodeToString(encbuf, Base64.DEFAULT));
                encbuf = AppListCodec.serialize(startupOrder);
                NixSettings.setStartupAppDelayList(
                        Base64.encodeToString(encbuf, Base64.DEFAULT));

            }
            WearLog.debugEnd();
        } catch (Exception ex) {
            FileLogger.logError(ex);
            return false;
        }
        return true;
    }

    /**
     * In kiosk mode, unlocking adds pkg to the whitelist; when the setting equals false, it
     * removes pkg from the blacklist. The test is against false rather than the negation of
     * applyLock's test, so a value that is neither true nor false makes both methods add.
     */
    public static boolean applyUnlock(String pkg) {
        if (NixSettings.getKioskMode().equalsIgnoreCase(String.valueOf(false)))
            return removeLocked(pkg);
        else
            return addLocked(pkg);
    }

    /**
     * Adds pkg to the locked list if it is absent, stores the list and refreshes the watchdog;
     * returns false if any step throws.
     */
    private static boolean addLocked(String pkg) {
        try {

            WearLog.debugStart();
            if (lockedApps == null) {
                byte[] encbuf = Base64.decode(NixSettings.getLockedAppList(), Base64.DEFAULT);
                lockedApps = (List<String>) AppListCodec.deserialize(encbuf);
                if (lockedApps == null)
                    lockedApps = new ArrayList<String>();
            }
            if (lockedApps != null && !lockedApps.contains(pkg)) {
                lockedApps.add(pkg);
                byte[] encbuf = AppListCodec.serialize(lockedApps);
                NixSettings.setLockedAppList(
                        Base64.encodeToString(encbuf, Base64.DEFAULT));
            }
            AppListManager.refresh();
            WearLog.debugEnd();
        } catch (Exception ex) {
            FileLogger.logError(ex);
            return false;
        }
        return true;
    }

    /**
     * Clears an app's data only through the service provider, when its
     * getDriverSafetyThresholdForProfile flag is true, and always refuses one fixed package name.
     * Otherwise it logs that the feature is unsupported and returns false, as it also does after
     * any exception.
     */
    public static boolean clearData(String pkg) {
        boolean success = false;
        WearLog.debugStart();
        try {
            Boolean isUseRootedOperation = Boolean.valueOf(
                    NixApplication
                            .getServiceProvider(NixSettings.appContext)
                            .getDriverSafetyThresholdForProfile());
            if (isUseRootedOperation) {
                if (!pkg.equals("com.lordalia"))
                    success = Boolean.valueOf(NixApplication
                            .getServiceProvider(NixSettings.appContext).clearAppData(pkg));
            } else {
                FileLogger.logInfo("Clear Data is supported only on rooted or Samsung KNOX enabled devices.");
            }
        } catch (Exception ex) {
            FileLogger.logError(ex);
        }
        WearLog.debugEnd();
        return success;
    }

    /**
     * Draws the app icon scaled into a 32x32 ARGB_8888 bitmap, compresses it to PNG and returns
     * the bytes as Base64; PNG is lossless, so the quality of 100 is ignored. Any Throwable,
     * including a missing package or OutOfMemoryError, gives an empty string.
     */
    private static String getIconEncoded(PackageManager manager,
                                         String packageName) {
        byte[] byteArray = null;
        Bitmap bitmap = null;
        try {
            Drawable drawable = manager
                    .getApplicationIcon(packageName);
            bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, 32, 32);
            drawable.draw(canvas);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byteArray = stream.toByteArray();
        } catch (Throwable error) {
            FileLogger.logWarning("Cannot de serialize icon: "
                    + error.getMessage());
        } finally {
            // Recycling frees the bitmap's pixel memory for each package in the listing loop; the
            // PNG bytes were already copied into byteArray.
            if (bitmap != null)
                bitmap.recycle();
        }
        return byteArray != null ? Base64.encodeToString(byteArray,
                Base64.DEFAULT) : "";
    }

    /**
     * Falls back to the literal Unknown when the lookup throws; String.valueOf turns the
     * CharSequence label into a String.
     */
    private static String getAppLabel(PackageManager manager, String packageName) {
        ApplicationInfo info = null;
        try {
            info = manager.getApplicationInfo(packageName, 0);
        } catch (Exception ex) {
            FileLogger.logError(ex);
        }
        return String.valueOf(info != null ? manager
                .getApplicationLabel(info) : "Unknown");
    }

    /**
     * Returns an empty string when the package has no launcher intent, when the intent has no
     * component, or when the lookup throws.
     */
    private static String getLaunchClassName(PackageManager manager,
                                             String packageName) {
        try {
            Intent intent = manager.getLaunchIntentForPackage(packageName);
            ComponentName component = intent == null ? null : intent
                    .getComponent();
            String name = component == null ? "" : component.getClassName();

            return name;
        } catch (Exception ex) {
            FileLogger.logError(ex);
            return "";
        }
    }

    /**
     * Builds a version string from versionName and versionCode. Examples: 2.1 with 15 gives 2.1
     * (15); a blank name with 15 gives 15; 2.1 with 0 gives 2.1. With neither, or for a missing
     * package, the result is empty.
     */
    private static String getVersionName(PackageManager manager,
                                         String packageName) {
        try {
            WearLog.debugStart();
            PackageInfo packageInfo = manager.getPackageInfo(packageName, 0);
            if (packageInfo != null
                    && (!DeviceUtils.isBlank(packageInfo.versionName) || packageInfo.versionCode > 0)) {
                if (DeviceUtils.isBlank(packageInfo.versionName))
                    return String.valueOf(packageInfo.versionCode);
                else if (packageInfo.versionCode <= 0)
                    return packageInfo.versionName;
                return (packageInfo.versionName + " ("
                        + packageInfo.versionCode + ")");
            }

        } catch (PackageManager.NameNotFoundException ex) {
            FileLogger.logError(ex);
        }
        WearLog.debugEnd();
        return "";
    }

    /**
     * Any Throwable, not only NameNotFoundException, counts as not installed; the PackageManager
     * is fetched once and then cached.
     */
    public static boolean isInstalled(String packageName) {
        if (packageManager == null) {
            packageManager = NixSettings.appContext.getPackageManager();
        }
        try {
            packageManager.getPackageInfo(packageName,
                    PackageManager.GET_META_DATA);
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    /**
     * Reads the delay list only while startupOrder is null. If the codec returns null, it starts a
     * new list with one "0" per startup app, so [a, b] gives ["0", "0"]. Decode errors are not
     * caught and reach the caller.
     */
    private static void loadStartupOrder() {
        WearLog.debugStart();
        if (startupOrder == null) {
            String list1 = NixSettings.getStartupAppDelayList();
            byte[] encbuf;
            encbuf = Base64.decode(list1, Base64.DEFAULT);
            startupOrder = (List<String>) AppListCodec.deserialize(encbuf);
            if (startupOrder == null) {
                startupOrder = new ArrayList<String>();
                if (startupApps != null) {
                    for (int i = 0; i < startupApps.size(); i++)
                        startupOrder.add("0");
                }
            }
        }
        WearLog.debugEnd();
    }

    /**
     * Opens the system uninstall screen for the package: URI through ACTION_DELETE and returns
     * true once it starts, before the user confirms; a failure to start is logged and gives false.
     */
    private static boolean launchUninstall(String packageName) {
        boolean success = false;

        try {
            Uri packageUri = Uri.parse("package:" + packageName);
            Intent removeIntent = new Intent(Intent.ACTION_DELETE, packageUri);
            // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context
            // that is not an Activity.
            removeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            NixSettings.appContext.startActivity(removeIntent);
            success = true;
        } catch (Exception ex) {
            FileLogger.logError(ex);
        }
        return success;
    }

    /**
     * Mirror of addLocked: removes pkg if present, stores the list and refreshes the watchdog;
     * returns false if any step throws.
     */
    private static boolean removeLocked(String pkg) {
        try {
            WearLog.debugStart();

            if (lockedApps == null) {
                byte[] encbuf = Base64.decode(
                        NixSettings.getLockedAppList(), Base64.DEFAULT);
                lockedApps = (List<String>) AppListCodec
                        .deserialize(encbuf);
                if (lockedApps == null)
                    lockedApps = new ArrayList<String>();
            }
            if (lockedApps != null && lockedApps.contains(pkg)) {
                lockedApps.remove(pkg);
                byte[] encbuf = AppListCodec.serialize(lockedApps);
                NixSettings.setLockedAppList(
                        Base64.encodeToString(encbuf, Base64.DEFAULT));
            }
            AppListManager.refresh();
            WearLog.debugEnd();
        } catch (Exception ex) {
            FileLogger.logError(ex);
            return false;
        }
        return true;
    }

}
