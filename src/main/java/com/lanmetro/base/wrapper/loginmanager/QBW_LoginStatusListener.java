package com.lanmetro.base.wrapper.loginmanager;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;

/**
 * Hears about a login run: each address tried, connection type changes, the two-step dialog, and
 * finally the result code with the session.
 */
public interface QBW_LoginStatusListener {

    /**
     * errorCode 0 is success. 52: the user cancelled, 53: wrong username or password and the user
     * chose to edit the server, 54: the NAS needs SSL and the user chose to edit the server, 37:
     * the station is not installed and was not installed, 60: a QID sign-in is needed, 61: the QID
     * sign-in of the server expired. Any other value is the login's own error code.
     */
    void loginFinished(int errorCode, QCL_Session session, QBW_CommandResultController commandResultController);

    void updateServerAsForceSSL(QCL_Server server);

    void sendInformation(String information);

    void notifyOnNasLoginStart(QCL_Server server, QCL_IPInfoItem connectInfo);

    void notifyOnNasLoginEnd(QCL_Server server, QCL_IPInfoItem connectInfo);

    void notifyBatteryInfo(String status, String batteryLevel);

    void notifyTwoStepVerification(boolean show);

    void notifyConnectionTypeChange(String connectionType);
}
