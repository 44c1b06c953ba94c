/*
 * Drives ServerLoginActivity against the in-process NAS server started by the LoginStand rule, and
 * checks how each login that does not simply succeed ends. Each test stores a server entry through
 * mStand.storeServer, opens the login page and taps the first list row. It then waits for a given
 * alert dialog by its message string, answers with the positive button, and checks which activity
 * starts next, or that none does.
 */
package com.zendavel.qmusic.serverlogin;

import static com.zendavel.qmusic.main.BrowseStand.await;
import static com.zendavel.qmusic.main.BrowseStand.awaitStarted;
import static com.zendavel.qmusic.serverlogin.LoginStand.app;
import static com.zendavel.qmusic.serverlogin.LoginStand.awaitDialog;
import static com.zendavel.qmusic.serverlogin.LoginStand.serverList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;
import com.zendavel.qmusic.setting.SystemConfig;

import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The ways a login ends besides success: a wrong password, an unreachable host, an account
 * without the station, two-step verification, a disabled station (for an administrator and
 * for another account), and the auto-login rule.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginPathsTest {

    /**
     * JUnit makes a new instance of the class for each test, so every test gets its own LoginStand
     * with an emptied server list.
     */
    @Rule
    public final LoginStand mStand = new LoginStand();

    private ServerLoginActivity tapFirstServer() {
        ServerLoginActivity login = mStand.openLogin(ServerLoginActivity.ACTION_NAVIGATELOGIN);
        // The list's item listener gets only position 0; the null view and id 0 are not needed for
        // that.
        serverList(login).performItemClick(null, 0, 0);
        return login;
    }

    private static void enter(AlertDialog dialog, int fieldId, String text) {
        ((EditText) dialog.findViewById(fieldId)).setText(text);
        // Fills the dialog's field, then presses its positive button, as a user confirming the
        // entry would.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aWrongPasswordOpensTheEditPageWithTheErrorAndTheCorrectedOneLogsIn() throws Exception {
        // startServer(true) keeps the station enabled, so the stored password is the only fault.
        mStand.storeServer("Home NAS", "admin", "wrong", mStand.startServer(true).getPort());
        ServerLoginActivity login = tapFirstServer();
        awaitDialog(R.string.qbw_login_wrong_account).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent editIntent = awaitStarted(EditServerActivity.class);
        // mStand.open builds the activity from the started intent and keeps its controller, so the
        // rule closes it after the test.
        EditServerActivity edit = mStand.open(EditServerActivity.class, editIntent);
        TextView message = edit.findViewById(R.id.edit_server_message);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(edit.getString(R.string.edit_server_error_wrong_account), message.getText().toString());

        ((EditText) edit.findViewById(R.id.edit_server_password)).setText("admin");
        edit.findViewById(R.id.edit_server_save).performClick();
        // Hands the edit page's result back to the login page, as the system would when the edit
        // page finishes. The corrected password then lets the login start the main activity.
        shadowOf(login).receiveResult(editIntent, shadowOf(edit).getResultCode(), null);
        awaitStarted(MainNavigationDrawerActivity.class);
    }

    @Test
    public void anUnreachableHostOrAnAccountWithoutTheStationShowsItsError() throws Exception {
        int closed;
        // ServerSocket(0) takes a free port, and closing it leaves a port where nothing listens,
        // so connecting to it fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        mStand.storeServer("Gone NAS", "admin", "admin", closed);
        tapFirstServer();
        awaitDialog(R.string.str_connection_fail);
        // A failed connection must not start any activity.
        assertNull(shadowOf(app()).getNextStartedActivity());

        mStand.storeServer("Guest NAS", "guest", "guest", mStand.startServer(true).getPort());
        tapFirstServer();
        awaitDialog(R.string.str_permission_error);
    }

    @Test
    public void twoStepVerificationAsksAgainForAWrongCodeAndLogsInWithTheRightOne() throws Exception {
        mStand.storeServer("Home NAS", "alice", "alice123", mStand.startServer(true).getPort());
        tapFirstServer();
        // The first code is refused and the dialog comes back with the wrong-code message. The
        // second code is accepted and the main page starts.
        enter(awaitDialog(R.string.qbw_login_two_step_message), R.id.qbw_login_two_step_code, "111111");
        enter(awaitDialog(R.string.qbw_login_two_step_wrong), R.id.qbw_login_two_step_code, "246810");
        awaitStarted(MainNavigationDrawerActivity.class);
    }

    @Test
    public void aDisabledStationIsEnabledOnRequestAndTheLoginGoesOn() throws Exception {
        // startServer(false) writes a copy of the settings with the station's "enabled" set to
        // false.
        mStand.storeServer("Home NAS", "admin", "admin", mStand.startServer(false).getPort());
        tapFirstServer();
        awaitDialog(R.string.qbw_login_station_not_enabled).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitStarted(MainNavigationDrawerActivity.class);
    }

    @Test
    public void aNonAdministratorOnADisabledStationIsToldAnAdministratorMustEnableIt() throws Exception {
        mStand.storeServer("Home NAS", "bob", "bob123", mStand.startServer(false).getPort());
        tapFirstServer();
        awaitDialog(R.string.str_station_not_enable_user_is_not_admin).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the dialog's dismissal is done before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void autoLoginRunsOnALaterStartOnlyForARememberedPassword() throws Exception {
        // LoginStand set AUTO_LOGIN to false in before() and restores the saved value in after(),
        // so this change does not reach other tests.
        SystemConfig.AUTO_LOGIN = true;
        QCL_Server server = mStand.storeServer("Home NAS", "admin", "admin", mStand.startServer(true).getPort());
        // "0" turns off the remembered password; updateServer stores the change under the entry's
        // unique id.
        server.setRememberPassword("0");
        QBW_ServerController store = new QBW_ServerController(app());
        store.updateServer(server.getUniqueID(), server);
        mStand.openLogin(ServerLoginActivity.ACTION_NAVIGATELOGIN);
        // not remembered: the account is asked for instead
        await("the account dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.editText_userpassword) != null);
        assertNull(shadowOf(app()).getNextStartedActivity());
        // Dismissing the account dialog keeps it from matching the next wait after the second
        // start.
        ShadowDialog.getLatestDialog().dismiss();

        server.setRememberPassword("1");
        store.updateServer(server.getUniqueID(), server);
        mStand.openLogin(ServerLoginActivity.ACTION_NAVIGATELOGIN);
        awaitStarted(MainNavigationDrawerActivity.class);
    }
}
