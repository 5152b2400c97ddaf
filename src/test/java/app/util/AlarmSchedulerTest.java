package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;

import com.zallaren.common.tool.ScheduledRestartReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import host.AgentHost;

/** Alarm times: a weekly slot already past today goes a week ahead; day names are parsed. */
@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulerTest {

    @Test
    public void aSlotAlreadyPastTodayIsSetForNextWeek() {
        Calendar past = Calendar.getInstance();
        past.add(Calendar.MINUTE, -1);
        AlarmScheduler.scheduleWeeklyAlarm(past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE), past.get(Calendar.DAY_OF_WEEK),
                AgentHost.app(), ScheduledRestartReceiver.class);
        List<ScheduledAlarm> alarms = alarms();
        assertEquals(1, alarms.size());
        long inAWeek = alarms.get(0).getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(inAWeek > 6 * 86400000L && inAWeek <= 7 * 86400000L);
    }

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

    @Test
    public void dayNamesParsedInOrderWithoutRepeatsOrUnknowns() {
        assertEquals(Arrays.asList(Calendar.FRIDAY, Calendar.MONDAY),
                AlarmScheduler.parseDayNames(Arrays.asList("friday", "NONE", "Funday", "MONDAY", "Friday")));
        assertTrue(AlarmScheduler.parseDayNames(null).isEmpty());
    }
}
