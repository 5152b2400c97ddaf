package thirdparty;

import android.content.Intent;

import app.util.FileLogger;

import com.lordalia.NixSettings;
import com.lordalia.thirdpartysettings.KnownProducts;

import java.util.Arrays;

/**
 * The companion apps' settings round: installs are noted, and a companion that reports its settings applied
 * (NixCommandReceiver's ApplySettingsCompleted) is announced to the companion-settings session
 * (CommandReader) as message 500 for its product.
 */
public class ThirdPartyRegistry {

    /** A companion app was installed (ThirdPartySettingsInstallReceiver): noted in the log. */
    public static void onPackageInstalled(String packageName) {
        FileLogger.logInfo("Companion app installed: " + packageName);
    }

    public static void settingsApplied(String sender) {
        Intent intent = new Intent("com.lordalia.thirdpartysettings");
        intent.putExtra("message", 500);
        intent.putExtra("productType", Arrays.asList(KnownProducts.productPackages).indexOf(sender));
        NixSettings.appContext.sendBroadcast(intent);
    }
}
