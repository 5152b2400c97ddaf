package com.lordalia.monitor;

import app.monitor.GuardedTask;

/**
 * A policy monitor, run as a guarded task: each run starts watching when the policy is enabled
 * and the watch is not running, and stops it when the policy is off. start() runs it now and
 * keeps a worker running it again every CHECK_INTERVAL_MS while the policy stays enabled;
 * wakeWorker() has the worker run it at once.
 */
public abstract class MonitorService extends GuardedTask {

    static final long CHECK_INTERVAL_MS = 5000;

    private Thread worker;

    public synchronized void start() {
        execute();
        if (isEnabled() && (worker == null || !worker.isAlive())) {
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    watch();
                }
            }, getClass().getSimpleName());
            worker.start();
        }
    }

    protected synchronized void wakeWorker() {
        if (worker != null && worker.isAlive()) {
            worker.interrupt();
        } else {
            start();
        }
    }

    /** The worker's loop; its last run, once the policy is off, stops the watch. */
    private void watch() {
        boolean enabled = true;
        while (enabled) {
            try {
                Thread.sleep(CHECK_INTERVAL_MS);
            } catch (InterruptedException e) {
                // woken to check now
            }
            synchronized (this) {
                enabled = isEnabled();
                if (!enabled) {
                    worker = null;
                }
            }
            execute();
        }
    }

    @Override
    protected synchronized void perform() {
        if (isEnabled()) {
            if (isNotRunning()) {
                startWatching();
            }
        } else {
            stopWatching();
        }
    }

    protected abstract void startWatching();

    protected abstract void stopWatching();

    protected abstract boolean isNotRunning();

    public abstract boolean isEnabled();
}
