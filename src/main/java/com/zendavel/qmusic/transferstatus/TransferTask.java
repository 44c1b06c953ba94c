/*
 * Base transfer job: a Callable yielding TaskResult, and an Observable so watchers can be told of
 * changes. It holds the server, audio item, session and context, the byte counts, last-modified
 * time, average speed, network and overwrite policies, and the cancel, cloud-link, force-3G and
 * SSL flags.
 */
package com.zendavel.qmusic.transferstatus;

import android.content.Context;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.definevalue.QCL_FileTransferPolicy;

import java.util.Observable;
import java.util.concurrent.Callable;

public class TransferTask extends Observable implements Callable<TaskResult> {
    protected QCL_Server mServer = null;
    protected QCL_AudioEntry mFileItem = null;
    protected QCL_Session mSession = null;
    protected Context mContext = null;

    protected QBW_CommandResultController mErrorHandlingContext = null;

    protected long mTransferedFileLengthInBytes = 0;
    protected long mTotalFileLengthInBytes = 0;
    protected long mFileLastModifiedTime = 0;
    protected float mAverageTransferSpeedInBytesPerSecond = 0;
    protected int mNetworkPolicy = 0;

    /**
     * Defaults to overwriting an existing file at the target.
     */
    protected int mOverwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;

    protected int mProcessPercentage = 0;
    protected boolean mCancel = false;
    protected boolean mGetCloudLinkInfo = false;
    protected boolean mForce3GTransfer = false;
    protected boolean mIsSSLCertificatePass = false;

    public boolean isSSLCertificatePass() {
        return mIsSSLCertificatePass;
    }

    public void setSSLCertificatePass( boolean isSSLCertificatePass ) {
        mIsSSLCertificatePass = isSSLCertificatePass;
    }

    /**
     * As written, running this task yields a null result without doing any transfer.
     */
    @Override
    public TaskResult call() throws Exception {
        return null;
    }

}
