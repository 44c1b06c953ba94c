package com.zendavel.qmusic.common;

import android.content.Context;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_QidController;
import com.lanmetro.base.wrapper.qid.QBW_QidHelper;

/**
 * Gives the app's QID controller, one per process, while at least one QID is signed in.
 */
public class QidControllerManager {

    private static QBW_QidController sController = null;

    /**
     * The controller, or null when no QID is signed in.
     */
    public static synchronized QBW_QidController getInstance(Context context) {
        if (QBW_QidHelper.getQids(context).isEmpty()) {
            return null;
        }
        if (sController == null) {
            sController = new QBW_QidController(context);
        }
        return sController;
    }
}
