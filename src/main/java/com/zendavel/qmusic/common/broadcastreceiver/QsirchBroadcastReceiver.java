/*
 * Plugs the app's download directory from CommonResource into the library Qsirch receiver through
 * its getDownloadPath hook; all other behaviour is inherited.
 */
package com.zendavel.qmusic.common.broadcastreceiver;

import android.content.Context;

import com.zendavel.qmusic.common.CommonResource;
import com.lanmetro.common.library.broadcastreceiver.QCL_QsirchBroadcastReceiver;

public class QsirchBroadcastReceiver extends QCL_QsirchBroadcastReceiver {

    public QsirchBroadcastReceiver() {
        super();
    }

    @Override
    protected String getDownloadPath(Context context) {
        return CommonResource.getDownloadPath(context);
    }
}
