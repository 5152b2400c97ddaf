package storeutil;

import app.model2.DownloadingAppModel;
import app.util.FileLogger;

/**
 * The app store's debug log, the intent extra its screens and service pass an app under, and the
 * app the details screen shows.
 */
public class DebugLog {

    /** Extra holding a {@link DownloadingAppModel} (Serializable). */
    public static final String EXTRA_APP_MODEL = "appModel";

    /** The app the details screen shows; set before the screen is opened. */
    public static DownloadingAppModel currentApp;

    public static void log(String message) {
        FileLogger.logInfo(message);
    }
}
