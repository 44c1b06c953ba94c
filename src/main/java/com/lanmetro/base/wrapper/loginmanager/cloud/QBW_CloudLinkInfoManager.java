package com.lanmetro.base.wrapper.loginmanager.cloud;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_VlinkInfoConfiguration;
import com.lanmetro.base.wrapper.qid.QBW_QidHelper;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.zendavel.tutkcontroller.VlinkController1_1;

import java.util.HashMap;

/**
 * Resolves a server's cloud name to its cloud link (VLink) information at the cloud service and
 * keeps the answer per name for the rest of the process.
 */
public class QBW_CloudLinkInfoManager {

    private static final QBW_CloudLinkInfoManager sInstance = new QBW_CloudLinkInfoManager();

    private final HashMap<String, VlinkController1_1> mCache = new HashMap<>();

    public static QBW_CloudLinkInfoManager getInstance() {
        return sInstance;
    }

    /**
     * The cloud link of the configured server, or null when it has no cloud name or the service
     * does not know it. refresh asks the service even when an earlier answer is kept. The
     * controller's cloud status is set: 3 found, 1 a QID sign-in is needed, 2 nothing to link.
     */
    public VlinkController1_1 getVlinkInfo(QBW_VlinkInfoConfiguration configuration, QBW_CommandResultController ctx, boolean refresh) {
        QCL_Server server = configuration.getServer();
        String cloudName = server == null ? "" : QCL_QNAPCommonResource.getVlinkHostName(server);
        if (cloudName.isEmpty() || configuration.getContext() == null) {
            ctx.setCloudWithVlinkStatus(VlinkController1_1.SEARCH_NOT_FOUND);
            return null;
        }
        synchronized (mCache) {
            if (!refresh && mCache.containsKey(cloudName)) {
                ctx.setCloudWithVlinkStatus(VlinkController1_1.SEARCH_FOUND);
                return mCache.get(cloudName);
            }
        }
        if (configuration.getLoginStatusListener() != null) {
            configuration.getLoginStatusListener().sendInformation("Cloud link lookup: " + cloudName);
        }
        VlinkController1_1 controller = new VlinkController1_1(configuration.getContext());
        int status = controller.searchDevice(cloudName, QBW_QidHelper.getAccessToken(configuration.getContext(), server.getQid()));
        ctx.setCloudWithVlinkStatus(status);
        if (status != VlinkController1_1.SEARCH_FOUND) {
            synchronized (mCache) {
                mCache.remove(cloudName);
            }
            return null;
        }
        synchronized (mCache) {
            mCache.put(cloudName, controller);
        }
        return controller;
    }
}
