package com.lanmetro.base.ui.widget.dialogFrag;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.widget.dialogFrag.builder.QBU_DialogBuilderBase;

/**
 * Transparent activity that shows a QBU_DialogMgr dialog requested from a background thread or
 * without an Activity context. The dialog class and the key of its data come in the intent; the
 * activity finishes when the dialog is dismissed.
 */
public class QBU_DialogActivity extends AppCompatActivity {
    static final String EXTRA_DIALOG_CLASS = "intent_extra_custom_dialog_class";
    static final String EXTRA_DIALOG_DATA = "intent_extra_custom_dialog_data";
    private static final String TAG = "QBU_DialogActivityFragment";
    private boolean mRegistered = false;

    public static Intent getPreparedIntent(Context context) {
        Intent intent = new Intent(context, QBU_DialogActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.qbu_dialog_activity_theme);
        super.onCreate(savedInstanceState);
        // The dialog data is handed over once; a recreated activity has nothing to show.
        if (savedInstanceState != null) {
            finish();
            return;
        }
        QBU_DialogMgr dialogMgr = QBU_DialogMgr.getInstance();
        Class<?> dialogClass = (Class<?>) getIntent().getSerializableExtra(EXTRA_DIALOG_CLASS);
        Long key = (Long) getIntent().getSerializableExtra(EXTRA_DIALOG_DATA);
        Object dialogData = key != null ? dialogMgr.getDialogData(key) : null;
        QBU_DialogBuilderBase.OnDialogInstCallback callback = key != null ? dialogMgr.getDialogInstCallback(key) : null;

        QBU_DialogActivityFragment fragment = new QBU_DialogActivityFragment();
        if (dialogClass == null || dialogData == null || !fragment.prepare(this, dialogClass, dialogData, callback)) {
            finish();
            return;
        }
        dialogMgr.setDialogActivity(this, fragment);
        mRegistered = true;
        fragment.show(getSupportFragmentManager(), TAG);
    }

    @Override
    protected void onDestroy() {
        if (mRegistered) {
            QBU_DialogMgr.getInstance().setDialogActivity(null, null);
        }
        super.onDestroy();
    }

    /** What QBU_DialogMgr can ask of the dialog shown by a dialog activity. */
    public interface IDialogMethod {
        Class getDialogClass();

        void showHideMultiItemDialogListItemFootView(boolean show, String stringTitle, String stringSubTitle);
    }
}
