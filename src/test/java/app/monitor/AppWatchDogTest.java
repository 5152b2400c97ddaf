package app.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;

import app.device.AppListManager;

import com.lordalia.ApplicationFrm;
import com.lordalia.Flow;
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

/** The app watchdog the server's app-lock jobs start: block list and allow list, as the usage stats report the front app. */
@RunWith(RobolectricTestRunner.class)
public class AppWatchDogTest {

    private ManagementServer server;

    @Before
    public void setUp() throws Exception {
        server = ManagementServer.start();
        AgentHost.enrol(server);
        Robolectric.setupService(NixService.class);
        AppListManager.lockedApps = null;
    }

    @After
    public void tearDown() {
        AppWatchDog.terminateWatch(true);
        server.stop();
    }

    /** A server job as the long poll hands it to the service; returns once the job is acknowledged. */
    private void job(String id, String values) {
        NixService.handleServerResponse("<Job><Id>" + id + "</Id><QueueId>Q" + id + "</QueueId><Type>Application</Type>" + values + "</Job>");
        assertTrue(AgentHost.await(() -> server.received("JobAck").stream()
                .anyMatch(m -> id.equals(ManagementServer.value(m, "JobID"))), 10000));
    }

    /** The app the user brings to the front, as the usage stats report it. */
    private static void front(String packageName) {
        UsageStatsManager usage = AgentHost.app().getSystemService(UsageStatsManager.class);
        shadowOf(usage).addEvent(packageName, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    private static boolean locked(long waitMs) {
        AgentHost.pump(waitMs);
        return Flow.wasStarted(ApplicationFrm.class);
    }

    @Test
    public void blockListLocksOnlyTheListedApps() {
        job("7", "<SubType>LockApp</SubType><AppID>com.example.games</AppID>");
        front("com.example.mail");
        assertFalse(locked(600));

        front("com.example.games");
        Intent lock = Flow.started(ApplicationFrm.class);
        assertEquals("com.example.games", lock.getStringExtra("APPNAME"));

        assertTrue(AppWatchDog.isRunning());
        AppWatchDog.stopWatch();
        assertFalse(AppWatchDog.isRunning());
    }

    @Test
    public void screenOffPausesTheWatchAndScreenOnStartsItAgain() {
        job("9", "<SubType>LockApp</SubType><AppID>com.example.games</AppID>");
        AgentHost.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        AgentHost.pump(100);
        front("com.example.games");
        assertFalse(locked(600));

        AgentHost.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals("com.example.games", Flow.started(ApplicationFrm.class).getStringExtra("APPNAME"));
    }

    @Test
    public void allowListLocksEverythingElseButTheAgent() {
        job("8", "<SubType>ApplyAppSettings</SubType><LockAllApps>true</LockAllApps><UnlockListAppID>com.example.mail</UnlockListAppID>");
        assertEquals("true", NixSettings.getKioskMode());
        front("com.example.mail");
        assertFalse(locked(600));

        front(AgentHost.app().getPackageName());
        assertFalse(locked(600));

        front("com.example.games");
        assertEquals("com.example.games", Flow.started(ApplicationFrm.class).getStringExtra("APPNAME"));
    }
}
