/*
 * Keeps a SQLite table named qsynclog of per-file sync actions, keyed by NAS, user and server, and
 * lets callers add, page through and remove those entries. Each write method takes mDatabaseLock,
 * opens a writable database, does its work and closes again in finally, so no open handle is kept
 * between calls. The one exception is getQsyncLog, which hands back a live cursor. insertQsyncLog
 * first tries to overwrite a matching row and inserts only when nothing matched, retrying failed
 * inserts after a pause. For folder-sync rows with a negative log id, it also prunes older
 * duplicates and clears mark_deleted in OfflineFileInfoTable.
 */
package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

public class QCL_QsyncLogDatabaseManager extends QCL_SQLiteDatabaseManager
{
    /**
     * Schema version handed to the base manager together with the shared default database name.
     */
    private static final int DATABASEVERSION = 4;

    public QCL_QsyncLogDatabaseManager(Context context)
    {
        super(context, QCL_SQLiteDatabaseManager.getDefaultDatabaseName(context), null, DATABASEVERSION);
    }

    /**
     * Static, so it is shared by every instance: holds the values and new _id of the most recent
     * inserted row, and is used to spot an insert that returns the same row id twice in a row.
     */
    private static ContentValues mLastInsertItem;

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        synchronized (mDatabaseLock) {
            // create qsynclog table
            db.execSQL("CREATE TABLE if not exists qsynclog (_id INTEGER primary key autoincrement, log_id INTEGER, user text, old_filepath text, filepath text, file_local_path text, display_path text, file_size text, action INTEGER, is_folder INTEGER DEFAULT 0, device text, nas_uid text, NasUserUid text, server_uid text, sync_type INTEGER );");
        }
    }

    /**
     * Runs the same CREATE IF NOT EXISTS on every open, so the table also appears in a database
     * file that was first created without it.
     */
    @Override
    public void onOpen(SQLiteDatabase db)
    {
        synchronized (mDatabaseLock) {
            // create qsynclog table
            db.execSQL("CREATE TABLE if not exists qsynclog (_id INTEGER primary key autoincrement, log_id INTEGER, user text, old_filepath text, filepath text, file_local_path text, display_path text, file_size text, action INTEGER, is_folder INTEGER DEFAULT 0, device text, nas_uid text, NasUserUid text, server_uid text, sync_type INTEGER );");
        }
    }

    @Override
    public synchronized void close()
    {
        super.close();
    }

    /**
     * Opening the database runs onCreate or onOpen and so creates the table; the handle is then
     * closed at once.
     */
    public void initDatabase()
    {
        getReadableDatabase();
        close();
    }

    /**
     * insert QsyncLog
     * @param from identify the caller of method
     */
    public void insertQsyncLog(String from, ArrayList<ContentValues> logValuesList)
    {
        // A null list returns before the database is touched; an empty list still opens and closes
        // it but writes nothing.
        if(logValuesList == null) return;
        int resultCount = logValuesList.size();
        SQLiteDatabase db;
        ArrayList<ContentValues> retryValuesList = new ArrayList<>();
        long newId = -1;
        boolean inTransaction = false;
        long removeRowId = -1;
        String log_id,old_filepath,user, filepath, file_local_path, display_path, device, nasUid, serverUid, nasUserUid;
        int action, isFolder, syncType;
        synchronized (mDatabaseLock) {
            db = getWritableDatabase();
            try{
                // Only batches of two or more run in one transaction; a single item is written in
                // autocommit mode.
                if (resultCount > 1) {
                    db.beginTransaction();
                    inTransaction = true;
                }
                for(ContentValues values : logValuesList)
                {
                    // A missing log_id, action, is_folder or sync_type throws here on unboxing;
                    // the outer catch logs it, skips the rest of the list, and in a batch the
                    // uncommitted transaction is rolled back.
                    log_id = values.getAsLong("log_id").toString();
                    user = values.getAsString("user");
                    old_filepath = values.getAsString("old_filepath");
                    filepath = values.getAsString("filepath");
                    file_local_path = values.getAsString("file_local_path");
                    display_path = values.getAsString("display_path");
                    action = values.getAsInteger("action");
                    isFolder = values.getAsInteger("is_folder");
                    device = values.getAsString("device");
                    nasUid = values.getAsString("nas_uid");
                    nasUserUid = values.getAsString("NasUserUid");
                    serverUid = values.getAsString("server_uid");

                    syncType = values.getAsInteger("sync_type");

                    // Matches on ten columns but not on file_local_path, file_size, server_uid or
                    // sync_type, so a match overwrites those with the new values and the item is
                    // done without an insert, retry or pruning.
                    int updateConflictCount = db.updateWithOnConflict("qsynclog", values,
                            "log_id=? and user=? and old_filepath=? and filepath=? and display_path=? and action=? and is_folder=? and device=? and nas_uid=? and NasUserUid=?",
                            new String[]{log_id, user, old_filepath, filepath, display_path, String.valueOf(action), String.valueOf(isFolder), device, nasUid, nasUserUid},
                            SQLiteDatabase.CONFLICT_REPLACE);
                    if(updateConflictCount > 0) continue;

                    // CONFLICT_ABORT makes a constraint failure return -1 instead of throwing,
                    // which sends the item to the retry list below.
                    newId = db.insertWithOnConflict("qsynclog", null, values, SQLiteDatabase.CONFLICT_ABORT);
                    DebugLog.log("[SYNC] - " + String.format("insertQsyncLog, from:%s, Rlt:%s, logId:%s, fP:%s, fLP:%s, act:%d, isF:%d, typ:%s, sUid:%s", from, newId, log_id, filepath, file_local_path, action, isFolder, syncType, serverUid));

                    if (newId > 0) {
                        int id = (mLastInsertItem==null)?(-1):mLastInsertItem.getAsInteger("_id");
                        // Example: if the previous insert got _id 42 and this one also returns 42,
                        // the remembered row is inserted again under a fresh id; otherwise this
                        // row becomes the remembered one.
                        if (id != newId){
                            mLastInsertItem = new ContentValues(values);
                            mLastInsertItem.put("_id", newId);
                        }
                        else {
                            // Same row id as the previous insert: insert the remembered item again
                            ContentValues cv = new ContentValues(mLastInsertItem);
                            cv.remove("_id");
                            long t = db.insert("qsynclog", null, cv);
                            DebugLog.log("[SYNC] - " + String.format("re.insertQsyncLog, from:%s, Rlt:%s, logId:%s, fP:%s, fLP:%s, act:%d, isF:%d, typ:%s, sUid:%s", from, t, log_id, filepath, file_local_path, action, isFolder, syncType, serverUid));
                        }
                    }


                    if (newId <= 0) {
                        retryValuesList.add(values);
                    }

                    // Pruning applies only to folder-sync items whose log id is negative.
                    if(values.getAsLong("log_id") < 0 && syncType == QCL_OfflineFileInfoDatabaseManager.SyncType.FOLDER_SYNC.ordinal()) {
                        String selectFieldName = "filepath";
                        String selectValue = filepath;
                        String deleteIdString = "";
                        // Rows are matched by local path when one is given, otherwise by server
                        // file path.
                        if(file_local_path != null && !file_local_path.isEmpty()) {
                            selectFieldName = "file_local_path";
                            selectValue = file_local_path;
                        }
                        Cursor c = null;
                        try {
                            // Newest row first, so the first row is the one just written or
                            // updated most recently.
                            c = db.rawQuery(String.format("SELECT %s, %s, %s, %s FROM %s WHERE %s = ? ORDER BY _id DESC",
                                    "_id",
                                    "log_id",
                                    "file_local_path",
                                    "action",
                                    "qsynclog",
                                    selectFieldName), new String[]{String.valueOf(selectValue)});
                            // Nothing is pruned when only one row matches.
                            if(c != null && c.getCount()>1 && c.moveToFirst()) {
                                // Unless the newest row's action is 10, the matching
                                // OfflineFileInfoTable row is unflagged; the path is split into
                                // folder and name, e.g. "/a/b/c.txt" gives "/a/b/" and "c.txt".
                                if(c.getInt(c.getColumnIndex("action"))!=10) {
                                    unMarkAsDeleted(db, serverUid, nasUid, nasUserUid, FilenameUtils.getFullPath(filepath), FilenameUtils.getName(filepath));
                                }
                                // Collect older rows without a valid log id
                                while(c.moveToNext()) {
                                    // Only rows older than the newest are visited, and of those
                                    // only rows with log_id 0 or less are queued for deletion.
                                    removeRowId = c.getLong(c.getColumnIndex("_id"));
                                    if(c.getLong(c.getColumnIndex("log_id")) <= 0) {
                                        deleteIdString+= String.valueOf(removeRowId) + ",";
                                    }
                                }
                                if(!deleteIdString.equals(""))
                                {
                                    // Drops the trailing comma, e.g. "7,5," becomes "7,5".
                                    deleteIdString = deleteIdString.substring(0, deleteIdString.length()-1);
                                }
                            }
                            if(!deleteIdString.equals(""))
                            {
                                // The ids are numbers read back from the table, so they are joined
                                // straight into the IN list.
                                db.execSQL(String.format("DELETE FROM %s WHERE %s in (%s)", "qsynclog", "_id", deleteIdString));
                                DebugLog.log("[SYNC] - delete qsync log id:"+deleteIdString);
                            }
                        } catch (Exception e) {
                            DebugLog.log(e);
                        } finally {
                            if (c != null) {
                                c.close();
                            }
                        }
                    }
                }

                if(retryValuesList.size() > 0) {
                    // Commits everything written so far, waits 100 ms and opens a new transaction,
                    // so the retries run in their own transaction; a single item retries
                    // immediately.
                    if(inTransaction) {
                        db.setTransactionSuccessful();
                        db.endTransaction();
                        Thread.sleep(100);
                        db.beginTransaction();
                    }
                    for(ContentValues values : retryValuesList) {
                        log_id = values.getAsLong("log_id").toString();
                        filepath = values.getAsString("filepath");
                        file_local_path = values.getAsString("file_local_path");
                        action = values.getAsInteger("action");
                        isFolder = values.getAsInteger("is_folder");
                        serverUid = values.getAsString("server_uid");
                        syncType = values.getAsInteger("sync_type");

                        // Each retry is tried once; its result is only logged and a failure is not
                        // queued again.
                        long t = db.insertWithOnConflict("qsynclog", null, values, SQLiteDatabase.CONFLICT_NONE);
                        DebugLog.log("[SYNC] - " + String.format("retry.insertQsyncLog, from:%s, Rlt:%s, logId:%s, fP:%s, fLP:%s, act:%d, isF:%d, typ:%s, sUid:%s", from, t, log_id, filepath, file_local_path, action, isFolder, syncType, serverUid));
                    }
                }
                // Without this call, endTransaction in finally rolls the batch back.
                if (inTransaction) {
                    db.setTransactionSuccessful();
                }
            }catch (Exception e) {
                DebugLog.log(e);
            } finally {
                if (inTransaction) {
                    db.endTransaction();
                }
                close();
            }
        }
    }

    /**
     * Sets mark_deleted to 0 on OfflineFileInfoTable rows matching all five columns, using the
     * caller's open handle; returns the number of rows changed, or 0 on error.
     */
    private int unMarkAsDeleted(SQLiteDatabase db, String serverUniqueId, String nasUid, String nasUserUid,String serverPath, String fileName) {
        int result = 0;
        // Called from insertQsyncLog while that method already holds mDatabaseLock; Java monitors
        // are reentrant, so this does not block.
        synchronized (mDatabaseLock) {
            try {
                ContentValues values = new ContentValues();
                values.put("mark_deleted", Integer.valueOf(0));
                result = db.updateWithOnConflict("OfflineFileInfoTable",
                        values,
                        String.format("%s =? and %s =? and %s =? and %s =? and %s =?",
                                "server_unique_id",
                                "nas_uid",
                                "NasUserUid",
                                "from_path",
                                "file_name"),
                        new String[]{serverUniqueId, nasUid, nasUserUid, serverPath, fileName},
                        SQLiteDatabase.CONFLICT_REPLACE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Get last qsyncLog data database id. (-1 for invalid log id.)
     * @param nasUid
     * @param nasUserUid
     * @return lastLogdbId
     */
    public long getLastQsyncLogdbId(String nasUid, String nasUserUid)
    {
        long lastQsyncLogdbId = -1;
        // With no NAS uid there is nothing to filter on, so -1 is returned without opening the
        // database.
        if(nasUid == null) return lastQsyncLogdbId;

        String where = "";
        String[] whereArg = null;

        // Same uid for NAS and user needs one match; different uids match rows from either.
        if (nasUserUid != null) {
            if (nasUserUid.equals(nasUid)) {
                where = "nas_uid=?";
                whereArg = new String[]{nasUid};
            } else {
                where = String.format("%s in (?, ?)", "nas_uid");
                whereArg = new String[]{nasUid, nasUserUid};
            }
        }
        else
        {
            where = String.format("%s in (%d, %d, %d)", "sync_type"
                    , QCL_OfflineFileInfoDatabaseManager.SyncType.NOT_SYNC.ordinal()
                    , QCL_OfflineFileInfoDatabaseManager.SyncType.FOLDER_SYNC.ordinal()
                    , QCL_OfflineFileInfoDatabaseManager.SyncType.OFFLINE_BROWSE.ordinal()
                    );

            whereArg = null;
        }

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = null;
        try {
            // Sorted by _id descending with limit 1, so only the newest matching row is read.
            cursor = db.query("qsynclog",
                    null,
                    where,
                    whereArg,
                    null,
                    null,
                    "_id DESC",
                    "1");
            if(cursor != null && cursor.moveToFirst())
            {
                // Left at -1 when no row matches or the query fails.
                lastQsyncLogdbId = cursor.getLong(cursor.getColumnIndex("_id"));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally {
            if(cursor != null) cursor.close();
            // Closes the helper, not just the cursor.
            if(db != null) close();
        }
        return lastQsyncLogdbId;
    }

    /**
     * Get qsync log from specific fromLogdbId
     * @param nasUid
     * @param nasUserUid
     * @param fromLogdbId
     * @return qsyncLogCursor
     */
    public Cursor getQsyncLog(String nasUid, String nasUserUid, long fromLogdbId)
    {
        String where = "";
        String[] whereArg = null;
        if(nasUid == null) return null;

        // The database is opened here and left open, because the returned cursor reads from it.
        SQLiteDatabase db = this.getReadableDatabase();
        if (nasUserUid != null) {
            if(nasUserUid.equals(nasUid)) {
                where = "nas_uid=? and _id>=?";
                whereArg = new String[]{nasUid, String.valueOf(fromLogdbId)};
            } else {
                where = String.format("%s in (?, ?) and %s >=?", "nas_uid", "_id");
                whereArg = new String[]{nasUid, nasUserUid, String.valueOf(fromLogdbId)};
            }
        }
        else
        {
            where = String.format("%s >=?", "_id");
            whereArg = new String[]{String.valueOf(fromLogdbId)};
        }
        try {
            // Returns at most 50 rows, higher sync types first and then by ascending _id; the
            // caller owns the cursor and must close it. Returns null on a null NAS uid or a query
            // error.
            return db.query("qsynclog",
                    null,
                    where,
                    whereArg,
                    null,
                    null,
                    "sync_type DESC, _id ASC",
                    "50");
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return null;
    }

    /**
     * Delete qsync log by log id
     *
     * @return deleteCount
     */
    public int deleteQsyncLog(long logdbId)
    {
        int deleteCount = 0;
        synchronized (mDatabaseLock) {
            SQLiteDatabase db = this.getWritableDatabase();
            try {
                // Matches the log_id column, not the _id row key, so every row sharing that log id
                // is removed.
                deleteCount = db.delete("qsynclog",
                        "log_id=?",
                        new String[]{String.valueOf(logdbId)});
                DebugLog.log("deleteQsyncLog, logId:" + logdbId);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                close();
            }
        }
        return deleteCount;
    }

    public void delete(String nasUid, String nasUserUid) {
        if(nasUid == null &&  nasUserUid == null) return;
        if(nasUid == null) nasUid = "";
        if(nasUserUid == null) nasUserUid = "";
        synchronized (mDatabaseLock) {
            SQLiteDatabase db = this.getWritableDatabase();
            try {
                // An empty string means no filter on that column. Both empty deletes nothing, and
                // a null is treated as empty.
                if ((!nasUid.equals("")) && (!nasUserUid.equals(""))) {
                    // Both uids given: a row must match both columns.
                    db.delete("qsynclog",
                            "nas_uid=? and NasUserUid=?",
                            new String[]{nasUid,nasUserUid});
                }
                else if ((!nasUid.equals(""))&&nasUserUid.equals("")) {
                    db.delete("qsynclog",
                            "nas_uid=?",
                            new String[]{nasUid});
                }
                else if (nasUid.equals("")&&(!nasUserUid.equals(""))) {
                    db.delete("qsynclog",
                            "NasUserUid=?",
                            new String[]{nasUserUid});
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                close();
            }
        }
    }

    /**
     * Delete qsync log by filepath
     *
     */
    public void deleteByFilePath(String filepath, QCL_OfflineFileInfoDatabaseManager.SyncType syncType)
    {
        if(filepath == null || syncType == null) return;

        synchronized (mDatabaseLock) {
            SQLiteDatabase db = this.getWritableDatabase();
            try {
                // Requires an exact filepath and the sync type's ordinal; rows whose filepath
                // differs are kept even if their local path matches.
                db.delete("qsynclog",
                        String.format("%s =? and %s =?", "filepath", "sync_type"),
                        new String[]{filepath, String.valueOf(syncType.ordinal())});
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                close();
            }
        }
    }

    /**
     * Delete qsync log by serverUniqueId
     *
     * @return false if the delete failed
     */
    public boolean deleteByServerUniqueId(String serverUniqueId) {
        if(serverUniqueId == null) return false;

        synchronized (mDatabaseLock) {
            SQLiteDatabase db = this.getWritableDatabase();
            try {
                db.delete("qsynclog",
                        "server_uid=?",
                        new String[]{serverUniqueId});
            } catch (Exception e) {
                DebugLog.log(e);
                return false;
            } finally {
                // Closes the database object directly instead of the helper's close().
                if (db != null) db.close();
            }
        }

        // True whenever delete did not throw, even if no row matched.
        return true;
    }

    public void deleteAllFolderSync() {
        synchronized (mDatabaseLock) {
            final SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            try {
                // sync_type is stored as the enum ordinal, so reordering SyncType constants
                // changes which rows this matches.
                sqLiteDatabase.delete("qsynclog",
                        "sync_type=?",
                        new String[]{String.valueOf(QCL_OfflineFileInfoDatabaseManager.SyncType.FOLDER_SYNC.ordinal())});
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                close();
            }
        }
    }

    public void deleteAllOfflineBrowse() {
        synchronized (mDatabaseLock) {
            final SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            try {
                // Same ordinal matching as deleteAllFolderSync, for offline-browse rows.
                sqLiteDatabase.delete("qsynclog",
                        "sync_type=?",
                        new String[]{String.valueOf(QCL_OfflineFileInfoDatabaseManager.SyncType.OFFLINE_BROWSE.ordinal())});
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                close();
            }
        }
    }

}
