/*
 * Maps geofencing status codes from Google Play services to messages from the app's string
 * resources, so callers can log or report a readable reason for a failed geofence request.
 */
package app.geofence;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.location.GeofenceStatusCodes;
import com.lordalia.R;

public class GeofenceErrors {
    public static String getErrorMessage(Context context, int errorCode) {
        Resources mResources = context.getResources();
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return mResources.getString(R.string.geofence_not_available);
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return mResources.getString(R.string.geofence_too_many_geofences);
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return mResources.getString(R.string.geofence_too_many_pending_intents);
            // Any code other than the three named geofence failures, success codes included, falls
            // back to the generic unknown-error string.
            default:
                return mResources.getString(R.string.unknown_geofence_error);
        }
    }
}
