package com.lanmetro.base.wrapper.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * Network state of the device (connected, Wi-Fi or mobile, own address) and the plain JSON
 * requests to the cloud, update and portal services, whose base URLs are app settings.
 */
public class QBW_NetworkUtil {

    /** Connective type: no network. */
    public static final int TYPE_NONE = 1;
    /** Connective type: Wi-Fi or another unmetered LAN connection. */
    public static final int TYPE_WIFI = 2;
    /** Connective type: mobile data. */
    public static final int TYPE_MOBILE = 3;

    /** Preferences file holding the service URLs. */
    public static final String PREFERENCES = "qmusic_preferences";
    /** Setting: base URL of the cloud account, device and link service. */
    public static final String KEY_CLOUD_SERVICE_URL = "cloud_service_url";

    private static Context sContext = null;
    private static int sConnectiveType = TYPE_NONE;

    /**
     * Reads the current connection into the state the other calls report.
     */
    public static void updateNetworkInfo(Context context) {
        sContext = context.getApplicationContext();
        ConnectivityManager cm = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            sConnectiveType = TYPE_NONE;
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            sConnectiveType = TYPE_MOBILE;
        } else {
            sConnectiveType = TYPE_WIFI;
        }
    }

    /**
     * TYPE_NONE, TYPE_WIFI or TYPE_MOBILE as of the last update; TYPE_NONE before the first one.
     */
    public static int getConnectiveType() {
        if (sContext != null) {
            updateNetworkInfo(sContext);
        }
        return sConnectiveType;
    }

    /**
     * True when the last known state has a connection.
     */
    public static boolean isAvailable() {
        return getConnectiveType() != TYPE_NONE;
    }

    public static boolean networkIsAvailable(Context context) {
        updateNetworkInfo(context);
        return sConnectiveType != TYPE_NONE;
    }

    /**
     * A server on this device itself (loopback host) is reached without a network, so only
     * other servers need the check.
     */
    public static boolean needCheckNetwork(QCL_Server server) {
        if (server == null || server.getHost() == null) {
            return true;
        }
        String host = server.getHost().trim();
        return !(host.equals("127.0.0.1") || host.equalsIgnoreCase("localhost") || host.equals("::1"));
    }

    /**
     * The device's first non-loopback address of the asked family, or "".
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address.isLoopbackAddress()) {
                        continue;
                    }
                    if (useIPv4 && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                    if (!useIPv4 && address instanceof Inet6Address) {
                        String text = address.getHostAddress();
                        int scope = text.indexOf('%');
                        return scope < 0 ? text : text.substring(0, scope);
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return "";
    }

    /**
     * Base URL of a service from the settings without a trailing slash; "" when not set.
     */
    public static String getServiceUrl(Context context, String key) {
        String url = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(key, "").trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /**
     * GET (body null) or POST of JSON to a service. Returns the JSON reply of a 2xx answer, or
     * null when nothing answers or the answer is an error; a bearer token is sent when given.
     */
    public static JSONObject requestJson(String url, JSONObject body, String accessToken) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("Accept", "application/json");
            if (accessToken != null && !accessToken.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                DebugLog.log("requestJson " + url + " answered " + code);
                return null;
            }
            return new JSONObject(readAll(connection.getInputStream()));
        } catch (Exception e) {
            DebugLog.log("requestJson " + url + " failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = input.read(chunk)) > 0) {
                buffer.write(chunk, 0, n);
            }
            return buffer.toString("UTF-8");
        }
    }
}
