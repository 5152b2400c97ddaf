package com.lordalia.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Base64;

import com.google.android.gms.iid.InstanceID;
import com.lordalia.MainFrm;
import com.lordalia.NixService;
import com.lordalia.NixSettings;

import host.AgentHost;
import host.ManagementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Push messages and push tokens, delivered to the services the manifest names for them. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    private ManagementServer server;

    private Set<Thread> earlier;

    @Before
    public void setUp() throws Exception {
        earlier = new HashSet<>(Thread.getAllStackTraces().keySet());
        server = ManagementServer.start();
        server.holdMillis = 2000;
        AgentHost.enrol(server);
        NixService.setupHandler();
    }

    @After
    public void tearDown() {
        NixService.stopPolling();
        server.stop();
    }

    /** Starts the manifest's service for the action with these extras, as the push system does. */
    @SuppressWarnings("unchecked")
    private static void deliver(String action, Intent extras) throws Exception {
        Intent intent = new Intent(action).setPackage(AgentHost.app().getPackageName());
        List<ResolveInfo> found = AgentHost.app().getPackageManager().queryIntentServices(intent, 0);
        assertEquals(1, found.size());
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(found.get(0).serviceInfo.name);
        Robolectric.buildService(type, intent.putExtras(extras)).create().startCommand(0, 1);
    }

    private static Intent message(String text) {
        return new Intent().putExtra("from", "4711").putExtra("message", text);
    }

    private static String job(String id, String extra) {
        String xml = "<Job><Id>" + id + "</Id><QueueId>Q" + id + "</QueueId><Type>Message</Type>"
                + "<Message>Pushed " + id + "</Message>" + extra + "</Job>";
        return Base64.encodeToString(xml.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private boolean acked(String jobId) {
        return server.received("JobAck").stream().anyMatch(m -> jobId.equals(ManagementServer.value(m, "JobID"))
                && "Success".equals(ManagementServer.value(m, "Status")));
    }

    @Test
    public void pushedJobsGoToTheJobQueueOnlyWhileStartedOrMarked() throws Exception {
        NixSettings.setStarted("false");
        deliver("com.google.firebase.MESSAGING_EVENT", message(job("P1", "")));
        deliver("com.google.firebase.MESSAGING_EVENT", message(job("P2", "<GCMUUID>u-2</GCMUUID>")));
        assertTrue(AgentHost.await(() -> acked("P2"), 10000));
        NixSettings.setStarted("true");
        deliver("com.google.firebase.MESSAGING_EVENT", message(job("P3", "")));
        assertTrue(AgentHost.await(() -> acked("P3"), 10000));
        assertFalse(acked("P1"));
    }

    @Test
    public void signUpPushBeforeSetupEnrolsAndStartsTheAgent() throws Exception {
        NixSettings.setStarted("false");
        NixSettings.setCustomerId("");
        NixSettings.setServer("");
        deliver("com.google.firebase.MESSAGING_EVENT", message("{\"Signup\":false,\"CustomerID\":\"1\",\"DNS\":\"http://" + server.host() + "\"}"));
        AgentHost.pump(1000);
        assertEquals("", NixSettings.getCustomerId());

        deliver("com.google.firebase.MESSAGING_EVENT", message("{\"Signup\":true,\"CustomerID\":\"777\",\"DNS\":\"https://" + server.host() + "\"}"));
        assertTrue(AgentHost.await(() -> NixService.isOnline, 15000));
        assertEquals("777", NixSettings.getCustomerId());
        assertEquals(server.host(), NixSettings.getServer());
        assertTrue(NixSettings.isStarted());
        assertEquals(3, NixSettings.getSetupComplete());
        Intent screen = shadowOf(AgentHost.app()).getNextStartedActivity();
        assertNotNull(screen);
        assertEquals(MainFrm.class.getName(), screen.getComponent().getClassName());

        // once started, a second sign-up changes nothing
        deliver("com.google.firebase.MESSAGING_EVENT", message("{\"Signup\":true,\"CustomerID\":\"888\",\"DNS\":\"http://" + server.host() + "\"}"));
        AgentHost.pump(1000);
        assertEquals("777", NixSettings.getCustomerId());
    }

    /** A new account or device id clears the previous enrolment's settings on a thread (NixSettings). */
    private boolean accountCleanupDone() {
        return Thread.getAllStackTraces().entrySet().stream().noneMatch(e -> !earlier.contains(e.getKey())
                && Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().startsWith(NixSettings.class.getName() + "$")));
    }

    @Test
    public void refreshedTokenIsStoredAndReported() throws Exception {
        NixSettings.setDeviceId2("D77");
        AgentHost.pump(200);
        assertTrue(AgentHost.await(this::accountCleanupDone, 10000));
        NixSettings.setFcmProjectId("");
        NixSettings.setGcmProjectId("proj-9");
        NixSettings.setGcmToken("");
        InstanceID.getInstance(AgentHost.app()).setToken("proj-9", "GCM", "tok-1");
        deliver("com.google.firebase.INSTANCE_ID_EVENT", new Intent());
        assertTrue(AgentHost.await(() -> "tok-1".equals(NixSettings.getGcmToken()), 10000));
        assertTrue(AgentHost.await(() -> !server.received("DeviceInfo").isEmpty(), 10000));

        InstanceID.getInstance(AgentHost.app()).setToken("proj-9", "GCM", "tok-2");
        deliver("com.google.firebase.INSTANCE_ID_EVENT", new Intent());
        assertTrue(AgentHost.await(() -> "tok-2".equals(NixSettings.getGcmToken()), 10000));

        // a project without a token: push is given up, the agent long-polls
        NixSettings.setGcmProjectId("proj-unknown");
        deliver("com.google.firebase.INSTANCE_ID_EVENT", new Intent());
        assertTrue(AgentHost.await(() -> "".equals(NixSettings.getGcmToken()), 10000));
        assertFalse(NixInstanceIDService.getAvailable());
        NixInstanceIDService.setAvailable(true);
    }
}
