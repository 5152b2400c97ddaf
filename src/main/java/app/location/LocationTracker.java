package app.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import app.jobs.QueuedJob;
import app.util.FileLogger;

import com.lordalia.Beverage;
import com.lordalia.NixSettings;
import com.lordalia.NixXmlMessages;

/**
 * Location tracking: while it is on, the device's position is sent to the server every
 * LocationInterval seconds (LOCATIONINFO messages).
 */
public class LocationTracker {

    private static LocationListener listener;

    public static synchronized void startLocationTracking() {
        if (listener != null || !NixSettings.isLocationTracking()) {
            return;
        }
        try {
            LocationManager manager = (LocationManager) NixSettings.appContext.getSystemService(Context.LOCATION_SERVICE);
            listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    new QueuedJob(NixXmlMessages.buildLocationMessage(location.getLatitude(), location.getLongitude(),
                            location.getTime()), "LOCATIONINFO", Beverage.WINE).send(null);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, NixSettings.getLocationInterval() * 1000L, 0,
                    listener, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            FileLogger.logWarning("Location tracking not started: " + e.getMessage());
            listener = null;
        }
    }
}
