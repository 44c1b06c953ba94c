package com.lanmetro.base.wrapper.qid;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_QidController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.utility.QBW_NetworkUtil;
import com.lanmetro.common.library.database.QCL_QidInfoDatabaseManager;
import com.lanmetro.common.library.database.QCL_SQLiteDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;
import com.zendavel.tutkcontroller.VlinkController1_1;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The QID (cloud account) sign-ins: signing in at the cloud service, keeping each account and its
 * tokens in the QID database, renewing tokens, and refreshing the cloud devices of every account
 * into the server list.
 */
public class QBW_QidHelper {

    /**
     * Signs in at the cloud service (POST {base}/qid/signin) and stores the account. Returns the
     * signed-in QID, or null when the service refused or could not be reached.
     */
    public static String signIn(Context context, String qid, String password) {
        String base = QBW_NetworkUtil.getServiceUrl(context, QBW_NetworkUtil.KEY_CLOUD_SERVICE_URL);
        if (base.isEmpty()) {
            return null;
        }
        try {
            JSONObject reply = QBW_NetworkUtil.requestJson(base + "/qid/signin",
                    new JSONObject().put("qid", qid).put("password", password), null);
            return reply == null ? null : saveAccount(context, reply);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The stored access token of the QID; "" when it is not signed in.
     */
    public static String getAccessToken(Context context, String qid) {
        return getAccountValue(context, qid, "access_token");
    }

    /**
     * The stored refresh token of the QID; "" when it is not signed in.
     */
    public static String getRefreshToken(Context context, String qid) {
        return getAccountValue(context, qid, "refresh_token");
    }

    /**
     * The QIDs signed in, in the order they were added.
     */
    public static ArrayList<String> getQids(Context context) {
        ArrayList<String> qids = new ArrayList<>();
        QCL_QidInfoDatabaseManager db = openDatabase(context);
        try (Cursor cursor = db.query()) {
            while (cursor.moveToNext()) {
                qids.add(cursor.getString(cursor.getColumnIndex("qid")));
            }
        } finally {
            db.close();
        }
        return qids;
    }

    /**
     * Renews the tokens and account details of every stored QID in the background.
     */
    public static void updateAllQIDInfoByThread(final Context context) {
        final Context appContext = context.getApplicationContext();
        new Thread(() -> {
            for (String qid : getQids(appContext)) {
                refreshToken(appContext, qid);
            }
        }, "qid-update").start();
    }

    /**
     * Fetches the cloud devices of every stored QID into the QID database and the server list:
     * a stored server that is one of the devices is bound to its QID, any other device is added
     * as a new server. A QID whose sign-in can no longer be renewed is reported to the callback
     * (when one is given).
     */
    public static void refreshCloudDevice(QBW_QidController qidController, VlinkController1_1 vlinkController,
                                          Activity activity, final QBW_QidTokenExpireCallback callback) {
        Context context = activity.getApplicationContext();
        String base = QBW_NetworkUtil.getServiceUrl(context, QBW_NetworkUtil.KEY_CLOUD_SERVICE_URL);
        if (base.isEmpty()) {
            return;
        }
        QBW_ServerController serverController = new QBW_ServerController(context);
        for (final String qid : getQids(context)) {
            JSONObject reply = QBW_NetworkUtil.requestJson(base + "/qid/devices", null, getAccessToken(context, qid));
            if (reply == null && refreshToken(context, qid)) {
                reply = QBW_NetworkUtil.requestJson(base + "/qid/devices", null, getAccessToken(context, qid));
            }
            if (reply == null) {
                if (callback != null) {
                    activity.runOnUiThread(() -> callback.onQidSignIn(qid));
                }
                continue;
            }
            JSONArray devices = reply.optJSONArray("devices");
            saveCloudDevices(context, qid, devices == null ? new JSONArray() : devices);
            for (int i = 0; devices != null && i < devices.length(); i++) {
                addDeviceServer(context, serverController, vlinkController, qid, devices.optJSONObject(i));
            }
        }
        for (QCL_Server server : serverController.getServerList(false)) {
            String qid = server.getQid();
            QCL_Server updated = qidController.updateSimilarCloudDeviceToServer(server);
            if (!updated.getQid().equals(qid)) {
                serverController.updateServer(updated.getUniqueID(), updated);
            }
        }
    }

    /**
     * Adds a cloud device to the server list unless a stored server already is that device.
     */
    private static void addDeviceServer(Context context, QBW_ServerController serverController,
                                        VlinkController1_1 vlinkController, String qid, JSONObject device) {
        String deviceId = device.optString("device_id");
        for (QCL_Server stored : serverController.getServerList(false)) {
            if (QBW_QidController.isSameDevice(stored, deviceId, device.optString("mycloudnas"), device.optString("mac"))) {
                // already listed (found by its MAC, say): it takes the device's ids, so it is bound below
                if (stored.getDeviceId().isEmpty()) {
                    stored.setDeviceId(deviceId);
                    stored.setMycloudnas(device.optString("mycloudnas"));
                    serverController.updateServer(stored.getUniqueID(), stored);
                }
                return;
            }
        }
        QCL_Server server = new QCL_Server();
        server.setName(device.optString("device_name"));
        server.setMycloudnas(device.optString("mycloudnas"));
        String cloudName = QCL_QNAPCommonResource.getVlinkHostName(server);
        server.setHost(device.optString("host", cloudName));
        server.setPort(String.valueOf(device.optInt("port", 8080)));
        server.setMAC0(device.optString("mac"));
        server.setQid(qid);
        server.setDeviceId(deviceId);
        server.setVlinkId(device.optString("vlink_id"));
        server.setCloudDeviceBelongType(QBW_QidController.BELONG_TYPE_QID);
        server.setUsername("");
        if (vlinkController != null && !cloudName.isEmpty()
                && vlinkController.searchDevice(cloudName, getAccessToken(context, qid)) == VlinkController1_1.SEARCH_FOUND) {
            server.setInternalHttpPort(vlinkController.getCloudDeviceConnectionInfo().getInternalPort());
            server.setInternalHttpsPort(vlinkController.getCloudDeviceConnectionInfo().getInternalSslPort());
        }
        serverController.newServer(server);
    }

    /**
     * Renews the QID's tokens and details (POST {base}/qid/refresh). False when the service
     * refused or could not be reached.
     */
    static boolean refreshToken(Context context, String qid) {
        String base = QBW_NetworkUtil.getServiceUrl(context, QBW_NetworkUtil.KEY_CLOUD_SERVICE_URL);
        String refreshToken = getRefreshToken(context, qid);
        if (base.isEmpty() || refreshToken.isEmpty()) {
            return false;
        }
        try {
            JSONObject reply = QBW_NetworkUtil.requestJson(base + "/qid/refresh",
                    new JSONObject().put("qid", qid).put("refresh_token", refreshToken), null);
            return reply != null && saveAccount(context, reply) != null;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Forgets the QID's account row.
     */
    public static void removeAccount(Context context, String qid) {
        QCL_QidInfoDatabaseManager db = openDatabase(context);
        try {
            db.getWritableDatabase().delete(QCL_QidInfoDatabaseManager.TABLE_QID_INFO, "qid=?", new String[]{qid});
        } finally {
            db.close();
        }
    }

    /**
     * Stores (or replaces) the account the service answered with; returns its QID.
     */
    private static String saveAccount(Context context, JSONObject account) {
        String qid = account.optString("qid");
        if (qid.isEmpty() || account.optString("access_token").isEmpty()) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put("qid", qid);
        values.put("access_token", account.optString("access_token"));
        values.put("refresh_token", account.optString("refresh_token"));
        values.put("qid_email", account.optString("email"));
        values.put("qid_phone", account.optString("phone"));
        values.put("qid_display_name", account.optString("display_name"));
        values.put("qid_user_id", account.optString("user_id"));
        values.put("qid_avatar_link", account.optString("avatar_link"));
        values.put("add_time", System.currentTimeMillis());
        QCL_QidInfoDatabaseManager db = openDatabase(context);
        try {
            SQLiteDatabase database = db.getWritableDatabase();
            if (database.update(QCL_QidInfoDatabaseManager.TABLE_QID_INFO, values, "qid=?", new String[]{qid}) == 0) {
                database.insert(QCL_QidInfoDatabaseManager.TABLE_QID_INFO, null, values);
            }
        } finally {
            db.close();
        }
        return qid;
    }

    private static void saveCloudDevices(Context context, String qid, JSONArray devices) {
        QCL_QidInfoDatabaseManager db = openDatabase(context);
        try {
            SQLiteDatabase database = db.getWritableDatabase();
            database.delete(QCL_QidInfoDatabaseManager.TABLE_CLOUD_DEVICE, "qid=?", new String[]{qid});
            for (int i = 0; i < devices.length(); i++) {
                JSONObject device = devices.optJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("qid", qid);
                values.put("device_id", device.optString("device_id"));
                values.put("device_name", device.optString("device_name"));
                values.put("vlink_id", device.optString("vlink_id"));
                values.put("mycloudnas", device.optString("mycloudnas"));
                database.insert(QCL_QidInfoDatabaseManager.TABLE_CLOUD_DEVICE, null, values);
            }
        } finally {
            db.close();
        }
    }

    private static String getAccountValue(Context context, String qid, String column) {
        if (context == null || qid == null || qid.isEmpty()) {
            return "";
        }
        QCL_QidInfoDatabaseManager db = openDatabase(context);
        try (Cursor cursor = db.query(qid)) {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(column)) : "";
        } catch (RuntimeException e) {
            DebugLog.log(e);
            return "";
        } finally {
            db.close();
        }
    }

    /**
     * The QID database (accounts and their cloud devices); the caller closes it.
     */
    public static QCL_QidInfoDatabaseManager openDatabase(Context context) {
        return new QCL_QidInfoDatabaseManager(context, QCL_SQLiteDatabaseManager.getDefaultDatabaseName(context), null,
                QCL_SQLiteDatabaseManager.getDefaultDatabaseVersion(context));
    }
}
