package config;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import app.util.FileLogger;

/**
 * The enterprise app store's entry on the device.
 */
public class NetworkUtils {

    /** Hides the enterprise app store's launcher entry again (as after a deregistration). */
    public static void reset(Context context) {
        try {
            context.getPackageManager().setComponentEnabledSetting(
                    new ComponentName(context, "com.lordalia.enterpriseppstore.splashScreen.SplashScreenActivity"),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        } catch (Exception e) {
            FileLogger.logError(e);
        }
    }
}
