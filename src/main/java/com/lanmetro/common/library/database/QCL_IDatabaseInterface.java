package com.lanmetro.common.library.database;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A table schema that survives a database version upgrade: before the upgrade its rows are saved
 * (one map per row, keyed by column) and the old table dropped, after it the rows are written
 * back into the new table. Each returns whether it succeeded.
 */
public interface QCL_IDatabaseInterface {

    boolean beforeUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> saveDataList, int oldVersion, int newVersion);

    boolean afterUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> saveDataList, int oldVersion, int newVersion);
}
