package com.lordalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import host.AgentHost;

/** Scheduled reboot: the screen's time and weekdays become weekly alarms; the receiver reboots at that time only. */
@RunWith(RobolectricTestRunner.class)
public class ScheduledRebootTest {

    private static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || text.equals(String.valueOf(((Button) root).getText())))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<ShadowAlarmManager.ScheduledAlarm> rebootAlarms(ShadowAlarmManager alarms) {
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            android.content.ComponentName target = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent().getComponent();
            if (target != null && ScheduledRebootReceiver.class.getName().equals(target.getClassName())) {
                found.add(alarm);
            }
        }
        return found;
    }

    @Test
    @SuppressWarnings("deprecation")
    public void timeAndWeekdaysSetWeeklyAlarms() {
        NixSettings.instance.setScheduledRebootEnabled(false);
        NixSettings.instance.setScheduledRebootDays("MONDAY,FRIDAY");
        ScheduledRebootSettings screen = Robolectric.buildActivity(ScheduledRebootSettings.class).setup().windowFocusChanged(true).get();
        ScheduledRebootSettings.ScheduledRebootFragment page = ScheduledRebootSettings.getFragment();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) screen.getSystemService(Context.ALARM_SERVICE));

        page.findPreference("enableScheduledReboot").performClick();
        assertTrue(NixSettings.instance.isScheduledRebootEnabled());
        page.findPreference("changeScheduledRebootTime").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TimePicker picker = find(dialog.getWindow().getDecorView(), TimePicker.class, null);
        picker.setCurrentHour(7);
        picker.setCurrentMinute(5);
        find(dialog.getWindow().getDecorView(), Button.class, screen.getString(android.R.string.ok)).performClick();
        assertEquals(705, NixSettings.instance.getScheduledRebootTime());
        page.findPreference("wednesday").performClick();
        page.findPreference("friday").performClick();
        assertEquals("MONDAY,WEDNESDAY", NixSettings.instance.getScheduledRebootDays());

        List<Integer> days = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : rebootAlarms(alarms)) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
            assertEquals(5, at.get(Calendar.MINUTE));
            assertEquals(7 * 86400000L, alarm.getIntervalMs());
            assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() - 60000);
            days.add(at.get(Calendar.DAY_OF_WEEK));
        }
        assertEquals(2, days.size());
        assertTrue(days.contains(Calendar.MONDAY) && days.contains(Calendar.WEDNESDAY));

        page.findPreference("enableScheduledReboot").performClick();
        assertFalse(NixSettings.instance.isScheduledRebootEnabled());
        assertTrue(rebootAlarms(alarms).isEmpty());
    }

    /** Robolectric's DevicePolicyManager shadow, recording the reboot the device owner asks for. */
    @Implements(DevicePolicyManager.class)
    public static class RebootRecordingShadow extends ShadowDevicePolicyManager {
        static ComponentName rebootedBy;

        @Implementation
        protected void reboot(ComponentName admin) {
            rebootedBy = admin;
        }
    }

    @Test
    @Config(shadows = RebootRecordingShadow.class)
    public void receiverRebootsOnlyAtTheScheduledMinute() throws Exception {
        DevicePolicyManager dpm = (DevicePolicyManager) AgentHost.app().getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(AgentHost.app(), NixDeviceAdmin.class);
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setDeviceOwner(admin);
        NixApplication.resolveServiceProvider(AgentHost.app(), true);
        RebootRecordingShadow.rebootedBy = null;
        if (Calendar.getInstance().get(Calendar.SECOND) > 55) {
            Thread.sleep(6000);
        }
        Calendar now = Calendar.getInstance();
        int time = now.get(Calendar.HOUR_OF_DAY) * 100 + now.get(Calendar.MINUTE);
        NixSettings.instance.setScheduledRebootEnabled(true);
        NixSettings.instance.setScheduledRebootTime((time + 2) % 2400);
        new ScheduledRebootReceiver().onReceive(AgentHost.app(), new Intent());
        assertNull(RebootRecordingShadow.rebootedBy);

        NixSettings.instance.setScheduledRebootTime(time);
        new ScheduledRebootReceiver().onReceive(AgentHost.app(), new Intent());
        assertNull(RebootRecordingShadow.rebootedBy);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(admin, RebootRecordingShadow.rebootedBy);
    }
}
