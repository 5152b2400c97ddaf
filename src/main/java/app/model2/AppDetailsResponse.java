package app.model2;

import app.util.FileLogger;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AppDetailsResponse {
    @SerializedName("a")
    public ArrayList<DownloadingAppModel> eamApplist;

    /**
     * Returns null after logging if parsing fails. eamApplist stays null when the JSON has no "a"
     * key.
     */
    public static AppDetailsResponse fromJson(String string) {
        try {
            GsonBuilder gsonBuilder = new GsonBuilder();
            return gsonBuilder.create().fromJson(string, AppDetailsResponse.class);
        } catch (Exception e) {
            FileLogger.logError(e);
            return null;
        }
    }

    @Override
    public String toString() {
        return "AppDetailsJSON{" +
                "eamApplist=" + eamApplist +
                '}';
    }
}
