/*
 * Helpers for the data-usage tables. They wipe every usage row, mark exported rows as synced while
 * pruning old ones, and decide whether new device traffic starts a new row. shouldUpdateUsage
 * reads the [id, st, sync_staus] list that DeviceDataUsageDao builds. TrafficSnapshot uses
 * isClockJump to judge whether the stored counters can serve as a baseline. The database methods
 * open their own connection, log failures instead of throwing them, and close the connection in
 * finally.
 */
package app.datausage;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.jobs2.NixDatabaseHelper;
import app.util.FileLogger;

import com.lordalia.NixSettings;
import com.lordalia.NixApplication;
import com.lordalia.TimeChangeReceiver;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class DataUsageUtils {

    /**
     * Empties DeviceDataUsage, AppsDataUsage and TotalDataUsage and resets the last sync time to
     * -1, so the st filter in writeDataUsageXml matches every later row. Returns false when there
     * is no helper or the first delete throws, and true once the first delete has run, even if a
     * later step fails.
     */
    public static boolean deleteDataUsageRows() {
        SQLiteDatabase db = null;
        int totalDeleteRows = -1;
        try {
            SQLiteOpenHelper instance = NixDatabaseHelper.getInstance();
            if (instance == null) return false;

            db = instance.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("sync_staus",1);
            // A where clause of "1" removes all rows and still makes delete return the number
            // removed, which the finally block logs.
            totalDeleteRows = db.delete("DeviceDataUsage", "1", null);
            totalDeleteRows += db.delete("AppsDataUsage", "1", null);
            totalDeleteRows += db.delete("TotalDataUsage", "1", null);
            NixSettings.setLastDataUsageSyncTime(-1);
        } catch (Exception e) {
            FileLogger.logError(e);
        } finally {
            NixDatabaseHelper.closeDatabase(db);
            FileLogger.logInfo("Total deleted DataUsage Rows" + totalDeleteRows);
        }
        return totalDeleteRows > -1;
    }

    /**
     * Takes UIDs from the entry names under /proc/uid_stat, skipping names that are not integers.
     * When that directory is missing, unreadable or empty, it uses the UIDs of installed
     * applications instead. The TreeSet keeps the UIDs sorted and merges duplicates.
     */
    protected static Set<Integer> getUidsFromProc() {
        Set<Integer> knownUIDs = new TreeSet<Integer>();
        File procDir = new File("/proc/uid_stat/");
        String[] uids = procDir.list();
        if(uids == null || uids.length <=0){
            PackageManager pkgMgr = NixApplication.getAppContext().getPackageManager();
            List<ApplicationInfo> installedApps = pkgMgr.getInstalledApplications(0);
            for(ApplicationInfo appInfo : installedApps){
                if(appInfo != null)
                try {
                    knownUIDs.add(appInfo.uid);
                } catch (Throwable e) {
                    FileLogger.logError(e);
                }
            }
        }else{
            for (String sUid : uids) {
                try {
                    int uid = Integer.parseInt(sUid);
                    knownUIDs.add(uid);
                } catch (Throwable e) {
                    FileLogger.logError(e);
                }
            }
        }


        return knownUIDs;
    }

    /**
     * True only for a connected active network of type TYPE_MOBILE. No network, any other type, or
     * an exception such as one from a null context gives false.
     */
    public static boolean isOnMobileNetwork(Context context) {
        boolean mobileActive = false;
        try {
            ConnectivityManager cmManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cmManager.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                switch (info.getType()) {
                    case ConnectivityManager.TYPE_MOBILE:
                        mobileActive = true;
                        break;
                }
            }
        } catch (Throwable e) {
            FileLogger.logError(e);
        }
        return mobileActive;
    }

    /**
     * bootTime is wall-clock now minus elapsed realtime, so it barely moves within one boot. As an
     * example, stored 1,000,000 against current 1,015,000 differ by 15,000 ms, which counts as a
     * jump. It does not count if the stored value is -1 (nothing recorded) or if
     * TimeChangeReceiver.timeChanged is set.
     */
    public static boolean isClockJump(long previousBootTime, long currentBootTime) {
        return (previousBootTime != -1 && Math.abs(currentBootTime - previousBootTime) >10 * 1000 && !TimeChangeReceiver.timeChanged);
    }

    /**
     * len must hold [id, st, sync_staus] of the newest device row. A new row is due if that row is
     * already synced, or its start is older than interval (with interval 3,600,000 and st two
     * hours ago, 7,200,000 > 3,600,000), or now falls on another day of the year.
     */
    public static boolean shouldUpdateUsage(List<Long> len, Calendar now, long interval) {
        long timeSinceUpdate = System.currentTimeMillis() - len.get(1);

        Calendar prev = Calendar.getInstance();
        prev.setTimeInMillis(len.get(1));

        return len.get(2) == 1 || timeSinceUpdate > interval || now.get(Calendar.DAY_OF_YEAR) != prev.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Prunes old rows, then sets sync_staus to 1 on every unsynced row of both tables, which drops
     * those rows from the writeDataUsageXml query. The counts are only logged.
     */
    public static void updateSyncStatus() {
        SQLiteDatabase db = null;
        try {
            SQLiteOpenHelper instance = NixDatabaseHelper.getInstance();
            if (instance == null) return;

            db = instance.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("sync_staus",1);
            FileLogger.logInfo("#updateSyncStatus1");
            // device usage is kept for 90 days
            long time = System.currentTimeMillis()- (1000L*60*60*24*90);
            int  rowsDeleted,rowsUpdated;
            rowsDeleted = db.delete("DeviceDataUsage", "et < ?", new String[]{ String.valueOf(time)})-1;
            FileLogger.logInfo("#updateSyncStatus2 Count:"+rowsDeleted);
            rowsUpdated = rowsDeleted + db.update("DeviceDataUsage", cv, "sync_staus=0", null);
            FileLogger.logInfo("#updateSyncStatus3 Count:"+rowsUpdated);
            DataUsagePolicy policy = DataUsagePolicy.current;
            long interval;
            // App rows live for four intervals. With an enabled policy the interval is 86,400,000
            // ms, so rows whose et is over four days old are deleted. Otherwise the configured
            // refresh interval is used.
            if(policy == null || !policy.enabled) {
                interval = NixSettings.getDataUsageRefreshInterval();
            }else{
                interval = 24*60*60*1000;
            }
            rowsUpdated += db.delete("AppsDataUsage", "et < ?", new String[]{ String.valueOf(System.currentTimeMillis()-( interval * 4))});
            FileLogger.logInfo("#updateSyncStatus4 Count:"+rowsUpdated+" historyInterval:"+interval);

            rowsUpdated += db.update("AppsDataUsage", cv, "sync_staus=0", null);
            FileLogger.logInfo("#updateSyncStatus5  Count:"+rowsUpdated);
        } catch (Exception e) {
            FileLogger.logError(e);
        } finally {
            NixDatabaseHelper.closeDatabase(db);
        }
    }
}
