package calibration;

import android.content.Context;

/**
 * Whether remote clicks must be scaled down to the screen (the older calibration's result), kept in
 * the agent's settings file.
 */
public class ScaleDownSettings {

    private static final String KEY = "ScaleDownRequired";

    public static void setScaleDownRequired(Context context, boolean required) {
        context.getSharedPreferences("NixSettings.xml", Context.MODE_PRIVATE).edit().putBoolean(KEY, required).commit();
    }

    public static boolean isScaleDownRequired(Context context) {
        return context.getSharedPreferences("NixSettings.xml", Context.MODE_PRIVATE).getBoolean(KEY, false);
    }
}
