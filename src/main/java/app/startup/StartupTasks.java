package app.startup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import app.util.FileLogger;

/**
 * What the process sets up once at start: the repeating "com.nix.WakeAlarm" broadcast, on which
 * WakeAlarm restarts the service when the long poll has died.
 */
public class StartupTasks {

    private static final long WAKE_INTERVAL_MS = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

    public static void run(Context context) {
        try {
            Intent wake = new Intent("com.nix.WakeAlarm").setPackage(context.getPackageName());
            PendingIntent pending = PendingIntent.getBroadcast(context, 0, wake,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + WAKE_INTERVAL_MS, WAKE_INTERVAL_MS, pending);
        } catch (Exception e) {
            FileLogger.logError(e);
        }
    }
}
