package com.lordalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import app.device.ReceiverRegistry;
import host.AgentHost;
import host.ManagementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

/** What other apps may ask of the agent: the COMMUNICATOR intent API and the Wi-Fi binder. */
@RunWith(RobolectricTestRunner.class)
public class IntentApiTest {

    private final Application app = AgentHost.app();
    private final List<Intent> replies = new ArrayList<>();
    private ManagementServer server;

    @Before
    public void setUp() throws Exception {
        server = ManagementServer.start();
        AgentHost.enrol(server);
        NixService.setupHandler();
        ReceiverRegistry.registerCommunicator();
        IntentFilter filter = new IntentFilter("test.reply");
        filter.addAction("com.zallaren.nixdevicename.COMMUNICATOR");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Intent ask(String command, String password) {
        Intent intent = new Intent("com.nix.COMMUNICATOR").putExtra("uuid", "u1").putExtra("reply-to", "test.reply");
        if (command != null) {
            intent.putExtra("command", command);
        }
        if (password != null) {
            intent.putExtra("password", password);
        }
        return intent;
    }

    private Intent send(Intent intent) {
        replies.clear();
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return replies.isEmpty() ? null : replies.get(replies.size() - 1);
    }

    @Test
    public void deviceNameIsAnsweredWithoutPasswordAndAMissingCommandGetsNoAnswer() {
        NixSettings.setNixPassword("secret");
        NixSettings.setDeviceName("Robolectric Phone");
        Intent answer = send(ask("get_device_name", null));
        assertEquals("Robolectric Phone", answer.getStringExtra("Device_Name"));
        assertNull(send(ask(null, "secret")));
    }

    @Test
    public void aMessageIsSentOnlyForTheDevicesAccount() {
        NixSettings.setNixPassword("");
        Intent refused = send(ask("send_message", null).putExtra("subject", "Hi").putExtra("message", "Body"));
        assertEquals(1, refused.getIntExtra("result", -1));
        send(ask("send_message", null).putExtra("account_id", NixSettings.getCustomerId())
                .putExtra("subject", "Hi").putExtra("message", "Body"));
        assertTrue(AgentHost.await(() -> !server.received("ApplicationData").isEmpty(), 10000));
    }

    @Test
    public void settingsChangeIsRefusedOnAWrongPasswordAndDoneOnTheRightOne() {
        NixSettings.setNixPassword("secret");
        NixSettings.setDeviceName("Old Name");
        Intent refused = send(ask("change_nix_settings", "wrong").putExtra("setDeviceName", "New Name"));
        assertEquals(1, refused.getIntExtra("result", -1));
        assertEquals("u1", refused.getStringExtra("uuid"));
        assertEquals("Old Name", NixSettings.getDeviceName());

        Intent done = send(ask("change_nix_settings", "secret").putExtra("setDeviceName", "New Name")
                .putExtra("useSecureProtocol", "false"));
        assertEquals(0, done.getIntExtra("result", -1));
        assertEquals("New Name", NixSettings.getDeviceName());
        assertEquals(DeviceIdType.SETMANUALLY.getCode(), NixSettings.getSetDeviceNameType());
        assertEquals("http://", NixSettings.getHttpHeader());
    }

    @Test
    public void aSettingsFileIsImportedAndAMissingOneReportsFailure() throws Exception {
        NixSettings.setNixPassword("secret");
        File file = new File(app.getExternalFilesDir(null), "import.xml");
        try (FileWriter out = new FileWriter(file)) {
            out.write("<Settings><ShowMailBox>false</ShowMailBox></Settings>");
        }
        replies.clear();
        app.sendBroadcast(ask("apply_settings", "secret").putExtra("settings_path", file.getAbsolutePath() + ".missing"));
        assertTrue(AgentHost.await(() -> !replies.isEmpty(), 5000));
        assertEquals(1, replies.get(0).getIntExtra("result", -1));

        replies.clear();
        app.sendBroadcast(ask("apply_settings", "secret").putExtra("settings_path", file.getAbsolutePath()));
        assertTrue(AgentHost.await(() -> !replies.isEmpty(), 5000));
        assertEquals(0, replies.get(0).getIntExtra("result", -1));
        assertEquals("false", NixSettings.getInboxEnable());
        assertTrue(AgentHost.await(() -> shadowOf(app).getNextStoppedService() != null, 5000)); // restarted to apply them
    }

    @Test
    public void locationsAreQueuedForTheServerUpToAHundredLines() {
        NixSettings.setNixPassword("");
        send(ask("register_location", null).putExtra("locations", "12.9,77.5,1700000000000\n13.0,77.6,1700000060000"));
        assertTrue(AgentHost.await(() -> server.received("Location").size() == 2, 10000));
        assertTrue(server.received("Location").stream().anyMatch(m -> "1700000060000".equals(ManagementServer.value(m, "Time"))));

        StringBuilder tooMany = new StringBuilder();
        for (int i = 0; i < 101; i++) {
            tooMany.append("1,2,3\n");
        }
        assertEquals(1, send(ask("register_location", null).putExtra("locations", tooMany.toString())).getIntExtra("result", -1));
    }

    /** Calls the Wi-Fi binder as a bound client does: its interface token, then the argument. */
    private static void setWifiEnabled(IBinder binder, boolean enabled) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.lordalia.INixSureLockInterface");
        data.writeInt(enabled ? 1 : 0);
        binder.transact(IBinder.FIRST_CALL_TRANSACTION + 6, data, reply, 0);
        reply.readException();
        data.recycle();
        reply.recycle();
    }

    private void installSignedPackage(String packageName, int uid, String certificateHex) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[]{new Signature(certificateHex)};
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setNameForUid(uid, packageName);
    }

    @Test
    public void wifiBinderServesCallersSignedLikeTheAgentAndRefusesOthers() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("c0ffee")};
        installSignedPackage("com.example.sibling", 10101, "c0ffee");
        installSignedPackage("com.example.stranger", 10202, "bad0");
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        IBinder binder = Robolectric.setupService(WifiService.class).onBind(new Intent());

        ShadowBinder.setCallingUid(10202);
        setWifiEnabled(binder, false);
        assertTrue(wifi.isWifiEnabled());

        ShadowBinder.setCallingUid(10101);
        setWifiEnabled(binder, false);
        assertFalse(wifi.isWifiEnabled());
        ShadowBinder.reset();
    }
}
