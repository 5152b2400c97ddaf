/*
 * Keeps a log of cloud import and export events in the cloudaccess table. The caller passes in the
 * open database each time. insertRecord removes the earlier rows for the same cloud id before it
 * inserts, so each non-null id keeps only its latest event. loadRecords returns the rows newest
 * first as CachedItem objects and closes the database it was given. Times are stored as text in
 * the form yy/MM/dd HH:mm:ss, with "" for a null date.
 */
package cloudsync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.util.FileLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Used to manage the Cloud Access Database Table
 */
public class CloudAccessTable {

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yy/MM/dd HH:mm:ss");

    public final static void insertRecord(SQLiteDatabase sqlDatabase, String cloudId, int isImport, Date timeAt)
    {
        FileLogger.logEntering();
        try {
            if (cloudId != null)
            {
                // The delete runs first so that a cloud id keeps only its latest row. A null id
                // skips the delete, so rows with a null id build up.
                sqlDatabase.delete("cloudaccess", "cloudid=?", new String[] { cloudId });
            }

            ContentValues values = new ContentValues();
            values.put("cloudid", cloudId);
            values.put("isimport", isImport);
            values.put("timeat", formatDate(timeAt));
            sqlDatabase.insert("cloudaccess", null, values);
        }
        catch (Exception e)
        {
            FileLogger.logError(e);
        }
        FileLogger.logExiting();
    }

    public final static void clearRecords(SQLiteDatabase sqlDatabase)
    {
        FileLogger.logEntering();
        try {
            sqlDatabase.delete("cloudaccess", null, null);
        }
        catch (Exception e)
        {
            FileLogger.logError(e);
        }
        FileLogger.logExiting();
    }

    private static String formatDate(Date date)
    {
        String value = "";
        if (date != null)
        {
            value = DATE_FORMAT.format(date);
        }

        return value;
    }

    public static List<CachedItem> loadRecords(SQLiteDatabase sqlDatabase)
    {
        FileLogger.logEntering();
        List<CachedItem> results = new ArrayList<CachedItem>();
        try
        {

            // Rows are ordered by _id descending, so the most recently inserted row comes first.
            Cursor cursor = sqlDatabase.query("cloudaccess", new String[] { "_id",
                                                "cloudid", "isimport", "timeat" }, null, null, null, null, "_id DESC" );

            int totalItems = 0;
            while (cursor.moveToNext())
            {
                totalItems++;
                // The CachedItem constructor takes cloudid, timeat and isimport, in that order.
                CachedItem item = new CachedItem(cursor.getString(1), cursor.getString(3), cursor.getInt(2));
                results.add(item);
            }

            cursor.close();
            // The database passed in is closed here, so the caller cannot use it again afterwards.
            // Only SQLException is caught.
            sqlDatabase.close();

            FileLogger.logInfo("Total Analytics Records Found : " + totalItems);
        }
        catch (SQLException sqlExp)
        {
            FileLogger.logError(sqlExp);
        }
        FileLogger.logExiting();

        return results;
    }

    public final static void createTable(SQLiteDatabase sqlDatabase)
    {
        FileLogger.logEntering();
        try
        {
            // isimport defaults to 0, and a null date is stored as "" by formatDate.
            String sqlQuery = "CREATE TABLE cloudaccess (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "cloudid TEXT, " +
                    "isimport SMALLINT NOT NULL DEFAULT 0, " +
                    "timeat TEXT); ";

            sqlDatabase.execSQL(sqlQuery);

        }
        catch (SQLException sqlExp)
        {
            FileLogger.logError(sqlExp);
        }
        FileLogger.logExiting();
    }
}
