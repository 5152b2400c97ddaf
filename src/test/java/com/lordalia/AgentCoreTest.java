package com.lordalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.device.AppListManager;
import app.jobs.PersistentConnection;
import host.AgentHost;
import host.ManagementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The agent's start, its job round trip with the server, its state messages, inbox and boot start. */
@RunWith(RobolectricTestRunner.class)
public class AgentCoreTest {

    private ManagementServer server;

    @Before
    public void setUp() throws Exception {
        server = ManagementServer.start();
        server.holdMillis = 2000;
        AgentHost.enrol(server);
    }

    @After
    public void tearDown() {
        NixService.stopPolling();
        server.stop();
    }

    @Test
    public void launcherIntentStartsMainFrmShowingAgentState() throws Exception {
        Activity screen = AgentHost.launch().get();
        assertEquals(MainFrm.class, screen.getClass());
        assertTrue(AgentHost.await(() -> NixService.isOnline, 15000));
        List<String> texts = AgentHost.visibleTexts(screen);
        assertTrue(texts.toString(), texts.contains("Robolectric Phone"));
        assertTrue(texts.toString(), texts.contains(screen.getString(R.string.online)));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.contains("Version")));
        assertFalse(server.received("DeviceInfo").isEmpty());
    }

    @Test
    public void serverJobsAreRunAndAnswered() throws Exception {
        ManagementServer.Job list = server.addJob("11", "Application", "<SubType>GetList</SubType>");
        ManagementServer.Job startup = server.addJob("12", "ApplicationSettingsNew",
                "<Action>RunAtStartup</Action><AppID>com.example.kiosk</AppID><AppStartupDelay>5</AppStartupDelay>");
        AgentHost.launch();
        assertTrue(AgentHost.await(() -> "Success".equals(list.ackStatus) && "Success".equals(startup.ackStatus), 20000));
        assertTrue(AgentHost.await(() -> !server.received("AppList").isEmpty() && !server.received("Log").isEmpty(), 5000));
        String appList = server.received("AppList").get(0);
        assertEquals("New", ManagementServer.value(appList, "ChangeState"));
        assertTrue(server.received("Log").stream().anyMatch(m -> m.contains("Successfully applied Application Settings - New.")));
        assertTrue(NixSettings.getStartupAppList().length() > 0);

        ManagementServer.Job noDelay = server.addJob("13", "ApplicationSettingsNew",
                "<Action>RunAtStartup</Action><AppID>com.example.clock</AppID>");
        assertTrue(AgentHost.await(() -> "Success".equals(noDelay.ackStatus), 20000));
        assertTrue(AppListManager.startupApps.contains("com.example.clock"));
    }

    @Test
    public void aDownloadWithCredentialsResolvesItsFileName() {
        JobProcessor.DownloadJob job = new JobProcessor.DownloadJob();
        job.packageName = "user"; // JobHttpUserName
        job.downloadUrl = "secret"; // JobHttpPassword
        DownloadManagerUtils.resolveDownloadUrl(job, "http://" + server.host() + "/test.html");
        assertEquals("test.html", job.fileName);
    }

    @Test
    public void anOfflineSpellOfTheSetMinutesRestartsTheConnection() throws Exception {
        NixSettings.setRestartConnectionTimeout(3);
        AgentHost.launch();
        assertTrue(AgentHost.await(() -> NixService.isOnline, 15000));
        PersistentConnection connection = NixService.longPollTask;
        server.stop();
        assertTrue(AgentHost.await(() -> !NixService.isOnline, 15000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertSame(connection, NixService.longPollTask);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertNotSame(connection, NixService.longPollTask);
    }

    @Test
    public void theStartedAgentHearsLocationModeChanges() throws Exception {
        AgentHost.launch();
        Settings.Secure.putInt(AgentHost.app().getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        AgentHost.app().sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        AgentHost.pump(100);
        assertTrue(NixService.handler.hasMessages(35));
    }

    @Test
    public void startStopAndConnectivityMessagesChangeTheState() {
        NixService.setupHandler();
        AtomicReference<Intent> status = new AtomicReference<>();
        LocalBroadcastManager.getInstance(AgentHost.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                status.set(intent);
            }
        }, new IntentFilter("com.lordalia.onlinestatus"));

        NixService.handler.sendMessage(Message.obtain(NixService.handler, 0));
        AgentHost.pump(200);
        assertTrue(NixService.isNixStarted);
        assertNotNull(NixService.longPollTask);
        assertTrue(status.get().getBooleanExtra("IsStarted", false));

        NixService.isOnline = true;
        NixService.handler.sendMessage(Message.obtain(NixService.handler, 41));
        AgentHost.pump(200);
        assertFalse(NixService.isOnline);
        assertFalse(status.get().getBooleanExtra("IsOnline", true));

        NixService.handler.sendMessage(Message.obtain(NixService.handler, 1));
        AgentHost.pump(200);
        assertFalse(NixService.isNixStarted);
        assertFalse(status.get().getBooleanExtra("IsStarted", true));
    }

    @Test
    public void aStoppedConnectionsLateAbortLeavesTheNextOneInPlace() {
        String url = "http://" + server.host() + "/nixlongpoll.ashx";
        PersistentConnection stopped = PersistentConnection.getInstance(url, 1000);
        stopped.disconnect2();
        PersistentConnection current = PersistentConnection.getInstance(url, 1000);
        stopped.onPollStopped(); // what its poll thread does last, after the restart
        assertSame(current, PersistentConnection.getInstance(url, 1000));
    }

    @Test
    public void inboxMessageIsStoredAndShownOnTheMainScreen() throws Exception {
        ActivityController<? extends Activity> main = AgentHost.launch();
        assertTrue(AgentHost.await(() -> NixService.isOnline, 15000));
        assertTrue(DeviceUtils.queueMessage("Meeting at 10\nRoom 4", "Admin"));
        AgentHost.pump(200);
        try (Cursor cursor = NixService.dbHelper.getReadableDatabase().query("InboxMessages", null,
                "messageType = ?", new String[]{"RECEIVED"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Meeting at 10", cursor.getString(cursor.getColumnIndexOrThrow("subject")));
            assertEquals("Meeting at 10\nRoom 4", cursor.getString(cursor.getColumnIndexOrThrow("body")));
            assertEquals("Admin", cursor.getString(cursor.getColumnIndexOrThrow("sendToreceivedBy")));
            assertEquals("UNREAD", cursor.getString(cursor.getColumnIndexOrThrow("readStatus")));
        }
        // the unread badge, inbox and settings buttons show whole on the round screen
        Activity screen = main.pause().resume().get();
        AgentHost.pump(200);
        for (int id : new int[] {R.id.unread, R.id.mail, R.id.settingsButton}) {
            View view = screen.findViewById(id);
            int[] at = new int[2];
            view.getLocationOnScreen(at);
            assertTrue(view.isShown() && at[0] >= 0 && at[0] + view.getWidth() <= screen.getWindow().getDecorView().getWidth());
        }
    }

    @Test
    public void bootStartsTheServiceOfAStartedAgent() {
        while (shadowOf(AgentHost.app()).getNextStartedService() != null) {
            // drop the start requests of the application's own start
        }
        NixService.isNixStarted = false;
        NixSettings.setStarted("true");
        AgentHost.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AgentHost.pump(200);
        Intent started = shadowOf(AgentHost.app()).getNextStartedService();
        assertNotNull(started);
        assertEquals(NixService.class.getName(), started.getComponent().getClassName());
    }
}
