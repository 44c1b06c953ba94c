package com.zendavel.qmusic.qid;

import com.lanmetro.base.wrapper.qid.QBW_QidLogin;
import com.lanmetro.common.library.datastruct.QCL_Server;

/**
 * Gives the base QID login screen a target server and an assigned QID, both taken from the
 * launching intent.
 */
public class QidLoginActivity extends QBW_QidLogin {
    private QCL_Server mTargetServer = null;
    private String mAssignedQid = "";

    @Override
    protected boolean initControl(){
        super.initControl();
        //you can initial your extra view control, like popup message, etc
        mTargetServer = getIntent().getParcelableExtra("targetServer");
        if(getIntent().getExtras() != null) {
            // Stays "" when there are no extras. It becomes null if extras exist without
            // "assignedQid".
            mAssignedQid = getIntent().getExtras().getString("assignedQid");
        }
        return true;
    }

    @Override
    public QCL_Server getTargetServer(){
        return mTargetServer;
    }

    @Override
    public String getAssignedQid(){
        return mAssignedQid;
    }

    @Override
    public void beforeActivityFinished(){
        //you can do something before finished, like send broadcast to receiver, ...
        super.beforeActivityFinished();
    }
}
