/*
 * Stores app-store app profiles in one SQLite table keyed by package name, and converts between
 * DownloadingAppModel objects and rows. Writes go through toContentValues and reads go through
 * fromCursor, which depends on the column order that createTable and then addAppTypeColumn
 * produce. The read, update and delete methods close the database handle they are given when they
 * finish normally, so each call needs a freshly opened handle. Rows are split by an integer app
 * type of 0 or 1 and by a text warning flag of "0" or "1".
 */
package com.lordalia.enterpriseppstore.profiledb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lordalia.capture.Logger;
import app.model2.DownloadingAppModel;
import storeutil.FileIdList;

import java.util.ArrayList;

public class AppStoreProfileDao {

    private static final String TABLE_APPSTORE = "AppStoreProfileTable";
    private static final String PACKAGE_NAME = "packageName";
    private static final String APP_NAME = "appName";
    private static final String APPID = "appId";
    private static final String APP_ICON = "appIcon";
    private static final String APK_VERSION = "apkVersion";
    private static final String APP_DESCRIPTION = "appDescription";
    private static final String APP_CATEGORY = "appCategory";
    private static final String AUTOMATIC_INSTALL = "autoInstallApp";
    private static final String PLATFORM_TYPE = "platformType";
    private static final String APP_SIZE = "appSize";
    private static final String APP_URL = "appURL";
    private static final String APP_LOCAL_STORAGE_PATH = "appLocalStoragePath";
    private static final String APP_WARNING_FLAG = "appWarningFlag";
    private static final String APP_VERSION_CODE = "appVersionCode";
    /**
     * Added after the table is created, by addAppTypeColumn, so it is the last column; the queries
     * below filter it on 0 or 1.
     */
    private static final String APP_TYPE = "appType";

    /**
     * Matches the TEXT type of the autoInstallApp column, so booleans are stored as the strings
     * "1" and "0".
     */
    private static String boolToString(boolean value) {
        return value ? "1" : "0";
    }

    /**
     * Only the exact string "1" reads as true; "0", "true" or any other text gives false.
     */
    private static boolean stringToBool(String value) {
        return value.equals("1");
    }

    /**
     * Maps each model getter to its column, and the app type column receives the model's app
     * order. The category getter feeds appName and the title getter feeds appCategory, and
     * fromCursor reads them back into the same setters, so a round trip keeps both values.
     */
    private static ContentValues toContentValues(DownloadingAppModel profile) {
        ContentValues val = new ContentValues();
        val.put(PACKAGE_NAME, profile.getAppPackage());
        val.put(APP_NAME, profile.getAppCategory());
        val.put(APPID, profile.getGuid());
        val.put(APP_ICON, profile.getAppIcon());
        val.put(APK_VERSION, profile.getAppVersion());
        val.put(APP_DESCRIPTION, profile.getAppDescription());
        val.put(APP_CATEGORY, profile.getAppTitle());
        val.put(AUTOMATIC_INSTALL, boolToString(profile.isAutoInstall()));
        val.put(PLATFORM_TYPE, profile.getPlatformType());
        val.put(APP_SIZE, profile.getAppSize());
        val.put(APP_URL, profile.getAppUrl());
        val.put(APP_LOCAL_STORAGE_PATH, profile.getLocalStoragePath());
        // A null warning flag is stored as "0", so such a profile counts as flag zero in the
        // warning-flag queries.
        val.put(APP_WARNING_FLAG, profile.getWarningFlag() != null ? profile.getWarningFlag() : "0");
        val.put(APP_VERSION_CODE, profile.getAppVersionCode());
        val.put(APP_TYPE,profile.getAppOrder());
        return val;
    }

    // Column order follows the table definition
    private static DownloadingAppModel fromCursor(Cursor cursor) {
        DownloadingAppModel appInfo = new DownloadingAppModel();
        // Reads by position from SELECT * rows: index 0 is packageName through index 13
        // appVersionCode, and index 14 is appType, which exists only after addAppTypeColumn has
        // run.
        int idx = 0;
        appInfo.setAppPackage(cursor.getString(idx++));
        appInfo.setAppCategory(cursor.getString(idx++));
        appInfo.setGuid(cursor.getString(idx++));
        appInfo.setAppIcon(cursor.getString(idx++));
        appInfo.setAppVersion(cursor.getString(idx++));
        appInfo.setAppDescription(cursor.getString(idx++));
        appInfo.setAppTitle(cursor.getString(idx++));
        appInfo.setAutoInstall(stringToBool(cursor.getString(idx++)));
        appInfo.setPlatformType(cursor.getString(idx++));
        appInfo.setAppSize(cursor.getString(idx++));
        appInfo.setAppUrl(cursor.getString(idx++));
        appInfo.setLocalStoragePath(cursor.getString(idx++));
        appInfo.setWarningFlag(cursor.getString(idx++));
        appInfo.setAppVersionCode(cursor.getString(idx++));
        // appType is read as an int into the model's app order, which mirrors toContentValues.
        appInfo.setAppOrder(cursor.getInt(idx++));
        return appInfo;
    }

    /**
     * packageName is the primary key, so the count is 0 or 1. A null name becomes the text "null"
     * through String.valueOf and matches only that literal.
     */
    public static boolean hasProfile(String packageName, SQLiteDatabase database) {
        String selectQuery = "SELECT * FROM " + TABLE_APPSTORE + " WHERE " +
                PACKAGE_NAME + " = ?";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(packageName)});
        int count = cursor.getCount();
        cursor.close();
        database.close();
        return count > 0;
    }

    /**
     * Counts every row whatever its app type; an empty table gives 0.
     */
    public static int countProfiles(SQLiteDatabase database) {
        String selectQuery = "SELECT "+PACKAGE_NAME+" FROM " + TABLE_APPSTORE;
        Cursor cursor = database.rawQuery(selectQuery, null);
        int count = cursor.getCount();
        cursor.close();
        database.close();
        return count;
    }

    /**
     * If no row matches, nothing is deleted and no error is raised.
     */
    public static void deleteProfile(String packageName, SQLiteDatabase database) {
        database.execSQL("DELETE FROM " + TABLE_APPSTORE + " WHERE " +
                PACKAGE_NAME + " = ?", new Object[]{String.valueOf(packageName)});
        database.close();
    }

    /**
     * columnName is placed into the SQL text as it stands, so it must be one of this table's
     * column names; only the value is bound. Only the first matching row is returned, and null is
     * returned when nothing matches.
     */
    public static DownloadingAppModel findProfile(String columnName, String columnValue, SQLiteDatabase database) {
        String selectQuery = "SELECT * FROM " + TABLE_APPSTORE + " WHERE " +
                columnName + " = ?";
        DownloadingAppModel appInfo = null;
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(columnValue)});
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                appInfo = fromCursor(cursor);
            }
            cursor.close();
        }
        database.close();
        return appInfo;
    }

    /**
     * Returns type-0 profiles sorted by appName, which holds the model's category; the list is
     * empty, not null, when there are none.
     */
    public static ArrayList<DownloadingAppModel> loadAppTypeZeroProfiles(SQLiteDatabase database){
        ArrayList<DownloadingAppModel> list = new ArrayList<DownloadingAppModel>();
        String selectQuery = "SELECT * FROM " +  TABLE_APPSTORE  + " WHERE "+ APP_TYPE + " = 0  ORDER BY "+ APP_NAME ;
        Cursor cursor = database.rawQuery(selectQuery,null);
        if(cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    list.add(fromCursor(cursor));
                } while(cursor.moveToNext());
            }
            cursor.close();
        }
        database.close();
        return list;
    }

    /**
     * Collects package names of type-0 rows whose text flag is exactly '0'; a flag stored as any
     * other value appears in neither this list nor the flag-one list.
     */
    public static FileIdList getPackageNamesWarningFlagZero(SQLiteDatabase database){
        FileIdList list = new FileIdList();
        String selectQuery = "SELECT "+ PACKAGE_NAME +" FROM " +  TABLE_APPSTORE  + " WHERE "+ APP_TYPE + " = 0  AND "+APP_WARNING_FLAG+" = '0'";
        Cursor cursor = database.rawQuery(selectQuery,null);
        if(cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    list.add(cursor.getString(0));
                } while(cursor.moveToNext());
            }
        }
        cursor.close();
        database.close();
        return list;
    }

    /**
     * Same filter as the flag-zero query, but for flag '1'.
     */
    public static FileIdList getPackageNamesWarningFlagOne(SQLiteDatabase database){
        FileIdList list = new FileIdList();
        String selectQuery = "SELECT "+ PACKAGE_NAME +" FROM " +  TABLE_APPSTORE  + " WHERE "+ APP_TYPE + " = 0  AND "+APP_WARNING_FLAG+" = '1'";
        Cursor cursor = database.rawQuery(selectQuery,null);
        if(cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    list.add(cursor.getString(0));
                } while(cursor.moveToNext());
            }
        }
        cursor.close();
        database.close();
        return list;
    }

    /**
     * Sorted by appName like loadAppTypeZeroProfiles. Unlike the other list methods, any exception
     * here is logged and null is returned instead of a list, so callers must handle null.
     */
    public static FileIdList getPackageNamesOfTypeZero(SQLiteDatabase database){
        Logger.enter();
        try {
            FileIdList list = new FileIdList();
            String selectQuery = "SELECT " + PACKAGE_NAME + " FROM " + TABLE_APPSTORE + " WHERE " + APP_TYPE + " = 0  ORDER BY " + APP_NAME;
            Cursor cursor = database.rawQuery(selectQuery, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        list.add(cursor.getString(0));
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
            database.close();
            return list;
        }catch (Exception e){
            Logger.logException(e);
        }
        Logger.exit();
        return null;
    }

    /**
     * Returns app ids rather than package names for type-0 rows, with no ordering.
     */
    public static FileIdList getAppIdsOfTypeZero(SQLiteDatabase database){
        FileIdList list = new FileIdList();
        String selectQuery = "SELECT "+ APPID +" FROM " +  TABLE_APPSTORE  + " WHERE "+ APP_TYPE + " = 0 ";
        Cursor cursor = database.rawQuery(selectQuery,null);
        if(cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    list.add(cursor.getString(0));
                } while(cursor.moveToNext());
            }
            cursor.close();
        }
        database.close();
        return list;
    }

    /**
     * Type-1 counterpart of loadAppTypeZeroProfiles, with the same appName ordering.
     */
    public static ArrayList<DownloadingAppModel> loadAppTypeOneProfiles(SQLiteDatabase database){
        ArrayList<DownloadingAppModel> list = new ArrayList<DownloadingAppModel>();
        String selectQuery = "SELECT * FROM " +  TABLE_APPSTORE  + " WHERE "+ APP_TYPE + " = 1  ORDER BY "+ APP_NAME ;
        Cursor cursor = database.rawQuery(selectQuery,null);
        if(cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    list.add(fromCursor(cursor));
                } while(cursor.moveToNext());
            }
            cursor.close();
        }
        database.close();
        return list;
    }

    /**Updates the stored profile that has the same package name.
     *
     * @param profile - model object to enter data into the DB.
     * @param database- object of SQLiteDatabase.
     */

    public static void updateProfile(DownloadingAppModel profile, SQLiteDatabase database) {
        ContentValues values = toContentValues(profile);
        // Update all columns except for PACKAGE_NAME, APPID, APP_WARNING_FLAG, AUTOMATIC_INSTALL and APP_URL.
        values.remove(PACKAGE_NAME);
        values.remove(APPID);
        values.remove(APP_WARNING_FLAG);
        values.remove(AUTOMATIC_INSTALL);
        values.remove(APP_URL);
        // Matches on the model's package name. If no row has it, zero rows change and nothing is
        // inserted, and the removed columns keep their stored values.
        database.update(TABLE_APPSTORE, values, PACKAGE_NAME + " = ?", new String[]{String.valueOf(profile.getAppPackage())});
        database.close();
    }

    /**
     * The created table has fourteen columns and no appType, so addAppTypeColumn must run
     * afterwards before fromCursor or any app-type query can work. "if not exists" leaves an
     * existing table untouched, and an SQLException is logged rather than thrown.
     */
    public static void createTable(SQLiteDatabase database) {
        Logger.enter();
        try {
            database.execSQL("CREATE TABLE if not exists " + TABLE_APPSTORE + " ( "
                    + PACKAGE_NAME + " TEXT PRIMARY KEY, "
                    + APP_NAME + " TEXT, "
                    + APPID + " TEXT, "
                    + APP_ICON + " TEXT, "
                    + APK_VERSION + " TEXT, "
                    + APP_DESCRIPTION + " TEXT, "
                    + APP_CATEGORY + " TEXT, "
                    + AUTOMATIC_INSTALL + " TEXT, "
                    + PLATFORM_TYPE + " TEXT, "
                    + APP_SIZE + " TEXT, "
                    + APP_URL + " TEXT, "
                    + APP_LOCAL_STORAGE_PATH + " TEXT,"
                    + APP_WARNING_FLAG+ " TEXT,"
                    + APP_VERSION_CODE + " TEXT" + " )");

        } catch (SQLException e) {
            Logger.logException(e);
        }
        Logger.exit();
        System.out.println( "********* TABLE CREATED FOR AppStoreProfileDatabase"+ " **************" );
    }

    public static void addAppTypeColumn(SQLiteDatabase database){
        Logger.enter();
        try {
            // DEFAULT 0 gives every existing row type 0. Running this on a table that already has
            // the column fails, and the error is only logged.
            database.execSQL("ALTER TABLE " + TABLE_APPSTORE + " ADD COLUMN " + APP_TYPE + " INTEGER DEFAULT 0");
        }catch (Exception e){
            Logger.logException(e);
        }
        Logger.exit();
    }
}
