package app.monitor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import app.util.FileLogger;

import com.lordalia.NixApplication;
import com.lordalia.NixService;
import com.lordalia.NixSettings;
import com.lordalia.DeviceUtils;

import wear.util.WearLog;

/**
 * Every 5 s this applies the configured GPS state. It stops itself when GPS cannot be controlled
 * or the setting is neither "true" nor "false".
 */
public class GpsWatchThread extends Thread {
    private static Boolean gpsCached = null;

    private boolean running = true;

    /**
     * Checks if this device is equipped with GPS
     * @return True if GPS is installed on this device
     */
    private static boolean hasGps() {
        // A null cache means unknown. checkGps fills it, except when the context is null.
        if (gpsCached == null)
            return checkGps();

        return gpsCached;
    }

    /**
     * Checks if this device is equipped with GPS
     * @return True if GPS is installed on this device
     */
    public static boolean checkGps() {
        try {
            Context context = NixService.instance.getBaseContext();
            if (context != null) {
                final LocationManager locMngr = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
                // A missing LocationManager counts as no GPS. The provider and the hardware
                // feature must both be present.
                gpsCached = locMngr != null ? locMngr.getProvider(LocationManager.GPS_PROVIDER) != null : Boolean.FALSE;
                if (gpsCached) {
                    PackageManager packageManager = context.getPackageManager();
                    gpsCached = packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
                }
            } else {
                // Returns without caching, so the next hasGps call queries again.
                return false;
            }

            // GPS also needs control support from the service provider. Without it, false is
            // cached.
            gpsCached = gpsCached && NixApplication.getServiceProvider(NixSettings.appContext).isGpsControlEnabled();
            return gpsCached;
        } catch (Exception e) {
            FileLogger.logError(e);
        }

        return false;
    }

    /**
     * Resets the GPS detection cache, the next call to hasGps() will query actual GPS support
     */
    public static void resetGpsCache() {
        gpsCached = null;
    }

    /**
     * Stop the thread
     */
    public void requestStop() {
        running = false;
        try {
            this.interrupt();
        } catch (Exception e) {
            FileLogger.logError(e);
        }
        WearLog.debugInfo("thread stopped");
    }

    /**
     * Finalizer
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Code for the thread to be run
     */
    @Override
    public void run() {
        WearLog.debugStart();
        DeviceUtils.logEvent("Starting Thread: GPSDog");
        while (running) {
            try {
                // After this first call fills the cache, the hasGps call below reads the cached
                // value.
                DeviceUtils.logEvent("GPSDog: hasGPS = " + String.valueOf(hasGps()));
                if (hasGps()) {
                    // "true" maps to state 1 and "false" to state 2. Any other value, such as
                    // "none", stops the thread after this pass.
                    if (NixSettings.getEnableDisableGps().equalsIgnoreCase("true")) {
                        NixApplication.getServiceProvider(NixSettings.appContext).setGpsState(1);
                    } else if (NixSettings.getEnableDisableGps().equalsIgnoreCase("false")) {
                        NixApplication.getServiceProvider(NixSettings.appContext).setGpsState(2);
                    } else {
                        running = false;
                    }

                    // On "samsung" (exact, case-sensitive match) the state is applied once and
                    // then the thread ends.
                    if (NixApplication.getServiceProvider(NixSettings.appContext)
                            .getManufacturer().equals("samsung")) {
                        running = false;
                    }
                } else {
                    running = false;
                }
                // This sleep runs even after running was cleared. An interrupt from requestStop
                // cuts it short, and the exception is logged.
                Thread.sleep(5000);//wait for 5 seconds
            } catch (Exception e) {
                FileLogger.logError(e);
            }
        }

        WearLog.debugEnd();
        DeviceUtils.logEvent("Stopping Thread: GPSDog");
    }
}
