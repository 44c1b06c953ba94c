/*
 * Full-screen dialog fragment that tells its listener about the shown Dialog once. It also keeps
 * the dialog class it was created for and returns it through QBU_DialogActivity.IDialogMethod.
 * showDialog creates the fragment with the builder, sets the listener and shows it; onStart then
 * reports the Dialog.
 */
package com.lanmetro.base.ui.widget.dialogFrag;

import androidx.fragment.app.FragmentManager;

/**
 * Full-screen form of a QBU_DialogMgr dialog: the builder's title in the toolbar and its custom
 * view as content (see QBU_DialogFullScreenBase).
 */
public class QBU_DialogFullScreenFragment extends QBU_DialogFullScreenBase implements QBU_DialogActivity.IDialogMethod {
    private static final String TAG = "QBU_DialogFullScreenFragment";
    private Class mDialogClass = null;
    private NoticeDialogListener mListener = null;
    /**
     * Set on the first onDialogShow, so later onStart calls, such as after returning from the
     * background, do not notify again.
     */
    private boolean mShowNotified = false;

    public QBU_DialogFullScreenFragment(QBU_DialogActivityFragment.DialogBase.BuilderExt builder) {
        super(builder);
    }

    /**
     * No-argument constructor that the fragment framework needs to recreate the fragment; no
     * builder is set on this path.
     */
    public QBU_DialogFullScreenFragment() {
    }

    /**
     * Shows the builder's title and view full screen; listener (may be null) hears about the
     * dismiss.
     */
    public static QBU_DialogFullScreenFragment showDialog(FragmentManager fragmentManager, QBU_DialogActivityFragment.DialogBase.BuilderExt builder, NoticeDialogListener listener) {
        QBU_DialogFullScreenFragment fragment = new QBU_DialogFullScreenFragment(builder);
        fragment.setCallback(listener);
        fragment.show(fragmentManager, TAG);
        return fragment;
    }

    @Override
    public void setCallback(NoticeDialogListener listener) {
        // Keeps its own reference as well, because onStart needs the listener to report the show.
        super.setCallback(listener);
        mListener = listener;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() is null when the fragment has no dialog, and the notify is skipped then.
        if (mListener != null && getDialog() != null && !mShowNotified) {
            mShowNotified = true;
            mListener.onDialogShow(getDialog());
        }
    }

    void setDialogClass(Class dialogClass) {
        mDialogClass = dialogClass;
    }

    @Override
    public Class getDialogClass() {
        return mDialogClass;
    }

    @Override
    public void showHideMultiItemDialogListItemFootView(boolean show, String stringTitle, String stringSubTitle) {
        super.showHideMultiItemDialogListItemFootView(show, stringTitle, stringSubTitle);
    }
}
