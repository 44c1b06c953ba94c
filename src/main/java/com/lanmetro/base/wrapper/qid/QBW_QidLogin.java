package com.lanmetro.base.wrapper.qid;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_QidController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.zendavel.tutkcontroller.VlinkController1_1;

/**
 * QID (cloud account) sign-in page. After signing in, the account's cloud devices are fetched;
 * with a target server the result tells whether that server is one of them (RESULT_TARGET_MATCH,
 * the server is then saved bound to the QID, or RESULT_TARGET_NOT_MATCH), otherwise RESULT_OK.
 */
public class QBW_QidLogin extends AppCompatActivity {

    /** Result: signed in and the target server is a cloud device of the account. */
    public static final int RESULT_TARGET_MATCH = 10;
    /** Result: signed in but the target server is not a cloud device of the account. */
    public static final int RESULT_TARGET_NOT_MATCH = 11;

    private EditText mQidText;
    private EditText mPasswordText;
    private TextView mMessageView;
    private View mSignInButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qbw_activity_qid_login);
        initControl();
        String assignedQid = getAssignedQid();
        if (assignedQid != null && !assignedQid.isEmpty()) {
            mQidText.setText(assignedQid);
            mQidText.setEnabled(false);
            mPasswordText.requestFocus();
        }
    }

    /**
     * Sets up the page's views; subclasses add their own after calling this.
     */
    protected boolean initControl() {
        Toolbar toolbar = findViewById(R.id.qbw_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.qbw_qid_signin);
        }
        mQidText = findViewById(R.id.qbw_qid_login_qid);
        mPasswordText = findViewById(R.id.qbw_qid_login_password);
        mMessageView = findViewById(R.id.qbw_qid_login_message);
        mSignInButton = findViewById(R.id.qbw_qid_login_signin);
        mSignInButton.setOnClickListener(v -> signIn());
        return true;
    }

    /**
     * The server the sign-in is for; null when there is none.
     */
    public QCL_Server getTargetServer() {
        return null;
    }

    /**
     * The QID that must be signed in; "" or null lets the user type any.
     */
    public String getAssignedQid() {
        return "";
    }

    /**
     * Runs after a successful sign-in of the QID, before the page closes.
     */
    protected void onSignedIn(String qid) {
    }

    /**
     * Runs right before the page closes with its result.
     */
    public void beforeActivityFinished() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(Activity.RESULT_CANCELED);
            beforeActivityFinished();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void signIn() {
        final String qid = mQidText.getText().toString().trim();
        final String password = mPasswordText.getText().toString();
        if (qid.isEmpty() || password.isEmpty()) {
            mMessageView.setText(R.string.qbw_qid_login_enter_account);
            return;
        }
        mSignInButton.setEnabled(false);
        mMessageView.setText(R.string.qbw_qid_login_signing_in);
        final QCL_Server target = getTargetServer();
        new Thread(() -> {
            String signedIn = QBW_QidHelper.signIn(getApplicationContext(), qid, password);
            int result = Activity.RESULT_OK;
            if (signedIn != null) {
                QBW_QidController qidController = new QBW_QidController(this);
                QBW_QidHelper.refreshCloudDevice(qidController, new VlinkController1_1(this), this, null);
                if (target != null) {
                    QCL_Server server = qidController.updateSimilarCloudDeviceToServer(new QCL_Server(target));
                    result = signedIn.equals(server.getQid()) ? RESULT_TARGET_MATCH : RESULT_TARGET_NOT_MATCH;
                    if (result == RESULT_TARGET_MATCH) {
                        new QBW_ServerController(this).updateServer(server.getUniqueID(), server);
                    }
                }
            }
            final int finalResult = result;
            runOnUiThread(() -> {
                if (signedIn == null) {
                    mSignInButton.setEnabled(true);
                    mMessageView.setText(R.string.qbw_qid_login_failed);
                    return;
                }
                setResult(finalResult);
                onSignedIn(signedIn);
                beforeActivityFinished();
                finish();
            });
        }, "qid-signin").start();
    }
}
