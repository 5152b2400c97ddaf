package com.lordalia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.lordalia.Flow;
import com.lordalia.MainFrm;
import com.lordalia.NixSettings;
import com.lordalia.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.util.PbeCipher;
import host.AgentHost;
import host.ManagementServer;

/** First run: permission checklist, then the welcome screen, server path, password and device name against the stand-in server. */
// https to the loopback stand-ins: the JDK's TLS, not Robolectric's Conscrypt provider
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    private static ManagementServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ManagementServer.startHttps();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void checklistEnablesContinueOnceThePermissionsAreGranted() throws Exception {
        AgentHost.launch();
        PermissionChecklist checklist = Flow.open(PermissionChecklist.class);
        assertFalse(checklist.findViewById(R.id.continueButton).isEnabled());

        // the runtime row: its prompt, answered in the system dialog
        checklist.findViewById(R.id.runtimepermission).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.accept_eula).performClick();
        assertEquals(PermissionChecklist.requiredPermissions.length, shadowOf(checklist).getLastRequestedPermission().requestedPermissions.length);
        shadowOf(AgentHost.app()).grantPermissions(PermissionChecklist.requiredPermissions);
        checklist.onResume();
        assertFalse(checklist.findViewById(R.id.continueButton).isEnabled());
        // the query-all-apps row is accepted on its own dialog
        checklist.findViewById(R.id.queryAllAppsPermission).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.accept_eula).performClick();
        assertTrue(NixSettings.isQueryAllApps());
        assertTrue(checklist.findViewById(R.id.continueButton).isEnabled());
        assertFalse(NixSettings.isAppLaunchedFirstTime());
        checklist.findViewById(R.id.continueButton).performClick();
        Flow.started(MainFrm.class);
    }

    @Test
    public void welcomeServerPathPasswordAndDeviceName() throws Exception {
        shadowOf(AgentHost.app()).grantPermissions(PermissionChecklist.requiredPermissions);
        NixSettings.setAppLaunchedFirstTime(false);
        NixSettings.setQueryAllApps(true);
        server.authType = 1;
        server.authPassword = "Enrol#2024";
        AgentHost.launch();

        WelcomeActivity welcome = Flow.open(WelcomeActivity.class);
        welcome.onSaveCustIDButtonClick(null);
        assertFalse(Flow.wasStarted(ConfigureServerPath.class));
        ((EditText) welcome.findViewById(R.id.editTextCustID)).setText("7654321");
        welcome.onSaveCustIDButtonClick(null);
        assertEquals("7654321", NixSettings.getCustomerId());
        assertEquals("https://", NixSettings.getHttpHeader());

        ConfigureServerPath path = Flow.open(ConfigureServerPath.class);
        EditText field = path.findViewById(R.id.serverPath);
        TextView result = path.findViewById(R.id.ServerPathResult);
        field.setText("127.0.0.1:1");
        path.setServerPath(null);
        AgentHost.await(() -> result.getText().length() > 0, 10000);
        assertEquals(path.getString(R.string.serverPathFailure), result.getText().toString());
        field.setText(server.host());
        path.setServerPath(null);
        AgentHost.await(() -> path.getString(R.string.serverPathSuccess).equals(result.getText().toString()), 10000);
        path.setServerPath(null);
        assertEquals(server.host(), NixSettings.getServer());

        DeviceAuthentication auth = Flow.open(DeviceAuthentication.class);
        EditText password = auth.findViewById(R.id.enterPassword);
        password.setText("enrol#2024");
        auth.authenticateButtonClick(null);
        AgentHost.await(() -> "Invalid Password".equals(ShadowToast.getTextOfLatestToast()), 10000);
        password.setText("Enrol#2024");
        auth.authenticateButtonClick(null);
        ConfigureDeviceName name = Flow.open(ConfigureDeviceName.class);

        EditText nameField = name.findViewById(R.id.deviceName);
        nameField.setText("");
        name.setDeviceName(null);
        assertEquals("Enter Device Name", ShadowToast.getTextOfLatestToast());
        nameField.setText("Lobby Watch");
        name.setDeviceName(null);
        assertEquals("Lobby Watch", NixSettings.getDeviceName());
        assertEquals(3, NixSettings.getSetupComplete());
    }

    @Test
    public void aPlainHttpServerPathKeepsItsScheme() throws Exception {
        ManagementServer plain = ManagementServer.start();
        try {
            ConfigureServerPath path = Robolectric.buildActivity(ConfigureServerPath.class).setup().get();
            TextView result = path.findViewById(R.id.ServerPathResult);
            ((EditText) path.findViewById(R.id.serverPath)).setText("HTTP://" + plain.host());
            path.setServerPath(null);
            AgentHost.await(() -> path.getString(R.string.serverPathSuccess).equals(result.getText().toString()), 10000);
            path.setServerPath(null);
            assertEquals(plain.host(), NixSettings.getServer());
            assertEquals("http://", NixSettings.getHttpHeader());
        } finally {
            plain.stop();
        }
    }

    @Test
    public void scannedQrCodeEnrolsTheDevice() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.onActivityResult(49374, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "not a code"));
        assertEquals("Incorrect QR code", ShadowToast.getTextOfLatestToast());

        String code = PbeCipher.encrypt("{\"CustomerId\":\"3333333\",\"ServerPath\":\"" + server.host()
                + "\",\"Password\":\"\",\"DeviceNameType\":\"UseSystemGenerated\",\"isHttps\":true}");
        welcome.onActivityResult(49374, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        assertEquals("3333333", NixSettings.getCustomerId());
        assertEquals(server.host(), NixSettings.getServer());
        assertEquals("ClientXXX", NixSettings.getDeviceName());
        assertEquals(3, NixSettings.getSetupComplete());
        AgentHost.await(() -> !server.received("Admission").isEmpty(), 10000);
    }
}
