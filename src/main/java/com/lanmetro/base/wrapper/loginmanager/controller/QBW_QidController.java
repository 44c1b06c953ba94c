package com.lanmetro.base.wrapper.loginmanager.controller;

import android.content.Context;
import android.database.Cursor;

import com.lanmetro.base.wrapper.qid.QBW_QidHelper;
import com.lanmetro.common.library.database.QCL_QidInfoDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;

/**
 * The cloud devices of the signed-in QIDs, as last fetched into the QID database, and the
 * matching of a stored server to one of them.
 */
public class QBW_QidController {

    /** Cloud device belong type of a server bound to a QID's cloud device. */
    public static final int BELONG_TYPE_QID = 1;

    private final Context mContext;

    public QBW_QidController(Context context) {
        mContext = context.getApplicationContext();
    }

    public int getCloudDeviceListCount() {
        QCL_QidInfoDatabaseManager db = QBW_QidHelper.openDatabase(mContext);
        try (Cursor cursor = db.getReadableDatabase().query(QCL_QidInfoDatabaseManager.TABLE_CLOUD_DEVICE,
                null, null, null, null, null, null)) {
            return cursor.getCount();
        } finally {
            db.close();
        }
    }

    /**
     * Binds the server to the cloud device it is (same device id or cloud name): its QID, device
     * and VLink ids and cloud name are set. The server is returned, unchanged when none matches.
     */
    public QCL_Server updateSimilarCloudDeviceToServer(QCL_Server server) {
        QCL_QidInfoDatabaseManager db = QBW_QidHelper.openDatabase(mContext);
        try (Cursor cursor = db.getReadableDatabase().query(QCL_QidInfoDatabaseManager.TABLE_CLOUD_DEVICE,
                null, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                String deviceId = cursor.getString(cursor.getColumnIndex("device_id"));
                String cloudName = cursor.getString(cursor.getColumnIndex("mycloudnas"));
                if (isSameDevice(server, deviceId, cloudName, "")) {
                    server.setQid(cursor.getString(cursor.getColumnIndex("qid")));
                    server.setDeviceId(deviceId);
                    server.setVlinkId(cursor.getString(cursor.getColumnIndex("vlink_id")));
                    server.setMycloudnas(cloudName);
                    server.setCloudDeviceBelongType(BELONG_TYPE_QID);
                    break;
                }
            }
        } finally {
            db.close();
        }
        return server;
    }

    /**
     * Whether the server is the cloud device with this id, cloud name (compared without its
     * domain) or MAC address; empty values never match.
     */
    public static boolean isSameDevice(QCL_Server server, String deviceId, String cloudName, String mac) {
        if (deviceId != null && !deviceId.isEmpty() && deviceId.equals(server.getDeviceId())) {
            return true;
        }
        if (mac != null && !mac.isEmpty() && mac.equalsIgnoreCase(server.getMAC0())) {
            return true;
        }
        String name = shortName(cloudName);
        return !name.isEmpty() && name.equals(shortName(QCL_QNAPCommonResource.getVlinkHostName(server)));
    }

    private static String shortName(String cloudName) {
        if (cloudName == null) {
            return "";
        }
        int dot = cloudName.indexOf('.');
        return (dot < 0 ? cloudName : cloudName.substring(0, dot)).toLowerCase();
    }
}
