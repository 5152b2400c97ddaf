/*
 * Records device traffic per period in DeviceDataUsage, split into mobile (_m) and non-mobile (_w)
 * received and transmitted bytes, each row with a start (st) and end (et) time.
 * updateDeviceDataUsage reads the device-wide baseline stored under uid -1 in TotalDataUsage and
 * builds a TrafficSnapshot whose deltas are the bytes counted since then. It then extends the
 * newest row or starts a new one, and stores the new baseline only if that write succeeded.
 * writeDataUsageXml exports unsynced rows as JSON, and the query methods add up the stored
 * counters.
 */
package app.datausage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.jobs2.NixDatabaseHelper;
import app.util.FileLogger;

import com.lordalia.NixSettings;
import com.lordalia.DeviceUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

public class DeviceDataUsageDao {

    /**
     * Picks rows that started after the last sync time and still have sync_staus 0. It writes them
     * as {"DataUsage":[...]} JSON into the text of the serializer's current element. Rows whose
     * four counters are all zero, like the placeholder from insertEmptyDeviceRow, are left out.
     * Zero counters are also omitted inside each object. Counters are sent as strings and times go
     * through DeviceUtils.formatGmtTime.
     */
    public static void writeDataUsageXml(XmlSerializer serialize) {
        SQLiteDatabase db = null;
        try {
            SQLiteOpenHelper instance = NixDatabaseHelper.getInstance();
            if (instance != null) {
                db = instance.getReadableDatabase();
                Cursor cursor = db.query("DeviceDataUsage", new String[]{"tx_m", "rx_m", "tx_w", "rx_w", "st", "et"},
                        "st > ?  AND sync_staus =  ? ", new String[]{String.valueOf(NixSettings.getLastDataUsageSyncTime()), String.valueOf(0)}, "", "", "");

                if (cursor != null) {
                    JSONObject sample = new JSONObject();
                    JSONArray samplesArray = new JSONArray();
                    long tx_m, rx_m, tx_w, rx_w, st, et;

                    while (cursor.moveToNext()) {

                        try {
                            JSONObject deviceDataUsage = new JSONObject();

                            tx_m = cursor.getLong(cursor.getColumnIndex("tx_m"));
                            rx_m = cursor.getLong(cursor.getColumnIndex("rx_m"));
                            tx_w = cursor.getLong(cursor.getColumnIndex("tx_w"));
                            rx_w = cursor.getLong(cursor.getColumnIndex("rx_w"));
                            if (tx_m > 0 || rx_m > 0 || tx_w > 0 || rx_w > 0) {
                                if (tx_m > 0) deviceDataUsage.put("tx_m", String.valueOf(tx_m));
                                if (rx_m > 0) deviceDataUsage.put("rx_m", String.valueOf(rx_m));
                                if (tx_w > 0) deviceDataUsage.put("tx_w", String.valueOf(tx_w));
                                if (rx_w > 0) deviceDataUsage.put("rx_w", String.valueOf(rx_w));

                                st = cursor.getLong(cursor.getColumnIndex("st"));
                                et = cursor.getLong(cursor.getColumnIndex("et"));

                                deviceDataUsage.put("st", DeviceUtils.formatGmtTime(st));
                                deviceDataUsage.put("et", DeviceUtils.formatGmtTime(et));
                                samplesArray.put(deviceDataUsage);
                            }
                        } catch (Throwable e) {
                            FileLogger.logError(e);
                        }

                    }
                    sample.put("DataUsage", samplesArray);
                    serialize.text(sample.toString());
                    cursor.close();

                }
                db.close();
            }

        } catch (Exception e) {
            FileLogger.logError(e);
        }
    }

    /**
     * Example: a stored baseline of 5,000 received bytes and a current counter of 8,000 give
     * rxDelta 3,000. That delta goes to rx_m if mobile is active at this moment, otherwise to
     * rx_w, so the whole delta lands on whichever network is active now. On an empty table only a
     * zero placeholder is inserted, yet the baseline is still saved, so earlier traffic is never
     * counted.
     */
    public static void updateDeviceDataUsage(long interval) {

        Calendar now = Calendar.getInstance();

        TrafficSnapshot totalUsageBeforeBackup = TotalDataUsageDao.loadTotalUsage(-1);
        TrafficSnapshot totalUsageAfterBackup = new TrafficSnapshot(totalUsageBeforeBackup);

        List<Long> len = getLastDeviceUsage();
        boolean success;
        if (len.size() < 1) {
            success = insertEmptyDeviceRow();
        } else {
            // The flag only picks between appending a new row and extending the newest one. Either
            // way the delta is saved.
            boolean shouldUpdate = DataUsageUtils.shouldUpdateUsage(len, now, interval);
            boolean mobileActive = DataUsageUtils.isOnMobileNetwork(NixSettings.appContext);
            success = saveDeviceUsage(totalUsageAfterBackup.rxDelta,
                    totalUsageAfterBackup.txDelta,
                    mobileActive,
                    shouldUpdate ? -1 : len.get(0));
        }
        // The baseline moves only after the usage row was written, so a failed write leaves the
        // same delta to be counted on the next call. The baseline is updated when one was stored
        // before (bootTime not -1) and inserted otherwise.
        if (success) {
            TotalDataUsageDao.saveTotalUsage(totalUsageAfterBackup, -1, totalUsageBeforeBackup.bootTime != -1);
        } else {
            System.out.print("Failed to updated device data usage");
        }
    }

    /**
     * A SQLException, such as the table already existing, is logged and not thrown. sync_staus
     * defaults to 0, the value writeDataUsageXml selects and updateSyncStatus later sets to 1.
     */
    public static void createDeviceDataUsageTable(SQLiteDatabase db) {
        FileLogger.logEntering();
        try {
            db.execSQL("CREATE TABLE DeviceDataUsage ( "
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "sync_staus INTEGER NOT NULL DEFAULT  0,"
                    + "rx_m INTEGER NOT NULL DEFAULT 0,"
                    + "tx_m INTEGER NOT NULL DEFAULT 0,"
                    + "rx_w INTEGER NOT NULL DEFAULT 0,"
                    + "tx_w INTEGER NOT NULL DEFAULT 0,"
                    + "st INTEGER,"
                    + "et INTEGER"
                    + ");");
        } catch (SQLException e) {
            FileLogger.logError(e);
        }
        FileLogger.logExiting();
    }

    /**
     * @return id, start time and sync status of the latest row
     */
    private static List<Long> getLastDeviceUsage() {
        // Stays empty when the table has no rows or reading fails. Callers test its size before
        // reading the three values.
        List<Long> atest = new ArrayList<Long>();
        SQLiteDatabase db = null;
        try {
            SQLiteOpenHelper instance = NixDatabaseHelper.getInstance();
            if (instance != null) {
                db = instance.getReadableDatabase();
                Cursor cursor = db.rawQuery("SELECT  id,st,sync_staus"
                        + " from DeviceDataUsage ORDER BY st DESC LIMIT 1", null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        atest.add(cursor.getLong(0));
                        atest.add(cursor.getLong(1));
                        atest.add(cursor.getLong(2));
                    }
                    cursor.close();
                }
                db.close();
            }
        } catch (Throwable e) {
            FileLogger.logError(e);
        }

        return atest;
    }

    /**
     * Returns the mobile bytes (rx_m+tx_m) of rows lying wholly inside [start, end]. A row that
     * starts before start or ends after end adds nothing, not even its overlapping part. A missing
     * helper or any error gives 0.
     */
    public static long getUsageBetween(long start, long end) {
        long mobileUsage = 0;
        SQLiteDatabase db = null;
        try {
            SQLiteOpenHelper instance = NixDatabaseHelper.getInstance();
            if (instance != null) {
                db = instance.getReadableDatabase();
                Cursor cursor = db.query("DeviceDataUsage", new String[]{"SUM(rx_w+tx_w)", "SUM(rx_m+tx_m)"},
                        "st >= ? AND et <= ?", new String[]{Long.toString(start), Long.toString(end)},
                        null, null, null);

                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        cursor.getLong(0);
                        mobileUsage = cursor.getLong(1);
                        cursor.close();
                    }
                }
                db.close();
            }
        } catch (Throwable e) {
            FileLogger.logError(e);
        }
        return mobileUsage;
    }

    /**
     * Adds all four counters of every row, mobile and non-mobile alike. Without a helper,
     * getReadableDatabase throws a NullPointerException, which is caught and logged, so the result
     * is 0.
     */
    public static long getTotalUsage() {
        long totalUsage = 0;
        SQLiteDatabase db = null;
        try {
            SQLiteOpenHelper dbHelper = NixDatabaseHelper.getInstance();
            db = dbHelper.getReadableDatabase();
            Cursor cursor = db.query("DeviceDataUsage", new String[]{"SUM(rx_w+tx_w+rx_m+tx_m)"},
                    null, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    totalUsage = cursor.getLong(0);
                    cursor.close();
                }
            }

        } catch (Exception e) {
            FileLogger.logError(e);
        } finally {
            NixDatabaseHelper.closeDatabase(db);
        }
        return totalUsage;
    }

    /**
     * Adds an all-zero row starting now, so the next call has a row to extend. et is st + 1 so
     * that the row's span is positive. insert returns -1 on failure, which gives false.
     */
    private static boolean insertEmptyDeviceRow() {
        long rowId = -1;
        try {
            SQLiteOpenHelper instance = NixDatabaseHelper.getInstance();
            if (instance != null) {
                SQLiteDatabase db = instance.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("rx_m", 0);
                values.put("tx_m", 0);
                values.put("rx_w", 0);
                values.put("tx_w", 0);
                long date = System.currentTimeMillis();
                values.put("st", date);
                values.put("et", date + 1);
                rowId = db.insert("DeviceDataUsage", null, values);
                db.close();
            }
        } catch (Throwable e) {
            FileLogger.logError(e);
        }
        return rowId > 0;
    }

    /**
     * With id -1, inserts a new row starting now that holds the deltas in the chosen columns.
     * Otherwise it adds the deltas in SQL to that row and moves its et to now. For example, off
     * mobile with rxTotalDelta 3,000, the update runs rx_w=rx_w+3000.
     */
    private static boolean saveDeviceUsage(long rxTotalDelta, long txTotalDelta, boolean currentlyOnMobile, long id) {
        long result = 0;
        try {
            result = -1;
            SQLiteOpenHelper instance = NixDatabaseHelper.getInstance();
            if (instance != null) {
                SQLiteDatabase db = instance.getWritableDatabase();
                ContentValues values = new ContentValues();

                String rx_column = currentlyOnMobile ? "rx_m" : "rx_w";
                String tx_column = currentlyOnMobile ? "tx_m" : "tx_w";
                if (id == -1) {
                    long date = System.currentTimeMillis();
                    values.put(rx_column, rxTotalDelta);
                    values.put(tx_column, txTotalDelta);
                    values.put("st", date);
                    values.put("et", date + 1);
                    result = db.insert("DeviceDataUsage", null, values);
                    FileLogger.logInfo("#DataUsage inserting device data usage ");
                } else {
                    db.execSQL("UPDATE DeviceDataUsage SET "
                            + rx_column + "=" + rx_column + "+" + rxTotalDelta + ","
                            + tx_column + "=" + tx_column + "+" + txTotalDelta + ","
                            + "et=" + System.currentTimeMillis()
                            + " WHERE  id=?", new String[]{Long.toString(id)});
                    // execSQL returns nothing, so reaching this line counts as success. A thrown
                    // error leaves result at -1 and gives false.
                    result = 1;
                    FileLogger.logInfo("#DataUsage updating device data usage ");
                }
                db.close();
            }
        } catch (Throwable e) {
            FileLogger.logError(e);
        }
        return result > 0;
    }

}
