/*
 * Registers and unregisters the app's broadcast receivers on the application context, keeping one
 * static field per receiver. Each register method creates and registers its receiver only while
 * the field is null. Each unregister method unregisters the receiver and sets the field back to
 * null, so repeating either call does nothing. registerAll and unregisterAll run these in a fixed
 * order. registerAll leaves out the watchdog and GPS receivers, which must be registered by their
 * own methods, while unregisterAll covers all fourteen.
 */
package app.device;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import app.util.FileLogger;

import com.lordalia.AppMessageReceiver;
import com.lordalia.MDMHandshakeReceiver;
import com.lordalia.MobileConnectivityReceiver;
import com.lordalia.NixApplication;
import com.lordalia.NixCommunicator;
import com.lordalia.RebootReceiver;
import com.lordalia.TimeChangeReceiver;
import com.lordalia.WakeAlarm;
import com.lordalia.WifiBroadCastReceiver;
import com.lordalia.enterpriseagentclient.NixEnterpriseAgentUpdate;
import com.lordalia.geofencing.GpsProviderChangeReceiver;
import com.lordalia.migrate.NixCommandReceiver;
import com.lordalia.monitor.PackageChangeReceiver;
import com.lordalia.monitor.WatchDogScreenOnOffRecevier;
import com.lordalia.thirdpartysettings.ThirdPartySettingsInstallReceiver;

public class ReceiverRegistry {
    /**
     * Each field is null exactly while its receiver is not registered through this class. The
     * unregister methods rely on that, because unregisterReceiver throws IllegalArgumentException
     * for a receiver that is not registered.
     */
    public static WifiBroadCastReceiver wifiReceiver = null;

    public static MobileConnectivityReceiver mobileConnectivityReceiver = null;
    public static ThirdPartySettingsInstallReceiver thirdPartySettingsReceiver = null;
    public static PackageChangeReceiver packageChangeReceiver = null;
    public static TimeChangeReceiver timeChangeReceiver = null;
    public static RebootReceiver rebootReceiver = null;
    public static WakeAlarm wakeAlarm = null;
    public static NixCommandReceiver commandReceiver = null;
    public static NixEnterpriseAgentUpdate enterpriseAgentUpdate = null;
    public static AppMessageReceiver appMessageReceiver = null;
    public static NixCommunicator communicator = null;
    /**
     * These last three have no initializer but, as static fields, also start out null.
     */
    public static MDMHandshakeReceiver mdmHandshakeReceiver;
    public static GpsProviderChangeReceiver gpsProviderReceiver;
    public static WatchDogScreenOnOffRecevier watchDogReceiver;

    /**
     * Like every unregister method here, it checks the field first and nulls it afterwards, so a
     * second call does nothing.
     */
    public static void unregisterTimeChange() {
        if (timeChangeReceiver != null) {
            NixApplication.getAppContext().unregisterReceiver(timeChangeReceiver);
            timeChangeReceiver = null;
        }
    }

    public static void unregisterWakeAlarm() {
        if (wakeAlarm != null) {
            NixApplication.getAppContext().unregisterReceiver(wakeAlarm);
            wakeAlarm = null;
        }
    }

    public static void unregisterWatchDog() {
        if (watchDogReceiver != null) {
            NixApplication.getAppContext().unregisterReceiver(watchDogReceiver);
            watchDogReceiver = null;
        }
    }

    public static void unregisterWifi() {
        if (wifiReceiver != null) {
            NixApplication.getAppContext().unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }
    }

    /**
     * Created and registered only when the field is null, so a second call while registered
     * changes nothing; every register method here follows the same pattern.
     */
    public static void registerAppMessage() {
        if (appMessageReceiver == null) {
            FileLogger.logInfo("Prevent Suspend : inside registerAppMessageReceiver");
            appMessageReceiver = new AppMessageReceiver();

            IntentFilter filter = new IntentFilter("com.lordalia.AppMessageReceiver");
            NixApplication.getAppContext().registerReceiver(appMessageReceiver, filter);
        }
    }

    /**
     * Listens for location provider changes. registerAll does not call this method, so it has to
     * be called on its own.
     */
    public static void registerGpsProvider() {
        if (gpsProviderReceiver == null) {
            FileLogger.logInfo("Prevent Suspend : inside register gpsProviderChangeReceiver");
            gpsProviderReceiver = new GpsProviderChangeReceiver();
            IntentFilter providerChangedFilter = new IntentFilter();
            providerChangedFilter.addAction("android.location.PROVIDERS_CHANGED");
            NixApplication.getAppContext().registerReceiver(gpsProviderReceiver, providerChangedFilter);
        }
    }

    public static void registerMdmHandshake() {
        if (mdmHandshakeReceiver == null) {
            FileLogger.logInfo("Prevent Suspend : inside register MDMHandshakeReceiver");
            mdmHandshakeReceiver = new MDMHandshakeReceiver();

            IntentFilter filter = new IntentFilter("com.nix.mdmHandshake");
            NixApplication.getAppContext().registerReceiver(mdmHandshakeReceiver, filter);
        }
    }

    public static void registerMobileConnectivity() {
        // Registered only below Lollipop. On newer versions the field stays null, so registerAll
        // skips it and the matching unregister call does nothing.
        if (mobileConnectivityReceiver == null && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            FileLogger.logInfo("Prevent Suspend : inside register mobileConnectivityReceiver");
            mobileConnectivityReceiver = new MobileConnectivityReceiver();
            NixApplication.getAppContext().registerReceiver(mobileConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public static void registerNixCommand() {
        if (commandReceiver == null) {
            commandReceiver = new NixCommandReceiver();

            IntentFilter filter = new IntentFilter("com.zallaren.suremdm.NixCommand");
            // The permission argument means only senders that hold that permission can deliver
            // this broadcast; the null scheduler runs onReceive on the main thread.
            NixApplication.getAppContext().registerReceiver(commandReceiver, filter, "com.lordalia.permission.NIX_COMMAND", null);
        }
    }

    public static void registerCommunicator() {
        if (communicator == null) {
            FileLogger.logInfo("Prevent Suspend : inside register nixCommunicator");

            communicator = new NixCommunicator();

            IntentFilter filter = new IntentFilter("com.nix.COMMUNICATOR");
            NixApplication.getAppContext().registerReceiver(communicator, filter);

        }
    }

    /**
     * Listens for packages being added and replaced, but not removed.
     */
    public static void registerEnterpriseAgentUpdate() {
        if (enterpriseAgentUpdate == null) {
            FileLogger
                    .logInfo("Prevent Suspend : inside register nixEnterpriseAgentUpdate");
            enterpriseAgentUpdate = new NixEnterpriseAgentUpdate();
            IntentFilter Filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            Filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            // Package broadcasts carry a package: data URI, so without this scheme the filter
            // would match none of them.
            Filter.addDataScheme("package");
            NixApplication.getAppContext().registerReceiver(
                    enterpriseAgentUpdate, Filter);
        }
    }

    /**
     * Covers added, removed and replaced packages, so it also receives every action the
     * enterprise-agent and third-party-settings receivers get.
     */
    public static void registerPackageChange() {
        if (packageChangeReceiver == null) {
            FileLogger
                    .logInfo("Prevent Suspend : inside registerThirdPartySettingsInstallReceiver");
            packageChangeReceiver = new PackageChangeReceiver();

            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            filter.addDataScheme("package");
            NixApplication.getAppContext().registerReceiver(packageChangeReceiver, filter);
        }
    }

    /**
     * One receiver listens for both the reboot action and ACTION_SHUTDOWN.
     */
    public static void registerReboot() {
        if (rebootReceiver == null) {
            FileLogger.logInfo("Prevent Suspend : inside registerRebootReceiver");
            rebootReceiver = new RebootReceiver();

            IntentFilter filter = new IntentFilter("android.intent.action.REBOOT");
            filter.addAction(Intent.ACTION_SHUTDOWN);
            NixApplication.getAppContext().registerReceiver(rebootReceiver, filter);
        }
    }

    /**
     * Registers twelve receivers, leaving the watchdog and GPS receivers to their own methods.
     * Each call does nothing when its receiver is already registered, so registerAll can safely be
     * called again.
     */
    public static void registerAll() {
        registerMobileConnectivity();
        registerEnterpriseAgentUpdate();
        registerThirdPartySettings();
        registerPackageChange();
        registerTimeChange();
        registerWifi();
        registerReboot();
        registerNixCommand();
        registerWakeAlarm();
        registerAppMessage();
        registerCommunicator();

        registerMdmHandshake();
    }

    /**
     * Package-added only; this filter is a subset of registerPackageChange's, so both receivers
     * get each install.
     */
    public static void registerThirdPartySettings() {
        if (thirdPartySettingsReceiver == null) {
            FileLogger
                    .logInfo("Prevent Suspend : inside registerThirdPartySettingsInstallReceiver");
            thirdPartySettingsReceiver = new ThirdPartySettingsInstallReceiver();

            IntentFilter thirdPartySettingsFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            thirdPartySettingsFilter.addDataScheme("package");
            NixApplication.getAppContext().registerReceiver(thirdPartySettingsReceiver,
                    thirdPartySettingsFilter);

        }
    }

    /**
     * One receiver handles time zone changes, the time being set, and date changes.
     */
    public static void registerTimeChange() {
        if (timeChangeReceiver == null) {
            FileLogger.logInfo("Prevent Suspend : inside registerTimeChangeReceiver");
            timeChangeReceiver = new TimeChangeReceiver();

            IntentFilter filter = new IntentFilter("android.intent.action.TIMEZONE_CHANGED");
            filter.addAction("android.intent.action.TIME_SET");
            filter.addAction("android.intent.action.DATE_CHANGED");
            NixApplication.getAppContext().registerReceiver(timeChangeReceiver, filter);
        }
    }

    public static void registerWakeAlarm() {
        if (wakeAlarm == null) {
            FileLogger.logInfo("Prevent Suspend : inside register wakeAlarm");
            wakeAlarm = new WakeAlarm();

            NixApplication.getAppContext().registerReceiver(wakeAlarm,
                    new IntentFilter("com.nix.WakeAlarm"));
        }
    }

    /**
     * Screen on and off broadcasts are delivered only to receivers registered at run time like
     * this one, not to receivers declared in the manifest.
     */
    public static void registerWatchDog() {
        if (watchDogReceiver == null) {
            FileLogger.logInfo("Prevent Suspend : inside register watchDogScreenOnOffRecevier");
            watchDogReceiver = new WatchDogScreenOnOffRecevier();
            IntentFilter screenStateFilter = new IntentFilter();
            screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
            screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
            NixApplication.getAppContext().registerReceiver(watchDogReceiver, screenStateFilter);
        }
    }

    /**
     * Listens only for Wi-Fi state changes, not for general connectivity changes.
     */
    public static void registerWifi() {
        if (wifiReceiver == null) {
            FileLogger.logInfo("Prevent Suspend : inside registerWifiBroadCastReceiver");
            wifiReceiver = new WifiBroadCastReceiver();

            IntentFilter filter = new IntentFilter("android.net.wifi.WIFI_STATE_CHANGED");
            NixApplication.getAppContext().registerReceiver(wifiReceiver, filter);
        }
    }

    public static void unregisterAppMessage() {
        if (appMessageReceiver != null) {
            NixApplication.getAppContext().unregisterReceiver(appMessageReceiver);
            appMessageReceiver = null;
        }
    }

    public static void unregisterGpsProvider() {
        if (gpsProviderReceiver != null) {
            NixApplication.getAppContext().unregisterReceiver(gpsProviderReceiver);
            gpsProviderReceiver = null;
        }
    }

    public static void unregisterMdmHandshake() {
        if (mdmHandshakeReceiver != null) {
            NixApplication.getAppContext().unregisterReceiver(mdmHandshakeReceiver);
            mdmHandshakeReceiver = null;
        }
    }

    public static void unregisterMobileConnectivity() {
        if (mobileConnectivityReceiver != null) {
            NixApplication.getAppContext().unregisterReceiver(mobileConnectivityReceiver);
            mobileConnectivityReceiver = null;
        }
    }

    public static void unregisterNixCommand() {
        if (commandReceiver != null) {
            NixApplication.getAppContext().unregisterReceiver(commandReceiver);
            commandReceiver = null;
        }
    }


    public static void unregisterCommunicator() {
        if (communicator != null) {
            NixApplication.getAppContext().unregisterReceiver(communicator);
            communicator = null;
        }
    }

    public static void unregisterEnterpriseAgentUpdate() {
        if (enterpriseAgentUpdate != null) {
            NixApplication.getAppContext().unregisterReceiver(enterpriseAgentUpdate);
            enterpriseAgentUpdate = null;
        }
    }

    public static void unregisterPackageChange() {
        if (packageChangeReceiver != null) {
            NixApplication.getAppContext().unregisterReceiver(packageChangeReceiver);
            packageChangeReceiver = null;
        }
    }

    public static void unregisterReboot() {
        if (rebootReceiver != null) {
            NixApplication.getAppContext().unregisterReceiver(rebootReceiver);
            rebootReceiver = null;
        }
    }

    /**
     * Unregisters all fourteen receivers, including the watchdog and GPS receivers that
     * registerAll never registers; each call is skipped when its field is already null.
     */
    public static void unregisterAll() {
        unregisterMobileConnectivity();
        unregisterEnterpriseAgentUpdate();
        unregisterWifi();
        unregisterReboot();
        unregisterTimeChange();
        unregisterThirdPartySettings();
        unregisterPackageChange();
        unregisterNixCommand();
        unregisterWakeAlarm();
        unregisterAppMessage();
        unregisterCommunicator();
        unregisterMdmHandshake();
        unregisterWatchDog();
        unregisterGpsProvider();
    }

    public static void unregisterThirdPartySettings() {
        if (thirdPartySettingsReceiver != null) {
            NixApplication.getAppContext().unregisterReceiver(thirdPartySettingsReceiver);
            thirdPartySettingsReceiver = null;
        }
    }
}
