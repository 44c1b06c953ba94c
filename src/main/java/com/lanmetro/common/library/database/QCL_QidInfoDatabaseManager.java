package com.lanmetro.common.library.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The signed-in QID (cloud) accounts ("qidinfo": id, tokens, e-mail, phone, display name, user
 * id, avatar link) and the cloud devices bound to each account ("qid_cloud_device").
 */
public class QCL_QidInfoDatabaseManager extends QCL_SQLiteDatabaseManager {
    public static final String TABLE_QID_INFO = "qidinfo";
    public static final String TABLE_CLOUD_DEVICE = "qid_cloud_device";
    private static final String CREATE_QID_INFO_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_QID_INFO
            + " (_id INTEGER primary key autoincrement, qid text unique, access_token text, refresh_token text,"
            + " qid_email text, qid_phone text, qid_display_name text, qid_user_id text, qid_avatar_link text,"
            + " add_time INTEGER);";
    private static final String CREATE_CLOUD_DEVICE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_CLOUD_DEVICE
            + " (_id INTEGER primary key autoincrement, qid text, device_id text, device_name text, vlink_id text,"
            + " mycloudnas text);";

    public QCL_QidInfoDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        onOpen(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        synchronized (mDatabaseLock) {
            db.execSQL(CREATE_QID_INFO_SQL);
            db.execSQL(CREATE_CLOUD_DEVICE_SQL);
        }
    }

    /** Every stored account, in the order they were added. The caller closes the cursor. */
    public Cursor query() {
        return getReadableDatabase().query(TABLE_QID_INFO, null, null, null, null, null, "_id ASC");
    }

    /** The stored account with the QID. The caller closes the cursor. */
    public Cursor query(String qid) {
        return getReadableDatabase().query(TABLE_QID_INFO, null, "qid=?", new String[]{qid}, null, null, null);
    }
}
