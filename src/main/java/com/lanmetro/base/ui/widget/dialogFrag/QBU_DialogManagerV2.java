/*
 * Static helpers that fill a QBU_DialogMgr builder for a QBU_DialogDef mode and call show. The
 * manager therefore decides how and where each dialog appears. padded and checkBoxView wrap a
 * caller's view before it becomes a dialog's custom view. The sorting dialog keeps the checked
 * index in a one-element array shared by its three listeners. getWaitingDialogHandler does not go
 * through a builder: its Handler creates and dismisses a plain AlertDialog on the main thread.
 */
package com.lanmetro.base.ui.widget.dialogFrag;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.widget.dialogFrag.builder.DialogMessageDataBuilder;
import com.lanmetro.base.ui.widget.dialogFrag.builder.QBU_DialogBuilderBase;
import com.lanmetro.base.ui.widget.listener.QBU_SortingDialogOnClickListener;

/**
 * The app's ready-made dialogs (messages, alerts, text / rating input, sorting, progress). Each is
 * shown through QBU_DialogMgr, so QBU_DialogMgr.closeDialog() closes it; the waiting-dialog handler
 * keeps its own dialog.
 */
public class QBU_DialogManagerV2 {
    /**
     * Message codes the waiting-dialog handler understands. Any other what value is ignored.
     */
    private static final int WAITING_DIALOG_SHOW = 1;
    private static final int WAITING_DIALOG_DISMISS = 2;

    /**
     * Common start of the message helpers: a MessageDialog builder with the title and message set.
     * The button settings are left as DialogData starts them, with the positive button shown and
     * the negative hidden, unless the caller changes them.
     */
    private static DialogMessageDataBuilder messageDialog(Context context, String title, String message) {
        return QBU_DialogMgr.getInstance().createDialog(context, QBU_DialogDef.MessageDialog)
                .setTitle(title)
                .setMessage(message);
    }

    /** Check box ("don't show again" and the like) placed under a dialog's message. */
    private static View checkBoxView(Context context, String text, CompoundButton.OnCheckedChangeListener listener) {
        // The check box is created fresh for each dialog, so it never has an old parent.
        CheckBox checkBox = new CheckBox(context);
        checkBox.setText(text);
        checkBox.setOnCheckedChangeListener(listener);
        return padded(context, checkBox);
    }

    /**
     * Wraps the view in a LinearLayout with qbu_dialog_content_padding on the sides, half of it on
     * top and none at the bottom. For example, 24px gives the padding 24, 12, 24, 0.
     */
    private static View padded(Context context, View view) {
        LinearLayout layout = new LinearLayout(context);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.qbu_dialog_content_padding);
        layout.setPadding(padding, padding / 2, padding, 0);
        // addView throws for a view that already has a parent. That happens when a caller passes
        // the same EditText or rating view to a second dialog, so the view is detached from its
        // parent first.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        // Full width, so an EditText spans the whole dialog.
        layout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    /** Message with an OK button. */
    public static void showMessageDialog(Context context, String title, String message) {
        messageDialog(context, title, message).show();
    }

    /** Message with one button of the given text. */
    public static void showMessageDialog(Activity activity, String title, String message, int positiveBtnResId, DialogInterface.OnClickListener positiveListener) {
        messageDialog(activity, title, message)
                .setPositiveBtnStringResId(positiveBtnResId)
                .setPositiveBtnClickListener(positiveListener)
                .show();
    }

    /**
     * Message with an optional check box under it and an optional negative button. Both button
     * texts come from resource ids.
     */
    public static void showMessageDialog(Activity activity, String title, String message, boolean cancelable, boolean showCheckBox,
                                         String checkBoxText, CompoundButton.OnCheckedChangeListener checkedListener, boolean showNegativeBtn,
                                         int positiveBtnResId, int negativeBtnResId, DialogInterface.OnClickListener positiveListener,
                                         DialogInterface.OnClickListener negativeListener) {
        DialogMessageDataBuilder builder = messageDialog(activity, title, message)
                .setCancelable(cancelable)
                .setPositiveBtnStringResId(positiveBtnResId)
                .setPositiveBtnClickListener(positiveListener)
                .setShowNegativeBtn(showNegativeBtn)
                .setNegativeBtnStringResId(negativeBtnResId)
                .setNegativeBtnClickListener(negativeListener);
        // Without showCheckBox, checkBoxText and checkedListener are not used.
        if (showCheckBox) {
            builder.setCustomView(checkBoxView(activity, checkBoxText, checkedListener));
        }
        builder.show();
    }

    /**
     * Like the variant above, but the button texts are given as strings and the negative button is
     * always shown.
     */
    public static void showMessageDialog2(Activity activity, String title, String message, boolean showCheckBox, String checkBoxText,
                                          CompoundButton.OnCheckedChangeListener checkedListener, String positiveBtnText,
                                          DialogInterface.OnClickListener positiveListener, String negativeBtnText,
                                          DialogInterface.OnClickListener negativeListener) {
        DialogMessageDataBuilder builder = messageDialog(activity, title, message)
                .setPositiveBtnString(positiveBtnText)
                .setPositiveBtnClickListener(positiveListener)
                .setShowNegativeBtn(true)
                .setNegativeBtnString(negativeBtnText)
                .setNegativeBtnClickListener(negativeListener);
        if (showCheckBox) {
            builder.setCustomView(checkBoxView(activity, checkBoxText, checkedListener));
        }
        builder.show();
    }

    /** OK / Cancel message. */
    public static void showMessageDialog3(Context context, String title, String message, boolean showCheckBox, String checkBoxText,
                                          CompoundButton.OnCheckedChangeListener checkedListener,
                                          DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        // The button texts are not set here, so the ones DialogData starts with apply:
        // android.R.string.ok and android.R.string.cancel.
        DialogMessageDataBuilder builder = messageDialog(context, title, message)
                .setPositiveBtnClickListener(positiveListener)
                .setShowNegativeBtn(true)
                .setNegativeBtnClickListener(negativeListener);
        if (showCheckBox) {
            builder.setCustomView(checkBoxView(context, checkBoxText, checkedListener));
        }
        builder.show();
    }

    /** Message under the picture of the steps to follow, with two buttons. */
    public static void showMessageImageDialog(Activity activity, String title, String message, String positiveBtnText,
                                              DialogInterface.OnClickListener positiveListener, String negativeBtnText,
                                              DialogInterface.OnClickListener negativeListener) {
        // StepsDialog makes DialogSteps place the message under the steps picture, with no custom
        // view. Because the dialog is not cancelable, back and outside touches do not close it.
        QBU_DialogMgr.getInstance().createDialog(activity, QBU_DialogDef.StepsDialog)
                .setTitle(title)
                .setMessage(message)
                .setPositiveBtnString(positiveBtnText)
                .setPositiveBtnClickListener(positiveListener)
                .setShowNegativeBtn(true)
                .setNegativeBtnString(negativeBtnText)
                .setNegativeBtnClickListener(negativeListener)
                .setCancelable(false)
                .show();
    }

    /** Warning with icon: OK runs positiveListener, Cancel runs negativeListener. */
    public static void showAlertDialog(Activity activity, String message, int iconResId, DialogInterface.OnClickListener positiveListener,
                                       DialogInterface.OnClickListener negativeListener) {
        // The title is always the warning string, and the buttons keep their starting OK / Cancel
        // texts.
        messageDialog(activity, activity.getString(R.string.warning), message)
                .setIconResId(iconResId)
                .setPositiveBtnClickListener(positiveListener)
                .setShowNegativeBtn(true)
                .setNegativeBtnClickListener(negativeListener)
                .show();
    }

    /** Warning with icon and an OK button. */
    public static void showAlertDialog2(Context context, String message, int iconResId, DialogInterface.OnClickListener positiveListener) {
        messageDialog(context, context.getString(R.string.warning), message)
                .setIconResId(iconResId)
                .setPositiveBtnClickListener(positiveListener)
                .show();
    }

    /**
     * Every setting comes from the caller. Passing false for both show flags leaves a dialog with
     * no buttons at all.
     */
    public static void showAlertDialog3(Activity activity, String title, String message, int iconResId, boolean cancelable,
                                        DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener,
                                        DialogInterface.OnCancelListener cancelListener, boolean showPositiveBtn, boolean showNegativeBtn) {
        messageDialog(activity, title, message)
                .setIconResId(iconResId)
                .setCancelable(cancelable)
                .setOnCancelListener(cancelListener)
                .setShowPositiveBtn(showPositiveBtn)
                .setPositiveBtnClickListener(positiveListener)
                .setShowNegativeBtn(showNegativeBtn)
                .setNegativeBtnClickListener(negativeListener)
                .show();
    }

    /** Rating editor: the caller's view (e.g. a rating bar) with two buttons. */
    public static void showEditRatingDialog(Activity activity, String title, View view, int positiveBtnResId, int negativeBtnResId,
                                            DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        // The message is null, so DialogMessage sets no message text and only the padded view is
        // shown.
        messageDialog(activity, title, null)
                .setCustomView(padded(activity, view))
                .setPositiveBtnStringResId(positiveBtnResId)
                .setPositiveBtnClickListener(positiveListener)
                .setShowNegativeBtn(true)
                .setNegativeBtnStringResId(negativeBtnResId)
                .setNegativeBtnClickListener(negativeListener)
                .show();
    }

    /** Text input: the caller's EditText filled with text (hint / watcher optional), OK and Cancel. */
    public static void showEditTextDialog(Context context, String title, String message, EditText editText, String text, String hint,
                                          TextWatcher textWatcher, DialogInterface.OnClickListener positiveListener,
                                          DialogInterface.OnClickListener negativeListener) {
        // setText(null) clears the field. The cursor is moved to the end only when there is text
        // to follow.
        editText.setText(text);
        if (text != null) {
            editText.setSelection(editText.getText().length());
        }
        if (hint != null) {
            editText.setHint(hint);
        }
        if (textWatcher != null) {
            // Removing the watcher first keeps it from being attached twice when the same EditText
            // and watcher come back for another dialog.
            editText.removeTextChangedListener(textWatcher);
            editText.addTextChangedListener(textWatcher);
        }
        messageDialog(context, title, message)
                .setCustomView(padded(context, editText))
                .setPositiveBtnClickListener(positiveListener)
                .setShowNegativeBtn(true)
                .setNegativeBtnClickListener(negativeListener)
                .show();
    }

    public static void showSortingDialog(Activity activity, String[] sortingNames, int sortingType, int sortingDirection,
                                         QBU_SortingDialogOnClickListener listener) {
        // Overload that checks the current sortingType when the dialog opens.
        showSortingDialog(activity, sortingNames, sortingType, sortingDirection, listener, true);
    }

    /**
     * List of sort types with an "Ascending" and a "Descending" button; the button pressed reports
     * the checked type. markCurrent false leaves no type checked at start (the list is in a custom
     * order, so no sort is current).
     */
    public static void showSortingDialog(Activity activity, final String[] sortingNames, int sortingType, int sortingDirection,
                                         final QBU_SortingDialogOnClickListener listener, boolean markCurrent) {
        // One-element array because the anonymous listeners can only capture final locals. The
        // choice listener writes the tapped index into it and the button listeners read it. With
        // markCurrent false it starts at -1, so pressing a button before tapping a row reports
        // nothing.
        final int[] checked = {markCurrent ? sortingType : -1};
        QBU_DialogMgr.getInstance().createDialog(activity, QBU_DialogDef.SingleChoiceDialog)
                .setTitle(activity.getString(R.string.qbu_sorting_title))
                .setMessageList(sortingNames)
                .setSelectIndex(checked[0])
                .setSingleChoiceClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index of the tapped row in sortingNames.
                        checked[0] = which;
                    }
                })
                .setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .setShowPositiveBtn(true)
                .setPositiveBtnStringResId(R.string.qbu_sorting_ascending)
                .setPositiveBtnClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Ascending reports direction 0; Descending below reports 1.
                        reportSorting(sortingNames, checked[0], 0, listener);
                    }
                })
                .setShowNegativeBtn(true)
                .setNegativeBtnStringResId(R.string.qbu_sorting_descending)
                .setNegativeBtnClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reportSorting(sortingNames, checked[0], 1, listener);
                    }
                })
                .show();
    }

    private static void reportSorting(String[] sortingNames, int index, int direction, QBU_SortingDialogOnClickListener listener) {
        // Index -1 (nothing checked) or any index outside sortingNames gives no callback. A null
        // listener is skipped the same way.
        if (listener != null && index >= 0 && index < sortingNames.length) {
            listener.onDirectionButtonClick(sortingNames[index], index, direction);
        }
    }

    /**
     * Spinning progress; closed by QBU_DialogMgr.closeDialog() (or by dismissing the Dialog the
     * callback receives).
     */
    public static void showColorfulProgressDialog(Activity activity, QBU_DialogBuilderBase.OnDialogInstCallback callback) {
        // DialogProgressDataBuilder starts with no positive button and not cancelable, so back
        // does not close this dialog. showAndGetDialog is used instead of show so the callback can
        // receive the Dialog.
        QBU_DialogMgr.getInstance().createDialog(activity, QBU_DialogDef.ProgressDialog).showAndGetDialog(callback);
    }

    /**
     * Handler (main thread) that shows a waiting dialog with the message on what == 1 and dismisses
     * it on what == 2; may be posted to from any thread.
     */
    public static Handler getWaitingDialogHandler(final Activity activity, final String message, final boolean cancelable,
                                                  final DialogInterface.OnKeyListener keyListener) {
        // Bound to the main Looper, so the dialog is always created and shown on the UI thread,
        // whichever thread sends the messages.
        return new Handler(Looper.getMainLooper()) {
            // Belongs to this handler alone. Each call to getWaitingDialogHandler returns a new
            // handler with its own dialog, so closeDialog on the manager does not reach it.
            private Dialog mDialog = null;

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == WAITING_DIALOG_SHOW) {
                    // A show message arriving while the dialog is visible does nothing, so
                    // repeated show messages do not stack dialogs.
                    if (mDialog != null && mDialog.isShowing()) {
                        return;
                    }
                    View view = View.inflate(activity, R.layout.qbu_dialog_progress, null);
                    TextView messageView = (TextView) view.findViewById(R.id.qbu_dialog_progress_message);
                    messageView.setText(message);
                    // The message line is hidden when the message is null or empty, leaving just
                    // the spinner.
                    messageView.setVisibility(message != null && !message.isEmpty() ? View.VISIBLE : View.GONE);
                    // Built with the theme QBU_DialogMgr.getDialogThemeResId returns. keyListener
                    // gets key events before the dialog's own handling, and back closes the dialog
                    // only when cancelable is true.
                    mDialog = new AlertDialog.Builder(activity, QBU_DialogMgr.getDialogThemeResId())
                            .setView(view)
                            .setCancelable(cancelable)
                            .setOnKeyListener(keyListener)
                            .create();
                    // Touching outside never closes the waiting dialog, whatever cancelable is.
                    mDialog.setCanceledOnTouchOutside(false);
                    mDialog.show();
                } else if (msg.what == WAITING_DIALOG_DISMISS) {
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    // Cleared even when the dialog was already gone, for example after a cancel,
                    // so the next show message builds a new dialog.
                    mDialog = null;
                }
            }
        };
    }
}
