/*
 * Shows a full-screen dialog inside its own activity. onCreate reads the dialog class and a Long
 * key from the launching intent, and fetches from QBU_DialogMgr the data and the show callback
 * stored under that key. It builds the dialog's builder through a DialogBase instance and shows it
 * in a QBU_DialogFullScreenFragment, whose dismiss finishes the activity. While alive, the
 * activity is registered with QBU_DialogMgr together with that fragment, and onDestroy clears that
 * registration.
 */
package com.lanmetro.base.ui.widget.dialogFrag;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.widget.dialogFrag.builder.QBU_DialogBuilderBase;

/**
 * Activity route of a full-screen QBU_DialogMgr dialog: builds the dialog's content from the data
 * handed over through QBU_DialogMgr and shows it in a QBU_DialogFullScreenFragment; finishes when
 * that is dismissed.
 */
public class QBU_DialogFullScreenActivity extends AppCompatActivity {
    private boolean mRegistered = false;

    /**
     * Builds only the bare intent and does not set the extras onCreate reads. A context that is
     * not an Activity has no task to start the activity in, so FLAG_ACTIVITY_NEW_TASK is added in
     * that case.
     */
    public static Intent getPreparedIntent(Context context) {
        Intent intent = new Intent(context, QBU_DialogFullScreenActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so that it applies to the window the
        // activity creates.
        setTheme(R.style.qbu_dialog_activity_theme);
        super.onCreate(savedInstanceState);
        // When there is saved state, the activity has been recreated. It finishes instead of
        // building the dialog again, so the dialog is built only on first launch. mRegistered
        // stays false, so onDestroy does not touch the manager's registration.
        if (savedInstanceState != null) {
            finish();
            return;
        }
        QBU_DialogMgr dialogMgr = QBU_DialogMgr.getInstance();
        Class<?> dialogClass = (Class<?>) getIntent().getSerializableExtra(QBU_DialogActivity.EXTRA_DIALOG_CLASS);
        Long key = (Long) getIntent().getSerializableExtra(QBU_DialogActivity.EXTRA_DIALOG_DATA);
        Object dialogData = key != null ? dialogMgr.getDialogData(key) : null;
        final QBU_DialogBuilderBase.OnDialogInstCallback callback = key != null ? dialogMgr.getDialogInstCallback(key) : null;
        QBU_DialogActivityFragment.DialogBase dialogBase;
        try {
            // The dialog class needs a constructor taking a Context, and the activity is passed as
            // that context. newDialogInstance then fills the builder that getBuilder returns
            // below. The data comes from the manager, not from the intent.
            dialogBase = (QBU_DialogActivityFragment.DialogBase) dialogClass.getDeclaredConstructor(Context.class).newInstance(this);
            dialogBase.newDialogInstance(dialogData, null);
        } catch (Exception e) {
            // also a missing class or data
            e.printStackTrace();
            finish();
            return;
        }
        // The fragment shows the builder prepared above. Its listener forwards the show to the
        // caller's callback and ends this activity when the dialog is dismissed.
        QBU_DialogFullScreenFragment fragment = QBU_DialogFullScreenFragment.showDialog(getSupportFragmentManager(), dialogBase.getBuilder(),
                new QBU_DialogFullScreenBase.NoticeDialogListener() {
                    @Override
                    public void onDialogShow(Dialog dialog) {
                        if (callback != null) {
                            callback.onShowDialog(dialog);
                        }
                    }

                    @Override
                    public void onDialogDismiss() {
                        finish();
                    }
                });
        fragment.setDialogClass(dialogClass);
        // Registration happens only after the dialog was built and shown. mRegistered records it
        // so that onDestroy undoes only what was actually set.
        dialogMgr.setDialogActivity(this, fragment);
        mRegistered = true;
    }

    @Override
    protected void onDestroy() {
        if (mRegistered) {
            QBU_DialogMgr.getInstance().setDialogActivity(null, null);
        }
        super.onDestroy();
    }
}
