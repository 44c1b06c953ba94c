package com.lanmetro.base.wrapper.loginmanager.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Message;
import android.os.Parcel;

import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_MessageEvent;
import com.lanmetro.debugtools.DebugLog;
import com.zendavel.shareserverinfo.controller.ShareServerProfileController;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The stored server list. Each server is kept in SQLite by its unique id, with its qid and TV
 * remote flag as columns for lookups and the whole record as a parcel. A save replaces the row,
 * so ordering by row id lists the most recently saved server first. Removing a server posts a
 * QCL_MessageEvent (what MSG_SERVER_REMOVED, obj the server), so pages that show it can let go.
 */
public class QBW_ServerController {

    public static final int STATUS_NOT_INITIALIZED = 0;
    public static final int STATUS_READY = 1;
    /** Event code of a removed server (BaseActionBarActivity's MSG_REFRESH_DOWNLOAD). */
    public static final int MSG_SERVER_REMOVED = 1;

    private static final String TABLE = "server";
    private static DbHelper sDbHelper = null;
    private static int sStatus = STATUS_NOT_INITIALIZED;

    private final Context mContext;

    public QBW_ServerController(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Opens (and on first use creates) the store.
     */
    public void init() {
        getDatabase();
    }

    /**
     * STATUS_NOT_INITIALIZED until the store was opened once in this process, then STATUS_READY.
     */
    public int getStatus() {
        return sStatus;
    }

    /**
     * All servers, newest first. With syncShareProfile, profiles updated by background logins are
     * written back first.
     */
    public ArrayList<QCL_Server> getServerList(boolean syncShareProfile) {
        if (syncShareProfile) {
            syncSharedServerInfo();
        }
        return query(null, null);
    }

    /**
     * The servers that belong to the given QID account.
     */
    public ArrayList<QCL_Server> getServerList(String qid) {
        return query("qid = ?", new String[]{qid});
    }

    public QCL_Server getServer(String uniqueId) {
        ArrayList<QCL_Server> list = query("unique_id = ?", new String[]{uniqueId});
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The server the TV box itself stands for, or null.
     */
    public QCL_Server getTVRemoteServer() {
        ArrayList<QCL_Server> list = query("tv_remote = 1", null);
        return list.isEmpty() ? null : list.get(0);
    }

    public ArrayList<String> queryServerUniqueIdByQid(String qid) {
        ArrayList<String> ids = new ArrayList<>();
        for (QCL_Server server : getServerList(qid)) {
            ids.add(server.getUniqueID());
        }
        return ids;
    }

    /**
     * Adds a server; one without a unique id gets a new one.
     */
    public void newServer(QCL_Server server) {
        if (server.getUniqueID() == null || server.getUniqueID().isEmpty()) {
            server.setUniqueID(UUID.randomUUID().toString());
        }
        write(server);
    }

    /**
     * Saves the server under the given id, replacing the stored one; it also moves to the top of
     * the list.
     */
    public void updateServer(String uniqueId, QCL_Server server) {
        if (!uniqueId.equals(server.getUniqueID())) {
            getDatabase().delete(TABLE, "unique_id = ?", new String[]{uniqueId});
        }
        write(server);
    }

    public void deleteServer(String uniqueId) {
        QCL_Server server = getServer(uniqueId);
        getDatabase().delete(TABLE, "unique_id = ?", new String[]{uniqueId});
        if (server != null) {
            postRemoved(server);
        }
    }

    public void deleteServerByQid(String qid) {
        ArrayList<QCL_Server> servers = getServerList(qid);
        getDatabase().delete(TABLE, "qid = ?", new String[]{qid});
        for (QCL_Server server : servers) {
            postRemoved(server);
        }
    }

    private static void postRemoved(QCL_Server server) {
        QCL_MessageEvent event = new QCL_MessageEvent();
        event.message = new Message();
        event.message.what = MSG_SERVER_REMOVED;
        event.message.obj = server;
        EventBus.getDefault().post(event);
    }

    /**
     * Writes back the profiles that background logins updated, for servers still stored.
     */
    public void syncSharedServerInfo() {
        for (QCL_Server server : ShareServerProfileController.takeSharedProfiles()) {
            updateStoredServer(server.getUniqueID(), server);
        }
    }

    /**
     * Saves the server under the given id only while that id is still stored (an update, not an
     * insert), so a server removed while a background write was on its way stays removed.
     */
    public void updateStoredServer(String uniqueId, QCL_Server server) {
        getDatabase().update(TABLE, values(server), "unique_id = ?", new String[]{uniqueId});
    }

    /**
     * Saves what is still pending before the app exits.
     */
    public void updateServerList() {
        syncSharedServerInfo();
    }

    private void write(QCL_Server server) {
        getDatabase().insertWithOnConflict(TABLE, null, values(server), SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static ContentValues values(QCL_Server server) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeParcelable(server, 0);
            ContentValues values = new ContentValues();
            values.put("unique_id", server.getUniqueID());
            values.put("qid", server.getQid() == null ? "" : server.getQid());
            values.put("tv_remote", server.isTVRemoteServer() ? 1 : 0);
            values.put("data", parcel.marshall());
            return values;
        } finally {
            parcel.recycle();
        }
    }

    private ArrayList<QCL_Server> query(String selection, String[] args) {
        ArrayList<QCL_Server> list = new ArrayList<>();
        Cursor cursor = getDatabase().query(TABLE, new String[]{"data"}, selection, args, null, null, "rowid DESC");
        try {
            while (cursor.moveToNext()) {
                byte[] data = cursor.getBlob(0);
                Parcel parcel = Parcel.obtain();
                try {
                    parcel.unmarshall(data, 0, data.length);
                    parcel.setDataPosition(0);
                    QCL_Server server = parcel.readParcelable(QCL_Server.class.getClassLoader());
                    if (server != null) {
                        list.add(server);
                    }
                } catch (RuntimeException e) {
                    DebugLog.log(e);
                } finally {
                    parcel.recycle();
                }
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private SQLiteDatabase getDatabase() {
        synchronized (QBW_ServerController.class) {
            if (sDbHelper == null) {
                sDbHelper = new DbHelper(mContext);
            }
            SQLiteDatabase db = sDbHelper.getWritableDatabase();
            sStatus = STATUS_READY;
            return db;
        }
    }

    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            super(context, "qbw_server.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (unique_id TEXT PRIMARY KEY, qid TEXT, tv_remote INTEGER, data BLOB)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
