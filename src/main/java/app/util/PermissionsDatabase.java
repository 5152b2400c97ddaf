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

/**
 * database, callback and receiver are static, shared by all instances. The latest assignment wins,
 * and only one pending prompt's callback is kept.
 */
public class PermissionsDatabase extends SQLiteOpenHelper {
    private static IndexedValue callback;
    private static SQLiteDatabase database;
    private static BroadcastReceiver receiver;

    public PermissionsDatabase() {
        super(ImportExportSettings.settingsManager.context, "PermissionsDB", null, 1);
        // Every row's PermissionStatus is reset to 4, the same default used for missing rows and
        // missing broadcast extras below.
        database = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("PermissionStatus", Integer.valueOf(4));
        database.update("PermissionsTable", contentValues, (String) null, (String[]) null);
    }

    public PermissionsDatabase(String str, String str2) {
        super(ImportExportSettings.settingsManager.context, "PermissionsDB", null, 1);
        SQLiteDatabase writableDatabase = getWritableDatabase();
        database = writableDatabase;
        try {
            if (writableDatabase == null) {
                FileLogger.logInfo("DB object is null");
                return;
            }
            // A row with status 4 is inserted only when the name is absent, and its message is
            // then overwritten either way. SQLite column names ignore case, so "name" and "Name"
            // are the same column.
            Cursor query = writableDatabase.query("PermissionsTable", new String[]{"Id"}, "name = ?", new String[]{str}, (String) null, (String) null, (String) null, (String) null);
            if (!query.moveToNext()) {
                insertPermission(str, str2, 4);
            }
            ContentValues contentValues = new ContentValues();
            contentValues.put("Message", str2);
            database.update("PermissionsTable", contentValues, "name = ?", new String[]{str});
            query.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs database set by a constructor or onCreate first. Any exception is printed, and
     * indexedValue is then left unset.
     */
    public static void requestPermission(final String str, IndexedValue indexedValue) {
        try {
            Cursor query = database.query("PermissionsTable", new String[]{"Message"}, "name = ?", new String[]{str}, (String) null, (String) null, (String) null, (String) null);
            String str2 = null;
            int i2 = 4;
            int i3 = 4;
            if (query.moveToNext()) {
                query.moveToFirst();
                str2 = query.getString(query.getColumnIndex("Message"));
            }
            query.close();
            Cursor query2 = database.query("PermissionsTable", new String[]{"PermissionStatus"}, "name = ?", new String[]{str}, (String) null, (String) null, (String) null, (String) null);
            if (query2.moveToNext()) {
                query2.moveToFirst();
                i2 = query2.getInt(query2.getColumnIndex("PermissionStatus"));
            }
            // These three stored choices are not final answers, so the user is prompted again. Any
            // other stored status is handed back directly.
            if (i2 == PermissionChoice.ALLOWTHISTIME.getValue() || i2 == PermissionChoice.DENYTHISTIME.getValue() || i2 == PermissionChoice.SHOWDIALOG.getValue()) {
                // Ask the user and wait for the prompt's answer broadcast
                callback = indexedValue;
                // The permission name doubles as the broadcast action. The prompt's answer must be
                // a local broadcast with that action and an int extra "permission".
                IntentFilter intentFilter = new IntentFilter(str);
                BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        int intExtra = intent.getIntExtra("permission", 4);
                        Cursor query = PermissionsDatabase.database.query("PermissionsTable", new String[]{"PermissionStatus"}, "Name = ?", new String[]{str}, (String) null, (String) null, (String) null);
                        // Status and callback change only if the row exists. Either way the
                        // receiver unregisters after the first answer.
                        if (query.moveToNext()) {
                            query.moveToFirst();
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("PermissionStatus", Integer.valueOf(intExtra));
                            PermissionsDatabase.database.update("PermissionsTable", contentValues, "Name = ?", new String[]{str});
                            // The static callback is used, so a newer request made before this
                            // answer receives the result instead.
                            PermissionsDatabase.callback.setIndex(intExtra);
                        }
                        query.close();
                        try {
                            LocalBroadcastManager.getInstance(ImportExportSettings.settingsManager.context).unregisterReceiver(this);
                        } catch (Throwable th) {
                            try {
                                FileLogger.logError(th);
                            } catch (Throwable th2) {
                                // receiver is cleared even when logging the unregister failure
                                // throws.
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
                intent.putExtra("message", str2);
                intent.putExtra(ImportExportSettings.settingsManager.context.getString(StringIds.permissionKey), str);
                // 268435456 is FLAG_ACTIVITY_NEW_TASK, which startActivity requires from a
                // non-Activity context.
                intent.addFlags(268435456);
                ImportExportSettings.settingsManager.context.startActivity(intent);
            } else {
                // A missing row leaves i3 at the default 4.
                Cursor query3 = database.query("PermissionsTable", new String[]{"PermissionStatus"}, "Name = ?", new String[]{str}, (String) null, (String) null, (String) null);
                if (query3.moveToNext()) {
                    query3.moveToFirst();
                    i3 = query3.getInt(query3.getColumnIndex("PermissionStatus"));
                }
                indexedValue.setIndex(i3);
                query3.close();
            }
            query2.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void insertPermission(String str, String str2, int i) {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("Name", str);
            contentValues.put("Message", str2);
            contentValues.put("PermissionStatus", Integer.valueOf(i));
            database.insert("PermissionsTable", (String) null, contentValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final void createTable(SQLiteDatabase sQLiteDatabase) {
        FileLogger.logEntering();
        try {
            sQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS PermissionsTable(Id INTEGER PRIMARY KEY AUTOINCREMENT,Name TEXT,Message TEXT,guid TEXT,PermissionStatus INTEGER,RSsessionID TEXT);");
        } catch (SQLException e) {
            FileLogger.logError(e);
        }
        FileLogger.logExiting();
    }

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

    @Override
    public void onUpgrade(SQLiteDatabase sQLiteDatabase, int i, int i2) {
        FileLogger.logEntering();
        // The table is created only when upgrading from version 0. Later versions keep their
        // existing table.
        if (i == 0) {
            createTable(sQLiteDatabase);
        }
        FileLogger.logExiting();
    }
}
