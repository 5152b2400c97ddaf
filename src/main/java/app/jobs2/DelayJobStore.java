package app.jobs2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.util.FileLogger;

import com.lordalia.NixService;

/**
 * Jobs whose acknowledgement waits for an alarm (DelayJobAlarmReceiver), kept in the delayjob
 * table of the agent's database.
 */
public class DelayJobStore {

    private static DelayJobStore instance;

    private DelayJobStore(Context context) {
        if (NixService.dbHelper == null) {
            NixService.dbHelper = new NixDatabaseHelper(context);
        }
    }

    public static synchronized DelayJobStore getInstance(Context context) {
        if (instance == null) {
            instance = new DelayJobStore(context);
        }
        return instance;
    }

    public boolean deleteById(long id) {
        try {
            SQLiteDatabase db = NixService.dbHelper.getWritableDatabase();
            return db.delete("delayjob", "_id = ?", new String[]{String.valueOf(id)}) > 0;
        } catch (Exception e) {
            FileLogger.logError(e);
            return false;
        }
    }

    public void clear() {
        try {
            NixService.dbHelper.getWritableDatabase().delete("delayjob", null, null);
        } catch (Exception e) {
            FileLogger.logError(e);
        }
    }
}
