/*
 * Schedules a once-a-day notification that summarises successful and failed admin logins, then
 * resets the per-day counters. Each call to scheduleDailyReport cancels the previous timer and
 * makes the new task the only one that acts. A stale task that still fires sees that it is not the
 * current task and does nothing.
 */
package app.util;

import com.zallaren.common.tool.SettingsStore;
import com.zallaren.common.ui.ImportExportSettings;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class AdminLoginReportTask extends TimerTask {
    /**
     * Shared by all instances. It is replaced every time a task is constructed, and set to null by
     * cancelTimer.
     */
    private static Timer timer = new Timer(true);
    private static AdminLoginReportTask task = null;

    /**
     * Construction must happen before scheduling: it discards the old timer and registers this
     * instance as the one allowed to run.
     */
    private AdminLoginReportTask() {
        cancelTimer();
        timer = new Timer("AdminLoginReportTimer", true);
        task = this;
    }

    /**
     * Cancels and purges the timer, logging any errors, then nulls the field. A later schedule
     * only works because the constructor creates a fresh timer first.
     */
    public static void cancelTimer() {
        if (timer != null) {
            try {
                timer.cancel();
            } catch (Exception ex) {
                FileLogger.logError(ex);
            }
            try {
                timer.purge();
            } catch (Exception ex) {
                FileLogger.logError(ex);
            }
            timer = null;
        }
    }

    public static void scheduleDailyReport() {
        final AdminLoginReportTask dailyReport = new AdminLoginReportTask();

        // The report time is stored as HHMM. For example, 1830 gives 18 for the hour and 30 for
        // the minute, so the report fires at 18:30:01 today.
        int savedReportTime = SettingsStore.getAdminLoginSecurityDailyReportTime();
        Calendar startTime = Calendar.getInstance();
        startTime.set(Calendar.HOUR_OF_DAY, savedReportTime / 100);
        startTime.set(Calendar.MINUTE, savedReportTime % 100);
        startTime.set(Calendar.SECOND, 1);
        long diff = startTime.getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
        // If that moment has already passed today, the first run moves to the same time tomorrow.
        if (diff <= 0)
            startTime.add(Calendar.DATE, 1);

        // The period of 86400000 ms is 24 hours. Timer.schedule uses fixed delay, so runs can
        // drift later after delays.
        timer.schedule(dailyReport, startTime.getTimeInMillis() - System.currentTimeMillis(), 86400000L);
    }

    @Override
    public void run() {
        FileLogger.logEntering();

        try {
            // The identity check ignores tasks left over from an earlier schedule.
            if (this == task) {
                if (SettingsStore.getFailedLoginCountPerDay() == 0 && SettingsStore.getSuccessfulLoginCountPerDay() == 0) {
                    AndroidUtils.notifyFailedLogin(ImportExportSettings.settingsManager.context, "Daily Login Summary", "No login attempt performed on SureLock");
                } else {
                    AndroidUtils.notifyFailedLogin(ImportExportSettings.settingsManager.context, "Daily Login Summary", "Successful login attempts : " + SettingsStore.getSuccessfulLoginCountPerDay() + "\nFailed login attempts : " + SettingsStore.getFailedLoginCountPerDay());
                    // Counters are reset only after a summary that actually had counts. With both
                    // counts at zero there is nothing to reset.
                    SettingsStore.setFailedLoginCountPerDay(0);
                    SettingsStore.setSuccessfulLoginCountPerDay(0);

                }
            }
        } catch (Exception ex) {
            FileLogger.logError(ex);
        }

        FileLogger.logExiting();
    }
}
