package app.policy;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zallaren.enterpriseagent.client.AgentServiceConnector;

/**
 * Where the agent's privileged functions come from: the enterprise agent app when it is
 * installed (otherwise "local mode": the in-process provider), and Samsung Knox with its licence.
 * Knox and its licence server are a device platform this host does not have: activation always
 * answers with a failure, as on a device without Knox.
 */
public class PolicyProvider {

    private static final PolicyProvider instance = new PolicyProvider();

    public static PolicyProvider getInstance() {
        return instance;
    }

    public boolean isLocalMode(Context context) {
        return AgentServiceConnector.findAgent(context) == null;
    }

    public boolean isSamsungDevice(Context context) {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public boolean isLicenseActive(Context context) {
        return false;
    }

    /** Answers with the local broadcast ACTION_LICENSE_ACTIVATED (extras success, error). */
    public void activateLicense(Context context) {
        Intent result = new Intent("ACTION_LICENSE_ACTIVATED");
        result.putExtra("success", false);
        result.putExtra("error", "Samsung Knox licence activation is not available on this device.");
        LocalBroadcastManager.getInstance(context).sendBroadcast(result);
    }
}
