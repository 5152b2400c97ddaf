package com.zallaren.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;

import app.util.AdminLoginReportTask;

import com.zallaren.common.tool.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import host.AgentHost;
import res.StringIds;
import res.ViewIds;

/** Admin login security: block options, block time, failed-login threshold, daily report. */
@RunWith(RobolectricTestRunner.class)
public class AdminLoginSecurityTest {

    private static AdminLoginSecurity.LoginSecurityFragment open() {
        Robolectric.buildActivity(AdminLoginSecurity.class).setup();
        return AdminLoginSecurity.getCurrentFragment();
    }

    /** Clicks "block login for some time" and answers its dialog with a value and a unit. */
    private static void blockFor(AdminLoginSecurity.LoginSecurityFragment fragment, String value, int unitId) {
        CheckBoxPreference pref = fragment.findPreference("blockLoginForSomeTime");
        if (pref.isChecked()) {
            pref.setChecked(false);
        }
        pref.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(ViewIds.timeValueInput)).setText(value);
        ((RadioGroup) dialog.findViewById(ViewIds.unitSelector)).check(unitId);
        dialog.findViewById(ViewIds.okButton).performClick();
    }

    @Test
    public void blockOptionsAndBlockTime() {
        AdminLoginSecurity.LoginSecurityFragment fragment = open();
        CheckBoxPreference security = fragment.findPreference("adminLoginSecurity");
        EditTextPreference threshold = fragment.findPreference("loginThreshold");
        security.performClick();
        // unlicensed (trial) agent: the licence gate keeps the feature off
        assertFalse(SettingsStore.isAdminLoginSecurity());
        assertEquals(AgentHost.app().getString(StringIds.loginSecurityDisabledSummary), threshold.getSummary().toString());

        // the threshold and "until message" need a block option
        CheckBoxPreference untilReboot = fragment.findPreference("blockLoginUntilReboot");
        untilReboot.performClick();
        assertTrue(ImportExportSettings.settingsManager.isBlockLoginTillReboot());
        assertTrue(threshold.isEnabled());
        assertEquals("Threshold value is 3", threshold.getSummary().toString());
        untilReboot.performClick();
        assertFalse(ImportExportSettings.settingsManager.isBlockLoginTillReboot());
        assertFalse(threshold.isEnabled());
        assertFalse(fragment.findPreference("blockLoginUntilMessage").isEnabled());

        blockFor(fragment, "2", ViewIds.hoursOption);
        assertTrue(SettingsStore.isBlockLoginForSpecifiedTime());
        assertTrue(threshold.isEnabled());
        assertEquals(120, SettingsStore.getLoginBlockTime());
        blockFor(fragment, "45", ViewIds.minutesOption);
        assertEquals(45, SettingsStore.getLoginBlockTime());
        // 26 hours is over the 1500-minute limit: refused, the stored time stays
        blockFor(fragment, "26", ViewIds.hoursOption);
        assertEquals("Value cannot be greater than 1500", ShadowToast.getTextOfLatestToast());
        assertEquals(45, SettingsStore.getLoginBlockTime());
    }

    @Test
    public void failedLoginThresholdRange() {
        AdminLoginSecurity.LoginSecurityFragment fragment = open();
        EditTextPreference threshold = fragment.findPreference("loginThreshold");
        assertTrue(threshold.callChangeListener("5"));
        assertEquals(5, SettingsStore.getLoginThreshold());
        assertTrue(threshold.callChangeListener("1000"));
        assertEquals(1000, SettingsStore.getLoginThreshold());
        for (String refused : new String[] {"0", "1001", "12345", ""}) {
            assertFalse(refused, threshold.callChangeListener(refused));
        }
        assertEquals(1000, SettingsStore.getLoginThreshold());
        assertEquals("1000", threshold.getText());
    }

    @Test
    public void dailyReportSendsLoginSummary() throws Exception {
        SettingsStore.setFailedLoginCountPerDay(4);
        AdminLoginSecurity.LoginSecurityFragment fragment = open();
        ((CheckBoxPreference) fragment.findPreference("dailyReport")).performClick();
        assertTrue(SettingsStore.isAdminLoginSecurityDailyReport());
        // enabling starts the day's counts from zero
        assertEquals(0, SettingsStore.getFailedLoginCountPerDay());

        Field scheduled = AdminLoginReportTask.class.getDeclaredField("task");
        scheduled.setAccessible(true);
        AdminLoginReportTask task = (AdminLoginReportTask) scheduled.get(null);
        task.run();
        assertEquals("No login attempt performed on SureLock", lastReport().getStringExtra("message"));

        SettingsStore.setFailedLoginCountPerDay(2);
        SettingsStore.setSuccessfulLoginCountPerDay(5);
        task.run();
        Intent report = lastReport();
        assertEquals("Daily Login Summary", report.getStringExtra("subject"));
        assertEquals("Successful login attempts : 5\nFailed login attempts : 2", report.getStringExtra("message"));
        assertEquals(0, SettingsStore.getFailedLoginCountPerDay());
        assertEquals(0, SettingsStore.getSuccessfulLoginCountPerDay());
    }

    private static Intent lastReport() {
        List<Intent> sent = shadowOf(AgentHost.app()).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.zallaren.suremdm.NixCommand", last.getAction());
        return last;
    }
}
