/*
 * Stores app-store profiles in one SQLite table keyed by package name, converting rows to and from
 * DownloadingAppModel objects. addAppTypeColumn must run after createTable, because readProfile
 * reads the added appType column at index 14 and the list queries filter on it. readProfile and
 * toContentValues share one column mapping: the model's category lives in the appName column and
 * its title in appCategory. Apart from the two schema methods, each method closes the database it
 * is given, so callers must pass a freshly opened handle on every call.
 */
package appstore.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.util.FileLogger;

import java.util.ArrayList;

import app.model2.DownloadingAppModel;

import storeutil.FileIdList;

public class AppStoreProfileDao {

	/**
	 * Because of "if not exists", calling this on an existing database leaves the table and its
	 * rows unchanged. The schema it creates has no appType column until addAppTypeColumn runs.
	 */
	public static void createTable(SQLiteDatabase db) {
		FileLogger.logEntering();
		try {
			db.execSQL("CREATE TABLE if not exists AppStoreProfileTable ( "
					+ "packageName TEXT PRIMARY KEY, "
					+ "appName TEXT, " // Title of the app
					+ "appId TEXT, " + "appIcon TEXT, "
					+ "apkVersion TEXT, "
					+ "appDescription TEXT, "
					+ "appCategory TEXT, "
					+ "autoInstallApp TEXT, "
					+ "platformType TEXT, "
					+ "appSize TEXT, "
					+ "appURL TEXT, "
					+ "appLocalStoragePath TEXT,"
					+ "appWarningFlag TEXT," + "appVersionCode TEXT" + " )");
		} catch (SQLException e) {
			FileLogger.logError(e);
		}
		FileLogger.logExiting();
		System.out
				.println("********* TABLE CREATED FOR AppStoreProfileDatabase **************");
	}
	
	public static void addAppTypeColumn(SQLiteDatabase db) {
		FileLogger.logEntering();
		try {
			// SQLite rejects adding a column that already exists, and that error is caught and
			// logged, so repeated calls leave the schema as it is. DEFAULT 0 puts every older row
			// in the type-0 set read by getAllAppProfiles and the package-name queries.
			db.execSQL("ALTER TABLE AppStoreProfileTable ADD COLUMN appType INTEGER DEFAULT 0");
		} catch (Exception e) {
			FileLogger.logError(e);
		}
		FileLogger.logExiting();
	}

	public static boolean existsByPackageName(String packageName,
			SQLiteDatabase db) {
		String querySelect = "SELECT * FROM AppStoreProfileTable"
				+ " WHERE packageName = ?";
		// String.valueOf turns a null packageName into the text "null", which is then matched like
		// any other key.
		Cursor cursor = db.rawQuery(querySelect,
				new String[] { String.valueOf(packageName) });
		// check if row exists
		int numOfRows = cursor.getCount();
		cursor.close();
		db.close();
		return numOfRows > 0;
	}

	public static void deleteByPackageName(String packageName, SQLiteDatabase db) {
		db.execSQL("DELETE FROM AppStoreProfileTable WHERE "
				+ "packageName = ?", new Object[] { packageName });
		db.close();
	}

	/**
	 * Only the exact string "1" counts as true, matching what boolToFlag writes. "0" and any other
	 * text read as false.
	 */
	private static boolean isTrueFlag(String flag) {
		return flag.equals("1");
	}

	private static String boolToFlag(boolean value) {
		return value ? "1" : "0";
	}

	public static ArrayList<DownloadingAppModel> getAllAppProfiles(
			SQLiteDatabase db) {
		ArrayList<DownloadingAppModel> profileList = new ArrayList<DownloadingAppModel>();
		// ORDER BY appName actually sorts by the stored category, because toContentValues writes
		// the model's category into that column.
		Cursor cursor = db.rawQuery("SELECT * FROM AppStoreProfileTable WHERE appType = 0 " + " ORDER BY appName", null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					profileList.add(readProfile(cursor));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		db.close();
		return profileList;
	}

	public static ArrayList<DownloadingAppModel> getOtherAppProfiles(
			SQLiteDatabase db) {
		ArrayList<DownloadingAppModel> profileList = new ArrayList<DownloadingAppModel>();
		Cursor cursor = db.rawQuery("SELECT * FROM AppStoreProfileTable WHERE appType = 1 " + " ORDER BY appName", null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					profileList.add(readProfile(cursor));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		db.close();
		return profileList;
	}

	public static FileIdList getSortedPackageNames(SQLiteDatabase db) {
		FileLogger.logEntering();
		try {
			FileIdList profileList = new FileIdList();
			Cursor cursor = db.rawQuery(
					"SELECT packageName FROM AppStoreProfileTable WHERE appType = 0 " + " ORDER BY appName", null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						profileList.add(cursor.getString(0));
					} while (cursor.moveToNext());
				}
			}
			cursor.close();
			db.close();
			return profileList;
		} catch (Exception e) {
			FileLogger.logError(e);
		}
		FileLogger.logExiting();
		// This return is reached only when the query or cursor code throws. On success the list is
		// returned inside the try block, before logExiting runs.
		return null;
	}

	/**
	 * field is put into the SQL text, so it must be a column name such as "appId"; value is bound
	 * as a parameter. If several rows match, only the first one the cursor returns is used, and no
	 * match gives null.
	 */
	public static DownloadingAppModel findProfileBy(String field, String value,
			SQLiteDatabase db) {
		String querySelect = "SELECT * FROM AppStoreProfileTable" + " WHERE "
				+ field + " = ?";
		Cursor cursor = db.rawQuery(querySelect,
				new String[] { String.valueOf(value) });
		DownloadingAppModel profile = null;
		// check if row exists
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				profile = readProfile(cursor);
			}
			cursor.close(); // close the cursor
		}
		db.close();
		return profile;
	}

	/**
	 * Reads columns by position, so it relies on SELECT * returning the createTable column order
	 * followed by appType at index 14. Column 1 (appName) becomes the category and column 6
	 * (appCategory) the title, mirroring toContentValues.
	 */
	private static DownloadingAppModel readProfile(Cursor c) {

		DownloadingAppModel profile = new DownloadingAppModel();
		profile.setAppPackage(c.getString(0));
		profile.setAppTitle(c.getString(6));
		profile.setGuid(c.getString(2));
		profile.setAppIcon(c.getString(3));
		profile.setAppVersion(c.getString(4));
		profile.setAppDescription(c.getString(5));
		profile.setAppCategory(c.getString(1));
		profile.setAutoInstall(isTrueFlag(c.getString(7)));
		profile.setAppSize(c.getString(9));
		profile.setPlatformType(c.getString(8));
		profile.setAppUrl(c.getString(10));
		profile.setLocalStoragePath(c.getString(11));
		profile.setWarningFlag(c.getString(12));
		profile.setAppVersionCode(c.getString(13));
		profile.setAppOrder(c.getInt(14));
		return profile;
	}

	public static void updateProfile(DownloadingAppModel profile, SQLiteDatabase db) {
		ContentValues cv = toContentValues(profile);
		// packageName serves only as the WHERE key. appId, appWarningFlag, autoInstallApp and
		// appURL are dropped, so an update keeps their stored values while every other column,
		// appType included, is overwritten.
		cv.remove("packageName");
		cv.remove("appId");
		cv.remove("appWarningFlag");
		cv.remove("autoInstallApp");
		cv.remove("appURL");
		db.update("AppStoreProfileTable", cv, "packageName = ?",
				new String[] { String.valueOf(profile.getAppPackage()) });
		db.close();
	}

	public static FileIdList getAppIds(SQLiteDatabase db) {
		FileIdList appList = new FileIdList();
		Cursor cursor = db.rawQuery("SELECT appId FROM AppStoreProfileTable WHERE appType = 0 ",
				null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					appList.add(cursor.getString(0));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		db.close();
		return appList;
	}
	
	public static FileIdList getPackageNamesNoWarning(SQLiteDatabase db) {
		FileIdList appList = new FileIdList();
		Cursor cursor = db.rawQuery("SELECT packageName FROM AppStoreProfileTable WHERE appType = 0 "
				+ " AND appWarningFlag = '0'", null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					appList.add(cursor.getString(0));
				} while (cursor.moveToNext());
			}
		}
		cursor.close();
		db.close();
		return appList;
	}
	
	public static FileIdList getPackageNamesWithWarning(SQLiteDatabase db) {
		FileIdList appList = new FileIdList();
		Cursor cursor = db.rawQuery("SELECT packageName FROM AppStoreProfileTable WHERE appType = 0 "
				+ " AND appWarningFlag = '1'", null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					appList.add(cursor.getString(0));
				} while (cursor.moveToNext());
			}
		}
		cursor.close();
		db.close();
		return appList;
	}

	private static ContentValues toContentValues(DownloadingAppModel profile) {
		ContentValues cv = new ContentValues();

		cv.put("packageName", profile.getAppPackage());
		cv.put("appName", profile.getAppCategory());
		cv.put("appId", profile.getGuid());
		cv.put("appIcon", profile.getAppIcon());
		cv.put("apkVersion", profile.getAppVersion());
		cv.put("appDescription", profile.getAppDescription());
		cv.put("appCategory", profile.getAppTitle());
		cv.put("autoInstallApp", boolToFlag(profile.isAutoInstall()));
		cv.put("platformType", profile.getPlatformType());
		cv.put("appSize", profile.getAppSize());
		cv.put("appURL", profile.getAppUrl());
		cv.put("appLocalStoragePath", profile.getLocalStoragePath());
		// A null warning flag is stored as "0", so the row appears in getPackageNamesNoWarning
		// rather than in neither warning query.
		cv.put("appWarningFlag",
				(profile.getWarningFlag() != null) ? profile.getWarningFlag()
						: "0");
		cv.put("appVersionCode", profile.getAppVersionCode());
		// The model's appOrder is stored as appType, the 0 or 1 value that the list queries filter
		// on.
		cv.put("appType", profile.getAppOrder());

		return cv;
	}

	public static int countProfiles(SQLiteDatabase db) {
		Cursor c = db.rawQuery("SELECT packageName FROM AppStoreProfileTable",
				null);
		// Counts every row regardless of appType, unlike the list queries.
		int count = c.getCount();
		c.close();
		db.close();
		return count;
	}
}
