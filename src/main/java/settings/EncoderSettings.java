/*
 * Reads UseGoogleEncoder from the EnterpriseAgentSettings.xml preferences, defaulting to true when
 * unset and returning false if reading throws.
 */
package settings;

import android.content.Context;

import app.util.FileLogger;

public class EncoderSettings {

    public static boolean isGoogleEncoderEnabled(Context context) {
        try {
            return context.getSharedPreferences("EnterpriseAgentSettings.xml", 0).getBoolean("UseGoogleEncoder", true);
        } catch (Throwable t) {
            FileLogger.logError(t);
            return false;
        }
    }
}
