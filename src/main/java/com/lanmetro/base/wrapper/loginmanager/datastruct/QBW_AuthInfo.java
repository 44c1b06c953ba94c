package com.lanmetro.base.wrapper.loginmanager.datastruct;

import com.lanmetro.base.wrapper.loginmanager.QBW_LoginStatusListener;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.zendavel.tutkcontroller.VlinkController1_1;

import java.util.ArrayList;

/**
 * What one login needs: the server, the addresses to try in order, the listener that hears about
 * progress, and the cloud link controller when the login goes through the cloud.
 */
public class QBW_AuthInfo {

    private final QCL_Server mServer;
    private final ArrayList<QCL_IPInfoItem> mIPInfoList;
    private final QBW_LoginStatusListener mLoginStatusListener;
    private final VlinkController1_1 mVlinkController;
    private final boolean mAutoTryNextMethod;

    public QBW_AuthInfo(QCL_Server server, ArrayList<QCL_IPInfoItem> ipInfoList, QBW_LoginStatusListener listener,
                        VlinkController1_1 vlinkController, boolean autoTryNextMethod) {
        mServer = server;
        mIPInfoList = ipInfoList;
        mLoginStatusListener = listener;
        mVlinkController = vlinkController;
        mAutoTryNextMethod = autoTryNextMethod;
    }

    public QCL_Server getServer() {
        return mServer;
    }

    public ArrayList<QCL_IPInfoItem> getIPInfoList() {
        return mIPInfoList;
    }

    public QBW_LoginStatusListener getLoginStatusListener() {
        return mLoginStatusListener;
    }

    public VlinkController1_1 getVlinkController() {
        return mVlinkController;
    }

    /**
     * True when a failure on one address moves on to the next one instead of ending the login.
     */
    public boolean isAutoTryNextMethod() {
        return mAutoTryNextMethod;
    }
}
