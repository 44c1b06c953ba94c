package com.lanmetro.common.library.util;

import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerInfo;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_RedirectInfo;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small helpers of the login and list code: natural comparison of tag values, the current time
 * as text, a TAS box's own NAS as a server entry, a file download, and reading where a NAS
 * redirected a request to.
 */
public class QCL_HelperUtil {

    /**
     * Compares two values the way people read them: runs of digits as numbers ("9" before "10",
     * "3:05" before "12:00"), the rest as text; null counts as "".
     */
    public static int compareString(String first, String second) {
        String a = first == null ? "" : first;
        String b = second == null ? "" : second;
        int i = 0;
        int j = 0;
        while (i < a.length() && j < b.length()) {
            char ca = a.charAt(i);
            char cb = b.charAt(j);
            if (Character.isDigit(ca) && Character.isDigit(cb)) {
                int endA = i;
                while (endA < a.length() && Character.isDigit(a.charAt(endA))) {
                    endA++;
                }
                int endB = j;
                while (endB < b.length() && Character.isDigit(b.charAt(endB))) {
                    endB++;
                }
                String numA = a.substring(i, endA).replaceFirst("^0+(?=.)", "");
                String numB = b.substring(j, endB).replaceFirst("^0+(?=.)", "");
                if (numA.length() != numB.length()) {
                    return numA.length() < numB.length() ? -1 : 1;
                }
                int cmp = numA.compareTo(numB);
                if (cmp != 0) {
                    return cmp;
                }
                i = endA;
                j = endB;
            } else {
                if (ca != cb) {
                    return ca < cb ? -1 : 1;
                }
                i++;
                j++;
            }
        }
        return Integer.compare(a.length() - i, b.length() - j);
    }

    /** Now as "yyyy-MM-dd HH:mm:ss". */
    public static String getDateTimeNow() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** The TAS box's own NAS as a TV-remote server entry on the loopback address; null for null. */
    public static QCL_Server convertTASInfoToServer(QCL_BoxServerInfo info) {
        if (info == null) {
            return null;
        }
        QCL_Server server = new QCL_Server();
        server.setName(QCL_BoxServerUtil.TAS_DEFAULT_MODULENAME);
        server.setHost("127.0.0.1");
        server.setPort(info.getPort());
        server.setUsername(info.getUsername());
        server.setPassword(info.getPassword());
        server.setSSL("0");
        server.setTVRemoteServer(true);
        return server;
    }

    /**
     * Downloads the URL into the file (replacing it only when overwrite is set). Failures are
     * logged and leave no partial file.
     */
    public static void getFileFromServer(File target, String url, boolean overwrite) {
        if (target == null || url == null || url.isEmpty() || (target.exists() && !overwrite)) {
            return;
        }
        HttpURLConnection connection = null;
        File partial = new File(target.getPath() + ".part");
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() / 100 != 2) {
                DebugLog.log("getFileFromServer: HTTP " + connection.getResponseCode() + " for " + url);
                return;
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            }
            if (!partial.renameTo(target)) {
                DebugLog.log("getFileFromServer: cannot move the download to " + target);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            partial.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Where the NAS sent the request instead (a 3xx answer with a Location, or a followed redirect
     * to another address), or null when it was answered where asked.
     */
    public static QCL_RedirectInfo getRedirectAddress(HttpURLConnection connection, String requestUrl) {
        try {
            URL target = null;
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (code >= 300 && code < 400 && location != null) {
                target = new URL(new URL(requestUrl), location);
            } else if (!connection.getURL().toString().equals(requestUrl)) {
                target = connection.getURL();
            }
            if (target == null) {
                return null;
            }
            int port = target.getPort() > 0 ? target.getPort() : target.getDefaultPort();
            return new QCL_RedirectInfo(target.getHost(), String.valueOf(port));
        } catch (Exception e) {
            DebugLog.log(e);
            return null;
        }
    }
}
