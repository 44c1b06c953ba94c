package com.lanmetro.customerportallibrary.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * The customer portal's waiting dialogs: a spinner with a message.
 */
public class QCP_DialogManager {

    /**
     * A handler that shows the waiting dialog on message 1 and closes it on message 2. The key
     * listener gets the keys pressed while it shows (e.g. back to cancel).
     */
    public static Handler getWaitingDialogHandler(final Activity activity, final String message, final boolean cancelable,
                                                  final DialogInterface.OnKeyListener keyListener) {
        final Dialog[] showing = new Dialog[1];
        return new Handler(Looper.getMainLooper(), msg -> {
            if (msg.what == 1 && showing[0] == null && !activity.isFinishing()) {
                showing[0] = build(activity, message);
                showing[0].setCancelable(cancelable);
                showing[0].setOnKeyListener(keyListener);
                showing[0].show();
            } else if (msg.what == 2 && showing[0] != null) {
                showing[0].dismiss();
                showing[0] = null;
            }
            return true;
        });
    }

    /**
     * Shows a waiting dialog that stays until the caller dismisses it.
     */
    public static Dialog showColorfulProgressDialog(Activity activity, String message) {
        Dialog dialog = build(activity, message);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    private static Dialog build(Activity activity, String message) {
        int padding = (int) (24 * activity.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(activity);
        layout.setPadding(padding, padding, padding, padding);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(new ProgressBar(activity));
        TextView text = new TextView(activity);
        text.setPadding(padding, 0, 0, 0);
        text.setText(message);
        layout.addView(text);
        return new AlertDialog.Builder(activity).setView(layout).create();
    }
}
