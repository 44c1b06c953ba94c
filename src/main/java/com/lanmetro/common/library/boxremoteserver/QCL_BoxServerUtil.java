package com.lanmetro.common.library.boxremoteserver;

import android.net.Uri;
import android.os.Build;

import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;

/**
 * Support for running on a TAS box, a NAS whose own Android side runs this app: recognising
 * such a device (its model name starts with "TAS-"), describing the box's own NAS as a server
 * reached on the loopback address, and reading its shares from the local file system.
 */
public class QCL_BoxServerUtil {
    /** Model-name prefix of TAS boxes (as reported by the NAS and by Build.MODEL on the box). */
    public static final String TAS_DEVICE = "TAS-";
    /** Name given to the box's own server entry until the NAS reports its model. */
    public static final String TAS_DEFAULT_MODULENAME = "TAS";
    private static final String LOOPBACK = "127.0.0.1";
    /** Where the NAS shares are found on the box's file system. */
    private static final String TAS_LOCAL_SHARE_ROOT = "/share";

    public static boolean isTASDevice() {
        return Build.MODEL != null && Build.MODEL.toUpperCase().startsWith(TAS_DEVICE);
    }

    /**
     * The box's own NAS (system port, account still to be entered), or null when this is not a
     * TAS box.
     */
    public static QCL_BoxServerInfo getTASServer() {
        if (!isTASDevice()) {
            return null;
        }
        QCL_BoxServerInfo info = new QCL_BoxServerInfo("", "");
        info.setPort(QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF);
        return info;
    }

    /** Whether the stored box entry (account and port) describes the box's current NAS. */
    public static boolean isSameBoxServer(QCL_BoxServerInfo stored) {
        QCL_BoxServerInfo current = getTASServer();
        if (stored == null || current == null) {
            return false;
        }
        return stored.getPort().equals(current.getPort())
                && (current.getUsername().isEmpty() || stored.getUsername().equals(current.getUsername()))
                && (current.getPassword().isEmpty() || stored.getPassword().equals(current.getPassword()));
    }

    /** "localhost" becomes the loopback address; any other host is returned unchanged. */
    public static String transferHostNameToIP(String host) {
        if (host != null && host.equalsIgnoreCase("localhost")) {
            return LOOPBACK;
        }
        return host;
    }

    /** Root of the NAS shares on the box's file system. */
    public static String getTASLocalPath() {
        return TAS_LOCAL_SHARE_ROOT;
    }

    /**
     * Local path (or, with asUri, a file:// URI) of a file given by its real path on the NAS.
     */
    public static String getTasLocalRealTransferPath(QCL_Server server, String realPath, boolean asUri) {
        String path = realPath.startsWith(TAS_LOCAL_SHARE_ROOT + "/") ? realPath
                : TAS_LOCAL_SHARE_ROOT + (realPath.startsWith("/") ? "" : "/") + realPath;
        return asUri ? Uri.fromFile(new java.io.File(path)).toString() : path;
    }
}
