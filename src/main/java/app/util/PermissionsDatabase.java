/*
 * Stores, per permission name, a prompt message and the user's last choice in PermissionsTable,
 * and runs the prompt flow. Either constructor opens the database into the static database field,
 * which requestPermission and its receiver use, so one must run first. requestPermission answers
 * from the stored status, or for ALLOWTHISTIME, DENYTHISTIME and SHOWDIALOG launches
 * AuthorizationPrompt and waits for a local broadcast whose action is the permission name. The
 * answer is written back to the row and passed to the callback, and the receiver then unregisters
 * itself.
 */
package app.util;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zallaren.common.tool.PermissionChoice;
import com.zallaren.common.ui.AuthorizationPrompt;
import com.zallaren.common.ui.ImportExportSettings;

import res.StringIds;

public class PermissionsDatabase extends SQLiteOpenHelper {
    /**
     * Holds only the most recent request's callback; the receiver calls whatever is stored here
     * when an answer arrives.
     */
    private static IndexedValue callback;
    private static SQLiteDatabase database;
    /**
     * Set while a prompt is pending and cleared once its answer is handled.
     */
    private static BroadcastReceiver receiver;

    /**
     * The update has no where clause, so every stored permission is reset to SHOWDIALOG and will
     * prompt on its next request. Opening the database creates the table on first use through
     * onCreate.
     */
    public PermissionsDatabase() {
        super(ImportExportSettings.settingsManager.context, "PermissionsDB", null, 1);
        database = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("PermissionStatus", Integer.valueOf(PermissionChoice.SHOWDIALOG.getValue()));
        database.update("PermissionsTable", contentValues, null, null);
    }

    /**
     * Ensures a row exists for the permission and sets its message: a new name is inserted with
     * SHOWDIALOG, and for an existing one only Message changes, so a stored choice survives.
     */
    public PermissionsDatabase(String permission, String message) {
        super(ImportExportSettings.settingsManager.context, "PermissionsDB", null, 1);
        database = getWritableDatabase();
        try {
            if (database == null) {
                FileLogger.logInfo("DB object is null");
                return;
            }
            Cursor query = database.query("PermissionsTable", new String[]{"Id"}, "name = ?", new String[]{permission}, null, null, null, null);
            if (!query.moveToNext()) {
                insertPermission(permission, message, PermissionChoice.SHOWDIALOG.getValue());
            }
            ContentValues contentValues = new ContentValues();
            contentValues.put("Message", message);
            // Runs in both cases, so after an insert it writes the same message again.
            database.update("PermissionsTable", contentValues, "name = ?", new String[]{permission});
            query.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void requestPermission(final String permission, IndexedValue indexedValue) {
        try {
            Cursor query = database.query("PermissionsTable", new String[]{"Message"}, "name = ?", new String[]{permission}, null, null, null, null);
            String message = null;
            int status = PermissionChoice.SHOWDIALOG.getValue();
            int storedStatus = PermissionChoice.SHOWDIALOG.getValue();
            // A missing row leaves message null and status SHOWDIALOG, so an unknown permission
            // still prompts. With several matching rows the first is used.
            if (query.moveToNext()) {
                query.moveToFirst();
                message = query.getString(query.getColumnIndex("Message"));
            }
            query.close();
            Cursor query2 = database.query("PermissionsTable", new String[]{"PermissionStatus"}, "name = ?", new String[]{permission}, null, null, null, null);
            if (query2.moveToNext()) {
                query2.moveToFirst();
                status = query2.getInt(query2.getColumnIndex("PermissionStatus"));
            }
            if (status == PermissionChoice.ALLOWTHISTIME.getValue() || status == PermissionChoice.DENYTHISTIME.getValue() || status == PermissionChoice.SHOWDIALOG.getValue()) {
                // Ask the user and wait for the prompt's answer broadcast
                callback = indexedValue;
                // The action is the permission string itself, so the prompt must answer with a
                // local broadcast using that action and an int extra "permission".
                IntentFilter intentFilter = new IntentFilter(permission);
                BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // A missing extra counts as SHOWDIALOG.
                        int intExtra = intent.getIntExtra("permission", PermissionChoice.SHOWDIALOG.getValue());
                        Cursor query = PermissionsDatabase.database.query("PermissionsTable", new String[]{"PermissionStatus"}, "Name = ?", new String[]{permission}, null, null, null);
                        // The status is stored and the callback called only if the row still
                        // exists; the receiver unregisters either way, so each registration
                        // handles one answer.
                        if (query.moveToNext()) {
                            query.moveToFirst();
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("PermissionStatus", Integer.valueOf(intExtra));
                            PermissionsDatabase.database.update("PermissionsTable", contentValues, "Name = ?", new String[]{permission});
                            PermissionsDatabase.callback.onAnswer(intExtra);
                        }
                        query.close();
                        try {
                            LocalBroadcastManager.getInstance(ImportExportSettings.settingsManager.context).unregisterReceiver(this);
                        } catch (Throwable th) {
                            // If logging the unregister failure throws too, receiver is still
                            // cleared before the error propagates.
                            try {
                                FileLogger.logError(th);
                            } catch (Throwable th2) {
                                PermissionsDatabase.receiver = null;
                                throw th2;
                            }
                        }
                        PermissionsDatabase.receiver = null;
                    }
                };
                receiver = permissionReceiver;
                LocalBroadcastManager.getInstance(ImportExportSettings.settingsManager.context).registerReceiver(permissionReceiver, intentFilter);
                Intent intent = new Intent(ImportExportSettings.settingsManager.context, AuthorizationPrompt.class);
                intent.putExtra("message", message);
                intent.putExtra(ImportExportSettings.settingsManager.context.getString(StringIds.permissionKey), permission);
                // startActivity requires FLAG_ACTIVITY_NEW_TASK from a
                // non-Activity context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ImportExportSettings.settingsManager.context.startActivity(intent);
            } else {
                // A missing row leaves storedStatus at the default SHOWDIALOG.
                Cursor query3 = database.query("PermissionsTable", new String[]{"PermissionStatus"}, "Name = ?", new String[]{permission}, null, null, null);
                if (query3.moveToNext()) {
                    query3.moveToFirst();
                    storedStatus = query3.getInt(query3.getColumnIndex("PermissionStatus"));
                }
                // Answered synchronously, before requestPermission returns, with the value read
                // here.
                indexedValue.onAnswer(storedStatus);
                query3.close();
            }
            query2.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only Name, Message and PermissionStatus are set, so guid and RSsessionID stay null. Failures
     * are printed and the row is not added.
     */
    private void insertPermission(String name, String message, int status) {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("Name", name);
            contentValues.put("Message", message);
            contentValues.put("PermissionStatus", Integer.valueOf(status));
            database.insert("PermissionsTable", null, contentValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * CREATE TABLE IF NOT EXISTS makes repeat calls harmless.
     */
    private final void createTable(SQLiteDatabase sQLiteDatabase) {
        FileLogger.logEntering();
        try {
            sQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS PermissionsTable(Id INTEGER PRIMARY KEY AUTOINCREMENT,Name TEXT,Message TEXT,guid TEXT,PermissionStatus INTEGER,RSsessionID TEXT);");
        } catch (SQLException e) {
            FileLogger.logError(e);
        }
        FileLogger.logExiting();
    }

    /**
     * Called inside getWritableDatabase when the database is new, so the static field is set
     * before the constructor assigns it again.
     */
    @Override
    public void onCreate(SQLiteDatabase sQLiteDatabase) {
        try {
            database = sQLiteDatabase;
            createTable(sQLiteDatabase);
        } catch (SQLException e) {
            FileLogger.logError(e);
        }
        FileLogger.logExiting();
    }

    /**
     * The schema version is 1; only an old version of 0 leads to table creation, and other
     * upgrades leave the table as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        FileLogger.logEntering();
        if (oldVersion == 0) {
            createTable(db);
        }
        FileLogger.logExiting();
    }
}
