package app.geofence.model;

/**
 * A job a geofence runs when the device enters or leaves it (GeofenceConfig.entryJobs/exitJobs);
 * JobProcessor.runInstallJob runs it.
 */
public class GeofenceJob {
}
