package app.monitor;

import app.device.AppListManager;
import com.lordalia.AccessPolicy;

public class BlockControl {

    /**
     * Marks the current foreground app as blocked in the shared access policy.
     */
    public static void blockForeground() {
        AccessPolicy blockSetting = AccessPolicy.BLOCK;
        AppListManager.settings = blockSetting;
    }
}
