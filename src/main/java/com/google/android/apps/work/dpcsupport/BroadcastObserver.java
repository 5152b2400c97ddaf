package com.google.android.apps.work.dpcsupport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

/**
 * Waits for the first broadcast matching a filter, or for a timeout, whichever comes first; the
 * outcome is reported once, on the given handler's thread.
 */
abstract class BroadcastObserver extends BroadcastReceiver {
    private final Context context;
    private final Handler handler;
    private final IntentFilter filter;
    private final long timeoutMs;
    private boolean finished;

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            if (finish()) {
                onTimeout();
            }
        }
    };

    BroadcastObserver(Context context, Handler handler, IntentFilter filter, long timeoutMs) {
        this.context = context;
        this.handler = handler;
        this.filter = filter;
        this.timeoutMs = timeoutMs;
    }

    abstract void onObserved(Intent intent);

    abstract void onTimeout();

    void startObserving() {
        context.registerReceiver(this, filter, null, handler);
        handler.postDelayed(timeout, timeoutMs);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (finish()) {
            onObserved(intent);
        }
    }

    private synchronized boolean finish() {
        if (finished) {
            return false;
        }
        finished = true;
        handler.removeCallbacks(timeout);
        context.unregisterReceiver(this);
        return true;
    }
}
