package controls;

import android.content.Context;
import android.net.wifi.WifiManager;

import app.util.FileLogger;

/**
 * Switches Wi-Fi on or off on an SMS command.
 */
public class WifiController {

    private final WifiManager wifiManager;

    public WifiController(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public void start() {
        setEnabled(true);
    }

    public void stop() {
        setEnabled(false);
    }

    public void restart() {
        setEnabled(false);
        setEnabled(true);
    }

    private void setEnabled(boolean enabled) {
        if (!wifiManager.setWifiEnabled(enabled)) {
            FileLogger.logWarning("Wi-Fi could not be switched " + (enabled ? "on" : "off"));
        }
    }
}
