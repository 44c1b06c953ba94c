/*
 * Carries an operation task's outcome: the returned audio list, which ActionCode ran and a result
 * code. There are no setters, so only subclasses or same-package classes can fill the protected
 * fields.
 */
package com.zendavel.qmusic.commonbase;

import com.lanmetro.common.library.datastruct.QCL_AudioListInfo;

public class OperationTaskResult {
    protected QCL_AudioListInfo audioListInfo = null;
    protected OperationTaskDefineValue.ActionCode actionCode = OperationTaskDefineValue.ActionCode.NONE;
    /**
     * -1 is neither SUCCESS nor PERMISSION_DENIED, so an unset result stays distinguishable.
     */
    protected int actionResult = -1;

    public QCL_AudioListInfo getAudioListInfo() {
        return audioListInfo;
    }

    public OperationTaskDefineValue.ActionCode getActionCode() {
        return actionCode;
    }

    public int getActionResult() {
        return actionResult;
    }
}
