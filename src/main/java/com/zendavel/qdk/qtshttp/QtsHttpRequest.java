package com.zendavel.qdk.qtshttp;

import android.content.Context;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.util.HttpRequestSSLUtil;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

/**
 * The qdk's one way to the NAS: a form POST to one API URL whose reply is one JSON object,
 * {"ok":true,...} or {"ok":false,"error":code,"message":text} (stubs/nas-server/README.md), and
 * plain GETs for files and covers. The outcome goes into the command controller with the codes
 * the app reads: 81 for an answered call, the NAS's error code for a refused one, 102 for a
 * certificate the app does not trust, 112 when the NAS redirects to HTTPS and 103 when the NAS
 * could not be reached. The connection is registered with the controller so its cancel() drops it.
 */
public class QtsHttpRequest {
    public static final int RESULT_OK = 81;
    public static final int ERROR_SSL_CERTIFICATE = 102;
    public static final int ERROR_CONNECTION = 103;
    public static final int ERROR_FORCE_SSL_REDIRECT = 112;
    public static final int DEFAULT_TIMEOUT = 30000;

    private static Context sContext = null;

    /**
     * The context handed to the TLS settings; the first non-null one is kept.
     */
    public static void setContext(Context context) {
        if (sContext == null && context != null) {
            sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public static String baseUrl(boolean ssl, String host, String port) {
        return (ssl ? "https://" : "http://") + host + ":" + port;
    }

    /**
     * Opens a connection to url with the timeout for connecting and reading. HTTPS connections
     * trust the NAS's certificate as HttpRequestSSLUtil decides for the NAS nasUniqueId.
     */
    public static HttpURLConnection open(String url, int timeout, String nasUniqueId, boolean sslCertificatePass,
                                         QBW_CommandResultController ctrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (connection instanceof HttpsURLConnection) {
            new HttpRequestSSLUtil(sContext, nasUniqueId, sslCertificatePass).setConnectionInfo((HttpsURLConnection) connection);
        }
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        if (ctrl != null) {
            ctrl.setHttpUrlConnection(connection);
        }
        return connection;
    }

    /**
     * POSTs params as a form to url. Returns the reply object, also when the NAS refused the call
     * (then "ok" is false), or null when no reply was read.
     */
    public static JSONObject post(String url, Map<String, String> params, int timeout, String nasUniqueId,
                                  boolean sslCertificatePass, QBW_CommandResultController ctrl) {
        if (ctrl != null && ctrl.isCancelled()) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = open(url, timeout, nasUniqueId, sslCertificatePass, ctrl);
            byte[] body = encodeForm(params).getBytes(StandardCharsets.UTF_8);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            if (!checkResponse(connection, ctrl)) {
                return null;
            }
            JSONObject reply = new JSONObject(new String(readAll(connection.getInputStream()), StandardCharsets.UTF_8));
            if (ctrl != null) {
                ctrl.setErrorCode(reply.optBoolean("ok") ? RESULT_OK : reply.optInt("error", ERROR_CONNECTION));
            }
            return reply;
        } catch (Exception e) {
            DebugLog.log("QtsHttpRequest " + stripSid(url) + ": " + e);
            setTransportError(ctrl, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (ctrl != null) {
                ctrl.setHttpUrlConnection(null);
            }
        }
    }

    /**
     * GETs url and returns the open connection once the NAS answered 200 or 206, or null. The
     * caller reads and disconnects it.
     */
    public static HttpURLConnection get(String url, int timeout, String nasUniqueId, boolean sslCertificatePass,
                                        String range, QBW_CommandResultController ctrl) {
        if (ctrl != null && ctrl.isCancelled()) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = open(url, timeout, nasUniqueId, sslCertificatePass, ctrl);
            if (range != null) {
                connection.setRequestProperty("Range", range);
            }
            // Not kept alive: a body dropped half-read (a cancelled download) closes the socket at
            // once, where the JDK would drain the rest at the NAS's pace under the stream's lock,
            // blocking the canceller and the download thread until the whole file had arrived.
            connection.setRequestProperty("Connection", "close");
            if (checkResponse(connection, ctrl)) {
                if (ctrl != null) {
                    ctrl.setErrorCode(RESULT_OK);
                }
                return connection;
            }
        } catch (Exception e) {
            DebugLog.log("QtsHttpRequest " + stripSid(url) + ": " + e);
            setTransportError(ctrl, e);
        }
        if (connection != null) {
            connection.disconnect();
        }
        return null;
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        return buffer.toByteArray();
    }

    public static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    private static String encodeForm(Map<String, String> params) {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(encode(param.getKey())).append('=').append(encode(param.getValue()));
        }
        return form.toString();
    }

    /**
     * A redirect to HTTPS is reported as 112, any other status than 200/206 as a connection
     * failure.
     */
    private static boolean checkResponse(HttpURLConnection connection, QBW_CommandResultController ctrl) throws IOException {
        int status = connection.getResponseCode();
        if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_PARTIAL) {
            return true;
        }
        String location = connection.getHeaderField("Location");
        if (ctrl != null) {
            ctrl.setErrorCode(status / 100 == 3 && location != null && location.startsWith("https")
                    ? ERROR_FORCE_SSL_REDIRECT : ERROR_CONNECTION);
        }
        DebugLog.log("QtsHttpRequest HTTP " + status);
        return false;
    }

    private static void setTransportError(QBW_CommandResultController ctrl, Exception e) {
        if (ctrl != null && !ctrl.isCancelled()) {
            ctrl.setErrorCode(e instanceof SSLException ? ERROR_SSL_CERTIFICATE : ERROR_CONNECTION);
        }
    }

    /**
     * The session id stays out of the log.
     */
    private static String stripSid(String url) {
        return url.replaceAll("sid=[^&]*", "sid=*");
    }
}
