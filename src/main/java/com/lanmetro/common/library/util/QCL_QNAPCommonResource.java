package com.lanmetro.common.library.util;

import android.content.Context;

import com.lanmetro.common.library.R;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.startupwizard.QCL_RegionUtil;

/**
 * NAS facts shared by the login code: the NAS system's default ports, the cloud-name domain
 * (global or China, from the app's settings) and checks built on them, and the clean-up of a
 * server entry after logout.
 */
public class QCL_QNAPCommonResource {
    public static final int SYSTEM_PORT_SSL_OFF_INT = 8080;
    public static final String SYSTEM_PORT_SSL_OFF = "8080";
    public static final String SYSTEM_PORT_SSL_ON = "443";
    private static final String QTS_CLOUD_MODEL_PREFIX = "qutscloud";

    private static String mCloudDomain = null;

    /** Loads the cloud-name domain for the current region from the app's settings. */
    public static void updateMyqnapcloudDefString(Context context) {
        mCloudDomain = context.getString(QCL_RegionUtil.isInChina(context)
                ? R.string.qcl_cloud_domain_china : R.string.qcl_cloud_domain_global).toLowerCase();
    }

    /** Whether the host is a cloud name (ends with the cloud-name domain). */
    public static boolean checkIsMyQNAPcloud(String host) {
        if (host == null || host.isEmpty() || mCloudDomain == null || mCloudDomain.isEmpty()) {
            return false;
        }
        String name = host.toLowerCase();
        int colon = name.indexOf(':');
        if (colon >= 0) {
            name = name.substring(0, colon);
        }
        return name.endsWith("." + mCloudDomain);
    }

    /**
     * The cloud name the NAS can be reached by through the cloud link: its host when that is a
     * cloud name, else its registered cloud name; "" when it has none.
     */
    public static String getVlinkHostName(QCL_Server server) {
        if (server == null) {
            return "";
        }
        if (checkIsMyQNAPcloud(server.getHost())) {
            return server.getHost();
        }
        String cloudName = server.getMycloudnas();
        if (cloudName.isEmpty() || cloudName.contains(".") || mCloudDomain == null) {
            return cloudName;
        }
        return cloudName + "." + mCloudDomain;
    }

    /** Whether the model is a QuTScloud (virtual, licensed) NAS. */
    public static boolean isQtsCloud(String displayModelName) {
        return displayModelName != null && displayModelName.toLowerCase().startsWith(QTS_CLOUD_MODEL_PREFIX);
    }

    /**
     * "" when the address the entry was saved with is one the logged-in NAS reports for itself
     * (or the NAS reports none); otherwise a warning asking the user to confirm it is the same NAS.
     */
    public static String checkIsSameNAS(Context context, QCL_Server server, String[] domainIPList) {
        if (server == null || domainIPList == null || domainIPList.length == 0) {
            return "";
        }
        String host = server.getHost().toLowerCase();
        if (host.isEmpty() || host.equals("127.0.0.1") || host.equals("localhost")) {
            return "";
        }
        StringBuilder known = new StringBuilder();
        for (String address : domainIPList) {
            if (address == null || address.isEmpty()) {
                continue;
            }
            String name = address.toLowerCase();
            int colon = name.indexOf(':');
            if (colon >= 0 && name.indexOf(':', colon + 1) < 0) {
                name = name.substring(0, colon);
            }
            if (name.equals(host)) {
                return "";
            }
            known.append(known.length() == 0 ? "" : ", ").append(name);
        }
        return context.getString(R.string.qcl_not_same_nas_message, server.getHost(), known.toString());
    }

    /**
     * A copy of the entry without what the last login left on it: tried addresses, last
     * connection, and the password when it is not to be remembered.
     */
    public static QCL_Server cleanSever(QCL_Server server, Context context) {
        if (server == null) {
            return null;
        }
        QCL_Server cleaned = new QCL_Server(server);
        cleaned.cleanLoginRelatedList();
        cleaned.setSystemCmdProcessFailed(false);
        if ("0".equals(cleaned.getDoRememberPassword())) {
            cleaned.setPassword("");
        }
        return cleaned;
    }
}
