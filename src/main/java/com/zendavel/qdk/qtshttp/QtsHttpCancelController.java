package com.zendavel.qdk.qtshttp;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;

/**
 * Lets a NAS system request be cancelled from outside: it carries the command controller whose
 * cancel() stops the request in flight and that receives the request's result code.
 */
public class QtsHttpCancelController {
    private QBW_CommandResultController mController = null;

    public void setController(QBW_CommandResultController controller) {
        mController = controller;
    }

    /**
     * The controller a request reports to; null when none was set.
     */
    public QBW_CommandResultController getController() {
        return mController;
    }
}
