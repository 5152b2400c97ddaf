package app.device;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import app.util.FileLogger;

import com.lordalia.NixSettings;

import java.lang.reflect.Method;

/**
 * Joins a Wi-Fi network (a new instance connects at once) and starts the configured hotspot.
 */
public class WifiConnector {

    /**
     * @param security "WPA"/"WPA2" (with password), "WEP" or anything else for an open network
     * @param connect  "true" to switch to the network now
     * @param hidden   "true" for a network that does not broadcast its name
     * @param replace  "true" to drop a saved network of the same name first
     */
    public WifiConnector(Context context, String ssid, String security, String password, String connect,
                         String hidden, String replace, String unused) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (!wifi.isWifiEnabled()) {
                wifi.setWifiEnabled(true);
            }
            String quoted = "\"" + ssid + "\"";
            if (Boolean.parseBoolean(replace) && wifi.getConfiguredNetworks() != null) {
                for (WifiConfiguration saved : wifi.getConfiguredNetworks()) {
                    if (quoted.equals(saved.SSID)) {
                        wifi.removeNetwork(saved.networkId);
                    }
                }
            }
            int networkId = wifi.addNetwork(configuration(ssid, security, password, Boolean.parseBoolean(hidden)));
            if (networkId != -1 && Boolean.parseBoolean(connect)) {
                wifi.disconnect();
                wifi.enableNetwork(networkId, true);
                wifi.reconnect();
            }
        } catch (Exception e) {
            FileLogger.logError(e);
        }
    }

    private static WifiConfiguration configuration(String ssid, String security, String password, boolean hidden) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        config.hiddenSSID = hidden;
        String type = security == null ? "" : security.toUpperCase();
        if (type.startsWith("WPA")) {
            config.preSharedKey = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else if (type.equals("WEP")) {
            config.wepKeys[0] = "\"" + password + "\"";
            config.wepTxKeyIndex = 0;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        return config;
    }

    /** Turns the hotspot on with the configured name and password, when it is enabled. */
    public static void startHotspot() {
        if (!Boolean.parseBoolean(NixSettings.getWifiHotspotEnabled())) {
            return;
        }
        try {
            WifiManager wifi = (WifiManager) NixSettings.appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifi.isWifiEnabled()) {
                wifi.setWifiEnabled(false);
            }
            WifiConfiguration config = configuration(NixSettings.getWifiHotspotSsid(),
                    NixSettings.getWifiHotspotSecurityType(), NixSettings.getWifiHotspotPassword(), false);
            Method method = WifiManager.class.getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            method.invoke(wifi, config, true);
        } catch (Exception e) {
            FileLogger.logWarning("Hotspot not started: " + e);
        }
    }
}
