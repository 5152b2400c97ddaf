package app.geofence;

import com.lordalia.AppSettings;
import com.lordalia.NixService;

public class RequestCounter {
    /**
     * Call once per finished geofence download. When the count reaches zero or below, geofences
     * are reapplied.
     */
    public static synchronized void release() {
        int reqCount = AppSettings.getGeoFenceDownloadProgressCount();
        reqCount--;
        AppSettings.setGeoFenceDownloadProgressCount(reqCount);
        if((reqCount)<=0) {
            NixService.applyGeoFences(true);
        }
    }
}
