package com.lanmetro.base.ui.widget.dialogFrag;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.widget.dialogFrag.builder.QBU_DialogBuilderBase;

/**
 * DialogFragment that QBU_DialogActivity hosts when a dialog is requested off the main thread or
 * without an Activity context. It shows the dialog built by a DialogBase and finishes its activity
 * when the dialog goes away.
 */
public class QBU_DialogActivityFragment extends DialogFragment implements QBU_DialogActivity.IDialogMethod {
    private DialogBase mDialogBase = null;
    private QBU_DialogBuilderBase.OnDialogInstCallback mInstCallback = null;
    private View mFootView = null;

    /**
     * Builds the dialog of the given DialogBase class from the data; returns false when the class
     * cannot be instantiated with a Context.
     */
    boolean prepare(Context context, Class<?> dialogClass, Object dialogData, QBU_DialogBuilderBase.OnDialogInstCallback callback) {
        try {
            mDialogBase = (DialogBase) dialogClass.getDeclaredConstructor(Context.class).newInstance(context);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        mDialogBase.newDialogInstance(dialogData, this);
        mDialogBase.setDialogClass(dialogClass);
        mInstCallback = callback;
        setCancelable(mDialogBase.mData.cancelable);
        return true;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (mDialogBase == null) {
            return super.onCreateDialog(savedInstanceState);
        }
        return mDialogBase.createDialog();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mDialogBase == null) {
            dismissAllowingStateLoss();
            return;
        }
        if (mInstCallback != null) {
            mInstCallback.onShowDialog(getDialog());
            mInstCallback = null;
        }
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (mDialogBase != null && mDialogBase.mData.cancelListener != null) {
            mDialogBase.mData.cancelListener.onCancel(dialog);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public Class getDialogClass() {
        return mDialogBase != null ? mDialogBase.getDialogClass() : null;
    }

    /**
     * Adds a two-line footer (title, subtitle) under the dialog's list, or removes the one added
     * before. Dialogs without a list are left alone.
     */
    @Override
    public void showHideMultiItemDialogListItemFootView(boolean show, String stringTitle, String stringSubTitle) {
        if (!(getDialog() instanceof AlertDialog)) {
            return;
        }
        ListView listView = ((AlertDialog) getDialog()).getListView();
        if (listView == null) {
            return;
        }
        if (mFootView != null) {
            listView.removeFooterView(mFootView);
            mFootView = null;
        }
        boolean hasTitle = stringTitle != null && !stringTitle.isEmpty();
        boolean hasSubTitle = stringSubTitle != null && !stringSubTitle.isEmpty();
        if (show && (hasTitle || hasSubTitle)) {
            View footView = View.inflate(getActivity(), R.layout.qbu_choice_twoline_title, null);
            TextView title = (TextView) footView.findViewById(R.id.txtTitle);
            TextView subTitle = (TextView) footView.findViewById(R.id.txtSubTitle);
            title.setText(stringTitle);
            title.setVisibility(hasTitle ? View.VISIBLE : View.GONE);
            subTitle.setText(stringSubTitle);
            subTitle.setVisibility(hasSubTitle ? View.VISIBLE : View.GONE);
            listView.addFooterView(footView);
            mFootView = footView;
        }
    }

    /**
     * One dialog kind: builds an AlertDialog from QBU_DialogDef.DialogData (title, icon, buttons
     * here; the body in the subclass's onBuild). Shown in place by QBU_DialogMgr or through
     * QBU_DialogActivityFragment. Subclasses need a public (Context) constructor.
     */
    public abstract static class DialogBase {
        private final Context mContext;
        protected QBU_DialogDef.DialogData mData = null;
        private BuilderExt mBuilder = null;
        private Dialog mDialog = null;
        private Class mDialogClass = null;
        private QBU_DialogBuilderBase.OnDialogInstCallback mInstCallback = null;

        public DialogBase(Context context) {
            mContext = context;
        }

        public Context getContext() {
            return mContext;
        }

        /** Fills the dialog body (message, list, custom view) into the builder. */
        protected abstract void onBuild(BuilderExt builder, QBU_DialogDef.DialogData data);

        /**
         * Prepares the builder from the data. host is the fragment showing the dialog on the
         * activity route, null when the dialog is shown in place.
         */
        public void newDialogInstance(Object dialogData, QBU_DialogActivityFragment host) {
            mData = (QBU_DialogDef.DialogData) dialogData;
            mBuilder = new BuilderExt(mContext, QBU_DialogMgr.getDialogThemeResId());
            if (mData.title != null && !mData.title.isEmpty()) {
                mBuilder.setTitle(mData.title);
            }
            if (mData.iconResId != 0) {
                mBuilder.setIcon(mData.iconResId);
            }
            if (mData.showPositiveBtn) {
                mBuilder.setPositiveButton(mData.positiveBtnString != null ? mData.positiveBtnString
                        : mContext.getString(mData.positiveBtnStringResId), mData.positiveBtnClickListener);
            }
            if (mData.showNegativeBtn) {
                mBuilder.setNegativeButton(mData.negativeBtnString != null ? mData.negativeBtnString
                        : mContext.getString(mData.negativeBtnStringResId), mData.negativeBtnClickListener);
            }
            mBuilder.setCancelable(mData.cancelable);
            if (host == null) {
                mBuilder.setOnCancelListener(mData.cancelListener);
            }
            onBuild(mBuilder, mData);
        }

        /** A view handed in by the caller may still sit in an earlier dialog: take it out first. */
        protected static View detach(View view) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            return view;
        }

        public BuilderExt getBuilder() {
            return mBuilder;
        }

        Dialog createDialog() {
            mDialog = mBuilder.create();
            mDialog.setCanceledOnTouchOutside(mData.canceledOnTouchOutside);
            return mDialog;
        }

        public void show() {
            createDialog().show();
            if (mInstCallback != null) {
                mInstCallback.onShowDialog(mDialog);
            }
        }

        public boolean isShow() {
            return mDialog != null && mDialog.isShowing();
        }

        public void dismiss() {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }

        public Dialog getDialog() {
            return mDialog;
        }

        public Class getDialogClass() {
            return mDialogClass;
        }

        public void setDialogClass(Class dialogClass) {
            mDialogClass = dialogClass;
        }

        public void setOnDialogShowInstCallback(QBU_DialogBuilderBase.OnDialogInstCallback callback) {
            mInstCallback = callback;
        }

        /**
         * AlertDialog builder that also remembers the title and custom view, so the same dialog
         * can be shown full screen (QBU_DialogFullScreenBase).
         */
        public static class BuilderExt extends AlertDialog.Builder {
            private CharSequence mTitle = "";
            private View mView = null;

            public BuilderExt(Context context, int themeResId) {
                super(context, themeResId);
            }

            @Override
            public BuilderExt setTitle(CharSequence title) {
                mTitle = title;
                super.setTitle(title);
                return this;
            }

            @Override
            public BuilderExt setView(View view) {
                mView = view;
                super.setView(view);
                return this;
            }

            public CharSequence getTitle() {
                return mTitle;
            }

            public View getView() {
                return mView;
            }
        }
    }
}
