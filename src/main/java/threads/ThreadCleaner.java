package threads;

import android.content.Context;
import android.telephony.TelephonyManager;

import app.util.FileLogger;

import com.lordalia.DownloadManagerUtils;
import com.lordalia.DownloadThread;
import com.lordalia.NixSettings;
import com.lordalia.ThreadRegistry;

import wear.util.AppConstants;

/**
 * Looks after the file-job threads across connectivity changes and reboots, and names the mobile
 * network they run on.
 */
public class ThreadCleaner {

    /** Wakes the download threads that sleep while no allowed network is up. */
    public static void onConnected() {
        ThreadRegistry store = AppConstants.store;
        synchronized (store.getThreads()) {
            for (DownloadThread thread : store.getThreads()) {
                thread.interrupt();
            }
        }
    }

    /** After a boot: starts again the file jobs the shutdown cut off. */
    public static void cleanUp() {
        try {
            DownloadManagerUtils.resumeIncompleteDownloads();
        } catch (Exception e) {
            FileLogger.logError(e);
        }
    }

    /** The mobile network's operator name. */
    public static String getNetworkName() {
        TelephonyManager tm = telephony();
        return tm == null ? "Unknown" : tm.getNetworkOperatorName();
    }

    /** The SIM's operator name; blank without a SIM. */
    public static String getCurrentThreadName() {
        TelephonyManager tm = telephony();
        return tm == null ? "" : tm.getSimOperatorName();
    }

    private static TelephonyManager telephony() {
        Context context = NixSettings.appContext;
        return context == null ? null : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
