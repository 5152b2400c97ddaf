package app.monitor;

import android.app.ActivityManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import app.device.AppListManager;
import app.device.ForegroundApp;
import app.device.LauncherUtils;
import app.device.ReceiverRegistry;
import app.util.AndroidUtils;
import app.util.FileLogger;

import com.lordalia.AccessPolicy;
import com.lordalia.ApplicationFrm;
import com.lordalia.NixApplication;
import com.lordalia.NixService;
import com.lordalia.NixSettings;
import com.lordalia.DeviceUtils;

import wear.util.WearLog;

import java.util.HashSet;
import java.util.List;

/**
 * Application watch dog
 * This gets the top activity and stop it if it should be stopped.
 */
public class AppWatchDog extends Thread {
    private static ActivityManager activityManager = null;
    private static final String homeActivityName = ApplicationFrm.class.getPackage().getName() + "." + ApplicationFrm.class.getSimpleName();
    /**
     * Poll interval in ms, shared by all instances. It is reset to 100 for a new or blocked app
     * and grows by 10 per unchanged pass, capping at 1000 after 90 passes from 100.
     */
    private static int sleepInterval = 100;
    private static UsageStatsManager usageStats = null;
    private static AppWatchDog instance = null;
    /**
     * Refilled from the home launcher list on every whitelist update.
     */
    private final HashSet<String> blockedPackages;

    private final HashSet<String> whitelist = new HashSet<>();
    private Boolean whitelistMode = true;
    private boolean inForeground = false;
    private boolean running = true;
    /**
     * The sentinel makes the first package seen count as new.
     */
    private String lastPackage = "<NONE>";

    /**
     * Constructor
     *
     * @param whitelist     List of allowed apps
     * @param whitelistMode When true, the service operates in white list mode, otherwise it uses it as a black list
     */
    private AppWatchDog(List<String> whitelist, boolean whitelistMode) {
        setName("WatchDog");
        WearLog.debugStart();

        this.whitelist.clear();
        if (whitelist != null) {
            this.whitelist.addAll(whitelist);
        }
        this.whitelistMode = whitelistMode;

        // The service context is used unless the service is missing and the app context exists.
        if (NixService.instance == null && NixSettings.appContext != null) {
            activityManager = (ActivityManager) NixSettings.appContext.getSystemService(Context.ACTIVITY_SERVICE);
        } else {
            activityManager = (ActivityManager) NixService.instance.getSystemService(Context.ACTIVITY_SERVICE);
        }

        setPriority(Thread.MIN_PRIORITY);

        blockedPackages = LauncherUtils.getHomeLauncherPackages();
        initUsageStats();

        WearLog.debugEnd();
    }

    /**
     * Gets top application
     *
     * @param mngr Instance of activty manager
     * @return The componentName of the top activity
     */
    private static ComponentName getTopComponent(ActivityManager mngr) {
        return resolveTopComponent(mngr, false);
    }

    /**
     * Returns the launch component of the foreground package, or one with an empty class name when
     * the package has no launch intent. Returns null after any exception.
     */
    public static ComponentName resolveTopComponent(ActivityManager mngr, boolean fromDat) {
        ComponentName topActivity = null;
        try {
            System.currentTimeMillis();
            String topApplication = ForegroundApp.getForegroundPackage();
            Intent intent = NixService.instance.getPackageManager().getLaunchIntentForPackage(topApplication);

            if (intent != null && intent.getComponent() != null) {
                topActivity = intent.getComponent();
            } else {
                topActivity = new ComponentName(topApplication, "");
            }
        } catch (Exception e) {
            FileLogger.logError(e);
        }
        return topActivity;
    }

    /**
     * Initializes the Usage Stats system
     *
     * @return true if the usage stats manager is available
     */
    private static boolean initUsageStats() {
        try {
            if (activityManager == null) {
                if (NixSettings.appContext != null) {
                    activityManager = (ActivityManager) NixSettings.appContext.getSystemService(Context.ACTIVITY_SERVICE);
                } else if (NixApplication.getAppContext() != null) {
                    activityManager = (ActivityManager) NixApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
                }
            }
            List<ActivityManager.RunningAppProcessInfo> tasks = activityManager.getRunningAppProcesses();

            // On API 21 or lower with more than two running processes, usage stats stay null.
            // Otherwise the manager is fetched once and reused.
            if (Build.VERSION.SDK_INT <= 21 && tasks.size() > 2) {
                usageStats = null;
            } else if (usageStats == null) {
                usageStats = (UsageStatsManager) NixService.instance.getSystemService(Context.USAGE_STATS_SERVICE);
            }
        } catch (Exception e) {
            FileLogger.logError(e);
        }

        return usageStats != null;
    }

    /**
     * Returns true if watchdog is currently running
     * @return True if watchdog is running
     */
    public static boolean isRunning() {
        if (instance == null) {
            return false;
        }

        // The watchdog counts as running only between the start and end of run while the thread is
        // alive.
        return instance.inForeground && instance.isAlive();
    }

    /**
     * Cause the white list to be updated
     * @param whitelist The new white list to use
     * @param whitelistMode When true, the service operates in white list mode, otherwise it uses it as a black list
     */
    private void updateWhitelist(List<String> whitelist, boolean whitelistMode) {
        WearLog.debugStart();
        // Shares a lock with the blocking decision in run, so a list is never swapped mid-check.
        // The interrupt wakes the loop, even from its long sleep, so the new list takes effect at
        // once.
        synchronized (this.whitelist) {
            this.whitelist.clear();
            if (whitelist != null) {
                this.whitelist.addAll(whitelist);
            }
            this.whitelistMode = whitelistMode;

            blockedPackages.clear();
            blockedPackages.addAll(LauncherUtils.getHomeLauncherPackages());

            interrupt();
        }
        WearLog.debugEnd();
    }

    /**
     * Starts the new WatchDog
     * @param whitelist Whitelisted apps
     * @param whitelistMode When true, the service operates in white list mode, otherwise it uses it as a black list
     */
    public static void startWatch(List<String> whitelist, boolean whitelistMode) {
        WearLog.debugStart();
        ReceiverRegistry.registerWatchDog();

        // A live watchdog gets its list swapped in place. Otherwise a new thread replaces the
        // instance, and any older thread leaves its loop through the this == instance check.
        if (instance != null && isRunning()) {
            instance.updateWhitelist(whitelist, whitelistMode);
        } else {
            instance = new AppWatchDog(whitelist, whitelistMode);
            //start the threads
            instance.start();
        }
        WearLog.debugEnd();
    }

    /**
     * Stops the Watchdog
     */
    public static void stopWatch() {
        terminateWatch(false);
    }

    public static void terminateWatch(boolean force) {
        WearLog.debugStart();
        // Without force, only a running watchdog is stopped.
        if (instance != null && (isRunning() || force)) {
            instance.requestStop();
            try {
                // When this is called from the watchdog's own loop, join waits the full 3 s.
                // Clearing instance then ends that loop.
                instance.join(3000);
                instance = null;
                WearLog.debugInfo("WatchDog thread is terminated...");
            } catch (Exception e) {
                FileLogger.logError(e);
            }
        }
        WearLog.debugEnd();
    }

    /**
     * Request the WatchDog stop
     */
    private void requestStop() {
        running = false;
        // With an empty list the loop may be in its unbounded sleep and needs the interrupt.
        // Otherwise it wakes within one poll interval and sees running cleared.
        if (whitelist.size() == 0) {
            interrupt();
        }
    }

    @Override
    public void run() {
        WearLog.debugStart();
        //parent loop
        inForeground = true;

        ActivityInfo launcherActivity = null;
        try {
            // The home launcher is resolved once per thread. If this fails it stays null, and
            // launcher packages are then not skipped.
            ResolveInfo foo = NixService.instance.getPackageManager().resolveActivity(new Intent( Intent.ACTION_MAIN )
                    .addCategory( Intent.CATEGORY_HOME ), PackageManager.MATCH_DEFAULT_ONLY );
            launcherActivity = foo.activityInfo;
        } catch ( Exception e ) {
            FileLogger.logError(e);
        }

        //set once another app came to the front, cleared when the home screen is ignored
        boolean awayFromHome = false;
        try {
            while (running && this == instance) { //while we are still inside the processing cycle and we are the active instance
                //check the top activity
                try {
                    // A forced stop clears instance, so the loop exits after this pass.
                    if (NixService.getPowerManager() != null && !NixService.getPowerManager().isScreenOn()){
                        //stop the watchdog while the screen is off
                        terminateWatch(true);
                    } else {
                        // In blacklist mode an empty list leaves nothing to check.
                        if (whitelist.size() > 0 || whitelistMode) {
                            ComponentName topComponent = getTopComponent(activityManager);
                            String activityName = topComponent.getClassName();
                            String packageName = topComponent.getPackageName();

                            // Bluetooth permission prompts are exempt in whitelist mode, and in
                            // blacklist mode when the settings app is blacklisted.
                            if (!DeviceUtils.isBlank(topComponent.getPackageName())                             //skip an empty package
                                    && ( launcherActivity == null ||
                                    !launcherActivity.packageName.equalsIgnoreCase( packageName ) )             //skip the home launcher
                                    && ( !( packageName.equalsIgnoreCase(
                                    NixSettings.appContext.getPackageName()) &&
                                    activityName.equals( homeActivityName ) ) )                                 //skip our own home activity
                                    && ( ( !whitelistMode &&
                                    !whitelist.contains( "com.android.settings" ) ) ||
                                    ( !activityName.equals(
                                            "com.android.settings.bluetooth.RequestPermissionHelperActivity" ) &&
                                            !activityName.equals(
                                                    "com.android.settings.bluetooth.RequestPermissionActivity" ) ) ) ) //let bluetooth permission prompts through
                            {
                                // For the same package as the last pass, the block decision
                                // follows AppListManager.settings: anything but ALLOW blocks. A
                                // new package is always set to BLOCK.
                                boolean blockForeground = false;
                                //below - evaluate whether we need to block this foreground activity
                                if (NixService.instance.getPackageName().equalsIgnoreCase(packageName)) {
                                    //our own app is never blocked
                                    if (sleepInterval < 1000) {
                                        sleepInterval += 10;
                                    }
                                } else if (lastPackage.equals(packageName)) {
                                    //if it's the previously evaluated foreground activity, use the last block/release setting
                                    blockForeground = AppListManager.settings != null && AppListManager.settings == AccessPolicy.ALLOW ? false : true;

                                    if (sleepInterval < 1000) {
                                        sleepInterval += 10;
                                    }
                                }
                                else {
                                    FileLogger.logInfo(topComponent + ":New foreground activity came up...");
                                    if ( launcherActivity != null && ( launcherActivity.packageName.equalsIgnoreCase( packageName ) && awayFromHome ) ) {
                                        awayFromHome = false;
                                        sleepInterval = 1200;
                                        FileLogger.logInfo("New Forground app home screen ignored");
                                    } else {
                                        // A new package resets polling to 100 ms and becomes the
                                        // package compared against on later passes.
                                        awayFromHome = true;
                                        sleepInterval = 100;
                                        lastPackage = packageName; //update the last foreground activity
                                    }
                                    //mark access as blocked
                                    AppListManager.settings = AccessPolicy.BLOCK;
                                    blockForeground = true; //block the new foreground activity
                                }

                                if (blockForeground) {
                                    //reduce the timeout so to react quickly
                                    sleepInterval = 100;
                                    synchronized (whitelist) {
                                        //block the app if the list says so
                                        boolean terminateApp = !whitelistMode ? whitelist.contains(packageName) : !whitelist.contains(packageName);
                                        if (terminateApp) {
                                            awayFromHome = true;
                                            LauncherUtils.launchApp( packageName );
                                            awayFromHome = true;
                                        }
                                    }
                                }
                            }
                            else {
                                // Skipped apps still become lastPackage, except our own home
                                // activity. An app seen right after one is therefore evaluated as
                                // new.
                                if ( !activityName.equals( homeActivityName ) ) {
                                    lastPackage = packageName;
                                }
                            }
                        }

                        if (NixSettings.isSuppressSystemDialogs()) {
                            AndroidUtils.closeSystemDialogs(NixSettings.appContext);
                        }
                    }
                } catch (Exception e) {
                    FileLogger.logError(e);
                } finally {
                    try {
                        // This is the same condition as the check above, plus dialog suppression.
                        // When none of them apply, the thread sleeps until updateWhitelist or
                        // requestStop interrupts it.
                        if (whitelist.size() > 0 || whitelistMode || NixSettings.isSuppressSystemDialogs()) {
                            Thread.sleep( sleepInterval );
                        }
                        else {
                            //nothing to watch: sleep until interrupted
                            WearLog.debugInfo("I'm going on a long holiday.... Call me if you need me.");
                            Thread.sleep(Integer.MAX_VALUE);
                        }
                    } catch (InterruptedException in) {
                        // An interrupt only ends the sleep. The loop then rechecks running and
                        // instance.
                        WearLog.debugInfo("Hi... I'm awake...");
                    }
                }
            }
        } catch (Throwable e) {
            // Throwable is caught so inForeground is always cleared on exit.
            FileLogger.logError(e);
        } finally {
            inForeground = false;
        }
        WearLog.debugEnd();
    }
}
