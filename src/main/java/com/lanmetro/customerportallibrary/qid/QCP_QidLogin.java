package com.lanmetro.customerportallibrary.qid;

import com.lanmetro.base.wrapper.qid.QBW_QidHelper;
import com.lanmetro.base.wrapper.qid.QBW_QidLogin;

/**
 * QID sign-in of the customer portal: once signed in, the support page opens as that account with
 * the extras this page was started with.
 */
public class QCP_QidLogin extends QBW_QidLogin {

    @Override
    protected void onSignedIn(String qid) {
        QCP_GetQidInfoTask task = new QCP_GetQidInfoTask(this, qid, QBW_QidHelper.getAccessToken(this, qid),
                QBW_QidHelper.getRefreshToken(this, qid));
        task.setLastPageIntent(getIntent());
        task.execute();
    }
}
