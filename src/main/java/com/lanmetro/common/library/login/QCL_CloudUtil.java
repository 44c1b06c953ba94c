package com.lanmetro.common.library.login;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lanmetro.common.library.database.QCL_QidInfoDatabaseManager;
import com.lanmetro.common.library.database.QCL_SQLiteDatabaseManager;
import com.lanmetro.common.library.util.QCL_HashUtil;
import com.lanmetro.debugtools.DebugLog;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.util.ArrayList;

/**
 * Reads the stored QID (cloud) accounts: a label to show for an account, its avatar link and
 * where its avatar is kept, and removes the cloud devices stored for an account.
 */
public class QCL_CloudUtil {
    private static final String QID_ICON_DIR = "qid_icon";

    /**
     * The entries of a stored e-mail / phone field: a JSON array of strings, or one or more values
     * separated by commas. Empty for null or blank text.
     */
    public static ArrayList<String> converStringToDataArrayList(String data) {
        ArrayList<String> list = new ArrayList<>();
        if (data == null || data.trim().isEmpty()) {
            return list;
        }
        String text = data.trim();
        if (text.startsWith("[")) {
            try {
                JSONArray array = new JSONArray(text);
                for (int i = 0; i < array.length(); i++) {
                    String item = array.optString(i, "").trim();
                    if (!item.isEmpty()) {
                        list.add(item);
                    }
                }
                return list;
            } catch (JSONException e) {
                DebugLog.log(e);
            }
        }
        for (String item : text.split(",")) {
            if (!item.trim().isEmpty()) {
                list.add(item.trim());
            }
        }
        return list;
    }

    /** The label of a stored account: display name, else first e-mail, else first phone; "" when none. */
    public static String getNickInfo(Context context, String qid) {
        ContentValues row = readQidRow(context, qid);
        if (row == null) {
            return "";
        }
        String name = row.getAsString("qid_display_name");
        if (name != null && !name.isEmpty()) {
            return name;
        }
        ArrayList<String> emails = converStringToDataArrayList(row.getAsString("qid_email"));
        if (!emails.isEmpty()) {
            return emails.get(0);
        }
        ArrayList<String> phones = converStringToDataArrayList(row.getAsString("qid_phone"));
        return phones.isEmpty() ? "" : phones.get(0);
    }

    /** The avatar link stored for the account, "" when none. */
    public static String getQIDAvatarLink(Context context, String qid) {
        ContentValues row = readQidRow(context, qid);
        String link = row == null ? null : row.getAsString("qid_avatar_link");
        return link == null ? "" : link;
    }

    /** Where the account's avatar picture is kept on this device (the file may not exist yet). */
    public static File getQIDIconPath(Context context, String qid) {
        File dir = new File(context.getFilesDir(), QID_ICON_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, QCL_HashUtil.computeSha256HexString(qid == null ? "" : qid) + ".png");
    }

    /** Removes every cloud device stored for the account. */
    public static void deleteCloudDeviceListFromDB(Context context, String qid) {
        QCL_QidInfoDatabaseManager db = openDatabase(context);
        try {
            db.getWritableDatabase().delete(QCL_QidInfoDatabaseManager.TABLE_CLOUD_DEVICE, "qid=?", new String[]{qid});
        } finally {
            db.close();
        }
    }

    private static QCL_QidInfoDatabaseManager openDatabase(Context context) {
        return new QCL_QidInfoDatabaseManager(context, QCL_SQLiteDatabaseManager.getDefaultDatabaseName(context),
                null, QCL_SQLiteDatabaseManager.getDefaultDatabaseVersion(context));
    }

    private static ContentValues readQidRow(Context context, String qid) {
        if (qid == null) {
            return null;
        }
        QCL_QidInfoDatabaseManager db = openDatabase(context);
        Cursor cursor = null;
        try {
            cursor = db.query(qid);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            ContentValues row = new ContentValues();
            for (String column : new String[]{"qid_display_name", "qid_email", "qid_phone", "qid_avatar_link"}) {
                row.put(column, cursor.getString(cursor.getColumnIndexOrThrow(column)));
            }
            return row;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
    }
}
