package app.geofence;

import com.lordalia.NixSettings;
import com.lordalia.NixService;

/**
 * Counts down outstanding geofence downloads kept in settings and reapplies geofences once the
 * count reaches zero or below.
 */
public class RequestCounter {
    public static synchronized void release() {
        int reqCount = NixSettings.getGeoFenceDownloadProgressCount();
        reqCount--;
        NixSettings.setGeoFenceDownloadProgressCount(reqCount);
        if((reqCount)<=0) {
            NixService.applyGeoFences(true);
        }
    }
}
