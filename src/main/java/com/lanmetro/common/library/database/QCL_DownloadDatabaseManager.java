package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The download task table ("downloadinfotable"): one row per file queued, running or done, with
 * the server it comes from (id, name, addresses, port, SSL, account), source and target, times,
 * size, network / overwrite policies, Music Station ids, status and task type.
 */
public class QCL_DownloadDatabaseManager extends QCL_SQLiteDatabaseManager {
    public static final String TABLE_NAME = "downloadinfotable";
    static final String TRANSFER_COLUMNS = "_id INTEGER primary key autoincrement, server_id text, server_name text, "
            + "server_host text, server_local_ip text, server_mycloudnas_name text, server_ddns text, "
            + "server_external_ip text, server_port text, ssl_login text, user_name text, password text, "
            + "source_file_name text, destination_file_name text, from_path text, to_path text, content_type text, "
            + "task_action text, task_status text, insert_time text, modify_time text, complete_time text, "
            + "file_size text, network_policy text, overwrite_policy text, link_id text, file_id text, type text";
    private static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + TRANSFER_COLUMNS + ");";

    public QCL_DownloadDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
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

    /** Adds a task; returns its row id, -1 on failure. */
    public long insert(ContentValues values) {
        synchronized (mDatabaseLock) {
            return getWritableDatabase().insert(TABLE_NAME, null, values);
        }
    }

    /** Every task, oldest first. The caller closes the cursor. */
    public Cursor queryAll() {
        return getReadableDatabase().query(TABLE_NAME, null, null, null, null, null, "_id ASC");
    }

    /** Writes the values into the task with the given row id. */
    public void update(ContentValues values, int id) {
        synchronized (mDatabaseLock) {
            getWritableDatabase().update(TABLE_NAME, values, "_id=?", new String[]{String.valueOf(id)});
        }
    }

    /** Removes every task of the server. */
    public void delete(String serverId) {
        synchronized (mDatabaseLock) {
            getWritableDatabase().delete(TABLE_NAME, "server_id=?", new String[]{serverId});
        }
    }

    public void deleteAll() {
        synchronized (mDatabaseLock) {
            getWritableDatabase().delete(TABLE_NAME, null, null);
        }
    }
}
