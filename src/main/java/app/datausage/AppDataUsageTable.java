/*
 * Records per-uid network traffic in the AppsDataUsage SQLite table and writes recent rows out as
 * JSON. Each row's traffic is split by network (mobile or Wi-Fi) and by whether the uid's package
 * matched the foreground package when it was measured. updateAppDataUsage is the write path: for
 * each uid it builds a UidTrafficSnapshot, finds that uid's latest row, then inserts a zeroed row,
 * adds the deltas to that row, or starts a new one, and hands the snapshot to TotalDataUsageDao
 * only after the write succeeds. writeAppDataUsage is the read path and returns the rows started
 * after the last sync time. createTable must have run on the database before either path is used.
 */
package app.datausage;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.util.FileLogger;
import app.util.AndroidUtils;
import app.monitor.AppWatchDog;
import app.jobs2.NixDatabaseHelper;

import com.lordalia.R;
import com.lordalia.NixSettings;
import com.lordalia.DeviceUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

public class AppDataUsageTable {

    /**
     * Read when the class loads, so NixSettings.appContext must already be set. The same column
     * name is used to create, query, update and write the JSON.
     */
    private static final String packageNameColumn = NixSettings.appContext.getString(R.string.pkgName_placeholder);

    /**
     * Writes the application data usage recorded since the last sync to the XML Serializer as JSON text
     *
     */
    public static void writeAppDataUsage(XmlSerializer xmlSerializer) {

        SQLiteOpenHelper helper = null;
        SQLiteDatabase mDb = null;
        Cursor cursor = null;

        try {

            // If the helper is null, nothing is written, not even an empty array.
            helper = NixDatabaseHelper.getInstance();

            if (helper != null) {
                mDb = helper.getReadableDatabase();
                String table = "AppsDataUsage";
                String[] columns = new String[]{packageNameColumn, "tx_m_b", "rx_m_b", "rx_m_f", "tx_m_f", "tx_w_b", "rx_w_b", "rx_w_f", "tx_w_f", "st", "et"};
                String selection = "st > ? ";
                // The comparison is strict. With a last sync time of 1000, a row with st 1000 is
                // left out and a row with st 1001 is included.
                String[] selectionArgs = new String[]{String.valueOf(NixSettings.getLastDataUsageSyncTime())};
                String groupBy = "";
                String having = "";
                String orderBy = "";

                cursor = mDb.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);

                if (cursor != null) {

                    JSONObject topLevelObject = new JSONObject();
                    JSONArray appsDataArray = new JSONArray();

                    // These values are reassigned from each row before they are read, so nothing
                    // carries over from one row to the next.
                    long txMobile_b = 0;
                    long rxMobile_b = 0;
                    long rxMobile_f = 0;
                    long txMobile_f = 0;
                    long txWifi_b = 0;
                    long rxWifi_b = 0;
                    long rxWifi_f = 0;
                    long txWifi_f = 0;
                    String packNm = "";

                    //reading rows from database table
                    while (cursor.moveToNext()) {

                        // A failure on one row is logged and that row is skipped, and the loop
                        // goes on to the next row.
                        try {

                            txMobile_b = cursor.getLong(cursor.getColumnIndex("tx_m_b"));
                            rxMobile_b = cursor.getLong(cursor.getColumnIndex("rx_m_b"));
                            rxMobile_f = cursor.getLong(cursor.getColumnIndex("rx_m_f"));
                            txMobile_f = cursor.getLong(cursor.getColumnIndex("tx_m_f"));
                            txWifi_b = cursor.getLong(cursor.getColumnIndex("tx_w_b"));
                            rxWifi_b = cursor.getLong(cursor.getColumnIndex("rx_w_b"));
                            rxWifi_f = cursor.getLong(cursor.getColumnIndex("rx_w_f"));
                            txWifi_f = cursor.getLong(cursor.getColumnIndex("tx_w_f"));

                            //if all data for a row is 0 then skip writing that row
                            if (txMobile_b <= 0 && rxMobile_b <= 0 && rxMobile_f <= 0 && txMobile_f <= 0
                                    && txWifi_b <= 0 && rxWifi_b <= 0 && rxWifi_f <= 0 && txWifi_f <= 0) {
                                continue;
                            }

                            // Only positive counters are added, as strings, so a missing key means
                            // zero. For example, tx_m_b 0 and rx_m_b 2048 give only
                            // "rx_m_b":"2048".
                            JSONObject appInfoJson = new JSONObject();

                            packNm = cursor.getString(cursor.getColumnIndex(packageNameColumn));
                            appInfoJson.put(packageNameColumn, packNm);

                            if (txMobile_b > 0) {
                                appInfoJson.put("tx_m_b", String.valueOf(txMobile_b));
                            }

                            if (rxMobile_b > 0) {
                                appInfoJson.put("rx_m_b", String.valueOf(rxMobile_b));
                            }

                            if (rxMobile_f > 0) {
                                appInfoJson.put("rx_m_f", String.valueOf(rxMobile_f));
                            }

                            if (txMobile_f > 0) {
                                appInfoJson.put("tx_m_f", String.valueOf(txMobile_f));
                            }

                            if (txWifi_b > 0) {
                                appInfoJson.put("tx_w_b", String.valueOf(txWifi_b));
                            }

                            if (rxWifi_b > 0) {
                                appInfoJson.put("rx_w_b", String.valueOf(rxWifi_b));
                            }

                            if (rxWifi_f > 0) {
                                appInfoJson.put("rx_w_f", String.valueOf(rxWifi_f));
                            }

                            if (txWifi_f > 0) {
                                appInfoJson.put("tx_w_f", String.valueOf(txWifi_f));
                            }
                            // st and et are stored as epoch milliseconds and are written out as
                            // GMT time strings.
                            appInfoJson.put("st", DeviceUtils.formatGmtTime(cursor.getLong(cursor.getColumnIndex("st"))));
                            appInfoJson.put("et", DeviceUtils.formatGmtTime(cursor.getLong(cursor.getColumnIndex("et"))));

                            appsDataArray.put(appInfoJson);

                        } catch (Throwable th) {
                            FileLogger.logError(th);
                        }
                    }

                    // The result has the shape {"AppDataUsage":[...]}, with an empty array when no
                    // row qualifies. The whole JSON text becomes the serializer's text content.
                    topLevelObject.put("AppDataUsage", appsDataArray);
                    xmlSerializer.text(topLevelObject.toString());

                    cursor.close();
                }

                mDb.close();
            }

        } catch (Exception e) {
            FileLogger.logError(e);
        }

    }

    /**
     * Updates the per-application data usage records for every known uid.
     *
     * @param systemTimeStamp The current system time poll
     */
    protected static void updateAppDataUsage(long systemTimeStamp) {

        // now is taken once, so every uid in this pass is judged against the same moment in
        // shouldUpdateUsage.
        Calendar now = Calendar.getInstance();

        Set<Integer> uidList = DataUsageUtils.getUidsFromProc();
        // With no uids, the method returns before it opens any database.
        if (uidList == null || uidList.size() <= 0) {
            return;
        }

        // The network type and the foreground package are read once for the whole pass. All deltas
        // in the pass go to the same network. When there is no top activity, the package is "", so
        // no snapshot is marked as the foreground app.
        boolean isOnMobileNetwork = DataUsageUtils.isOnMobileNetwork(NixSettings.appContext);
        ActivityManager am = (ActivityManager) NixSettings.appContext.getSystemService(Context.ACTIVITY_SERVICE);
        ComponentName topActivity = AppWatchDog.resolveTopComponent(am, false);
        String packageName = (topActivity != null && !AndroidUtils.isBlank(topActivity.getPackageName())) ? topActivity.getPackageName() : "";

        FileLogger.logInfo("#DataUsage updating app data usage START. size=" + uidList.size());
        for (int uid : uidList) {

            UidTrafficSnapshot uidSnapshot = TotalDataUsageDao.newAppUsage(uid, packageName);
            List<Long> lastUidRecord = lastRecordForUid(uid);
            boolean saved;
            // A uid with no row yet gets only a zeroed row, so the delta from this first pass is
            // not added to it.
            if (lastUidRecord.size() < 1) {
                saved = insertUsageRow(uidSnapshot);
            } else {
                // When shouldUpdate is true, -1 is passed so that saveUsageRow inserts a fresh
                // row. Otherwise the deltas are added to the latest row, whose id is element 0 of
                // the list.
                boolean shouldUpdate = DataUsageUtils.shouldUpdateUsage(lastUidRecord, now, systemTimeStamp);
                long lastRowId = lastUidRecord.get(0);
                saved = saveUsageRow(uidSnapshot, isOnMobileNetwork, shouldUpdate ? -1 : lastRowId);
            }
            // The snapshot goes to saveAppUsage only when the row write reported success.
            if (saved) {
                TotalDataUsageDao.saveAppUsage(uidSnapshot);
            } else {
                FileLogger.logInfo("Failed to updated device data usage");
            }

        }
        FileLogger.logInfo("#DataUsage updating app data usage END");
    }

    /**
     * Creates Table for Application Specific Information of Data Sent and Received
     *
     * @param db The database on which this table will be created
     */
    public static void createTable(SQLiteDatabase db) {
        FileLogger.logEntering();

        try {
            // Every counter defaults to 0, so a row inserted with only two counters set still
            // reads 0 for the other six. In each name, tx/rx, m/w and f/b are the direction,
            // network and foreground/background choices made in saveUsageRow.
            String query = "CREATE TABLE AppsDataUsage ( id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "sync_staus INTEGER NOT NULL DEFAULT 0," + packageNameColumn + " TEXT NOT NULL," +
                    "uid INTEGER NOT NULL DEFAULT 0," +
                    "rx_m_f INTEGER NOT NULL DEFAULT 0," +
                    "tx_m_f INTEGER NOT NULL DEFAULT 0," +
                    "rx_m_b INTEGER NOT NULL DEFAULT 0," +
                    "tx_m_b INTEGER NOT NULL DEFAULT 0," +
                    "rx_w_f INTEGER NOT NULL DEFAULT 0," +
                    "tx_w_f INTEGER NOT NULL DEFAULT 0," +
                    "rx_w_b INTEGER NOT NULL DEFAULT 0," +
                    "tx_w_b INTEGER NOT NULL DEFAULT 0," +
                    "st INTEGER ," +
                    "et INTEGER" +
                    ");";
            db.execSQL(query);
        } catch (SQLException e) {
            FileLogger.logError(e);
        }
        FileLogger.logExiting();
    }



    /**
     * Retrieves the most recent entry (id, st, sync_staus) for the uid passed in the parameter.
     * If no entry exists, then an empty list is returned
     *
     * @param uid The unique Application Identifier in the system
     */
    private static List<Long> lastRecordForUid(int uid) {

        Cursor c = null;
        SQLiteDatabase db = null;
        SQLiteOpenHelper helper = null;
        List<Long> lastUsage = new ArrayList<Long>();
        try {
            helper = NixDatabaseHelper.getInstance();
            if (helper != null) {
                db = helper.getReadableDatabase();
                // Rows are sorted by st, newest first, and only one row is kept. The list holds
                // id, st and sync_staus in that order.
                c = db.rawQuery("SELECT  id,st,sync_staus from AppsDataUsage WHERE uid = '" + uid + "' ORDER BY st DESC LIMIT 1", null);
                if (c != null && c.moveToFirst()) {
                    lastUsage.add(c.getLong(0));
                    lastUsage.add(c.getLong(1));
                    lastUsage.add(c.getLong(2));
                }
                if (c != null) {
                    c.close();
                }
                db.close();
            }
        } catch (Throwable t) {
            FileLogger.logError(t);
        }

        // The list is empty when there is no row, when there is no helper, or when the query
        // fails. Callers handle all three the same way, as a uid seen for the first time.
        return lastUsage;
    }


    /**
     * Inserts a row with all counters 0 and et one millisecond after st, so the row's end is after
     * its start. It returns true only when insert gives a positive row id; insert returns -1 on
     * failure.
     */
    private static boolean insertUsageRow(UidTrafficSnapshot uidSnapshot) {
        long rowId = -1;
        SQLiteDatabase db = null;
        SQLiteOpenHelper helper = null;
        try {
            helper = NixDatabaseHelper.getInstance();
            if (helper != null) {
                db = helper.getWritableDatabase();
                ContentValues values = new ContentValues();

                values.put("rx_m_b", 0);
                values.put("rx_m_f", 0);
                values.put("rx_w_b", 0);
                values.put("rx_w_f", 0);
                values.put("tx_m_b", 0);
                values.put("tx_m_f", 0);
                values.put("tx_w_b", 0);
                values.put("tx_w_f", 0);
                values.put("uid", uidSnapshot.uid);
                values.put(packageNameColumn, uidSnapshot.packageName);
                long time = System.currentTimeMillis();
                values.put("st", time);
                values.put("et", time + 1);
                rowId = db.insert("AppsDataUsage", null, values);
                db.close();
            }
        } catch (Throwable t) {
            FileLogger.logError(t);
        }

        return rowId > 0;
    }

    /**
     * Adds the snapshot's deltas to the row whose id is uidId, or inserts a new row when uidId is
     * -1. It returns true on an insert with a positive id or on an update that threw nothing.
     */
    private static boolean saveUsageRow(UidTrafficSnapshot uidSnapshot, boolean isMobile, long uidId) {
        long rowId = -1;
        SQLiteDatabase db = null;
        SQLiteOpenHelper helper;

        try {
            helper = NixDatabaseHelper.getInstance();
            if (helper != null) {
                db = helper.getWritableDatabase();
                ContentValues values = new ContentValues();


                //check which columns to use: mobile or wifi, foreground or background
                String txNetworkTypeForegroundOrBgColumn;
                String rxNetworkTypeForegroundOrBgColumn;
                // The snapshot's isMobile and isTargetApp flags pick one of four column pairs. For
                // example, on Wi-Fi with a background uid, rxDelta 300 and txDelta 40 go to rx_w_b
                // and tx_w_b.
                if (isMobile) {
                    if (uidSnapshot.isTargetApp) {
                        txNetworkTypeForegroundOrBgColumn = "tx_m_f"; // foreground
                        rxNetworkTypeForegroundOrBgColumn = "rx_m_f";
                    } else {

                        txNetworkTypeForegroundOrBgColumn = "tx_m_b"; // background
                        rxNetworkTypeForegroundOrBgColumn = "rx_m_b";
                    }

                } else {
                    if (uidSnapshot.isTargetApp) {
                        txNetworkTypeForegroundOrBgColumn = "tx_w_f"; // foreground
                        rxNetworkTypeForegroundOrBgColumn = "rx_w_f";
                    } else {

                        txNetworkTypeForegroundOrBgColumn = "tx_w_b";// background
                        rxNetworkTypeForegroundOrBgColumn = "rx_w_b";
                    }
                }

                String table = "AppsDataUsage";
                // The update adds the deltas to the values already in the row, resets et to now,
                // and rewrites the uid and the package. The package and the row id are bound as
                // the two ? arguments.
                String sqlStatement = "UPDATE " + table + " SET " + rxNetworkTypeForegroundOrBgColumn + "=" + rxNetworkTypeForegroundOrBgColumn + "+" + uidSnapshot.rxDelta + "," +
                        txNetworkTypeForegroundOrBgColumn + "=" + txNetworkTypeForegroundOrBgColumn + "+" + uidSnapshot.txDelta + "," + packageNameColumn + "=?" + "," + "uid=" + uidSnapshot.uid + "," + "et=" + System.currentTimeMillis() + " WHERE "
                        + " id=?";
                String[] whereClauseArgs = new String[2];

                // A blank package name writes nothing, and the method returns false because rowId
                // is still -1.
                if (AndroidUtils.isBlank(uidSnapshot.packageName)) {
                    db.close();
                    return rowId > 0;
                }

                // -1 starts a new row, otherwise the given row is added to
                if (uidId == -1) {
                    // A new row starts now with et one millisecond later. Only the two chosen
                    // counters are set; the other six keep their default of 0.
                    long time = System.currentTimeMillis();
                    values.put(rxNetworkTypeForegroundOrBgColumn, uidSnapshot.rxDelta);
                    values.put(txNetworkTypeForegroundOrBgColumn, uidSnapshot.txDelta);
                    values.put("st", time);
                    values.put("et", time + 1);
                    values.put(packageNameColumn, uidSnapshot.packageName);
                    values.put("uid", uidSnapshot.uid);
                    rowId = db.insert(table, null, values);
                    FileLogger.logInfo("#DataUsage inserting app data usage ");
                } else {
                    whereClauseArgs[0] = uidSnapshot.packageName;
                    whereClauseArgs[1] = Long.toString(uidId);
                    db.execSQL(sqlStatement, whereClauseArgs);
                    // execSQL returns no count, so the update is taken as a success whenever it
                    // does not throw.
                    rowId = 1;
                }


                db.close();
            }
        } catch (Throwable t) {
            FileLogger.logError(t);
        }

        return rowId > 0;
    }




}
