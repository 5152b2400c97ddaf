package app.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import app.util.FileLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies the Wi-Fi profiles of an imported settings file: networks are collected with addNetwork
 * and saved together by applyNetworks; clearSavedNetworks removes the saved ones first.
 */
public class WifiManagerHelper {
    private static WifiManager wifiManager;
    private static final List<String[]> pending = new ArrayList<String[]>();

    public static synchronized void init(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static synchronized void clearPending() {
        pending.clear();
    }

    @SuppressWarnings("deprecation")
    public static synchronized void clearSavedNetworks() {
        List<WifiConfiguration> saved = wifiManager.getConfiguredNetworks();
        if (saved != null) {
            for (WifiConfiguration config : saved) {
                wifiManager.removeNetwork(config.networkId);
            }
            wifiManager.saveConfiguration();
        }
    }

    public static synchronized void addNetwork(String ssid, String password, String securityType) {
        if (ssid != null && ssid.length() > 0) {
            pending.add(new String[] { ssid, password, securityType });
        }
    }

    /** Saves and enables each collected network; the list is empty afterwards. */
    @SuppressWarnings("deprecation")
    public static synchronized void applyNetworks() {
        for (String[] network : pending) {
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = "\"" + network[0] + "\"";
            String type = network[2] == null ? "open" : network[2].toLowerCase();
            if (type.startsWith("wpa")) {
                config.preSharedKey = "\"" + network[1] + "\"";
            } else if (type.startsWith("wep")) {
                config.wepKeys[0] = "\"" + network[1] + "\"";
                config.wepTxKeyIndex = 0;
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            } else {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            }
            int id = wifiManager.addNetwork(config);
            if (id != -1) {
                wifiManager.enableNetwork(id, false);
            } else {
                FileLogger.logWarning("Wi-Fi profile not added: " + network[0]);
            }
        }
        wifiManager.saveConfiguration();
        pending.clear();
    }
}
