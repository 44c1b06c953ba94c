package com.lanmetro.base.ui.widget.dialogFrag.builder;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogDef;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;

/**
 * Base of the dialog builders QBU_DialogMgr.createDialog returns: collects the settings every
 * dialog shares into a QBU_DialogDef.DialogData and hands it to the dialog manager on show().
 * The setters return the concrete builder, so calls chain.
 */
public abstract class QBU_DialogBuilderBase<B extends QBU_DialogBuilderBase<B>> {
    protected final Context mContext;
    protected final Class mDialogClass;
    protected final QBU_DialogMgr.QBU_DialogManagerInterface mDialogManager;
    protected final QBU_DialogDef.DialogData mData = new QBU_DialogDef.DialogData();

    public QBU_DialogBuilderBase(Context context, Class dialogClass, QBU_DialogMgr.QBU_DialogManagerInterface dialogManager) {
        mContext = context;
        mDialogClass = dialogClass;
        mDialogManager = dialogManager;
    }

    @SuppressWarnings("unchecked")
    protected B self() {
        return (B) this;
    }

    public B setTitle(String title) {
        mData.title = title;
        return self();
    }

    public B setIconResId(int iconResId) {
        mData.iconResId = iconResId;
        return self();
    }

    public B setCancelable(boolean cancelable) {
        mData.cancelable = cancelable;
        return self();
    }

    public B setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        mData.canceledOnTouchOutside = canceledOnTouchOutside;
        return self();
    }

    public B setOnCancelListener(DialogInterface.OnCancelListener listener) {
        mData.cancelListener = listener;
        return self();
    }

    public B setShowPositiveBtn(boolean show) {
        mData.showPositiveBtn = show;
        return self();
    }

    public B setShowNegativeBtn(boolean show) {
        mData.showNegativeBtn = show;
        return self();
    }

    public B setPositiveBtnStringResId(int resId) {
        mData.positiveBtnStringResId = resId;
        return self();
    }

    public B setNegativeBtnStringResId(int resId) {
        mData.negativeBtnStringResId = resId;
        return self();
    }

    public B setPositiveBtnString(String text) {
        mData.positiveBtnString = text;
        return self();
    }

    public B setNegativeBtnString(String text) {
        mData.negativeBtnString = text;
        return self();
    }

    public B setPositiveBtnClickListener(DialogInterface.OnClickListener listener) {
        mData.positiveBtnClickListener = listener;
        return self();
    }

    public B setNegativeBtnClickListener(DialogInterface.OnClickListener listener) {
        mData.negativeBtnClickListener = listener;
        return self();
    }

    public void show() {
        mDialogManager.showDialog(mContext, mDialogClass, mData);
    }

    /**
     * Shows the dialog and hands the shown Dialog to the callback (e.g. to replace a button's
     * click handling or to keep it for a later dismiss).
     */
    public void showAndGetDialog(OnDialogInstCallback callback) {
        mDialogManager.showDialog(mContext, mDialogClass, mData, callback);
    }

    /** Receives the Dialog instance once it is on screen. */
    public interface OnDialogInstCallback {
        void onShowDialog(Dialog dialog);
    }
}
