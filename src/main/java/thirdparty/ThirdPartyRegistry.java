package thirdparty;

import android.content.Intent;

import com.lordalia.NixSettings;
import com.lordalia.thirdpartysettings.KnownProducts;

import java.util.Arrays;

/**
 * The companion apps' settings round: a companion that reports its settings applied
 * (NixCommandReceiver's ApplySettingsCompleted) is announced to the companion-settings session
 * (CommandReader) as message 500 for its product.
 */
public class ThirdPartyRegistry {

    public static void settingsApplied(String sender) {
        Intent intent = new Intent("com.lordalia.thirdpartysettings");
        intent.putExtra("message", 500);
        intent.putExtra("productType", Arrays.asList(KnownProducts.productPackages).indexOf(sender));
        NixSettings.appContext.sendBroadcast(intent);
    }
}
