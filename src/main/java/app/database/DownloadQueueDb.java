package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.efss.EfssConstants;
import app.jobs2.NixDatabaseHelper;
import app.util.FileLogger;

import com.lordalia.NixApplication;
import com.lordalia.efss.models.EFSSFileModel;

import java.util.ArrayList;

/**
 * These are static helpers over EFSSTableDownloadQueue. Each call opens its own database through a
 * new NixDatabaseHelper and closes it before returning, so no handle outlives a call.
 */
public class DownloadQueueDb {
    public static void insertDownload(EFSSFileModel model) {
        SQLiteDatabase db = openWritableDatabase();
        db.insert("EFSSTableDownloadQueue", null, modelToValues(model));
        db.close();
    }

    public static void markDownloadsWaiting() {
        SQLiteDatabase db = openWritableDatabase();
        // Every DOWNLOADING row goes back to WAITING. The enum names are spliced into quoted SQL
        // literals, so a state name must never contain a quote.
        db.execSQL("UPDATE EFSSTableDownloadQueue"
                + " SET fileState = '" + EfssConstants.DownloadState.WAITING.toString()
                + "' WHERE fileState = '" + EfssConstants.DownloadState.DOWNLOADING.toString() + "'");
        db.close();
    }

    public static void clearQueue() {
        SQLiteDatabase db = openWritableDatabase();
        db.execSQL("DELETE FROM EFSSTableDownloadQueue");
        db.close();
    }

    public static void createTable(SQLiteDatabase db) {
        FileLogger.logEntering();
        try {
            // cursorToModel reads columns by index in this order, 0 to 6. Adding or reordering a
            // column shifts every index. fileID has no unique constraint, so duplicate ids can be
            // stored.
            db.execSQL("CREATE TABLE if not exists EFSSTableDownloadQueue ( fileName TEXT, itemSize INTEGER, fileDestinationPath TEXT, fileID TEXT, fileExtension TEXT, fileState TEXT, downloadUrl TEXT  )");
        }
        catch (SQLException e){
            // A failed create is only logged. The caller carries on as if the table exists.
            FileLogger.logError(e);
        }
        FileLogger.logExiting();
        System.out.println("********* TABLE CREATED FOR EFSSDatabase **************");
    }

    public static void deleteDownload(String fileID) {
        SQLiteDatabase db = openWritableDatabase();
        // String.valueOf turns a null fileID into the text "null", so a null id matches only a row
        // stored with that literal id.
        db.execSQL("DELETE FROM EFSSTableDownloadQueue WHERE fileID = ?", new Object[]{String.valueOf(fileID)});
        db.close();
    }

    public static ArrayList<EFSSFileModel> getAllDownloads() {
        SQLiteDatabase db = openReadableDatabase();
        ArrayList<EFSSFileModel> models = new ArrayList<>();
        // An empty table yields an empty list, never null.
        Cursor cursor = db.rawQuery("SELECT * FROM EFSSTableDownloadQueue", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    models.add(cursorToModel(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        db.close();
        return models;
    }

    public static int getDownloadCount() {
        SQLiteDatabase db = openReadableDatabase();
        // The count is zero when the queue is empty. Duplicate fileIDs are each counted.
        Cursor cursor = db.rawQuery("SELECT fileID FROM EFSSTableDownloadQueue", null);
        int count = cursor.getCount();
        cursor.close();
        db.close();
        return count;
    }

    public static EFSSFileModel getDownloadById(String fileID) {
        SQLiteDatabase db = openReadableDatabase();
        EFSSFileModel model = null;
        // This returns null when no row matches. With duplicate fileIDs, whichever row SQLite
        // yields first wins.
        Cursor cursor = db.rawQuery("SELECT * FROM EFSSTableDownloadQueue WHERE fileID = ?", new String[]{String.valueOf(fileID)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                model = cursorToModel(cursor);
            }
            cursor.close();
        }
        db.close();
        return model;
    }

    public static EfssConstants.DownloadState getDownloadState(String fileID) {
        SQLiteDatabase db = openReadableDatabase();
        EfssConstants.DownloadState state = null;
        Cursor cursor = db.rawQuery("SELECT fileState FROM EFSSTableDownloadQueue WHERE fileID = ?", new String[]{String.valueOf(fileID)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // valueOf throws IllegalArgumentException for a stored name with no matching
                // constant, and NullPointerException for a null column.
                state = EfssConstants.DownloadState.valueOf(cursor.getString(0));
            }
            cursor.close();
        }
        db.close();
        return state;
    }

    public static EFSSFileModel getNextPendingDownload() {
        SQLiteDatabase db = openReadableDatabase();
        EFSSFileModel model = null;
        // This picks any row that is not FAILED, including one already DOWNLOADING. Without ORDER
        // BY, SQLite chooses which row comes first.
        Cursor cursor = db.rawQuery("SELECT * FROM EFSSTableDownloadQueue WHERE fileState != '" + EfssConstants.DownloadState.FAILED.toString() + "' LIMIT 1", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                model = cursorToModel(cursor);
            }
            cursor.close();
        }
        db.close();
        return model;
    }

    private static SQLiteDatabase openReadableDatabase() {
        return new NixDatabaseHelper(NixApplication.getAppContext()).getReadableDatabase();
    }

    private static SQLiteDatabase openWritableDatabase() {
        return new NixDatabaseHelper(NixApplication.getAppContext()).getWritableDatabase();
    }

    public static boolean hasActiveDownloads() {
        SQLiteDatabase db = openReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT fileState FROM EFSSTableDownloadQueue WHERE fileState = '" + EfssConstants.DownloadState.DOWNLOADING.toString() + "'", null);
        boolean hasDownloads = false;
        // The result is true as soon as at least one row is DOWNLOADING.
        if (cursor.getCount() != 0){
            hasDownloads = true;
        }
        cursor.close();
        db.close();
        return hasDownloads;
    }

    private static EFSSFileModel cursorToModel(Cursor cursor) {
        EFSSFileModel model = new EFSSFileModel();
        model.setFileName(cursor.getString(0));
        model.setFileSize(cursor.getLong(1));
        // Appending "" stores the text "null" for a null column instead of null. The same happens
        // for fileID below.
        model.setDestinationPath(cursor.getString(2)+"");
        model.setFileId(cursor.getString(3)+"");
        model.setFileExtension(cursor.getString(4));
        model.setFileState(EfssConstants.DownloadState.valueOf(cursor.getString(5)));
        model.setDownloadBaseUrl(cursor.getString(6));
        return model;
    }

    private static ContentValues modelToValues(EFSSFileModel model) {
        ContentValues values = new ContentValues();
        values.put("fileName", model.getFileName());
        values.put("itemSize", Long.valueOf(model.getFileSize()));
        values.put("fileDestinationPath", model.getDestinationPath());
        values.put("fileID", model.getFileId());
        values.put("fileExtension", model.getFileExtension());
        // The file state must be non-null, or toString throws before anything is inserted.
        values.put("fileState", model.getFileState().toString());
        values.put("downloadUrl", model.getDownloadBaseUrl());
        return values;
    }

    /**
     * column is concatenated into the SQL, so it must be an actual column name of the table. Every
     * row with the given fileID is updated, and a null value is stored as "null".
     */
    public static void updateColumn(String column, String value, String selector){

        SQLiteDatabase db = openWritableDatabase();
        // the column name cannot be bound, only the values are
        db.execSQL("UPDATE EFSSTableDownloadQueue SET " + column + " = ? WHERE fileID = ?", new Object[]{String.valueOf(value), String.valueOf(selector)});
        db.close();

    }
}
