package com.lanmetro.base.ui.widget.dialogFrag.builder;

import android.content.Context;
import android.content.DialogInterface;

import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;

/**
 * Builder of the single choice dialog (QBU_DialogDef.SingleChoiceDialog): the choices, the one
 * checked at start and the listener told which one is tapped.
 */
public class DialogSingleChoiceDataBuilder extends QBU_DialogBuilderBase<DialogSingleChoiceDataBuilder> {
    public DialogSingleChoiceDataBuilder(Context context, Class dialogClass, QBU_DialogMgr.QBU_DialogManagerInterface dialogManager) {
        super(context, dialogClass, dialogManager);
        mData.showPositiveBtn = false;
    }

    public DialogSingleChoiceDataBuilder setMessageList(String[] items) {
        mData.messageList = items;
        return this;
    }

    public DialogSingleChoiceDataBuilder setSelectIndex(int index) {
        mData.selectIndex = index;
        return this;
    }

    public DialogSingleChoiceDataBuilder setSingleChoiceClickListener(DialogInterface.OnClickListener listener) {
        mData.singleChoiceClickListener = listener;
        return this;
    }
}
