package com.lanmetro.base.wrapper.loginmanager;

import android.os.Handler;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_AuthInfo;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;

/**
 * The calls the login flow makes on a station's server: log in (also with two-step verification),
 * check and end a session, and install or enable the station when the NAS lacks it. Each app's
 * station API implements it; results and error codes come back in the controller.
 */
public interface QBW_AuthenticationAPI {

    QCL_Session login(QBW_AuthInfo authInfo, QBW_CommandResultController commandController);

    /**
     * verifyMethod 0: security answer, 1: security code, 2: plain login.
     */
    QCL_Session loginTwoStepVerification(QBW_AuthInfo authInfo, QBW_CommandResultController controller, int verifyMethod);

    boolean logout(QCL_Session session, QBW_CommandResultController errorController);

    boolean verify(QCL_Session session, QBW_CommandResultController errorController);

    int getStationInstallStatus(QBW_CommandResultController errorController);

    boolean isInstallStationVolumeSelectable(QBW_CommandResultController errorController);

    boolean installStation(Object nasInfo, String volume, QBW_CommandResultController errorController, Handler handler);

    boolean enableStation(Object nasInfo, QBW_CommandResultController errorController, Handler handler);

    boolean enableWebServer(Object nasInfo, QBW_CommandResultController errorController);

    int sendSecurityCodeByMail(QCL_Server server, QBW_CommandResultController commandResultController);

    String getSecurityQuestion(QCL_Server server, QBW_CommandResultController commandResultController);

    int getQsyncSid(QCL_Session session, QBW_CommandResultController commandResultController);

    boolean qsyncLogout(QCL_Session session, QBW_CommandResultController commandResultController);

    void updateQDKServerInfo(QCL_Session session);

    boolean validateStationStatus(QCL_Session session, QBW_CommandResultController commandResultController);
}
