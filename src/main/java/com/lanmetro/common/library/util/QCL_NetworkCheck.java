package com.lanmetro.common.library.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanmetro.debugtools.DebugLog;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The device's network state: whether it is connected, over which kind of link, and its own
 * address. The context of the last check is kept, so getConnectiveType() reads the current state.
 */
public class QCL_NetworkCheck {
    public static final int TYPE_NONE = 1;
    public static final int TYPE_WIFI = 2;
    public static final int TYPE_MOBILE = 3;

    private static Context mContext = null;

    private static NetworkInfo activeNetwork(Context context) {
        mContext = context.getApplicationContext();
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean networkIsAvailable(Context context) {
        return isNetworkAvailable(context);
    }

    /** TYPE_NONE, TYPE_WIFI (or another unmetered LAN link) or TYPE_MOBILE; TYPE_NONE before any check. */
    public static int getConnectiveType() {
        if (mContext == null) {
            return TYPE_NONE;
        }
        NetworkInfo info = activeNetwork(mContext);
        if (info == null || !info.isConnected()) {
            return TYPE_NONE;
        }
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? TYPE_MOBILE : TYPE_WIFI;
    }

    /** The device's first non-loopback IPv4 (or IPv6) address, "" when it has none. */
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
}
