/*
 * Keeps TotalDataUsage, one row per uid, holding the byte counters last recorded and the boot time
 * they belong to; device-wide totals use uid -1. These rows are the baselines against which
 * TrafficSnapshot and the app snapshots measure bytes since the previous save. Each save either
 * updates an existing uid row or inserts one, as the caller chooses.
 */
package app.datausage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.jobs2.NixDatabaseHelper;
import app.util.FileLogger;

public class TotalDataUsageDao {

    /**
     * uid is UNIQUE, so a second insert for the same uid fails rather than adding a duplicate. A
     * SQLException, such as the table already existing, is logged.
     */
    public static void createTotalDataUsageTable(SQLiteDatabase db) {
        FileLogger.logEntering();
        try {
            db.execSQL("CREATE TABLE TotalDataUsage ( "
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "uid INTEGER  NOT NULL UNIQUE ,"
                    + "rx_bytes_since_bootup INTEGER NOT NULL DEFAULT 0,"
                    + "tx_bytes_since_bootup INTEGER NOT NULL DEFAULT 0,"
                    + "bootuptime INTEGER"
                    + ");");
        } catch (SQLException e) {
            FileLogger.logError(e);
        }
        FileLogger.logExiting();
    }

    protected static UidTrafficSnapshot newAppUsage(int uid, String name) {
        return new UidTrafficSnapshot(uid, name);
    }

    /**
     * max is the uid to read. With no such row, no helper, or an error, the defaults stay (0
     * bytes, bootTime -1). Callers read bootTime -1 as no stored baseline, as
     * updateDeviceDataUsage does to choose insert over update.
     */
    public static TrafficSnapshot loadTotalUsage(long max) {
        TrafficSnapshot usage = new TrafficSnapshot();
        try {
            SQLiteOpenHelper instance = NixDatabaseHelper.getInstance();
            if (instance != null) {
                SQLiteDatabase db = instance.getReadableDatabase();
                Cursor cursor = db.query("TotalDataUsage", new String[]{"rx_bytes_since_bootup", "tx_bytes_since_bootup", "bootuptime"},
                        "uid = ?", new String[]{Long.toString(max)},
                        null, null, null);

                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            usage.rxBytes = cursor.getLong(cursor.getColumnIndex("rx_bytes_since_bootup"));
                            usage.txBytes = cursor.getLong(cursor.getColumnIndex("tx_bytes_since_bootup"));
                            usage.bootTime = cursor.getLong(cursor.getColumnIndex("bootuptime"));
                        }
                    } finally {
                        cursor.close();
                    }
                }
                db.close();
            }
        } catch (Throwable e) {
            FileLogger.logError(e);
        }

        return usage;
    }


    /**
     * Updates the uid's row when bootTimeStamp is not -1 and inserts it otherwise. The uid's totals
     * go into the *_since_bootup columns, the baseline of its next delta.
     */
    protected static boolean saveAppUsage(UidTrafficSnapshot usage) {
        long result = -1;
        try {
            SQLiteOpenHelper instance = NixDatabaseHelper.getInstance();
            if (instance != null) {
                SQLiteDatabase db = instance.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("rx_bytes_since_bootup", usage.totalRxBytes);
                values.put("tx_bytes_since_bootup", usage.totalTxBytes);
                values.put("bootuptime", usage.bootTimeMillis);
                // update returns the number of rows changed, so a uid without a row gives false
                // instead of being created. insert returns -1 on failure, for example on a
                // duplicate uid, which also gives false.
                if (usage.bootTimeStamp != -1) {
                    result = db.update("TotalDataUsage", values, "uid=?", new String[]{Long.toString(usage.uid)});
                } else {
                    values.put("uid", usage.uid);
                    result = db.insert("TotalDataUsage", null, values);
                }
                db.close();
            }

        } catch (Throwable e) {
            FileLogger.logError(e);
        }
        return result > 0;
    }


    /**
     * Unlike the other methods it has no try/catch, so a database error reaches the caller. With
     * isUpdate, a uid that has no row changes nothing and returns false, and no row is inserted.
     */
    protected static boolean saveTotalUsage(TrafficSnapshot usage, long uid, boolean isUpdate) {
        long result = -1;
        SQLiteDatabase db;
        SQLiteOpenHelper instance = NixDatabaseHelper.getInstance();
        if (instance != null) {
            db = instance.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("rx_bytes_since_bootup", usage.rxBytes);
            values.put("tx_bytes_since_bootup", usage.txBytes);
            values.put("bootuptime", usage.bootTime);
            if (isUpdate) {
                result = db.update("TotalDataUsage", values, "uid=?", new String[]{Long.toString(uid)});
            } else {
                values.put("uid", uid);
                result = db.insert("TotalDataUsage", null, values);
            }
            db.close();
        }
        return result > 0;
    }
}
