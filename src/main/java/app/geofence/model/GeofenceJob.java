package app.geofence.model;

/**
 * A job a geofence runs when the device enters or leaves it (GeofenceConfig.entryJobs/exitJobs);
 * JobProcessor.runInstallJob runs it. It is a File job: the server sends it also as a job of its
 * own, marked isGeoFenceJob, whose file is downloaded ahead into JobIn (EntryFence true) or JobOut.
 */
public class GeofenceJob {
    /** The File job as the server sends it (&lt;Job&gt; with Id, QueueId, Name, LocalPath, DevicePath, Install, …). */
    public String jobXml;
}
