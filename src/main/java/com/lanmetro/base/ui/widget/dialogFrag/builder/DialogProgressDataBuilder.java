package com.lanmetro.base.ui.widget.dialogFrag.builder;

import android.content.Context;

import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;

/**
 * Builder of the progress dialog (QBU_DialogDef.ProgressDialog): a spinner with an optional
 * message, no buttons and not cancelable unless set otherwise.
 */
public class DialogProgressDataBuilder extends QBU_DialogBuilderBase<DialogProgressDataBuilder> {
    public DialogProgressDataBuilder(Context context, Class dialogClass, QBU_DialogMgr.QBU_DialogManagerInterface dialogManager) {
        super(context, dialogClass, dialogManager);
        mData.showPositiveBtn = false;
        mData.cancelable = false;
    }

    public DialogProgressDataBuilder setMessage(String message) {
        mData.message = message;
        return this;
    }
}
