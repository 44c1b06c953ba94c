package com.lanmetro.common.library.startupwizard;

import android.content.Context;

import com.lanmetro.debugtools.DebugLog;

/**
 * Usage records of connection attempts (category, action, time, connection type, result, label,
 * NAS). They are kept only in the app's own debug log, which leaves the device only when the user
 * sends it with a support request; no analytics service is contacted. Also names connection
 * types for those records.
 */
public class QCL_PrivacyUtil {
    public static final String CONNECT_TYPE_LAN = "LAN";
    public static final String CONNECT_TYPE_DDNS = "DDNS";
    public static final String CONNECT_TYPE_EXTERNAL = "External IP";
    public static final String CONNECT_TYPE_CLOUDLINK = "CloudLink";
    public static final String CONNECT_TYPE_UNKNOWN = "Unknown";

    public static void addCgiAnalytics(Context context, String category, String action, long time, String connectType,
                                       String result, String label, String nasUniqueId) {
        DebugLog.log("[analytics] " + category + " / " + action + " at " + time + " via " + connectType
                + ": " + result + (label == null || label.isEmpty() ? "" : " (" + label + ")") + " nas=" + nasUniqueId);
    }

    /** Name of a login address type: 1 LAN, 2 DDNS, 3 external IP, 4 to 6 cloud link. */
    public static String getConnectType(int connectIPType) {
        switch (connectIPType) {
            case 1:
                return CONNECT_TYPE_LAN;
            case 2:
                return CONNECT_TYPE_DDNS;
            case 3:
                return CONNECT_TYPE_EXTERNAL;
            case 4:
            case 5:
            case 6:
                return CONNECT_TYPE_CLOUDLINK;
            default:
                return CONNECT_TYPE_UNKNOWN;
        }
    }

    /** As getConnectType(int), but an address on this device (the cloud-link tunnel) is a cloud link. */
    public static String getConnectType(int connectIPType, String address) {
        if ("127.0.0.1".equals(address) || "localhost".equalsIgnoreCase(address)) {
            return CONNECT_TYPE_CLOUDLINK;
        }
        return getConnectType(connectIPType);
    }

    public static boolean isCloudlinkConnect(String connectType) {
        return connectType != null && connectType.startsWith(CONNECT_TYPE_CLOUDLINK);
    }

    /** Name of the tunnel's connection mode: 0 peer-to-peer, 1 relay, 2 LAN. */
    public static String getTutkConnectType(int mode) {
        switch (mode) {
            case 0:
                return CONNECT_TYPE_CLOUDLINK + " P2P";
            case 1:
                return CONNECT_TYPE_CLOUDLINK + " Relay";
            case 2:
                return CONNECT_TYPE_CLOUDLINK + " LAN";
            default:
                return CONNECT_TYPE_CLOUDLINK;
        }
    }
}
