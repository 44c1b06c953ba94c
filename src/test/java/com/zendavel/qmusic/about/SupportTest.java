/*
 * Drives the about page, the support form and the mail feedback form under Robolectric. Each test
 * builds its screens through the ServiceStand rule, which also holds the folder the portal's
 * answers are written to. The support tests fill the email and description fields and press the
 * send menu item. They then read either the dialogs shown or the case and contact files written
 * under that folder. A missing cases folder is how a refused request is detected.
 */
package com.zendavel.qmusic.about;

import static com.zendavel.qmusic.setting.ServiceStand.app;
import static com.zendavel.qmusic.main.BrowseStand.await;
import static com.zendavel.qmusic.main.BrowseStand.awaitStarted;
import static com.zendavel.qmusic.setting.ServiceStand.dialogTexts;
import static com.zendavel.qmusic.setting.ServiceStand.tap;
import static com.zendavel.qmusic.setting.ServiceStand.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.wrapper.qid.QBW_QidHelper;
import com.lanmetro.customerportallibrary.qid.QCP_QidLogin;
import com.lanmetro.customerportallibrary.support.QCP_DefineValue;
import com.lanmetro.customerportallibrary.support.QCP_SupportActivity;
import com.lanmetro.debugtools.DebugLog;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.setting.ServiceStand;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Feedback and support: a support request filled in and sent with the app's log and the system
 * information to the stand-in customer portal, which keeps it; the checks that refuse an
 * incomplete form; the sign-in the portal asks for first; the mail feedback form.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    /**
     * The rule opens activities and exposes mServiceData, the folder that cases() and the contacts
     * check read from.
     */
    @Rule
    public final ServiceStand mStand = new ServiceStand();

    @After
    public void logOff() {
        // JUnit runs this even when a test fails, so the logging that the first test switches on
        // never carries into later tests.
        DebugLog.setEnable(app(), false);
    }

    /**
     * The firmware, model and version passed here come back later inside the sent description as
     * bracketed system information.
     */
    private AboutQmusicWithCommActivity about() {
        return mStand.open(AboutQmusicWithCommActivity.class, AboutQmusicWithCommActivity.createIntent(app(),
                "4.3.6", "TS-453D", "TS-453D", "Music Station", "5.1.0"));
    }

    /** The support form, once its pick lists have come from the portal. */
    private QCP_SupportActivity openForm(Intent intent) {
        QCP_SupportActivity form = mStand.open(QCP_SupportActivity.class, intent);
        // The country pick list is empty until the portal's lists arrive, so waiting on its text
        // keeps a test from sending too early.
        await("the pick lists", () -> !text(form, R.id.pick_country).isEmpty());
        return form;
    }

    private static String text(Activity page, int id) {
        // Each id read this way must be a TextView or a subclass such as EditText, or the cast
        // fails.
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static void send(QCP_SupportActivity form, String email, String description) {
        ((EditText) form.findViewById(R.id.et_email)).setText(email);
        ((EditText) form.findViewById(R.id.et_description)).setText(description);
        // Send runs the form's own checks, so callers look at dialogs or files afterwards rather
        // than at a return value.
        shadowOf(form).clickMenuItem(R.id.action_send);
    }

    private File cases() {
        // Each accepted case gets its own sub-folder here, so a missing folder after a send means
        // nothing was stored.
        return new File(mStand.mServiceData, "cases");
    }

    @Test
    public void sendsARequestWithTheLogAndSystemInformation() throws Exception {
        // Signing in before the form opens lets the form take its email from the account, as the
        // first assertion below checks.
        QBW_QidHelper.signIn(app(), "carol@example.com", "carol123");
        // Logging is switched on so the entry below is recorded and a log archive can be listed
        // for attaching.
        DebugLog.setEnable(app(), true);
        DebugLog.log("the player stopped after two songs");
        tap(about().getWindow().getDecorView(), app().getString(R.string.contact_support));
        QCP_SupportActivity form = openForm(awaitStarted(QCP_SupportActivity.class));
        assertEquals("carol@example.com", text(form, R.id.et_email));
        assertEquals("TS-453D", text(form, R.id.pick_product_model));
        assertTrue(texts(form.findViewById(R.id.layout_system_log)).contains("-Log.zip|"));

        // An empty description is refused with a dialog before anything is stored.
        send(form, "carol@example.com", "");
        assertTrue(dialogTexts().contains(app().getString(R.string.need_more_info_detail_for_problem)));
        assertFalse(cases().exists());
        ShadowDialog.getLatestDialog().dismiss();

        send(form, "carol@example.com", "The player stops after two songs.");
        // A complete form first asks consent to send the system log, and the positive button gives
        // it.
        assertTrue(dialogTexts().contains(app().getString(R.string.agree_transmit_system_log)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String sent = app().getString(R.string.send_customer_problem_success);
        // The send finishes asynchronously, so the success dialog is awaited before any file is
        // read.
        await("the portal's answer", () -> dialogTexts().contains(sent));

        File dir = new File(cases(), "C100001");
        JSONObject request = new JSONObject(new String(Files.readAllBytes(new File(dir, "case.json").toPath()), StandardCharsets.UTF_8));
        assertEquals("carol@example.com", request.getString("email"));
        assertEquals("carol@example.com", request.getString("signed_in_qid"));
        assertEquals("TS-453D", request.getString("product_model"));
        String description = request.getString("description");
        // The typed text comes first, then a blank line, then the bracketed information; the
        // description is the assertion message so a failure shows it.
        assertTrue(description, description.startsWith("The player stops after two songs.\n\n["));
        assertTrue(description.contains("[Firmware Version: 4.3.6]\n[NAS Model: TS-453D]\n[Music Station: 5.1.0]"));
        assertTrue(request.getJSONArray("attachments").getJSONObject(0).getString("file_name").endsWith("-Log.zip"));
        // The log archive is stored next to the case file and must not be empty.
        assertTrue(new File(dir, "debuglog.zip").length() > 0);
        assertTrue(new String(Files.readAllBytes(new File(mStand.mServiceData, "contacts.json").toPath()), StandardCharsets.UTF_8)
                .contains("\"carol@example.com\":\"CT-5001\""));
    }

    @Test
    public void aWrongEmailOrABlankDescriptionIsRefused() {
        // Opens the form straight from an intent with a page type and style, without going through
        // the about page.
        Intent intent = new Intent(app(), QCP_SupportActivity.class).putExtra(QCP_DefineValue.KEY_PAGE_TYPE, 2)
                .putExtra(QCP_DefineValue.KEY_SUPPORT_ACTIVITY_STYLE, QCP_DefineValue.SupportStyle.STYLE_2);
        QCP_SupportActivity form = openForm(intent);
        String wrongEmail = app().getString(R.string.email_address_format_is_not_correct);
        // An address with nothing after the @ is flagged both as the field's error and in a
        // dialog.
        send(form, "carol@", "The player stops.");
        assertEquals(wrongEmail, ((TextInputLayout) form.findViewById(R.id.layout_email)).getError().toString());
        assertTrue(dialogTexts().contains(wrongEmail));
        ShadowDialog.getLatestDialog().dismiss();
        // A description of only spaces, a newline and a tab counts as blank and gets the same
        // refusal as an empty one.
        send(form, "carol@example.com", " \n\t ");
        assertTrue(dialogTexts().contains(app().getString(R.string.need_more_info_detail_for_problem)));
        assertFalse(cases().exists());
    }

    @Test
    public void withoutASignedInAccountThePortalAsksForOneFirst() {
        // With no account signed in, the feedback entry opens the sign-in page before the form.
        tap(about().getWindow().getDecorView(), app().getString(R.string.feedback));
        QCP_QidLogin login = mStand.open(QCP_QidLogin.class, awaitStarted(QCP_QidLogin.class));
        ((EditText) login.findViewById(R.id.qbw_qid_login_qid)).setText("dave@example.com");
        ((EditText) login.findViewById(R.id.qbw_qid_login_password)).setText("dave123");
        login.findViewById(R.id.qbw_qid_login_signin).performClick();

        QCP_SupportActivity form = openForm(awaitStarted(QCP_SupportActivity.class));
        // The form opened from feedback takes "feedback" as its title, and its email comes from
        // the account just signed in.
        assertEquals(app().getString(R.string.feedback), form.getSupportActionBar().getTitle());
        assertEquals("dave@example.com", text(form, R.id.et_email));
    }

    @Test
    public void theFeedbackMailFormRefusesAnEmptyMessage() {
        ContactActivity contact = mStand.open(ContactActivity.class, new Intent(app(), ContactActivity.class));
        contact.findViewById(R.id.qbu_btn_feedback_send).performClick();
        // An empty message only raises a toast, so no chooser is started and the next started
        // activity is null.
        assertEquals(app().getString(R.string.qbu_feedback_empty_message), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(contact).getNextStartedActivityForResult());

        ((EditText) contact.findViewById(R.id.qbu_et_feedback_message)).setText("Please add a sleep timer.");
        contact.findViewById(R.id.qbu_btn_feedback_send).performClick();
        // A filled message starts a chooser for a result, and the mail intent itself travels
        // inside it as EXTRA_INTENT.
        ShadowActivity.IntentForResult chooser = shadowOf(contact).getNextStartedActivityForResult();
        assertEquals(QBU_Toolbar.ACTIVITY_RESULT_CHOOSER, chooser.requestCode);
        Intent mail = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Please add a sleep timer."));
        // Only the end of the subject is checked: the platform name and the feedback title.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" Android - " + app().getString(R.string.feedback)));
    }
}
