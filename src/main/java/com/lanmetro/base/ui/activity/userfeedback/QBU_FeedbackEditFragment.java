/*
 * Send checks the message, builds a subject from the app label and the chosen kind and a body with
 * the reply address and app, OS and device details, then starts a chooser for ACTION_SEND from the
 * activity. The chooser's result comes back through onActivityResult, which either closes the page
 * or empties the message. mIsGoToFeedback is read in init to hide the kind choice and later by
 * getTypeName and the title, so it has to be set before the view is created for the hiding to
 * apply.
 */
package com.lanmetro.base.ui.activity.userfeedback;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.debugtools.DebugLog;

/**
 * Feedback form: the kind of message (feedback, suggestion, contact support; fixed to feedback
 * when opened to go to feedback), a reply address and the message. Send hands a mail with the
 * app and device details to a mail app the user picks; the host activity forwards the chooser's
 * result (QBU_Toolbar.ACTIVITY_RESULT_CHOOSER) back here.
 */
public class QBU_FeedbackEditFragment extends QBU_BaseFragment {

    private boolean mIsGoToFeedback = false;
    private boolean mIsFromHelpFeedback = false;
    private RadioGroup mTypeGroup = null;
    private EditText mEmailEdit = null;
    private EditText mMessageEdit = null;

    /**
     * true: the form is for feedback only (no choice of kind).
     */
    public void setIsGoToFeedback(boolean isGoToFeedback) {
        mIsGoToFeedback = isGoToFeedback;
    }

    /**
     * true: the form was opened as a step of the help page, and closes once the mail is handed
     * over; otherwise it stays, emptied, for another message.
     */
    public void setIsFromHelpFeedback(boolean isFromHelpFeedback) {
        mIsFromHelpFeedback = isFromHelpFeedback;
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.qbu_fragment_feedback_edit;
    }

    @Override
    protected boolean init(ViewGroup fragmentView) {
        mTypeGroup = fragmentView.findViewById(R.id.qbu_rg_feedback_type);
        mEmailEdit = fragmentView.findViewById(R.id.qbu_et_feedback_email);
        mMessageEdit = fragmentView.findViewById(R.id.qbu_et_feedback_message);
        // Hidden in feedback-only mode, where getTypeName does not read the group at all.
        mTypeGroup.setVisibility(mIsGoToFeedback ? View.GONE : View.VISIBLE);
        fragmentView.findViewById(R.id.qbu_btn_feedback_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback();
            }
        });
        return true;
    }

    @Override
    protected void deinit() {
        mTypeGroup = null;
        mEmailEdit = null;
        mMessageEdit = null;
    }

    private String getTypeName() {
        // With nothing checked, getCheckedRadioButtonId returns -1, which matches neither branch
        // below and so also gives the feedback kind.
        int checked = mIsGoToFeedback ? R.id.qbu_rb_feedback : mTypeGroup.getCheckedRadioButtonId();
        if (checked == R.id.qbu_rb_suggestion) {
            return getString(R.string.qbu_suggestion);
        } else if (checked == R.id.qbu_rb_contact_support) {
            return getString(R.string.contact_support);
        }
        return getString(R.string.feedback);
    }

    private void sendFeedback() {
        // Trimmed first, so a message of only spaces counts as empty and shows the toast instead
        // of sending.
        String message = mMessageEdit.getText().toString().trim();
        if (TextUtils.isEmpty(message)) {
            Toast.makeText(getContext(), R.string.qbu_feedback_empty_message, Toast.LENGTH_SHORT).show();
            return;
        }
        Activity activity = getActivity();
        String appName = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
        // Stays empty when the package lookup fails, leaving the App line with the name and a
        // trailing space.
        String appVersion = "";
        try {
            appVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.log(e);
        }
        // The reply address goes in as typed, an empty one giving a bare "Reply to: " line.
        String body = message
                + "\n\n----\n"
                + "Reply to: " + mEmailEdit.getText().toString().trim() + "\n"
                + "App: " + appName + " " + appVersion + "\n"
                + "Android: " + Build.VERSION.RELEASE + "\n"
                + "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n";

        Intent mail = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser toward apps that handle mail.
        mail.setType("message/rfc822");
        // For example an app labelled "Files" with suggestion chosen gets the subject "Files
        // Android - " followed by the suggestion string.
        mail.putExtra(Intent.EXTRA_SUBJECT, appName + " Android - " + getTypeName());
        mail.putExtra(Intent.EXTRA_TEXT, body);
        // Started from the activity: QBU_Toolbar hands the chooser's result to the visible page.
        activity.startActivityForResult(Intent.createChooser(mail, getString(R.string.qbu_feedback_send_with)), QBU_Toolbar.ACTIVITY_RESULT_CHOOSER);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not looked at, so the same step follows whether or not a mail app was
        // picked from the chooser.
        if (requestCode != QBU_Toolbar.ACTIVITY_RESULT_CHOOSER || getActivity() == null) {
            return;
        }
        if (mIsFromHelpFeedback) {
            getActivity().onBackPressed();
        } else if (mMessageEdit != null) {
            mMessageEdit.setText("");
        }
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return false;
    }

    @Override
    public boolean processBackPressed() {
        return false;
    }

    @Override
    public String getActionBarTitleString() {
        // The form with the kind choice is titled with the contact support string, whatever kind
        // is checked.
        return mIsGoToFeedback ? getString(R.string.feedback) : getString(R.string.contact_support);
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        return false;
    }
}
