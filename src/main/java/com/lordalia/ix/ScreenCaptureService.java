package com.lordalia.ix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;

import com.lordalia.R;
import com.lordalia.capture.ScreenCaptureImageActivity;

import app.device2.RemoteLogger;

/**
 * Foreground service that keeps the agent running while a remote-support session captures the
 * screen, and the access point to the newest MediaProjection frame, which
 * ScreenCaptureImageActivity keeps. Stopping it ends the projection.
 */
public class ScreenCaptureService extends Service {

    public static final String ACTION_ONLY_START_FOREGROUND = "com.nix.ix.action.onlystartforeground";
    private static final String CHANNEL_ID = "remote_support";
    private static final int NOTIFICATION_ID = 4242;

    private static volatile boolean running;
    private static volatile boolean lastCaptureOk = true;

    public static boolean isServiceRunning(Context context) {
        return running;
    }

    /** Whether the last captureScreen found a frame. */
    public static boolean wasLastCaptureOk() {
        return lastCaptureOk;
    }

    /** A copy of the newest projected frame, or null when the projection has none. */
    public static Bitmap captureScreen(Context context) {
        Bitmap frame = ScreenCaptureImageActivity.getCachedBitmap(context);
        lastCaptureOk = frame != null;
        return frame;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        RemoteLogger.logMessage("ScreenCaptureService start " + (intent == null ? null : intent.getAction()));
        startForeground(NOTIFICATION_ID, buildNotification());
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        stopForeground(true);
        // ends the projection that ScreenCaptureImageActivity holds
        sendBroadcast(new Intent("com.lordalia.action.ScreenCaptureImageMsg").setPackage(getPackageName()).putExtra("stop", true));
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressWarnings("deprecation")
    private Notification buildNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.remote_support_channel),
                    NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(android.R.drawable.ic_menu_camera)
                .setContentTitle(getString(R.string.remote_support_active))
                .setOngoing(true)
                .build();
    }
}
