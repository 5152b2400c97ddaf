package app.geofence.model;

import java.util.List;

/**
 * A geofence job as the server sends it (JSON, kept in the fencingJobJson setting): its regions,
 * the alerts and jobs on entry and on exit, and their delays.
 */
public class GeofenceConfig {
    public boolean enabled;
    public List<GeofenceRegion> regions;
    public boolean entrySendSms;
    public boolean entrySendEmail;
    public boolean entrySendEmailAlert;
    public String entryEmailAddress;
    public boolean exitSendSms;
    public boolean exitSendEmail;
    public boolean exitSendEmailAlert;
    public String exitEmailAddress;
    public List<GeofenceJob> entryJobs;
    public List<GeofenceJob> exitJobs;
    public long enterDelayMinutes;
    public long exitDelayMinutes;
}
