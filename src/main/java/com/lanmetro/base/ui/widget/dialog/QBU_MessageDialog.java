package com.lanmetro.base.ui.widget.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;

/**
 * Simple one-button message dialog shown directly on an activity (title, message and button text
 * from string resources).
 */
public class QBU_MessageDialog {

    public static void show(Activity activity, int titleResId, int messageResId, int positiveBtnResId, final onClickPositiveButtonListener listener) {
        new AlertDialog.Builder(activity, QBU_DialogMgr.getDialogThemeResId())
                .setTitle(titleResId)
                .setMessage(messageResId)
                .setCancelable(false)
                .setPositiveButton(positiveBtnResId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onClick(dialog, which);
                        }
                    }
                })
                .show();
    }

    /** Called when the dialog's button is pressed. */
    public interface onClickPositiveButtonListener {
        void onClick(DialogInterface dialog, int which);
    }
}
