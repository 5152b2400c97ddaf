package app.monitor;

import app.util.FileLogger;

import com.lordalia.NixSettings;

import wear.util.WearLog;

/**
 * Keeps at most one GPS watch thread. stopGpsThread clears it, so the next perform starts a fresh
 * one.
 */
public class GpsWatchTask extends GuardedTask {
    private static GpsWatchThread gpsThread = null;

    /**
     * Stops the GPS watch thread
     */
    public static void stopGpsThread() {
        WearLog.debugStart();
        try {
            if (gpsThread != null) {
                gpsThread.requestStop();//stop the thread
                gpsThread = null;
            }
        } catch (Exception e) {
            FileLogger.logError(e);
        }
        WearLog.debugEnd();
    }

    /**
     * Do whatever needs to be done at this time interval
     */
    @Override
    protected void perform() {
        WearLog.debugStart();
        // A thread that ended by itself stays referenced here, so it is not restarted until
        // stopGpsThread is called.
        if (gpsThread == null) {
            gpsThread = new GpsWatchThread();//create a thread for disabling the gps periodically
            gpsThread.start();
        } else {
            WearLog.debugInfo("Thread is already running");
        }
        WearLog.debugEnd();
    }

    /**
     * Checks if peripheral settings are enforced and a GPS setting is configured
     * @return True if GPS is to be controlled
     */
    public boolean isGpsEnabled() {
        // Boolean.parseBoolean accepts only "true", ignoring case. Null or any other value means
        // not enforced.
        if (!Boolean.parseBoolean(NixSettings.getEnforcePeripheralSettings()))
            return false;

        // "none" means GPS is left uncontrolled.
        return !NixSettings.getEnableDisableGps().equalsIgnoreCase("none");
    }
}
