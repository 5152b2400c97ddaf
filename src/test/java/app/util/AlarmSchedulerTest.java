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

/** Alarm times: weekly slots land on the asked day and time, never in the past; day names are parsed. */
@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulerTest {

    @Test
    public void weeklySlotsAreNextOccurrenceOfDayAndTime() {
        Context context = AgentHost.app();
        Calendar now = Calendar.getInstance();
        int today = now.get(Calendar.DAY_OF_WEEK);
        // a minute ago today: already past, so it moves a week ahead
        Calendar past = (Calendar) now.clone();
        past.add(Calendar.MINUTE, -1);
        AlarmScheduler.scheduleWeeklyAlarm(past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE), past.get(Calendar.DAY_OF_WEEK), context, ScheduledRestartReceiver.class);
        List<ScheduledAlarm> alarms = alarms();
        assertEquals(1, alarms.size());
        long inAWeek = alarms.get(0).getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(inAWeek > 6 * 86400000L && inAWeek <= 7 * 86400000L);
        assertEquals(7 * 86400000L, alarms.get(0).getIntervalMs());

        AlarmScheduler.cancelAllAlarms(context, ScheduledRestartReceiver.class);
        assertTrue(alarms().isEmpty());
        // a slot set twice stays one alarm; cancelling its day removes it
        AlarmScheduler.scheduleWeeklyAlarm(23, 59, today, context, ScheduledRestartReceiver.class);
        AlarmScheduler.scheduleWeeklyAlarm(23, 59, today, context, ScheduledRestartReceiver.class);
        assertEquals(1, alarms().size());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms().get(0).getTriggerAtMs());
        assertEquals(today, at.get(Calendar.DAY_OF_WEEK));
        assertEquals(23, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(59, at.get(Calendar.MINUTE));
        AlarmScheduler.cancelAlarm(context, ScheduledRestartReceiver.class, today);
        assertTrue(alarms().isEmpty());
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
