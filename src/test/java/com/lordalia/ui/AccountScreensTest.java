package com.lordalia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.lordalia.DeviceUtils;
import com.lordalia.Flow;
import com.lordalia.NixService;
import com.lordalia.NixSettings;
import com.lordalia.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import host.AgentHost;
import host.ManagementServer;

/** Screens opened from settings or by the agent: account ID, device rename, usage access, the watch keyboard. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    private static ManagementServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ManagementServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void newAccountIdClearsTheDeviceId() {
        NixSettings.setCustomerId("1111111");
        NixSettings.setDeviceId2("D1001");
        AccountIDChange screen = Robolectric.buildActivity(AccountIDChange.class).setup().get();
        EditText field = screen.findViewById(R.id.editTextCustID);
        assertEquals("1111111", field.getText().toString());
        field.setText("");
        screen.findViewById(R.id.registerAccID).performClick();
        assertEquals("1111111", NixSettings.getCustomerId());
        field.setText("2222222");
        screen.findViewById(R.id.registerAccID).performClick();
        assertEquals("2222222", NixSettings.getCustomerId());
        assertEquals("", NixSettings.getDeviceId2());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void renameFromSettingsTellsTheServer() {
        AgentHost.enrol(server);
        NixService.setupHandler();
        NixSettings.setSetDeviceNameType(com.lordalia.DeviceIdType.SETMANUALLY.getCode());
        Intent rename = new Intent(AgentHost.app(), ConfigureDeviceName.class).putExtra("RENAME", true).putExtra("THROUGHSETTINGS", true);
        ConfigureDeviceName screen = Robolectric.buildActivity(ConfigureDeviceName.class, rename).setup().get();
        EditText name = screen.findViewById(R.id.deviceName);
        assertEquals("Robolectric Phone", name.getText().toString());
        name.setText("Front Desk");
        screen.setDeviceName(null);
        assertEquals("Front Desk", NixSettings.getDeviceName());
        AgentHost.await(() -> !server.received("DeviceName").isEmpty(), 10000);
        assertTrue(server.received("DeviceName").get(0).contains("Front Desk"));
    }

    @Test
    public void usageAccessScreenOpensTheSystemSetting() throws Exception {
        AgentHost.enrol(server);
        AgentHost.launch();
        AppOpsManager appOps = (AppOpsManager) AgentHost.app().getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, AgentHost.app().getApplicationInfo().uid,
                AgentHost.app().getPackageName(), AppOpsManager.MODE_IGNORED);
        DeviceUtils.checkUsageAccess();
        EnableUsageAccessActivity screen = Flow.open(EnableUsageAccessActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Flow.startedAction(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        screen.onWindowFocusChanged(true);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void watchKeyboardReturnsTheTypedText() {
        Intent ask = new Intent(AgentHost.app(), KeyBoardAct.class).putExtra("NUMBERS", "1234567890").putExtra("ETHINT", "Password");
        KeyBoardAct keyboard = Robolectric.buildActivity(KeyBoardAct.class, ask).setup().get();
        ViewGroup keys = keyboard.findViewById(R.id.scroll);
        for (String digit : new String[] {"4", "2"}) {
            for (int i = 0; i < keys.getChildCount(); i++) {
                Button key = (Button) keys.getChildAt(i);
                if (key.getText().toString().equals(digit)) {
                    key.performClick();
                }
            }
        }
        keyboard.findViewById(R.id.send).performClick();
        assertEquals(2, shadowOf(keyboard).getResultCode());
        assertEquals("42", shadowOf(keyboard).getResultIntent().getStringExtra("KEYBOARDMSG"));
    }
}
