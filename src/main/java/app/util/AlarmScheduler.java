package app.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Each request code gets its own PendingIntent for a given target class. Code 0 is the daily or
 * interval alarm, and codes 1..7 are the weekly Calendar days, so cancelling or rescheduling a
 * code replaces only that slot.
 */
public class AlarmScheduler {
    // Request codes: 0 is the daily/interval alarm, 1..7 are the weekly alarms per day of week
    private static final int[] DAY_INDEXES = {0, Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY};
    public static final String[] DAY_NAMES = {"NONE", "SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY"};

    public static void cancelAlarm(Context context, Class<?> cls, int requestCode) {
        FileLogger.logEntering();
        if (context != null) {
            try {
                // requestCode indexes DAY_NAMES, so it must be 0..7. Any other value throws here, the error
                // is only logged, and the alarm stays in place.
                FileLogger.logInfo("Canceling  alarm set on" + DAY_NAMES[requestCode]);
                ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(createPendingIntent(context, cls, requestCode));
            } catch (Throwable th) {
                FileLogger.logError(th);
            }
        }
        FileLogger.logExiting();
    }

    public static void cancelAllAlarms(Context context, Class<?> cls) {
        FileLogger.logEntering();
        FileLogger.logInfo("Canceling all alarms ");
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Codes 0..7 cover the interval alarm and every weekly slot.
            for (int i : DAY_INDEXES) {
                alarmManager.cancel(createPendingIntent(context, cls, i));
            }
        } catch (Throwable th) {
            FileLogger.logError(th);
        }
        FileLogger.logExiting();
    }

    public static void scheduleIntervalAlarm(int hours, int minutes, Context context, Class<?> cls) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(createPendingIntent(context, cls, 0));
            Calendar instance = Calendar.getInstance();
            // With hours=1 and minutes=30, the first fire is
            // 90 minutes from now.
            instance.add(Calendar.HOUR_OF_DAY, hours);
            instance.add(Calendar.MINUTE, minutes);
            // The repeat equals the first offset: 1h30m gives 30*60*1000 +
            // 1*3600000 = 5,400,000 ms.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, instance.getTimeInMillis(), minutes * 60 * 1000 + hours * AlarmManager.INTERVAL_HOUR, createPendingIntent(context, cls, 0));
        } catch (Exception e) {
            FileLogger.logError(e);
        }
    }

    /**
     * Maps names to Calendar day numbers (SUNDAY=1 .. SATURDAY=7), ignoring case. "NONE", unknown
     * names and repeats are skipped, and first-seen order is kept. A null list gives an empty
     * result.
     */
    public static ArrayList<Integer> parseDayNames(List<String> list) {
        ArrayList<Integer> arrayList = new ArrayList<>();
        if (list != null) {
            for (String next : list) {
                int i = 1;
                while (true) {
                    String[] strArr = DAY_NAMES;
                    if (i >= strArr.length) {
                        break;
                    }
                    if (next.equalsIgnoreCase(strArr[i]) && !arrayList.contains(Integer.valueOf(i))) {
                        arrayList.add(Integer.valueOf(i));
                        break;
                    }
                    i++;
                }
            }
        }
        return arrayList;
    }

    private static PendingIntent createPendingIntent(Context context, Class<?> cls, int requestCode) {
        // With FLAG_UPDATE_CURRENT, the same code and target class return the matching
        // existing PendingIntent, so re-scheduling replaces an alarm instead of adding one.
        return PendingIntent.getBroadcast(context, requestCode, new Intent(context, cls), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static void scheduleAlarm(Calendar calendar, Context context, Class<?> cls, int requestCode) {
        FileLogger.logEntering();
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(createPendingIntent(context, cls, requestCode));
            // Repeat interval in days: daily for request code 0, weekly otherwise
            int intervalDays = 1;
            if (requestCode != 0) {
                intervalDays = 7;
            }
            // A time already past is moved forward one interval (a day for code 0, a week
            // otherwise), so setRepeating does not fire at once for a missed slot.
            if (calendar.getTimeInMillis() - System.currentTimeMillis() < 0) {
                FileLogger.logInfo("Cann't schedule to elapsed time,incrmenting schedule time to next week");
                FileLogger.logInfo("Old schedule Date :" + calendar.getTime().toString());
                calendar.setTimeInMillis(calendar.getTimeInMillis() + intervalDays * AlarmManager.INTERVAL_DAY);
                FileLogger.logInfo("New schedule Date :" + calendar.getTime().toString());
            }
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), intervalDays * AlarmManager.INTERVAL_DAY, createPendingIntent(context, cls, requestCode));
            // HOUR is the 12-hour field, so this log line carries no AM/PM.
            FileLogger.logInfo("Scheduled for Date :" + calendar.get(Calendar.DAY_OF_MONTH) + " Time: " + calendar.get(Calendar.HOUR) + " : " + calendar.get(Calendar.MINUTE) + " Time interval in seconds " + ((calendar.getTimeInMillis() - Calendar.getInstance().getTimeInMillis()) / 1000) + " second(s) from now");
        } catch (Throwable th) {
            FileLogger.logError(th);
        }
        FileLogger.logExiting();
    }

    public static void scheduleWeeklyAlarm(int hour, int minute, int dayOfWeek, Context context, Class<?> cls) {
        Calendar instance = Calendar.getInstance();
        // DAY_OF_WEEK is set within the current week, so the result can lie before now
        // and is then advanced by scheduleAlarm. dayOfWeek is also the request code and must be 1..7 to
        // repeat weekly.
        instance.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        instance.set(Calendar.HOUR_OF_DAY, hour);
        instance.set(Calendar.MINUTE, minute);
        instance.set(Calendar.SECOND, 0);
        instance.set(Calendar.MILLISECOND, 0);
        scheduleAlarm(instance, context, cls, dayOfWeek);
    }
}
