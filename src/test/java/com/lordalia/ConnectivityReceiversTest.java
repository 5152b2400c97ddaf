package com.lordalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import app.device.ReceiverRegistry;
import host.AgentHost;
import host.ManagementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** Connectivity, storage, upgrade and watchdog broadcasts as the system sends them. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityReceiversTest {

    private final Application app = AgentHost.app();
    private ConnectivityManager connectivity;
    private ManagementServer server;

    @Before
    public void setUp() throws Exception {
        server = ManagementServer.start();
        AgentHost.enrol(server);
        NixService.setupHandler();
        connectivity = app.getSystemService(ConnectivityManager.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void forgetStartedServices() {
        while (shadowOf(app).getNextStartedService() != null) {
            // drop what the application's start requested
        }
    }

    /** type -1: no network. */
    private void network(int type) {
        shadowOf(connectivity).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void connectivityChanged(int type) {
        network(type);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void offlineAndOnlineReachTheServiceAndTheConnectionTypePolicyStopsAndStartsTheAgent() {
        NixSettings.setConnectionType(1); // Wi-Fi only
        NixService.isNixStarted = true;
        connectivityChanged(-1);
        assertTrue(NixService.handler.hasMessages(41));
        assertFalse(NixService.handler.hasMessages(42));
        assertTrue(NixService.isNixStarted);

        connectivityChanged(ConnectivityManager.TYPE_MOBILE);
        assertTrue(NixService.handler.hasMessages(42));
        assertTrue(NixService.handler.hasMessages(37));
        assertFalse(NixService.isNixStarted);

        connectivityChanged(ConnectivityManager.TYPE_WIFI);
        assertTrue(NixService.isNixStarted);
    }

    @Test
    public void aWifiWeakerThanTheMinimumSecurityIsDroppedForACompliantOne() throws Exception {
        NixSettings.putIntSetting("minimumWifiSecurity", 3); // WPA, as a settings import stores it
        NixSettings.setStarted("true");
        WifiManager wifi = app.getSystemService(WifiManager.class);
        WifiConfiguration open = new WifiConfiguration();
        open.SSID = "\"Cafe\"";
        open.priority = 5;
        WifiConfiguration wpa = new WifiConfiguration();
        wpa.SSID = "\"Office\"";
        wpa.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        int openId = wifi.addNetwork(open);
        int wpaId = wifi.addNetwork(wpa);
        WifiInfo current = ShadowWifiInfo.newInstance();
        shadowOf(current).setSSID("Cafe");
        shadowOf(current).setNetworkId(openId);
        shadowOf(wifi).setConnectionInfo(current);

        connectivityChanged(ConnectivityManager.TYPE_WIFI);
        assertTrue(AgentHost.await(() -> shadowOf(wifi).getLastEnabledNetwork() != null, 6000));
        assertFalse(shadowOf(wifi).isNetworkEnabled(openId));
        assertEquals(Integer.valueOf(wpaId), shadowOf(wifi).getLastEnabledNetwork().first);
        assertEquals("\"Cafe\"", NixSettings.getLastConnectedNetwork());
    }

    /** Robolectric drops the data scheme of manifest filters, so these system broadcasts name their receiver. */
    private Intent mounted() {
        return new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")).setClass(app, SDCardMountReciver.class);
    }

    private Intent replaced(String packageName) {
        return new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + packageName)).setClass(app, OnUpgradeReciever.class);
    }

    @Test
    public void sdCardMountRunsThePendingImportUnlessASetUpDeviceIsOffline() {
        NixService service = Robolectric.setupService(NixService.class);
        NixSettings.setSetupComplete(3);
        service.deferredStart = true;
        network(-1);
        app.sendBroadcast(mounted());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.deferredStart);

        network(ConnectivityManager.TYPE_WIFI);
        app.sendBroadcast(mounted());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.deferredStart);
    }

    @Test
    public void settingsFileOnStorageWaitsAtTheAgentsStartForTheCard() throws Exception {
        NixSettings.setDeviceName("Staged");
        Files.write(new File(Environment.getExternalStorageDirectory(), "NixSettings.xml").toPath(),
                NixSettings.instance.getSettingsData().getBytes(StandardCharsets.UTF_8));
        NixSettings.setDeviceName("Changed");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        AgentHost.launch();
        AgentHost.pump(1000);
        assertEquals("Changed", NixSettings.getDeviceName());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        network(ConnectivityManager.TYPE_WIFI);
        app.sendBroadcast(mounted());
        assertTrue(AgentHost.await(() -> "Staged".equals(NixSettings.getDeviceName()), 15000));
    }

    @Test
    public void ownUpgradeRestartsTheServiceAndAcknowledgesThePendingSelfUpdate() throws Exception {
        NixSettings.setNixUpdate("J7,Q7");
        app.sendBroadcast(replaced("com.example.other"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("J7,Q7", NixSettings.getNixUpdate());
        forgetStartedServices();

        app.sendBroadcast(replaced(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent restarted = shadowOf(app).getNextStartedService();
        assertEquals(NixService.class.getName(), restarted.getComponent().getClassName());
        assertEquals("", NixSettings.getNixUpdate());
        assertTrue(AgentHost.await(() -> !server.received("JobAck").isEmpty(), 10000));
        assertEquals("J7", ManagementServer.value(server.received("JobAck").get(0), "JobID"));
        assertTrue(AgentHost.await(() -> server.received("Log").stream()
                .anyMatch(m -> m.contains("Installation successfull")), 10000));
    }

    @Test
    public void watchdogsRestartADeadLongPollAndSendDeviceInfo() {
        NixService.longPollTask = null;
        forgetStartedServices();
        ReceiverRegistry.registerWakeAlarm();
        app.sendBroadcast(new Intent("com.nix.WakeAlarm"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NixService.class.getName(), started.getComponent().getClassName());

        NixSettings.setLastDeviceInfoSent(0);
        NixSettings.setStarted("false");
        app.sendBroadcast(new Intent(app, ScheduledDeviceInfoReciever.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, NixSettings.getLastDeviceInfoSent());

        NixSettings.setStarted("true");
        app.sendBroadcast(new Intent(app, ScheduledDeviceInfoReciever.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(NixSettings.getLastDeviceInfoSent() > 0);
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());

        // with the poll alive the check is armed again all the same
        NixService.isNixStarted = true;
        NixService.startLongPoll();
        assertTrue(AgentHost.await(() -> NixService.longPollTask.getPollThread() != null
                && NixService.longPollTask.getPollThread().isAlive(), 5000));
        ScheduledDeviceInfoReciever.cancelAlarm();
        app.sendBroadcast(new Intent(app, ScheduledDeviceInfoReciever.class));
        shadowOf(Looper.getMainLooper()).idle();
        NixService.stopPolling();
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream().anyMatch(alarm -> alarm.operation != null &&
                new ComponentName(app, ScheduledDeviceInfoReciever.class).equals(shadowOf(alarm.operation).getSavedIntent().getComponent())));
    }
}
