package config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small app-wide state kept apart from the agent settings: whether the enterprise app store
 * (EAM) is shown ("SHOWEAM") or hidden ("HIDEEAM").
 */
public class AppConfig {

    private static AppConfig instance;
    private final SharedPreferences preferences;

    private AppConfig(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("AppConfig", Context.MODE_PRIVATE);
    }

    public static synchronized AppConfig getInstance(Context context) {
        if (instance == null) {
            instance = new AppConfig(context);
        }
        return instance;
    }

    public String getEamState() {
        return preferences.getString("EamState", "");
    }

    public void setEamState(String state) {
        preferences.edit().putString("EamState", state).apply();
    }
}
