/*
 * Posts and cancels status-bar notifications by integer id. showNotification builds a notification
 * with the app icon, an optional title, text and subtext, and a tap action that launches the given
 * intent. Posting again with the same id replaces the earlier notification, and cancelNotification
 * removes it. Both methods log errors instead of throwing them.
 */
package wear.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import app.util.FileLogger;

import com.lordalia.R;

public class NotificationHelper {
    public static int NOTIFICATION_ID = 5555;

    /**
     * In both methods the NOTIFICATION_ID parameter shadows the static field of the same name, so
     * the id passed in is used rather than 5555.
     */
    public static void cancelNotification(Context con, int NOTIFICATION_ID) {
        try {
            NotificationManager notificationManager = (NotificationManager) con
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(NOTIFICATION_ID);
        } catch (Exception e) {
            FileLogger.logError(e);
        }
    }

    public static void showNotification(Context con, int NOTIFICATION_ID,
                                        boolean isOngoing, String contentTitle, String contentText,
                                        String contentInfo, Intent intent) {
        try {
            // Build the notification
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                    con);
            int notificationId = NOTIFICATION_ID;
            notificationBuilder.setSmallIcon(R.drawable.icon);
            // The target activity starts in a fresh task, and any existing task for it is cleared.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            PendingIntent viewPendingIntent = PendingIntent.getActivity(con,
                    0, intent, 0);
            notificationBuilder.setContentIntent(viewPendingIntent);

            // 1 is NotificationCompat.VISIBILITY_PUBLIC, so the full content shows on a lock
            // screen.
            notificationBuilder
                    .setVisibility(1);
            Bitmap b = BitmapFactory.decodeResource(con.getResources(),
                    R.drawable.icon);
            notificationBuilder.setLargeIcon(b);

            if (contentTitle != null)
                notificationBuilder.setContentTitle(contentTitle);
            if (contentText != null)
                notificationBuilder
                        .setContentText(contentText);
            if (contentInfo != null)
                notificationBuilder.setSubText(contentInfo);
            notificationBuilder.setOngoing(isOngoing);
            NotificationManager notificationManager = (NotificationManager) con
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationId,
                    notificationBuilder.build());
        } catch (Exception e) {
            FileLogger.logError(e);
        }
    }
}
