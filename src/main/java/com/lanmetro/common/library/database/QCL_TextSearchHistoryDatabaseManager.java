package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Keywords searched per server ("text_search_history": server_unique_id, keyword, add_time in ms),
 * newest first; searching a keyword again moves it to the top instead of adding a copy.
 */
public class QCL_TextSearchHistoryDatabaseManager extends QCL_SQLiteDatabaseManager {
    public static final String TABLE_NAME = "text_search_history";
    private static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
            + " (_id INTEGER primary key autoincrement, server_unique_id text, keyword text, add_time INTEGER);";

    public QCL_TextSearchHistoryDatabaseManager(Context context) {
        super(context, getDefaultDatabaseName(context), null, getDefaultDatabaseVersion(context));
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        onOpen(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        synchronized (mDatabaseLock) {
            db.execSQL(CREATE_TABLE_SQL);
        }
    }

    /** Adds the keyword (server_unique_id, keyword, add_time), replacing the same keyword of the server. */
    public void insert(ContentValues values) {
        synchronized (mDatabaseLock) {
            SQLiteDatabase db = getWritableDatabase();
            db.delete(TABLE_NAME, "server_unique_id=? and keyword=?",
                    new String[]{values.getAsString("server_unique_id"), values.getAsString("keyword")});
            db.insert(TABLE_NAME, null, values);
        }
    }

    /** The server's keywords, newest first. */
    public Cursor query(String serverUniqueId) {
        return getReadableDatabase().query(TABLE_NAME, null, "server_unique_id=?", new String[]{serverUniqueId},
                null, null, "add_time DESC");
    }

    public void delete(int id) {
        synchronized (mDatabaseLock) {
            getWritableDatabase().delete(TABLE_NAME, "_id=?", new String[]{String.valueOf(id)});
        }
    }
}
