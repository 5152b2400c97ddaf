package com.lordalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import app.device.ReceiverRegistry;
import app.jobs2.NixDatabaseHelper;
import host.AgentHost;
import host.ManagementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Companion and sibling apps talking to the agent, alarms of delayed jobs, package changes. */
@RunWith(RobolectricTestRunner.class)
public class CompanionReceiversTest {

    private final Application app = AgentHost.app();
    private ManagementServer server;

    @Before
    public void setUp() throws Exception {
        server = ManagementServer.start();
        AgentHost.enrol(server);
        NixService.setupHandler();
        // the registry keeps receivers registered with an earlier test's application
        if (NixService.dbHelper == null) {
            NixService.dbHelper = new NixDatabaseHelper(app);
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Intent> listen(String... actions) {
        final List<Intent> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        return heard;
    }

    private boolean acked(String jobId, String status) {
        return server.received("JobAck").stream().anyMatch(m -> jobId.equals(ManagementServer.value(m, "JobID"))
                && status.equals(ManagementServer.value(m, "Status")));
    }

    @Test
    public void companionRepliesReachTheirListeners() {
        AtomicReference<String> heard = new AtomicReference<>();
        AppMessageReceiver.registerListener((uuid, result, errMsg, xml) -> heard.set(uuid + "|" + result + "|" + errMsg + "|" + xml));
        ReceiverRegistry.registerAppMessage();
        send(new Intent("com.lordalia.AppMessageReceiver").putExtra("uuid", "u7").putExtra("result", 1)
                .putExtra("err_msg", "Denied").putExtra("xml", "<x/>"));
        assertTrue(AgentHost.await(() -> "u7|1|Denied|<x/>".equals(heard.get()), 3000));
        send(new Intent("com.lordalia.AppMessageReceiver").putExtra("uuid", "u8").putExtra("result", 0)
                .putExtra("err_msg", "ignored"));
        assertTrue(AgentHost.await(() -> "u8|0|null|null".equals(heard.get()), 3000));
    }

    @Test
    public void handshakeAppliesTheCompanionJobOrRefusesIt() {
        List<Intent> toSureLock = listen("com.zallaren.surelockwear.COMMUNICATOR");
        ReceiverRegistry.registerMdmHandshake();
        Intent handshake = new Intent("com.nix.mdmHandshake").putExtra(app.getString(R.string.handshakeStatus), "false")
                .putExtra("jobType", "SureLock Settings").putExtra("guid", "g1").putExtra("jobId", "J3").putExtra("jobQueueId", "Q3");
        send(new Intent(handshake));
        assertTrue(AgentHost.await(() -> acked("J3", "Failed"), 10000));
        assertTrue(AgentHost.await(() -> server.received("Log").stream().anyMatch(m -> m.contains("Cannot apply SureLock settings")), 5000));

        JobProcessor.pendingSettingsXml = "<Settings/>";
        send(new Intent(handshake).putExtra(app.getString(R.string.handshakeStatus), "true").putExtra("jobId", "J4").putExtra("jobQueueId", "Q4"));
        assertEquals(1, toSureLock.size());
        assertEquals("apply_settings", toSureLock.get(0).getStringExtra("command"));
        assertEquals("g1", toSureLock.get(0).getStringExtra("uuid"));
        assertTrue(AgentHost.await(() -> acked("J4", "Success"), 10000));

        Intent noGuid = new Intent(handshake).putExtra(app.getString(R.string.handshakeStatus), "true");
        noGuid.removeExtra("guid");
        JobProcessor.pendingSettingsXml = "<Settings/>";
        send(noGuid);
        assertEquals(1, toSureLock.size());
    }

    @Test
    public void delayedJobAlarmAcknowledgesTheJobAndForgetsIt() {
        SQLiteDatabase db = NixService.dbHelper.getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("jobid", "J9");
        long id = db.insert("delayjob", null, row);
        send(new Intent(app, DelayJobAlarmReceiver.class).putExtra("JobId", "J9").putExtra("JobQueueId", "Q9"));
        assertEquals(1, rows(db));
        send(new Intent(app, DelayJobAlarmReceiver.class).putExtra("Id", id).putExtra("JobId", "J9").putExtra("JobQueueId", "Q9"));
        assertEquals(0, rows(db));
        assertTrue(AgentHost.await(() -> acked("J9", "Success"), 10000));
    }

    private static long rows(SQLiteDatabase db) {
        return android.database.DatabaseUtils.queryNumEntries(db, "delayjob");
    }

    @Test
    public void siblingCommandsAreAnsweredOnTheirSendToAction() throws Exception {
        List<Intent> replies = listen("test.reply");
        ReceiverRegistry.registerNixCommand();
        Intent command = new Intent("com.zallaren.suremdm.NixCommand").putExtra("sent-by", "com.zallaren.surelockwear")
                .putExtra("uuid", "u3").putExtra("send-to", "test.reply");
        send(new Intent(command).putExtra("command", "force_knox"));
        assertEquals(1, replies.get(0).getIntExtra("result", -1));
        assertTrue(NixSettings.isForceEnableKnox());
        send(new Intent(command).putExtra("command", "knox_status"));
        assertEquals(0, replies.get(1).getIntExtra("result", -1));
        Intent anonymous = new Intent(command).putExtra("command", "knox_status");
        anonymous.removeExtra("sent-by");
        send(anonymous);
        assertEquals(2, replies.size());

        // an app not signed with the agent's key is not heard
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new android.content.pm.ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(app.getPackageManager()).installPackage(other);
        app.createPackageContext(other.packageName, 0).sendBroadcast(new Intent(command).putExtra("command", "knox_status"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, replies.size());
    }

    @Test
    public void installedAndRemovedPackagesAreLoggedToTheServer() {
        NixSettings.setStarted("true");
        PackageInfo tool = new PackageInfo();
        tool.packageName = "com.example.tool";
        tool.versionName = "2.1";
        tool.firstInstallTime = System.currentTimeMillis();
        tool.applicationInfo = new android.content.pm.ApplicationInfo();
        tool.applicationInfo.packageName = tool.packageName;
        shadowOf(app.getPackageManager()).installPackage(tool);
        ReceiverRegistry.registerPackageChange();
        send(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.tool")).putExtra(Intent.EXTRA_REPLACING, true));
        send(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.tool")));
        assertTrue(AgentHost.await(() -> logged("v2.1(package:com.example.tool) installed on device"), 10000));
        send(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.tool")).putExtra(Intent.EXTRA_DATA_REMOVED, true));
        assertTrue(AgentHost.await(() -> logged("package:com.example.tool is uninstalled from device"), 10000));
        assertEquals(2, server.received("Log").stream().filter(m -> m.contains("com.example.tool")).count());
    }

    private boolean logged(String text) {
        return server.received("Log").stream().anyMatch(m -> m.contains(text));
    }

    @Test
    public void wifiStateChangesReachTheNetworkListeners() {
        AtomicReference<Integer> calls = new AtomicReference<>(0);
        WifiBroadCastReceiver.NetworkChangeListener listener = () -> calls.set(calls.get() + 1);
        WifiBroadCastReceiver.registerListener(listener);
        ReceiverRegistry.registerWifi();
        send(new Intent("android.net.wifi.WIFI_STATE_CHANGED"));
        WifiBroadCastReceiver.unregisterListener(listener);
        send(new Intent("android.net.wifi.WIFI_STATE_CHANGED"));
        assertEquals(Integer.valueOf(1), calls.get());
    }
}
