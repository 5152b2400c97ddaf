package com.zallaren.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RadioButton;
import android.widget.TimePicker;

import com.zallaren.common.tool.ScheduledRestartReceiver;
import com.zallaren.common.tool.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import host.AgentHost;
import res.ViewIds;

/** Scheduled app restart: the screen sets weekly or interval alarms, the receiver restarts the app. */
@RunWith(RobolectricTestRunner.class)
public class ScheduledRestartTest {

    /** The alarms set for the scheduled-restart receiver. */
    private static List<ScheduledAlarm> alarms() {
        List<ScheduledAlarm> mine = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) AgentHost.app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            ComponentName target = shadowOf(alarm.operation).getSavedIntent().getComponent();
            if (target != null && target.getClassName().equals(ScheduledRestartReceiver.class.getName())) {
                mine.add(alarm);
            }
        }
        return mine;
    }

    /** Picks a mode and a time in the screen's time dialog and presses OK. */
    private static void chooseTime(ScheduledRestartSettings screen, int radioId, int hour, int minute) {
        ScheduledRestartSettings.currentFragment().changeTimePreference.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(radioId)).setChecked(true);
        TimePicker picker = dialog.findViewById(ViewIds.timePicker);
        picker.setHour(hour);
        picker.setMinute(minute);
        dialog.findViewById(ViewIds.okButton).performClick();
        AgentHost.pump(50);
    }

    @Test
    public void weeklyAndIntervalRestartsSetAlarms() {
        SettingsStore settings = ImportExportSettings.settingsManager;
        ScheduledRestartSettings screen = Robolectric.buildActivity(ScheduledRestartSettings.class).setup().get();
        ScheduledRestartSettings.ScheduledRestartFragment fragment = ScheduledRestartSettings.currentFragment();
        fragment.enableCheckBox.performClick();
        assertTrue(settings.isScheduledRestartApp());

        // weekly: 08:30 on every stored day (all seven by default), each alarm a week apart
        chooseTime(screen, ViewIds.timeRadioButton, 8, 30);
        assertEquals(1, settings.getScheduledRestartAppIntervalType());
        assertEquals(830, settings.getScheduledRestartAppStartTime());
        assertEquals(7, alarms().size());
        for (ScheduledAlarm alarm : alarms()) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
            assertEquals(30, at.get(Calendar.MINUTE));
            assertEquals(7 * 86400000L, alarm.getIntervalMs());
            assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        }
        assertTrue(fragment.changeTimePreference.getSummary().toString().startsWith("Restarts app at 08:30 on \nSUN MON"));
        screen.onWindowFocusChanged(true); // back from the dialog
        fragment.mondayCheckBox.performClick(); // untick, then tick again
        assertEquals(6, alarms().size());
        screen.onWindowFocusChanged(true);
        assertFalse(fragment.mondayCheckBox.isChecked());
        fragment.mondayCheckBox.performClick();
        assertEquals(7, alarms().size());

        // an interval of 0:00 is refused and changes nothing
        chooseTime(screen, ViewIds.intervalRadioButton, 0, 0);
        assertEquals("Enter vaild time", ShadowToast.getTextOfLatestToast());
        assertEquals(1, settings.getScheduledRestartAppIntervalType());
        assertEquals(7, alarms().size());

        // every 1 h 30 min: one repeating alarm replaces the weekly ones
        chooseTime(screen, ViewIds.intervalRadioButton, 1, 30);
        assertEquals(0, settings.getScheduledRestartAppIntervalType());
        assertEquals(130, settings.getScheduledRestartAppTimeInterval());
        assertEquals(1, alarms().size());
        assertEquals(5400000L, alarms().get(0).getIntervalMs());
        assertEquals("Restarts app after every 01 Hrs 30 Mins", fragment.changeTimePreference.getSummary().toString());

        // switching the feature off clears the alarms
        fragment.enableCheckBox.performClick();
        assertFalse(settings.isScheduledRestartApp());
        assertTrue(alarms().isEmpty());
    }
}
