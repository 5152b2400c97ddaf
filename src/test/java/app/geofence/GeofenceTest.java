package app.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;
import com.lordalia.NixService;
import com.lordalia.NixSettings;
import com.lordalia.geofencing.GeoFenceBroadcastReciever;
import com.lordalia.geofencing.GeofenceTransitionsIntentService;

import host.AgentHost;
import host.ManagementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Set;

/** Geofence jobs: the job that sets the fences, the events Play services sends, their delayed jobs and alerts. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {

    private ManagementServer server;
    private AlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        server = ManagementServer.start();
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        AgentHost.enrol(server);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!running.contains(thread)) {
                thread.join(5000); // the settings reset of the new server and account clears the geofence state
            }
        }
        Robolectric.setupService(NixService.class);
        alarms = AgentHost.app().getSystemService(AlarmManager.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void job(String id, String type, String values) {
        NixService.handleServerResponse("<Job><Id>" + id + "</Id><QueueId>Q" + id + "</QueueId><Type>" + type + "</Type>" + values + "</Job>");
        assertTrue(AgentHost.await(() -> server.received("JobAck").stream()
                .anyMatch(m -> id.equals(ManagementServer.value(m, "JobID"))), 10000));
    }

    private static String config(int enterDelay, int exitDelay, String entryJobs) {
        return "{\"enabled\":true,\"regions\":[{\"latitude\":52.37,\"longitude\":4.89,\"radius\":1,\"radiusUnit\":1}],"
                + "\"entrySendSms\":true,\"entrySendEmail\":true,\"entrySendEmailAlert\":true,"
                + "\"entryEmailAddress\":\"admin@example.test\",\"entryJobs\":[" + entryJobs + "],\"exitSendEmail\":true,"
                + "\"enterDelayMinutes\":" + enterDelay + ",\"exitDelayMinutes\":" + exitDelay + "}";
    }

    /** Play services crossing a fence: it fills its extras into the geofence PendingIntent; the system starts the service. */
    private static void crossed(int transition, int errorCode) throws Exception {
        Geofence fence = new Geofence.Builder().setRequestId("52.37,4.89,1.0,1").setCircularRegion(52.37, 4.89, 1000)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).build();
        ArrayList<byte[]> fences = new ArrayList<>();
        fences.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) fence));
        Location location = new Location("fused");
        location.setLatitude(52.3701);
        location.setLongitude(4.8901);
        Intent extras = new Intent().putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location);
        if (errorCode >= 0) {
            extras.putExtra("gms_error_code", errorCode);
        }
        PendingIntent.getService(AgentHost.app(), 0, new Intent(AgentHost.app(), GeofenceTransitionsIntentService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).send(AgentHost.app(), 0, extras);
        Intent started;
        do {
            started = shadowOf(AgentHost.app()).getNextStartedService();
        } while (!GeofenceTransitionsIntentService.class.getName().equals(started.getComponent().getClassName()));
        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, started).create().handleIntent();
    }

    /** The pending alarm of the geofence job's delay, or null. */
    private ShadowAlarmManager.ScheduledAlarm alarm() {
        ShadowAlarmManager.ScheduledAlarm found = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent target = shadowOf(alarm.operation).getSavedIntent();
            if (!shadowOf(alarm.operation).isCanceled() && target.getComponent() != null
                    && GeoFenceBroadcastReciever.class.getName().equals(target.getComponent().getClassName())) {
                found = alarm;
            }
        }
        return found;
    }

    @Test
    public void geofenceJobRegistersFencesAndEnteringRunsItsJobWithTheMails() throws Exception {
        File devicePath = new File(AgentHost.app().getCacheDir(), "fence");
        String file = "<Name>Welcome note</Name><LocalPath>welcome.txt</LocalPath><DevicePath>" + devicePath
                + "</DevicePath><isGeoFenceJob>true</isGeoFenceJob><EntryFence>true</EntryFence>";
        String fileJob = "<Job><Id>31</Id><QueueId>Q31</QueueId><Type>File</Type>" + file + "</Job>";
        server.files.put("31", "Welcome on site".getBytes(StandardCharsets.UTF_8));
        String json = config(5, 0, "{\"jobXml\":\"" + fileJob + "\"}");
        job("30", "GeoFence", "<FencingJobJson><![CDATA[" + json + "]]></FencingJobJson>");
        assertEquals(1, NixSettings.getGeoFenceDownloadProgressCount());

        job("31", "File", file);
        // the files are in: the fences go to Play services (its client; the host has no Play services to connect to)
        assertTrue(AgentHost.await(() -> NixSettings.getGeoFenceDownloadProgressCount() == 0
                && ReflectionHelpers.getStaticField(GeofenceManager.class, "instance") != null, 10000));
        assertFalse(new File(devicePath, "welcome.txt").exists());

        long now = System.currentTimeMillis();
        crossed(Geofence.GEOFENCE_TRANSITION_ENTER, -1);
        assertEquals(1, NixSettings.getGeoFenceJobStatus());
        ShadowAlarmManager.ScheduledAlarm delayed = alarm();
        assertEquals(AlarmManager.RTC, delayed.type);
        assertEquals(now + 5 * 60000, delayed.triggerAtTime, 5000);

        shadowOf(alarms).fireAlarm(delayed);
        assertTrue(AgentHost.await(() -> !server.received("EmailAlert").isEmpty()
                && server.received("Log").stream().anyMatch(m -> m.contains("Applied geofence entry job")), 10000));
        assertEquals(3, NixSettings.getGeoFenceJobStatus());
        String mail = server.received("ApplicationData").get(0);
        assertEquals("Geofence entry alert for Robolectric Phone", ManagementServer.value(mail, "Subject"));
        assertTrue(ManagementServer.value(mail, "Message").startsWith("The device Robolectric Phone entered the geofence on "));
        assertEquals("admin@example.test", ManagementServer.value(server.received("EmailAlert").get(0), "To"));
        assertTrue(server.received("Log").stream().anyMatch(m -> m.contains("Applied geofence entry job: Welcome note")));
        assertEquals("Welcome on site", new String(Files.readAllBytes(new File(devicePath, "welcome.txt").toPath()), StandardCharsets.UTF_8));

        crossed(Geofence.GEOFENCE_TRANSITION_ENTER, -1);
        assertNull(alarm());

        crossed(Geofence.GEOFENCE_TRANSITION_EXIT, -1);
        shadowOf(alarms).fireAlarm(alarm());
        assertTrue(AgentHost.await(() -> server.received("ApplicationData").size() == 2, 10000));
        assertEquals("Geofence exit alert for Robolectric Phone", ManagementServer.value(server.received("ApplicationData").get(1), "Subject"));
        assertEquals(4, NixSettings.getGeoFenceJobStatus());
    }

    @Test
    public void delayRules() throws Exception {
        NixSettings.setFencingJobJson(config(-3, 10, ""));
        long now = System.currentTimeMillis();
        crossed(Geofence.GEOFENCE_TRANSITION_ENTER, -1);
        assertEquals(now, alarm().triggerAtTime, 5000);

        NixSettings.setGeoFenceJobDelayInMs(now + 3600000);
        crossed(Geofence.GEOFENCE_TRANSITION_ENTER, -1);
        assertEquals(now + 3600000, alarm().triggerAtTime);

        crossed(Geofence.GEOFENCE_TRANSITION_EXIT, -1);
        assertEquals(2, NixSettings.getGeoFenceJobStatus());
        assertEquals(now + 10 * 60000, alarm().triggerAtTime, 5000);

        NixSettings.setGeoFenceJobDelayInMs(1);
        crossed(Geofence.GEOFENCE_TRANSITION_DWELL, -1);
        crossed(Geofence.GEOFENCE_TRANSITION_ENTER, 1000);
        NixSettings.setFencingJobJson(config(0, 0, "").replace("\"enabled\":true", "\"enabled\":false"));
        crossed(Geofence.GEOFENCE_TRANSITION_ENTER, -1);
        assertEquals(2, NixSettings.getGeoFenceJobStatus());
        assertEquals(1, NixSettings.getGeoFenceJobDelayInMs());
    }

    @Test
    public void onlyAScheduledJobRunsWhenItsAlarmGoesOff() {
        NixService.handler.removeMessages(34);
        NixSettings.setGeoFenceJobStatus(4);
        new GeoFenceBroadcastReciever().onReceive(AgentHost.app(), new Intent());
        assertFalse(NixService.handler.hasMessages(34));

        NixSettings.setGeoFenceJobStatus(2);
        new GeoFenceBroadcastReciever().onReceive(AgentHost.app(), new Intent());
        assertTrue(NixService.handler.hasMessages(34, Boolean.FALSE));
        assertEquals(4, NixSettings.getGeoFenceJobStatus());
        NixService.handler.removeMessages(34);
    }
}
