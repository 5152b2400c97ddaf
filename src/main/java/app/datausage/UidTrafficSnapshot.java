/*
 * Takes the since-boot traffic counters for one uid, or for the whole device when the uid is -1,
 * and works out the traffic since the values stored earlier. The constructor does all the work. It
 * reads TrafficStats, resolves the uid's package and whether it equals the given foreground
 * package, and loads the previous totals and boot time from TotalDataUsage. It then sets the
 * deltas. When isClockJump reports a boot-time change, the counters are taken to have restarted,
 * so the full totals become the deltas. The public fields are what the callers read afterwards.
 */
package app.datausage;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.TrafficStats;
import android.os.SystemClock;

import app.util.FileLogger;
import app.util.AndroidUtils;
import app.jobs2.NixDatabaseHelper;

import com.lordalia.NixApplication;

import java.util.Arrays;
import java.util.List;

/**
 * A simple wrapper class that holds the total Tx/Rx data generated in "Uid".
 * Uids are assigned to each app at the time of installation.
 *
 */
public class UidTrafficSnapshot {

    /**
     * Uid of the application, -1 represents whole device traffic.
     */
    public int uid = -1;

    /**
     * Name of the package that has this UID.
     */
    public String packageName = "";

    /**
     * True only when the uid's chosen package equals the passed package, ignoring case.
     */
    public boolean isTargetApp = false;

    public long totalTxBytes = 0;
    public long totalRxBytes = 0;
    public long rxDelta      = 0;
    public long txDelta      = 0;
    /**
     * bootTimeStamp is loaded from the stored row and stays -1 when no row is found.
     * bootTimeMillis is worked out when the object is built.
     */
    public long bootTimeStamp = -1;
    public long bootTimeMillis = -1;

    private boolean rebooted = false;

    /**
     * These stay 0 when no stored row is found, so the delta without a reboot then equals the
     * whole since-boot total.
     */
    private long lastTxBytes = 0;
    private long lastRxBytes = 0;

    /**
     * Creates a {@link UidTrafficSnapshot} for the the Uid.
     *
     * @param uid to get Tx/RX data from {@link TrafficStats#getUidTxBytes(int)} API
     */
    UidTrafficSnapshot(int uid, String pkgName){
        if (uid != -1){
            this.uid = uid;
            this.totalRxBytes = TrafficStats.getUidRxBytes(uid);
            this.totalTxBytes = TrafficStats.getUidTxBytes(uid);
            resolvePackage(uid, pkgName);
        } else { // -1 goes for whole device traffic
            this.totalRxBytes = TrafficStats.getTotalRxBytes();
            this.totalTxBytes = TrafficStats.getTotalTxBytes();
        }
        // The query uses the field this.uid. For the whole-device case, that field keeps its
        // default of -1.
        loadLastSnapshot(uid);

        // The boot moment is wall time minus time since boot. For example, 1,000,000 ms minus
        // 400,000 ms elapsed gives 600,000 ms.
        bootTimeMillis = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        rebooted = DataUsageUtils.isClockJump(bootTimeStamp, bootTimeMillis);
        if (!rebooted) {
            // Neither counter may have dropped; otherwise both deltas stay 0. Example: tx from 500
            // to 800 with rx unchanged at 200 gives 300 and 0.
            if (lastTxBytes <= totalTxBytes &&
                    lastRxBytes <= totalRxBytes){
                txDelta = totalTxBytes - lastTxBytes;
                rxDelta = totalRxBytes - lastRxBytes;
            }
        } else {
            // After a reboot the counters start again from zero, so everything counted since boot
            // is treated as new traffic.
            txDelta = totalTxBytes;
            rxDelta = totalRxBytes;
        }
    }

    /**
     * No package gives "android", one package is taken as is, and several are scanned in order. A
     * package that matches pkgName marks the snapshot as the target, but the scan then stops at
     * the first package with INTERNET permission or a launch intent, and that package's name
     * overwrites the match. If no package qualifies, the name stays the matched one, or "" when
     * none matched.
     */
    private void resolvePackage(int uid, String pkgName){
        PackageManager packageManager = NixApplication.getAppContext().getPackageManager();
        String[] packageNames = packageManager.getPackagesForUid(uid);
        if (packageNames != null){
            if (packageNames.length > 1){ // Multiple packages. Pick one with internet permission or a launcher entry
                for (String pkg : packageNames){
                    if (!AndroidUtils.isBlank(pkg) &&
                            !AndroidUtils.isBlank(pkgName) &&
                            pkgName.equalsIgnoreCase(pkg)){
                        isTargetApp = true;
                        this.packageName = pkg;
                    }

                    String[] permissionsList = null;
                    boolean hasInternet = false;
                    try {
                        PackageInfo packageInfo = NixApplication.getAppContext().getPackageManager().getPackageInfo(pkg, PackageManager.GET_PERMISSIONS);  //Get internet permission to pick app name
                        permissionsList = packageInfo.requestedPermissions;
                        if (permissionsList != null && permissionsList.length > 0) {
                            List<String> listOfPermissions = Arrays.asList(permissionsList);
                            hasInternet = (listOfPermissions != null) && listOfPermissions.contains("android.permission.INTERNET");
                        }
                    } catch (Throwable e) {
                        hasInternet = false;
                        permissionsList = null;
                        FileLogger.logError(e);
                    }

                    if (hasInternet || (NixApplication.getAppContext().getPackageManager().getLaunchIntentForPackage(pkg) != null)) {
                        this.packageName = pkg;
                        break;
                    }

                }
            } else if (packageNames.length == 1){ // Only one
                this.packageName =  packageNames[0];
                if (!AndroidUtils.isBlank(packageName) &&
                        !AndroidUtils.isBlank(pkgName) &&
                        pkgName.equalsIgnoreCase(packageName)){
                    isTargetApp = true;
                }
            }
        } else { // It is a system process
            this.packageName = "android";
        }
    }

    /**
     * Reads the first TotalDataUsage row for the uid. When there is no row or the read fails, the
     * previous totals stay 0 and bootTimeStamp stays -1.
     */
    private void loadLastSnapshot(int uid){
        SQLiteOpenHelper helper = null;
        Cursor c = null;
        SQLiteDatabase database = null;
        try {
            helper = NixDatabaseHelper.getInstance();
            if (helper != null) {
                database = helper.getReadableDatabase();
                String where = "uid = ?";
                String[] args = {Long.toString(this.uid)};
                c = database.query("TotalDataUsage",
                        new String[]{"rx_bytes_since_bootup",
                                "tx_bytes_since_bootup",
                                "bootuptime"},
                        where,
                        args,
                        null, null, null);
                if (c != null && c.moveToFirst()) {
                    lastRxBytes = c.getLong(c.getColumnIndex("rx_bytes_since_bootup"));
                    lastTxBytes = c.getLong(c.getColumnIndex("tx_bytes_since_bootup"));
                    bootTimeStamp = c.getLong(c.getColumnIndex("bootuptime"));
                }
                if (c != null) {
                    c.close();
                }
                database.close();
            }
        } catch (Throwable t) {
            FileLogger.logError(t);
        }
    }

    @Override
    public String toString() {
        // Only the uid is shown, not the package or the counters.
        return String.valueOf(uid);
    }
}
