package com.lordalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.EditText;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.lordalia.ui.AccountIDChange;
import com.lordalia.ui.ConfigureDeviceName;
import com.zallaren.common.ui.ImportExportSettings;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import host.AgentHost;
import host.ManagementServer;

/** The agent's settings screen, opened from MainFrm's settings button behind the agent password. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFrm2Test {
    private static ManagementServer server;
    private SettingsFrm2 screen;
    private SettingsFrm2.SettingsFragment page;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ManagementServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void openFromMainFrm() throws Exception {
        AgentHost.enrol(server);
        NixSettings.setNixPassword("Admin#123");
        Activity main = AgentHost.launch().get();
        main.findViewById(R.id.settingsButton).performClick();
        Dialog password = ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.password_edit)).setText("admin#123");
        password.findViewById(R.id.ok).performClick();
        assertEquals("Incorrect password", ShadowToast.getTextOfLatestToast());
        assertFalse(Flow.wasStarted(SettingsFrm2.class));

        main.findViewById(R.id.settingsButton).performClick();
        password = ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.password_edit)).setText("Admin#123");
        password.findViewById(R.id.ok).performClick();
        screen = Flow.open(SettingsFrm2.class);
        page = SettingsFrm2.getFragment();
    }

    private Dialog click(String key) {
        page.findPreference(key).performClick();
        AgentHost.pump(50);
        return ShadowDialog.getLatestDialog();
    }

    /** The service checkbox: the agent started by MainFrm is stopped (most edits need it stopped). */
    private void stopAgent() {
        assertEquals("true", NixSettings.getIsStarted());
        page.findPreference("serviceCheckBoxPreference").performClick();
        assertEquals("false", NixSettings.getIsStarted());
        assertFalse(((CheckBoxPreference) page.findPreference("serviceCheckBoxPreference")).isChecked());
    }

    private void changePassword(String old, String next) {
        Dialog dialog = click("changePassword");
        ((EditText) dialog.findViewById(R.id.oldPassword)).setText(old);
        ((EditText) dialog.findViewById(R.id.newPassword)).setText(next);
        ((EditText) dialog.findViewById(R.id.confirmPassword)).setText(next);
        dialog.findViewById(R.id.acceptbutton).performClick();
    }

    @Test
    public void agentPasswordNeedsTheOldOneAndWarnsWhenWeak() {
        changePassword("wrong", "Better#456");
        assertEquals("Incorrect password", ShadowToast.getTextOfLatestToast());
        assertEquals(NixSettings.hashSha512("Admin#123"), NixSettings.getNixPassword());

        changePassword("Admin#123", "weakpass");
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertEquals(NixSettings.hashSha512("Admin#123"), NixSettings.getNixPassword());
        warning.findViewById(R.id.accept_eula).performClick();
        assertEquals(NixSettings.hashSha512("weakpass"), NixSettings.getNixPassword());

        ShadowAlertDialog.reset();
        changePassword("weakpass", "Better#456");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(NixSettings.hashSha512("Better#456"), NixSettings.getNixPassword());
    }

    @Test
    public void serverPathDeviceIdAndPolling() {
        click("serverPath");
        assertEquals(screen.getString(R.string.warning), ShadowToast.getTextOfLatestToast());
        stopAgent();
        NixSettings.setDeviceId2("D1001");
        Dialog path = click("serverPath");
        EditText field = path.findViewById(R.id.dialogEditText);
        field.setText("");
        path.findViewById(R.id.acceptbutton).performClick();
        assertEquals("Server path cannot be empty", ShadowToast.getTextOfLatestToast());
        field.setText("mdm.example.test");
        path.findViewById(R.id.acceptbutton).performClick();
        assertEquals("mdm.example.test", NixSettings.getServer());
        assertEquals("", NixSettings.getDeviceId2());
        assertEquals("mdm.example.test", page.findPreference("serverPath").getSummary());

        Dialog polling = click("pollingPreference");
        polling.findViewById(R.id.perioodicPoll).performClick();
        ((EditText) polling.findViewById(R.id.perioodicPollet)).setText("30");
        polling.findViewById(R.id.acceptbutton).performClick();
        assertEquals(30, NixSettings.getPeriodicPolling());
        polling = click("pollingPreference");
        ((EditText) polling.findViewById(R.id.perioodicPollet)).setText("20000");
        polling.findViewById(R.id.acceptbutton).performClick();
        assertEquals(10080, NixSettings.getPeriodicPolling());
    }

    @Test
    public void entriesOpenTheirScreensAndToggles() throws Exception {
        stopAgent();
        click("deviceName");
        Intent rename = Flow.started(ConfigureDeviceName.class);
        assertTrue(rename.getBooleanExtra("RENAME", false));
        click("customerID");
        Flow.started(AccountIDChange.class);
        click("changeConnectionPreference");
        Flow.started(ConnectionSettings.class);
        click("mmImportExportPreference");
        Flow.started(ImportExportSettings.class);
        click("privacyPolicy");
        Flow.started(PrivacyPolicy.class);

        CheckBoxPreference inbox = page.findPreference("enablemailCheckBoxPreference");
        boolean on = inbox.isChecked();
        inbox.performClick();
        assertEquals(String.valueOf(!on), NixSettings.getInboxEnable());
        assertEquals(!on, inbox.isChecked());

        Preference version = page.findPreference("versionPreference");
        assertEquals(DeviceUtils.getAppVersionName(), version.getSummary());

        // the log switch starts the file log: a warning is written as a line with its level
        CheckBoxPreference log = page.findPreference("enableLogCheckBoxPreference");
        if (log.isChecked()) {
            log.performClick();
        }
        log.performClick();
        assertTrue(NixSettings.instance.isDisasterLog());
        java.nio.file.Path file = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "SureMDMWear_Log.txt").toPath();
        app.util.FileLogger.logWarning("disk almost full");
        String text = new String(java.nio.file.Files.readAllBytes(file));
        assertTrue(text, text.contains("\tWARN\tdisk almost full"));
        log.performClick();
        app.util.FileLogger.logWarning("disk full");
        assertFalse(new String(java.nio.file.Files.readAllBytes(file)).contains("disk full"));
    }

    @Test
    public void keepCpuOnHoldsAWakeLockWhileTheAgentRuns() {
        CheckBoxPreference keepCpu = page.findPreference("keepCpuOnCheckBoxPreference");
        keepCpu.performClick();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        keepCpu.performClick();
        assertFalse(lock.isHeld());
        keepCpu.performClick();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        stopAgent();
        AgentHost.pump(100);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void serviceToggleAndDeregister() {
        NixSettings.setDeviceId2("D1001");
        server.devices.put("D1001", "Robolectric Phone");
        stopAgent();
        CheckBoxPreference service = page.findPreference("serviceCheckBoxPreference");
        service.performClick();
        assertEquals("true", NixSettings.getIsStarted());
        assertTrue(service.isChecked());

        Dialog confirm = click("deregisterPreference");
        confirm.findViewById(R.id.acceptbutton).performClick();
        AgentHost.await(() -> NixSettings.getDeviceId2().isEmpty(), 10000);
        assertFalse(server.devices.containsKey("D1001"));
        assertEquals("false", NixSettings.getIsStarted());
    }
}
