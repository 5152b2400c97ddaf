package com.lordalia.thirdpartysettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.lordalia.JobProcessor;
import com.lordalia.NixService;
import com.lordalia.NixSettings;

import app.device.ReceiverRegistry;
import host.AgentHost;
import host.CompanionSettingsServer;
import host.ManagementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The companion apps: the settings socket the server drives them through, and their install. */
@RunWith(RobolectricTestRunner.class)
public class CompanionSettingsTest {

    private final Application app = AgentHost.app();
    private ManagementServer server;

    @Before
    public void setUp() throws Exception {
        server = ManagementServer.start();
        AgentHost.enrol(server);
        NixService.setupHandler();
    }

    @After
    public void tearDown() {
        NixService.stopPolling();
        server.stop();
    }

    /** Installs a companion app with a launcher activity. */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = packageName;
        launcher.activityInfo.name = packageName + ".Main";
        launcher.activityInfo.applicationInfo = info.applicationInfo;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), launcher);
    }

    @Test
    public void socketJobOpensASessionThatAnswersHeartbeatStatusAndLaunchAndDropsUnknownCommands() throws Exception {
        try (CompanionSettingsServer console = new CompanionSettingsServer()) {
            install(KnownProducts.productPackages[0]);
            install(KnownProducts.productPackages[1]);
            ManagementServer.Job job = server.addJob("44", "ThirdPartySettingSocket", "<DeviceId>D7</DeviceId><AppName>1</AppName>"
                    + "<Url>" + console.host() + "</Url><SessionId>S1</SessionId><CustomerId>1234567</CustomerId>");
            AgentHost.launch();
            assertTrue(AgentHost.await(() -> "Success".equals(job.ackStatus), 20000));
            CompanionSettingsServer.Session session = console.awaitSession(10000);
            assertNotNull("no session reached the server", session);
            assertEquals("S1", session.query.get("sessionId"));
            assertEquals("D7", session.query.get("id"));
            assertEquals("1", session.query.get("producttype"));
            assertEquals("PV:VN00001", session.read(5000));

            session.send("CM:HB");
            assertEquals("CM:HB5PULSE", session.read(5000));
            session.send("TS:SI0");
            assertEquals("TS:GS11", session.read(5000));
            session.send("TS:LA1");
            assertEquals("TS:LA11", session.read(5000));
            Intent launched = shadowOf(app).getNextStartedActivity();
            assertEquals(KnownProducts.productPackages[1], launched.getPackage());

            session.send("XX:YY");
            assertTrue(session.awaitClose(5000));
            assertNull(session.read(200));

            // a blank host: the configured server
            NixService.stopPolling();
            NixSettings.setServer(console.host());
            RemoteSettingsHelper.sendSocketRequest("D9", "0", "", "S2", "");
            CompanionSettingsServer.Session named = console.awaitSession(10000);
            assertNotNull(named);
            assertEquals("D9", named.query.get("id"));
            assertEquals("0", named.query.get("producttype"));
            assertEquals("PV:VN00001", named.read(5000));
            named.send("CM:ST");
            assertTrue(named.awaitClose(5000));
        }
    }

    private List<Intent> listen(String action) {
        final List<Intent> heard = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter(action));
        return heard;
    }

    @Test
    public void companionJobsAskForTheHandshakeOrWaitForTheInstall() throws Exception {
        install(KnownProducts.productPackages[0]);
        // SureLock answers the handshake as it would: the request's extras and its status
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("mdm_handshake".equals(intent.getStringExtra("command"))) {
                    app.sendBroadcast(new Intent(intent.getStringExtra("reply-to")).putExtras(intent)
                            .putExtra(app.getString(com.lordalia.R.string.handshakeStatus), "true"));
                }
            }
        }, new IntentFilter("com.zallaren.surelockwear.COMMUNICATOR"));
        List<Intent> toSureLock = listen("com.zallaren.surelockwear.COMMUNICATOR");
        List<Intent> toSureFox = listen("com.zallaren.surefox.COMMUNICATOR");
        ManagementServer.Job settings = server.addJob("41", "SureLock Settings", "<SettingsXml>&lt;Kiosk/&gt;</SettingsXml>");
        AgentHost.launch();
        assertTrue(AgentHost.await(() -> "Success".equals(settings.ackStatus), 20000));
        Intent apply = toSureLock.get(toSureLock.size() - 1);
        assertEquals("apply_settings", apply.getStringExtra("command"));
        assertEquals("<Kiosk/>", new String(Files.readAllBytes(new File(apply.getStringExtra("settings_path")).toPath()), "UTF-8"));

        ManagementServer.Job activate = server.addJob("42", "Activate", "<Product>0</Product><ActivationCode>AC-7</ActivationCode>");
        assertTrue(AgentHost.await(() -> "Success".equals(activate.ackStatus), 20000));
        Intent activation = toSureLock.get(toSureLock.size() - 1);
        assertEquals("activate", activation.getStringExtra("command"));
        assertEquals("AC-7", activation.getStringExtra("activation_code"));

        // SureFox is not installed: its settings are kept until it is
        ManagementServer.Job kept = server.addJob("43", "SureFox Settings", "<SettingsXml>&lt;Browser/&gt;</SettingsXml>");
        assertTrue(AgentHost.await(() -> "Success".equals(kept.ackStatus), 20000));
        assertTrue(toSureFox.isEmpty());
        added(KnownProducts.productPackages[1], false);
        assertEquals("apply_settings", toSureFox.get(0).getStringExtra("command"));
    }

    @Test
    public void exportJobSendsTheCompanionsAnswerToTheServer() throws Exception {
        // SureFox answers the export request on the receiver it names, with the request's uuid
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                app.sendBroadcast(new Intent(intent.getStringExtra("send-to")).putExtra("uuid", intent.getStringExtra("uuid"))
                        .putExtra("xml", "<SureFoxSettings><Home>intranet</Home></SureFoxSettings>"));
            }
        }, new IntentFilter("com.zallaren.surefox.common.ExportSettingsMDM"));
        ManagementServer.Job export = server.addJob("45", "GetSurefoxSettings", "");
        AgentHost.launch();
        assertTrue(AgentHost.await(() -> "Success".equals(export.ackStatus) && !server.received("ThirdPartyAppSettings").isEmpty(), 20000));
        String sent = server.received("ThirdPartyAppSettings").get(0);
        assertTrue(sent, sent.contains("SUREFOX") && sent.contains("intranet"));
    }

    private void added(String packageName, boolean replacing) {
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName))
                .putExtra(Intent.EXTRA_REPLACING, replacing));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    @Test
    public void companionInstalledWhileSettingsAreKeptGetsThem() throws Exception {
        ReceiverRegistry.registerThirdPartySettings();
        List<Intent> toSureLock = listen("com.zallaren.surelockwear.COMMUNICATOR");
        List<Intent> toSureFox = listen("com.zallaren.surefox.COMMUNICATOR");
        List<Intent> status = listen("com.lordalia.thirdpartysettings");

        JobProcessor.pendingSettingsXml = "<SureLockSettings/>";
        JobProcessor.installAutomatically = true;
        added(KnownProducts.productPackages[0], true);
        assertTrue(toSureLock.isEmpty());

        added(KnownProducts.productPackages[0], false);
        assertEquals(1, toSureLock.size());
        assertEquals("apply_settings", toSureLock.get(0).getStringExtra("command"));
        assertEquals("<SureLockSettings/>", new String(Files.readAllBytes(
                new File(toSureLock.get(0).getStringExtra("settings_path")).toPath()), "UTF-8"));
        assertFalse(JobProcessor.installAutomatically);
        assertEquals(KnownProducts.productPackages[0] + ".TransparentActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, status.get(0).getIntExtra("message", -1));
        assertEquals(0, status.get(0).getIntExtra("productType", -1));
        assertTrue(AgentHost.await(() -> !server.received("DeviceInfo").isEmpty(), 10000));

        JobProcessor.pendingSettingsXml = "<SureFoxSettings/>";
        JobProcessor.installAutomatically = true;
        added(KnownProducts.productPackages[1], false);
        assertEquals(1, toSureFox.size());
        assertEquals(1, toSureLock.size());
    }
}
