package com.lanmetro.base.ui.widget.dialogFrag.builder;

import android.content.Context;
import android.view.View;

import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;

/**
 * Builder of the message dialog (QBU_DialogDef.MessageDialog / StepsDialog): a message text and an
 * optional custom view under it.
 */
public class DialogMessageDataBuilder extends QBU_DialogBuilderBase<DialogMessageDataBuilder> {
    public DialogMessageDataBuilder(Context context, Class dialogClass, QBU_DialogMgr.QBU_DialogManagerInterface dialogManager) {
        super(context, dialogClass, dialogManager);
    }

    public DialogMessageDataBuilder setMessage(String message) {
        mData.message = message;
        return this;
    }

    public DialogMessageDataBuilder setCustomView(View view) {
        mData.customView = view;
        return this;
    }
}
