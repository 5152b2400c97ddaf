package app.device;

import android.content.Context;

import com.lordalia.NixSettings;

/**
 * The agent's SuperSU choice: whether a root grant must be confirmed again after the agent is
 * updated. Cleared before the agent installs its own update, so the grant carries over.
 */
public class SuperSuPrefs {

    public static void setReauthenticate(boolean reauthenticate) {
        NixSettings.appContext.getSharedPreferences("SuperSuPrefs", Context.MODE_PRIVATE).edit()
                .putBoolean("reauthenticate", reauthenticate).apply();
    }
}
