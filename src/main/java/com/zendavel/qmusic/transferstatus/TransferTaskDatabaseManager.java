/*
 * Rebuilds the music app's saved download and upload tasks from a local SQLite database, and
 * inserts, updates, counts and deletes download rows. Download methods share the one
 * QCL_DownloadDatabaseManager built in the constructor, while the upload query opens its own
 * QCL_UploadDatabaseManager on each call. Each query walks a cursor row by row and rebuilds a
 * QCL_Server and a QCL_AudioEntry from the columns. It wraps them in a DownloadTask or UploadTask
 * with network and overwrite policies, then closes the cursor and the manager. The link-based
 * methods filter "downloadinfotable" by server_id, link_id and type through a SQLiteDatabase
 * handle taken from the download manager.
 */
package com.zendavel.qmusic.transferstatus;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zendavel.qmusic.common.DefineValue;
import com.lanmetro.common.library.database.QCL_DownloadDatabaseManager;
import com.lanmetro.common.library.database.QCL_UploadDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.definevalue.QCL_FileTransferPolicy;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TransferTaskDatabaseManager {
    /**
     * Codes a caller may pass as the constructor's type, kept in databaseType; every method picks
     * its manager on its own, whatever the stored type.
     */
    public static final int DATABASE_TYPE_UNKNOWN = 0;
    public static final int DATABASE_TYPE_DOWNLOAD = 1;
    public static final int DATABASE_TYPE_UPLOAD = 2;
    public static final int DATABASE_TYPE_AUTO_UPLOAD = 3;

    /**
     * Both the download and the upload manager are opened with this same name and version, so
     * their tables are reached through one database name.
     */
    private static final String DATABASE_NAME = "qmusic_db";
    private static final int DATABASE_VERSION = 4;
    private int databaseType = DATABASE_TYPE_UNKNOWN;
    private Context mContext = null;
    /**
     * Created once in the constructor; each download method returns early, with -1 where an int is
     * expected, when it is null.
     */
    private QCL_DownloadDatabaseManager mDownloadDbManager = null;

    public TransferTaskDatabaseManager(Context context, int type) {
        this.mContext = context;
        this.databaseType = type;
        this.mDownloadDbManager = createDatabaseManager(mContext);
    }

    /**
     * Returns an empty list when there is no manager or no cursor; otherwise one DownloadTask per
     * row, in cursor order, and it closes the manager before returning.
     */
    public ArrayList<DownloadTask> queryAllDownloadTask() {
        ArrayList<DownloadTask> downloadTasks = new ArrayList<>();
        DownloadTask downloadTask;
        QCL_AudioEntry mMusicItem;
        if (mDownloadDbManager == null) {
            return downloadTasks;
        }
        // On a null cursor the manager is closed here, because the normal close at the end of the
        // method is never reached.
        Cursor dbCur = mDownloadDbManager.queryAll();
        if (dbCur != null) {
            dbCur.moveToFirst();
        } else {
            mDownloadDbManager.close();
            return downloadTasks;
        }
        SharedPreferences sharedPref = mContext.getSharedPreferences(
                "qmusic_preferences", Context.MODE_PRIVATE);
        // The preference gives only the default network policy, 1 when wifi_only is set and 0
        // otherwise; a non-null network_policy column in the row replaces it.
        boolean wifiOnly = sharedPref.getBoolean("wifi_only", false);
        // The count check keeps the do-while from reading a row from an empty cursor, where
        // moveToFirst leaves no current row.
        if (dbCur.getCount() > 0) {
            do {
                // The row's _id serves twice: as the server's ID string and as the audio entry's
                // item id.
                int itemId = dbCur.getInt(dbCur.getColumnIndex("_id"));
                String id = String.valueOf(itemId);
                int overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
                int networkPolicy = 0;
                if (wifiOnly) {
                    networkPolicy = 1;
                }
                String serverUniqueID = dbCur.getString(dbCur.getColumnIndex("server_id"));
                String serverName = dbCur.getString(dbCur.getColumnIndex("server_name"));
                String serverHost = dbCur.getString(dbCur.getColumnIndex("server_host"));
                String serverLocalIP = dbCur.getString(dbCur.getColumnIndex("server_local_ip"));
                String myCloudNasName = dbCur.getString(dbCur.getColumnIndex("server_mycloudnas_name"));
                String ddns = dbCur.getString(dbCur.getColumnIndex("server_ddns"));
                String externalIP = dbCur.getString(dbCur.getColumnIndex("server_external_ip"));
                String serverPort = dbCur.getString(dbCur.getColumnIndex("server_port"));
                String sslLogin = dbCur.getString(dbCur.getColumnIndex("ssl_login"));
                String userName = dbCur.getString(dbCur.getColumnIndex("user_name"));
                String password = dbCur.getString(dbCur.getColumnIndex("password"));

                QCL_Server server = new QCL_Server();
                server.setID(id);
                server.setUniqueID(serverUniqueID);
                server.setName(serverName);
                server.setHost(serverHost);
                server.setLocalIPstring(serverLocalIP);
                server.setMycloudnas(myCloudNasName);
                server.setDdnsListString(ddns);
                server.setExternalIP(externalIP);
                server.setPort(serverPort);
                server.setSSL(sslLogin);
                server.setUsername(userName);
                server.setPassword(password);

                String sourceFileName = dbCur.getString(dbCur.getColumnIndex("source_file_name"));
                int dot = sourceFileName.lastIndexOf('.');
                String extension;
                // Extension rule: "Song.MP3" has its dot at 4 and length 8, and 4 < 7, so it gives
                // "mp3"; ".flac" (dot at 0) and "track." (dot last) both give "".
                if (dot > 0 && dot < sourceFileName.length() - 1) {
                    extension = sourceFileName.substring(dot + 1).toLowerCase();
                } else {
                    extension = "";
                }
                String fromPath = dbCur.getString(dbCur.getColumnIndex("from_path"));
                String toPath = dbCur.getString(dbCur.getColumnIndex("to_path"));
                String fileType = dbCur.getString(dbCur.getColumnIndex("content_type"));
                String insertTime = dbCur.getString(dbCur.getColumnIndex("insert_time"));
                String modifyTime = dbCur.getString(dbCur.getColumnIndex("modify_time"));
                String completeTime = dbCur.getString(dbCur.getColumnIndex("complete_time"));
                String fileSize = dbCur.getString(dbCur.getColumnIndex("file_size"));
                String sNetworkPolicy = dbCur.getString(dbCur.getColumnIndex("network_policy"));
                // Stored policies are parsed with Integer.valueOf, so a non-numeric value throws
                // NumberFormatException out of the method and no list is returned.
                if (sNetworkPolicy != null) {
                    networkPolicy = Integer.valueOf(sNetworkPolicy);
                }
                String sOverwritePolicy = dbCur.getString(dbCur.getColumnIndex("overwrite_policy"));
                if (sOverwritePolicy != null) {
                    overwritePolicy = Integer.valueOf(sOverwritePolicy);
                }
                String linkID = dbCur.getString(dbCur.getColumnIndex("link_id"));
                String fileID = dbCur.getString(dbCur.getColumnIndex("file_id"));
                String destFileName = dbCur.getString(dbCur.getColumnIndex("destination_file_name"));

                boolean autoDownload = false;
                // getColumnIndex returns -1 when the cursor has no "type" column; the check is
                // then skipped and autoDownload stays false.
                if (dbCur.getColumnIndex("type") >= 0) {
                    String type = dbCur.getString(dbCur.getColumnIndex("type"));
                    // Only a type equal to DefineValue.TASK_TYPE_AUTO marks the task as
                    // auto-download; null or any other value leaves it false.
                    if (type != null && type.equals(DefineValue.TASK_TYPE_AUTO)) {
                        autoDownload = true;
                    }
                }

                // The file item takes the source name, the derived extension, the source path, the
                // modify time and the size; the destination is set on the audio entry below.
                QCL_FileItem fileItem = new QCL_FileItem(sourceFileName, extension, fromPath, modifyTime, false, fileSize);
                mMusicItem = new QCL_AudioEntry(fileItem);
                mMusicItem.setItemId(itemId);
                mMusicItem.setSongID(fileID);

                String sTransferStatus = dbCur.getString(dbCur.getColumnIndex("task_status"));
                // task_status is stored as text and parsed with Integer.parseInt before the reset
                // check below.
                mMusicItem.setTransferStatus(Integer.parseInt(sTransferStatus));
                // Tasks left in status 4 are reset to 0 when reloaded
                if (mMusicItem.getTransferStatus() == 4) {
                    mMusicItem.setTransferStatus(0);
                }
                // For downloads to_path is the local destination path; the upload query puts the
                // same column into the target path.
                mMusicItem.setDownloadDestPath(toPath);
                mMusicItem.setType(fileType);
                mMusicItem.setInsertTime(insertTime);
                mMusicItem.setCompleteTime(completeTime);
                mMusicItem.setLinkID(linkID);
                mMusicItem.setDestFileName(destFileName);

                // The row's policies, server and audio entry are combined into one task and
                // appended, so the list keeps row order.
                downloadTask = new DownloadTask();
                downloadTask.setNetworkPolicy(networkPolicy);
                downloadTask.setOverwritePolicy(overwritePolicy);
                downloadTask.setServer(server);
                downloadTask.setFileItem(mMusicItem);
                downloadTask.setAutoDownload(autoDownload);
                downloadTasks.add(downloadTask);
                // The cursor is moved on before the loop test, and the loop stops once it passes
                // the last row.
                dbCur.moveToNext();

            } while (!dbCur.isAfterLast());
        }

        // The cursor and then the manager are closed only after every row has been read into
        // objects.
        dbCur.close();
        mDownloadDbManager.close();
        return downloadTasks;
    }

    /**
     * Guarded by mContext rather than the download manager, because it builds its own upload
     * manager from the context on each call.
     */
    public ArrayList<UploadTask> queryAllUploadTask() {
        ArrayList<UploadTask> uploadTasks = new ArrayList<>();
        UploadTask uploadTask;
        QCL_AudioEntry mMusicItem;
        if (mContext == null) {
            return uploadTasks;
        }
        QCL_UploadDatabaseManager mUploadDbManager = new QCL_UploadDatabaseManager(
                mContext, DATABASE_NAME, null, DATABASE_VERSION);
        Cursor dbCur = mUploadDbManager.queryAll();
        if (dbCur != null) {
            dbCur.moveToFirst();
        } else {
            // A null cursor closes the fresh upload manager at once and returns an empty list.
            mUploadDbManager.close();
            return uploadTasks;
        }
        SharedPreferences sharedPref = mContext.getSharedPreferences(
                "qmusic_preferences", Context.MODE_PRIVATE);
        boolean wifiOnly = sharedPref.getBoolean("wifi_only", false);
        // upload_rule 1 makes SKIP_EXISTING the default overwrite policy, and any other value
        // keeps OVERWRITE. A stored overwrite_policy in the row still wins. For example, a rule of
        // 1 with a row value "0" ends as 0.
        int sharedPrefUploadRule = sharedPref.getInt("upload_rule", 0);
        if (dbCur.getCount() > 0) {
            do {
                int itemId = dbCur.getInt(dbCur.getColumnIndex("_id"));
                String id = String.valueOf(itemId);
                int overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
                int networkPolicy = 0;
                if (wifiOnly) {
                    networkPolicy = 1;
                }
                if (sharedPrefUploadRule == 1) {
                    overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING;
                }
                String serverUniqueID = dbCur.getString(dbCur.getColumnIndex("server_id"));
                String serverName = dbCur.getString(dbCur.getColumnIndex("server_name"));
                String serverHost = dbCur.getString(dbCur.getColumnIndex("server_host"));
                String serverLocalIP = dbCur.getString(dbCur.getColumnIndex("server_local_ip"));
                String myCloudNasName = dbCur.getString(dbCur.getColumnIndex("server_mycloudnas_name"));
                String ddns = dbCur.getString(dbCur.getColumnIndex("server_ddns"));
                String externalIP = dbCur.getString(dbCur.getColumnIndex("server_external_ip"));
                String serverPort = dbCur.getString(dbCur.getColumnIndex("server_port"));
                String sslLogin = dbCur.getString(dbCur.getColumnIndex("ssl_login"));
                String userName = dbCur.getString(dbCur.getColumnIndex("user_name"));
                String password = dbCur.getString(dbCur.getColumnIndex("password"));

                QCL_Server server = new QCL_Server();
                server.setID(id);
                server.setUniqueID(serverUniqueID);
                server.setName(serverName);
                server.setHost(serverHost);
                server.setLocalIPstring(serverLocalIP);
                server.setMycloudnas(myCloudNasName);
                server.setDdnsListString(ddns);
                server.setExternalIP(externalIP);
                server.setPort(serverPort);
                server.setSSL(sslLogin);
                server.setUsername(userName);
                server.setPassword(password);

                String sourceFileName = dbCur.getString(dbCur.getColumnIndex("source_file_name"));
                int dot = sourceFileName.lastIndexOf('.');
                // Same extension rule as for downloads, with the empty default set up front:
                // "a.OGG" gives "ogg" and "README" gives "".
                String extension = "";
                if (dot > 0 && dot < sourceFileName.length() - 1) {
                    extension = sourceFileName.substring(dot + 1).toLowerCase();
                }
                String fromPath = dbCur.getString(dbCur.getColumnIndex("from_path"));
                String toPath = dbCur.getString(dbCur.getColumnIndex("to_path"));
                String insertTime = dbCur.getString(dbCur.getColumnIndex("insert_time"));
                String modifyTime = dbCur.getString(dbCur.getColumnIndex("modify_time"));
                String completeTime = dbCur.getString(dbCur.getColumnIndex("complete_time"));
                String fileSize = dbCur.getString(dbCur.getColumnIndex("file_size"));
                String sNetworkPolicy = dbCur.getString(dbCur.getColumnIndex("network_policy"));
                if (sNetworkPolicy != null) {
                    networkPolicy = Integer.valueOf(sNetworkPolicy);
                }
                String sOverwritePolicy = dbCur.getString(dbCur.getColumnIndex("overwrite_policy"));
                if (sOverwritePolicy != null) {
                    overwritePolicy = Integer.valueOf(sOverwritePolicy);
                }
                String linkID = dbCur.getString(dbCur.getColumnIndex("link_id"));
                String fileID = dbCur.getString(dbCur.getColumnIndex("file_id"));

                QCL_FileItem fileItem = new QCL_FileItem(sourceFileName, extension, fromPath, modifyTime, false, fileSize);
                mMusicItem = new QCL_AudioEntry(fileItem);
                // Unlike the download query, no item id is set here; the row's _id reaches only
                // the server ID.
                mMusicItem.setSongID(fileID);

                String sTransferStatus = dbCur.getString(dbCur.getColumnIndex("task_status"));
                mMusicItem.setTransferStatus(Integer.parseInt(sTransferStatus));
                // Tasks left in status 1 are reset to 0 when reloaded
                if (mMusicItem.getTransferStatus() == 1) {
                    mMusicItem.setTransferStatus(0);
                }
                mMusicItem.setInsertTime(insertTime);
                mMusicItem.setCompleteTime(completeTime);
                mMusicItem.setTargetPath(toPath);
                mMusicItem.setLinkID(linkID);

                // Upload tasks carry no auto-download flag; only the policies, the server and the
                // file item are set.
                uploadTask = new UploadTask();
                uploadTask.setNetworkPolicy(networkPolicy);
                uploadTask.setOverwritePolicy(overwritePolicy);
                uploadTask.setServer(server);
                uploadTask.setFileItem(mMusicItem);
                uploadTasks.add(uploadTask);
                dbCur.moveToNext();

            } while (!dbCur.isAfterLast());
        }

        // Closes the cursor and then this call's own upload manager, so none is kept between
        // calls.
        dbCur.close();
        mUploadDbManager.close();
        return uploadTasks;
    }

    /**
     * Returns the number of rows matching all three keys, 0 when none match, and -1 when there is
     * no manager, the cursor is null or the query throws. The insert_time ordering has no effect
     * on the count.
     */
    public int getDownloadCountByLinkId(String serverUniqueID, String linkID, String type) {
        if (mDownloadDbManager == null) {
            return -1;
        }
        int count = -1;
        Cursor dbCur = null;
        // The handle is opened outside the try, so a failure to open it is not caught and the
        // method throws instead of returning -1.
        SQLiteDatabase database = mDownloadDbManager.getReadableDatabase();
        try {
            dbCur = database.query("downloadinfotable",
                    null, "server_id=? and link_id=? and type=?",
                            new String[] {serverUniqueID, linkID, type},
                            null, null, "insert_time DESC");
            if (dbCur != null) {
                count = dbCur.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed in finally so a thrown query still releases it; the database is
            // closed after the catch, on both paths.
            if (dbCur != null) {
                dbCur.close();
            }
        }

        database.close();
        return count;
    }

    /**
     * Writes cv to every row matching all three keys; the id argument is matched against
     * server_id. With updateCompleteTime set, the caller's cv also gains complete_time before the
     * write.
     */
    public void updateDownloadItemByLinkId(ContentValues cv, String id, String linkID, String type, boolean updateCompleteTime) {
        if (mDownloadDbManager == null) {
            return;
        }
        if (updateCompleteTime) {
            // The stamp uses the same text format the other time columns are read back as strings
            // in, "yyyy-MM-dd HH:mm:ss".
            String currentTimeStamp = getDateTimeNow();
            cv.put("complete_time", currentTimeStamp);
        }

        SQLiteDatabase database = mDownloadDbManager.getWritableDatabase();
        // The number of changed rows is dropped, so a filter that matches nothing passes without
        // any sign.
        database.update("downloadinfotable", cv,
                "server_id=? and link_id=? and type=?",
                        new String[] {id, linkID, type}
        );
        database.close();
    }

    public void deleteDownloadItemByServerId(String id) {
        if (mDownloadDbManager == null) {
            return;
        }
        // The id goes to the library manager's own delete, and the manager is closed afterwards.
        mDownloadDbManager.delete(id);
        mDownloadDbManager.close();
    }

    public void deleteDownloadItemByLinkId(String id, String linkID, String type) {
        if (mDownloadDbManager == null) {
            return;
        }
        SQLiteDatabase database = mDownloadDbManager.getWritableDatabase();
        // Only rows matching server, link and type together are removed; other tasks on the same
        // server remain.
        database.delete("downloadinfotable",
                "server_id=? and link_id=? and type=?",
                new String[] {id, linkID, type}
        );
        database.close();
    }

    public void deleteAllDownloadItem() {
        if (mDownloadDbManager == null) {
            return;
        }
        // Removes rows through the library's deleteAll and then closes the shared manager.
        mDownloadDbManager.deleteAll();
        mDownloadDbManager.close();
    }

    public int insertDownloadItem(ContentValues cv) {
        if (mDownloadDbManager != null) {
            // The manager's returned row id is narrowed from long to int, and -1 signals that
            // there was no manager.
            return (int) mDownloadDbManager.insert(cv);
        } else {
            return -1;
        }
    }

    /**
     * Sets task_status on the row selected by id through the manager's update, without closing the
     * manager afterwards.
     */
    public void updateTaskStatusById(int id, int status) {
        if (mDownloadDbManager == null) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("task_status", status);
        mDownloadDbManager.update(cv, id);
    }

    private QCL_DownloadDatabaseManager createDatabaseManager(Context context) {
        // Name, null cursor factory and version are the same constants the upload query uses, so
        // both managers target the same database.
        return new QCL_DownloadDatabaseManager(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    private String getDateTimeNow() {
        String dataFormat = "yyyy-MM-dd HH:mm:ss";
        // A new SimpleDateFormat is made on every call, since that class is not thread-safe to
        // share, and it formats the device's current time in its default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat(dataFormat);
        Date date = new Date();
        return sdf.format(date);
    }
}
