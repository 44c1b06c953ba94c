package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

/**
 * The upload task table ("uploadinfotable"), same columns as the download table; a task is
 * identified by its server id and file name (and target folder when deleting one).
 */
public class QCL_UploadDatabaseManager extends QCL_SQLiteDatabaseManager {
    public static final String TABLE_NAME = "uploadinfotable";
    private static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
            + QCL_DownloadDatabaseManager.TRANSFER_COLUMNS + ");";

    public QCL_UploadDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        synchronized (mDatabaseLock) {
            db.execSQL(CREATE_TABLE_SQL);
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        synchronized (mDatabaseLock) {
            db.execSQL(CREATE_TABLE_SQL);
        }
    }

    public void insert(ContentValues values) {
        synchronized (mDatabaseLock) {
            getWritableDatabase().insert(TABLE_NAME, null, values);
        }
    }

    /** Every task, oldest first. The caller closes the cursor. */
    public Cursor queryAll() {
        return getReadableDatabase().query(TABLE_NAME, null, null, null, null, null, "_id ASC");
    }

    /** How many tasks the server has for the file name. */
    public int getCount(String serverId, String fileName) {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_NAME,
                "server_id=? and source_file_name=?", new String[]{serverId, fileName});
    }

    /**
     * Writes the values into the server's task for the file name; a task that is not completed
     * loses any earlier completion time.
     */
    public void update(ContentValues values, String serverId, String fileName, boolean isCompleted) {
        ContentValues row = new ContentValues(values);
        if (!isCompleted) {
            row.putNull("complete_time");
        }
        synchronized (mDatabaseLock) {
            getWritableDatabase().update(TABLE_NAME, row, "server_id=? and source_file_name=?", new String[]{serverId, fileName});
        }
    }

    /** Removes every task of the server. */
    public void delete(String serverId) {
        synchronized (mDatabaseLock) {
            getWritableDatabase().delete(TABLE_NAME, "server_id=?", new String[]{serverId});
        }
    }

    /** Removes the server's task for the file going to the target folder. */
    public void delete(String serverId, String targetPath, String fileName) {
        synchronized (mDatabaseLock) {
            getWritableDatabase().delete(TABLE_NAME, "server_id=? and to_path=? and source_file_name=?",
                    new String[]{serverId, targetPath, fileName});
        }
    }

    public void deleteAll() {
        synchronized (mDatabaseLock) {
            getWritableDatabase().delete(TABLE_NAME, null, null);
        }
    }
}
