package com.zallaren.remote42.impl;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.graphics.Path;
import android.os.Build;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import app.device2.RemoteLogger;

/**
 * Injects a remote-support viewer's input on a device where the agent has no system rights: taps
 * and swipes as accessibility gestures, and back, home and recents as global actions. The user
 * turns it on in the accessibility settings; while it runs, getInstance returns it.
 */
public class RemoteSupportAccessibilityService extends AccessibilityService {

    private static final long TAP_MS = 50;
    private static final long LONG_PRESS_MS = 1000;
    private static final long SWIPE_MS = 300;

    private static volatile RemoteSupportAccessibilityService instance;

    public static RemoteSupportAccessibilityService getInstance() {
        return instance;
    }

    public static boolean isServiceRunning() {
        return instance != null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }

    /** A tap at (x, y) in device pixels, held for a second when longPress. */
    public void performTap(int x, int y, boolean longPress) {
        Path path = new Path();
        path.moveTo(x, y);
        dispatch(path, longPress ? LONG_PRESS_MS : TAP_MS);
    }

    /** A stroke through the points {x1, y1, x2, y2, ...} in device pixels. */
    public void performSwipe(int[] points) {
        Path path = new Path();
        path.moveTo(points[0], points[1]);
        for (int i = 2; i + 1 < points.length; i += 2) {
            path.lineTo(points[i], points[i + 1]);
        }
        dispatch(path, SWIPE_MS);
    }

    /** Presses back, home or recents; returns false for any other key code. */
    public boolean performKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return performGlobalAction(GLOBAL_ACTION_BACK);
            case KeyEvent.KEYCODE_HOME:
                return performGlobalAction(GLOBAL_ACTION_HOME);
            case KeyEvent.KEYCODE_APP_SWITCH:
                return performGlobalAction(GLOBAL_ACTION_RECENTS);
            default:
                return false;
        }
    }

    private void dispatch(Path path, long durationMs) {
        // Gestures need Android 7.0
        if (Build.VERSION.SDK_INT < 24) {
            RemoteLogger.logMessage("RemoteSupportAccessibilityService: gestures need API 24");
            return;
        }
        GestureDescription gesture = new GestureDescription.Builder()
                .addStroke(new GestureDescription.StrokeDescription(path, 0, durationMs))
                .build();
        dispatchGesture(gesture, null, null);
    }
}
