package app.jobs2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.database.DownloadQueueDb;
import app.datausage.AppDataUsageTable;
import app.datausage.DeviceDataUsageDao;
import app.datausage.TotalDataUsageDao;

import appstore.db.AppStoreProfileDao;

import cloudsync.CloudAccessTable;

import com.lordalia.JobTable;
import com.lordalia.NixApplication;
import com.lordalia.NixService;

/**
 * The agent's SQLite database: messages queued for the server (nixjobs), file jobs still to be
 * downloaded (incompletejob), the special and delayed jobs, and the inbox (InboxMessages).
 */
public class NixDatabaseHelper extends SQLiteOpenHelper {

    public NixDatabaseHelper(Context context) {
        super(context, "NixDatabase.db", null, 1);
    }

    /** The helper shared through NixService.dbHelper, created on first use. */
    public static synchronized NixDatabaseHelper getInstance() {
        if (NixService.dbHelper == null) {
            NixService.dbHelper = new NixDatabaseHelper(NixApplication.getAppContext());
        }
        return NixService.dbHelper;
    }

    public static void closeDatabase(SQLiteDatabase db) {
        if (db != null && db.isOpen()) {
            db.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + JobTable.JOBS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " jobname TEXT, jobxmldata TEXT, created INTEGER, status TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS incompletejob (jobid TEXT PRIMARY KEY, jobqueueid TEXT,"
                + " jobxmldata TEXT, jobsize INTEGER DEFAULT -1)");
        db.execSQL("CREATE TABLE IF NOT EXISTS specialnixjob (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " jobid TEXT, jobqueueid TEXT, jobxmldata TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS delayjob (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " jobid TEXT, jobqueueid TEXT, alarmtime INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS InboxMessages (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " subject TEXT, body TEXT, sendToreceivedBy TEXT, messageType TEXT, time1 TEXT, time2 TEXT,"
                + " readStatus TEXT, notificationRequest INTEGER DEFAULT 0)");
        DeviceDataUsageDao.createDeviceDataUsageTable(db);
        TotalDataUsageDao.createTotalDataUsageTable(db);
        AppDataUsageTable.createTable(db);
        CloudAccessTable.createTable(db);
        DownloadQueueDb.createTable(db);
        AppStoreProfileDao.createTable(db);
        AppStoreProfileDao.addAppTypeColumn(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }
}
