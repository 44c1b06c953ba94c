/*
 * Talks to the customer portal service, reading its base URL once when the object is built. The
 * pick-list calls go through get, getItems and getDataList, which unwrap the reply's "items" array
 * into list entries. createCase posts the case as JSON, uploadLog streams the zip file itself, and
 * updateAttachmentUrl links the stored file to the reply record. Every call blocks the caller, and
 * an empty base URL makes each one return null, false or "" without a request.
 */
package com.lanmetro.customerportallibrary.support;

import android.net.Uri;

import com.lanmetro.base.wrapper.utility.QBW_NetworkUtil;
import com.lanmetro.customerportallibrary.dataStruct.QCP_CaseData;
import com.lanmetro.customerportallibrary.dataStruct.QCP_DataObject;
import com.lanmetro.customerportallibrary.dataStruct.QCP_ProductInfoObject;
import com.lanmetro.customerportallibrary.dataStruct.QCP_Response;
import com.lanmetro.customerportallibrary.util.QCP_QIDInfoStroageUtil;
import com.lanmetro.debugtools.DebugLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * Client of the customer portal service (base URL: the customer_portal_url setting): the pick
 * lists of the support form, creating a case, and uploading and attaching the app log. Every call
 * blocks; a list comes back null and a send fails when the portal cannot be reached.
 */
public class QCP_LinkController {

    /**
     * Read once per instance: getPortalUrl returns "" until another call of the storage class has
     * given it a context, and an existing instance does not see a later change of the setting.
     */
    private final String mBaseUrl = QCP_QIDInfoStroageUtil.getPortalUrl();

    public ArrayList<QCP_DataObject> getCountryList() {
        return getDataList("/countries");
    }

    public ArrayList<QCP_DataObject> getTimezoneList() {
        return getDataList("/timezones");
    }

    /**
     * The key the product list is asked for with; "" when the portal cannot be reached.
     */
    public String getAidKey() {
        // Both a missing reply and a reply without aid_key give "", since optString falls back to
        // an empty string.
        JSONObject reply = get("/aid");
        return reply == null ? "" : reply.optString("aid_key");
    }

    public ArrayList<QCP_ProductInfoObject> getProductModelList(String aidKey) {
        // Uri.encode escapes the key for the query, so a key such as "a b&c" is sent as
        // "a%20b%26c".
        JSONArray items = getItems("/products?aid=" + Uri.encode(aidKey));
        if (items == null) {
            return null;
        }
        ArrayList<QCP_ProductInfoObject> list = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            QCP_ProductInfoObject product = new QCP_ProductInfoObject();
            product.setPRODUCTMODELNAME(items.optJSONObject(i).optString("PRODUCTMODELNAME"));
            product.setDISPLAYNAME(items.optJSONObject(i).optString("DISPLAYNAME"));
            list.add(product);
        }
        return list;
    }

    /**
     * Files the case (POST {base}/cases, with the QID's token when signed in); null on failure.
     */
    public QCP_Response createCase(QCP_SupportActivity activity, QCP_CaseData caseData) {
        if (mBaseUrl.isEmpty()) {
            return null;
        }
        try {
            // The token comes from the stored account and is "" when none is kept; the body is the
            // case's JSON with its unset fields left out.
            JSONObject reply = QBW_NetworkUtil.requestJson(mBaseUrl + "/cases", caseData.toJson(),
                    QCP_QIDInfoStroageUtil.getQCPAccessToken(activity));
            // A reply without a case_id counts as failure, since the log upload needs the case id
            // in its path.
            if (reply == null || reply.optString("case_id").isEmpty()) {
                return null;
            }
            return new QCP_Response(reply.optString("case_id"), reply.optString("reply_record_id"), reply.optString("contact_id"));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Uploads the zipped log to the case's reply record (POST of the file to
     * {base}/cases/{case}/replies/{reply}/log); the URL of the stored file, or null.
     */
    public String uploadLog(QCP_SupportActivity activity, String zipPath, String caseId, String replyRecordId) {
        if (mBaseUrl.isEmpty() || zipPath == null) {
            return null;
        }
        File file = new File(zipPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mBaseUrl + "/cases/" + Uri.encode(caseId) + "/replies/"
                    + Uri.encode(replyRecordId) + "/log?name=" + Uri.encode(file.getName())).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/zip");
            // Fixes the request length to the file size up front, so the body is streamed in
            // 16384-byte chunks rather than buffered whole; if the file's size changes while
            // sending, the write fails and the call returns null.
            connection.setFixedLengthStreamingMode(file.length());
            try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            // Any 2xx code passes: 201 / 100 is 2, while 404 / 100 is 4 and returns null.
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            // The start-of-input delimiter makes the whole body a single token; an empty body
            // becomes "{}", which has no url and so gives null.
            try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                String url = new JSONObject(scanner.hasNext() ? scanner.next() : "{}").optString("url");
                return url.isEmpty() ? null : url;
            }
        } catch (Exception e) {
            DebugLog.log("uploadLog failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Attaches the uploaded file to the reply record (POST {base}/attachments).
     */
    public boolean updateAttachmentUrl(String fileName, String url, String replyRecordId) {
        if (mBaseUrl.isEmpty()) {
            return false;
        }
        try {
            JSONObject body = new JSONObject().put("file_name", fileName).put("url", url).put("reply_record_id", replyRecordId);
            // Any reply at all counts as success; its content is not checked.
            return QBW_NetworkUtil.requestJson(mBaseUrl + "/attachments", body, null) != null;
        } catch (JSONException e) {
            return false;
        }
    }

    private ArrayList<QCP_DataObject> getDataList(String path) {
        JSONArray items = getItems(path);
        if (items == null) {
            return null;
        }
        ArrayList<QCP_DataObject> list = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            QCP_DataObject data = new QCP_DataObject();
            data.setAPI_KEY(items.optJSONObject(i).optString("API_KEY"));
            data.setVALUE(items.optJSONObject(i).optString("VALUE"));
            list.add(data);
        }
        return list;
    }

    private JSONArray getItems(String path) {
        JSONObject reply = get(path);
        // Null both when there is no reply and when "items" is missing or not an array.
        return reply == null ? null : reply.optJSONArray("items");
    }

    private JSONObject get(String path) {
        // No body and no token are passed.
        return mBaseUrl.isEmpty() ? null : QBW_NetworkUtil.requestJson(mBaseUrl + path, null, null);
    }
}
