package com.lanmetro.common.library.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanmetro.common.library.R;

/**
 * Base of the common library's table managers. They all live in the app's one shared database
 * (name and version from the app's resources), so each manager creates its own tables with
 * "IF NOT EXISTS" both when the file is created and whenever it is opened: whichever manager
 * opens the file first, every table exists. Statements run under mDatabaseLock.
 */
public class QCL_SQLiteDatabaseManager extends SQLiteOpenHelper {
    protected static final Object mDatabaseLock = new Object();

    public QCL_SQLiteDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public static String getDefaultDatabaseName(Context context) {
        return context.getString(R.string.qcl_default_database_name);
    }

    public static int getDefaultDatabaseVersion(Context context) {
        return context.getResources().getInteger(R.integer.qcl_default_database_version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /** Tables are (re)created with IF NOT EXISTS on every open, so an upgrade needs no steps. */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
