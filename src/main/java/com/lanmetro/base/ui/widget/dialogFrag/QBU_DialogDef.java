package com.lanmetro.base.ui.widget.dialogFrag;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.widget.dialogFrag.builder.DialogMessageDataBuilder;
import com.lanmetro.base.ui.widget.dialogFrag.builder.DialogProgressDataBuilder;
import com.lanmetro.base.ui.widget.dialogFrag.builder.DialogSingleChoiceDataBuilder;
import com.lanmetro.base.ui.widget.dialogFrag.builder.QBU_DialogBuilderBase;

/**
 * Definitions of the dialogs QBU_DialogMgr can show: the data a dialog is built from, the modes
 * (builder class + dialog class) handed to QBU_DialogMgr.createDialog, and the dialog classes.
 */
public class QBU_DialogDef {

    /** Plain message dialog: title, message, optional custom view and buttons. */
    public static final Mode<DialogMessageDataBuilder> MessageDialog = new Mode<>(DialogMessageDataBuilder.class, DialogMessage.class);
    /** Message with the picture of the steps the user has to follow (e.g. picking a folder). */
    public static final Mode<DialogMessageDataBuilder> StepsDialog = new Mode<>(DialogMessageDataBuilder.class, DialogSteps.class);
    /** List of choices, one of them checked. */
    public static final Mode<DialogSingleChoiceDataBuilder> SingleChoiceDialog = new Mode<>(DialogSingleChoiceDataBuilder.class, DialogSingleChoice.class);
    /** Spinning progress without buttons. */
    public static final Mode<DialogProgressDataBuilder> ProgressDialog = new Mode<>(DialogProgressDataBuilder.class, DialogProgress.class);

    /**
     * Pairs the builder a caller fills in with the dialog class that shows the built data.
     */
    public static class Mode<T extends QBU_DialogBuilderBase> {
        public final Class<T> dialogDataBuilder;
        public final Class<? extends QBU_DialogActivityFragment.DialogBase> dialogClass;

        public Mode(Class<T> dialogDataBuilder, Class<? extends QBU_DialogActivityFragment.DialogBase> dialogClass) {
            this.dialogDataBuilder = dialogDataBuilder;
            this.dialogClass = dialogClass;
        }
    }

    /**
     * Everything a dialog is built from. A builder fills it; the dialog class reads it.
     */
    public static class DialogData {
        public boolean fullScreen = false;
        public String title = null;
        public String message = null;
        public View customView = null;
        public int iconResId = 0;
        public boolean cancelable = true;
        public boolean canceledOnTouchOutside = false;
        public boolean showPositiveBtn = true;
        public boolean showNegativeBtn = false;
        public int positiveBtnStringResId = android.R.string.ok;
        public int negativeBtnStringResId = android.R.string.cancel;
        public String positiveBtnString = null;
        public String negativeBtnString = null;
        public DialogInterface.OnClickListener positiveBtnClickListener = null;
        public DialogInterface.OnClickListener negativeBtnClickListener = null;
        public DialogInterface.OnCancelListener cancelListener = null;
        public String[] messageList = null;
        public int selectIndex = -1;
        public DialogInterface.OnClickListener singleChoiceClickListener = null;
    }

    /** Message dialog. */
    public static class DialogMessage extends QBU_DialogActivityFragment.DialogBase {
        public DialogMessage(Context context) {
            super(context);
        }

        @Override
        protected void onBuild(BuilderExt builder, DialogData data) {
            if (data.message != null && !data.message.isEmpty()) {
                builder.setMessage(data.message);
            }
            if (data.customView != null) {
                builder.setView(detach(data.customView));
            }
        }
    }

    /** Message shown under a picture of the steps to follow. */
    public static class DialogSteps extends QBU_DialogActivityFragment.DialogBase {
        public DialogSteps(Context context) {
            super(context);
        }

        @Override
        protected void onBuild(BuilderExt builder, DialogData data) {
            View view = View.inflate(getContext(), R.layout.qbu_dialog_message_image, null);
            ((ImageView) view.findViewById(R.id.qbu_dialog_image)).setImageResource(R.drawable.qbu_ic_folder_steps);
            ((TextView) view.findViewById(R.id.qbu_dialog_message)).setText(data.message);
            if (data.customView != null) {
                ((LinearLayout) view).addView(detach(data.customView));
            }
            builder.setView(view);
        }
    }

    /** Single choice list. */
    public static class DialogSingleChoice extends QBU_DialogActivityFragment.DialogBase {
        public DialogSingleChoice(Context context) {
            super(context);
        }

        @Override
        protected void onBuild(BuilderExt builder, DialogData data) {
            builder.setSingleChoiceItems(data.messageList, data.selectIndex, data.singleChoiceClickListener);
        }
    }

    /** Indeterminate progress with an optional message. */
    public static class DialogProgress extends QBU_DialogActivityFragment.DialogBase {
        public DialogProgress(Context context) {
            super(context);
        }

        @Override
        protected void onBuild(BuilderExt builder, DialogData data) {
            View view = View.inflate(getContext(), R.layout.qbu_dialog_progress, null);
            TextView messageView = (TextView) view.findViewById(R.id.qbu_dialog_progress_message);
            if (data.message != null && !data.message.isEmpty()) {
                messageView.setText(data.message);
            } else {
                messageView.setVisibility(View.GONE);
            }
            builder.setView(view);
        }
    }
}
