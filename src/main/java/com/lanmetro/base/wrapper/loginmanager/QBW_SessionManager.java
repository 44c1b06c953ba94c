package com.lanmetro.base.wrapper.loginmanager;

import android.content.Context;
import android.text.TextUtils;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_AuthInfo;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_QuickLoginInfo;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.lanmetro.base.wrapper.loginmanager.cloud.QBW_CloudLinkInfoManager;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_VlinkInfoConfiguration;
import com.lanmetro.base.wrapper.searchnas.QBW_SearchNas;
import com.lanmetro.base.wrapper.utility.QBW_LoginHelper;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;
import com.zendavel.shareserverinfo.controller.ShareServerProfileController;
import com.zendavel.tutkcontroller.VlinkController1_1;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps one logged-in session per server and hands it out, logging in again when the session is
 * gone or no longer valid. Logins try the server's known addresses in turn; with quick change of
 * IP, a NAS that no longer answers on them is looked for on the LAN by its MAC address.
 */
public class QBW_SessionManager {

    /** Connect type of an address on the NAS's LAN (the entered host, a LAN address). */
    public static final int CONNECT_TYPE_LAN = 1;
    /** Connect type of a DDNS or cloud host name. */
    public static final int CONNECT_TYPE_DDNS = 2;
    /** Connect type of the NAS's external (router) address. */
    public static final int CONNECT_TYPE_EXTERNAL = 3;
    /** Connect type of the cloud-link tunnel. */
    public static final int CONNECT_TYPE_CLOUDLINK = 4;

    private static final int PING_TIMEOUT_SECONDS = 5;
    private static final int LAN_SEARCH_MS = 2000;

    private static final QBW_SessionManager sInstance = new QBW_SessionManager();
    private static volatile boolean sSupportQuickChangeIp = false;

    private QBW_SessionManagerConfiguration mConfiguration = null;
    private final HashMap<String, QCL_Session> mSessions = new HashMap<>();
    private volatile boolean mForceLogin = false;

    public static QBW_SessionManager getSingletonObject() {
        return sInstance;
    }

    /**
     * Whether a login whose addresses all fail looks for the NAS on the LAN by its MAC address.
     */
    public static void setSupportQuickChangeIp(boolean support) {
        sSupportQuickChangeIp = support;
    }

    public synchronized void init(QBW_SessionManagerConfiguration configuration) {
        mConfiguration = configuration;
    }

    public synchronized boolean isInited() {
        return mConfiguration != null;
    }

    /**
     * Makes the next acquireSession log in even when a valid session is kept.
     */
    public void setForceLogin(boolean forceLogin) {
        mForceLogin = forceLogin;
    }

    public QCL_Session acquireSession(QCL_Server server, QBW_CommandResultController ctx) {
        return acquireSession(server, false, ctx);
    }

    /**
     * The server's session: the kept one while the NAS still accepts it, else a new login (with
     * the cloud link looked up first when getCloudLinkInfo is set). The outcome is the error code
     * in ctx, 0 on success; null when the manager has no configuration yet (code 82).
     */
    public QCL_Session acquireSession(QCL_Server server, boolean getCloudLinkInfo, QBW_CommandResultController ctx) {
        QBW_SessionManagerConfiguration configuration;
        synchronized (this) {
            configuration = mConfiguration;
        }
        if (configuration == null || server == null) {
            ctx.setErrorCode(82);
            return null;
        }
        QBW_AuthenticationAPI api = configuration.getAuthenticationAPI();
        boolean forceLogin = mForceLogin;
        mForceLogin = false;
        QCL_Session kept;
        synchronized (mSessions) {
            kept = mSessions.get(server.getUniqueID());
        }
        if (kept != null && !forceLogin) {
            if (api.verify(kept, ctx)) {
                ctx.setErrorCode(0);
                return kept;
            }
            removeSession(kept);
        }
        VlinkController1_1 vlink = getCloudLinkInfo ? lookUpCloudLink(configuration.getContext(), server, ctx) : null;
        QBW_AuthInfo authInfo = buildAuthInfo(configuration.getContext(), server, null, vlink, null, true,
                configuration.isSupportRedirect(), true, ctx);
        QCL_Session session = login(api, authInfo, ctx);
        if (ctx.getErrorCode() == 0 && session != null && session.getServer() != null) {
            // The login updated the server (address, firmware, ports); the server store takes it
            // over on its next sync.
            ShareServerProfileController.share(session.getServer());
        }
        return session;
    }

    /**
     * Forgets the session kept for the session's server (the session may be a copy).
     */
    public void removeSession(QCL_Session session) {
        if (session == null || session.getServer() == null) {
            return;
        }
        synchronized (mSessions) {
            mSessions.remove(session.getServer().getUniqueID());
        }
    }

    /**
     * Runs the login of authInfo and keeps the session when it succeeded.
     */
    QCL_Session login(QBW_AuthenticationAPI api, QBW_AuthInfo authInfo, QBW_CommandResultController ctx) {
        if (ctx.isCancelled()) {
            return new QCL_Session();
        }
        if (authInfo.getIPInfoList().isEmpty()) {
            ctx.setErrorCode(2);
            return new QCL_Session();
        }
        // A new run may try every address again.
        authInfo.getServer().cleanAlreadyConnectList();
        QCL_Session session = api.login(authInfo, ctx);
        if (ctx.getErrorCode() == 0 && (session == null || TextUtils.isEmpty(session.getSid())) && !ctx.isCancelled()) {
            // Every address was passed over without an answer: nothing could be reached.
            ctx.setErrorCode(2);
        }
        keepIfLoggedIn(session, authInfo.getServer(), ctx);
        return session;
    }

    /**
     * Keeps a session whose login ended with code 0 and a sid. A NAS found at a new address keeps
     * that address as the server's host.
     */
    void keepIfLoggedIn(QCL_Session session, QCL_Server server, QBW_CommandResultController ctx) {
        if (ctx.getErrorCode() != 0 || session == null || TextUtils.isEmpty(session.getSid())) {
            return;
        }
        if (session.getServer() == null) {
            session.setServer(server);
        }
        if (!ctx.getNewIP().isEmpty()) {
            session.getServer().setHost(ctx.getNewIP());
        }
        synchronized (mSessions) {
            mSessions.put(session.getServer().getUniqueID(), session);
        }
    }

    /**
     * The addresses to try for the server, each checked first with a short request: the preferred
     * one alone when given, otherwise the entered host and every address learned at earlier
     * logins. Unreachable addresses are left out; a redirect is followed when supported. When none
     * is reachable and quickChangeIp is allowed, the LAN is searched for a NAS with the server's
     * MAC address and its address is used (and reported as the controller's new IP).
     */
    QBW_AuthInfo buildAuthInfo(Context context, QCL_Server server, QCL_IPInfoItem preferred, VlinkController1_1 vlink,
                               QBW_LoginStatusListener listener, boolean autoTryNextMethod, boolean supportRedirect,
                               boolean quickChangeIp, QBW_CommandResultController ctx) {
        ArrayList<QCL_IPInfoItem> candidates = new ArrayList<>();
        if (preferred != null && !TextUtils.isEmpty(preferred.getAddress())) {
            candidates.add(preferred);
        } else {
            for (QCL_IPInfoItem item : getKnownAddresses(server)) {
                candidates.add(item);
            }
        }
        ArrayList<QCL_IPInfoItem> reachable = new ArrayList<>();
        for (QCL_IPInfoItem item : candidates) {
            if (ctx.isCancelled()) {
                break;
            }
            QBW_QuickLoginInfo info = QBW_LoginHelper.checkUrlIsExist(context, item, server, PING_TIMEOUT_SECONDS, ctx);
            int code = ctx.getErrorCode();
            if (code == 128 && supportRedirect && !info.getRedirectIpAddress().isEmpty()) {
                reachable.add(newItem(info.getRedirectIpAddress(), info.getRedirectPort(), item.getConnectIPType()));
            } else if (code != 66 && code != 70) {
                item.setCuid(info.getCuid());
                item.setCheckCuidStatus(info.getCheckCuidStatus());
                reachable.add(item);
            }
        }
        if (reachable.isEmpty() && quickChangeIp && sSupportQuickChangeIp && !ctx.isCancelled() && !server.getMAC0().isEmpty()) {
            for (QCL_Server found : QBW_SearchNas.searchNas(context, LAN_SEARCH_MS)) {
                if (found.getMAC0().equalsIgnoreCase(server.getMAC0())) {
                    DebugLog.log("QBW_SessionManager: NAS found at new address " + found.getHost());
                    ctx.setNewIP(found.getHost());
                    reachable.add(newItem(found.getHost(), server.isSSL() && !found.getSystemSSLPort().isEmpty()
                            ? found.getSystemSSLPort() : found.getPort(), CONNECT_TYPE_LAN));
                    break;
                }
            }
        }
        String newIP = ctx.getNewIP();
        ctx.reset();
        ctx.setNewIP(newIP);
        return new QBW_AuthInfo(server, reachable, listener, vlink, autoTryNextMethod);
    }

    /**
     * The entered host, then the LAN addresses, DDNS names, external address and cloud host name
     * an earlier login stored, each once, all on the server's port.
     */
    static ArrayList<QCL_IPInfoItem> getKnownAddresses(QCL_Server server) {
        ArrayList<QCL_IPInfoItem> items = new ArrayList<>();
        addAddress(items, server.getHost(), server.getPort(), CONNECT_TYPE_LAN);
        for (String address : TextUtils.split(server.getLocalIPstring(), ",")) {
            addAddress(items, address, server.getPort(), CONNECT_TYPE_LAN);
        }
        for (String address : TextUtils.split(server.getDdnsListString(), ",")) {
            addAddress(items, address, server.getPort(), CONNECT_TYPE_DDNS);
        }
        addAddress(items, server.getExternalIP(), server.getPort(), CONNECT_TYPE_EXTERNAL);
        addAddress(items, server.getMycloudnas(), server.getPort(), CONNECT_TYPE_DDNS);
        return items;
    }

    private static void addAddress(ArrayList<QCL_IPInfoItem> items, String address, String port, int type) {
        address = address == null ? "" : address.trim();
        if (address.isEmpty()) {
            return;
        }
        for (QCL_IPInfoItem item : items) {
            if (item.getAddress().equalsIgnoreCase(address)) {
                return;
            }
        }
        items.add(newItem(address, port, type));
    }

    static QCL_IPInfoItem newItem(String address, String port, int type) {
        QCL_IPInfoItem item = new QCL_IPInfoItem();
        item.setAddress(address);
        item.setPort(port);
        item.setConnectIPType(type);
        return item;
    }

    /**
     * The cloud link of the server when it has a cloud name the service knows; null otherwise.
     */
    static VlinkController1_1 lookUpCloudLink(Context context, QCL_Server server, QBW_CommandResultController ctx) {
        QBW_VlinkInfoConfiguration configuration = new QBW_VlinkInfoConfiguration.Builder()
                .setServer(server).setContext(context).build();
        return QBW_CloudLinkInfoManager.getInstance().getVlinkInfo(configuration, ctx, false);
    }
}
