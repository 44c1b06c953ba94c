/*
 * Tests cloud-account (QID) sign-in and what it does to the server store. The first test moves
 * through SettingsActivity, QidLoginActivity and QBW_QidDetailActivity by hand, passing each
 * result back with receiveResult. It idles the main looper so the settings row can update. The
 * other tests call QBW_QidHelper directly. State is shared through the server store, read fresh by
 * servers(), and through the QID database, which one test edits to plant an expired token.
 */
package com.zendavel.qmusic.setting;

import static com.zendavel.qmusic.setting.ServiceStand.app;
import static com.zendavel.qmusic.main.BrowseStand.await;
import static com.zendavel.qmusic.setting.ServiceStand.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_QidController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.qid.QBW_QidDetailActivity;
import com.lanmetro.base.wrapper.qid.QBW_QidHelper;
import com.lanmetro.base.wrapper.utility.QBW_NetworkUtil;
import com.lanmetro.common.library.database.QCL_QidInfoDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.qid.QidLoginActivity;
import com.zendavel.tutkcontroller.VlinkController1_1;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Cloud account (QID) sign-in from settings against the stand-in sign-in service: the account
 * and its NAS show up, and signing out forgets them; the matching of a stored NAS to the
 * account's cloud devices and the renewal of an expired sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class QidAccountTest {

    @Rule
    public final ServiceStand mStand = new ServiceStand();

    /**
     * Reads the store anew on each call, so awaits see changes made after the last read.
     */
    private static ArrayList<QCL_Server> servers() {
        return new QBW_ServerController(app()).getServerList(false);
    }

    /**
     * Fills the ID and password fields and taps sign-in; the outcome arrives later, so callers
     * await it.
     */
    private static void signIn(Activity login, String password) {
        ((EditText) login.findViewById(R.id.qbw_qid_login_qid)).setText("carol@example.com");
        ((EditText) login.findViewById(R.id.qbw_qid_login_password)).setText(password);
        login.findViewById(R.id.qbw_qid_login_signin).performClick();
    }

    @Test
    public void signsInFromSettingsShowsTheAccountAndSignsOut() throws Exception {
        int nasPort = mStand.startNas(false).getPort();
        SettingsActivity settings = mStand.open(SettingsActivity.class, new Intent(app(), SettingsActivity.class));
        // ServiceStand.tap is given the manage_qid view and the sign-in label, and the page it
        // starts is taken as a for-result request.
        ServiceStand.tap(settings.findViewById(R.id.manage_qid), app().getString(R.string.settings_qid_signin));
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        QidLoginActivity login = mStand.open(QidLoginActivity.class, request.intent);

        signIn(login, "wrong");
        String failed = app().getString(R.string.qbw_qid_login_failed);
        // The expected text is the refusal string followed by "|", the form texts gives for a view
        // holding just that message.
        await("the refusal", () -> texts(login.findViewById(R.id.qbw_qid_login_message)).equals(failed + "|"));
        // A wrong password keeps the page open, so the same page takes the second try.
        assertFalse(login.isFinishing());
        signIn(login, "carol123");
        await("the sign-in", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, null);
        // Idling the main looper runs the work the result posts before the account row is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(texts(settings.findViewById(R.id.manage_qid)).contains("Carol Chen|"));
        assertEquals(Collections.singletonList("carol@example.com"), QBW_QidHelper.getQids(app()));
        // the account's NAS joined the server list, bound to the account
        QCL_Server nas = servers().get(0);
        assertEquals("MusicNAS", nas.getName());
        // The NAS added from the account carries the account's QID and the port the NAS listens
        // on.
        assertEquals("carol@example.com", nas.getQid());
        assertEquals(String.valueOf(nasPort), nas.getPort());

        // The token is kept from before sign-out to check afterwards that the service refuses it.
        String token = QBW_QidHelper.getAccessToken(app(), "carol@example.com");
        settings.findViewById(R.id.qid_more_layout).performClick();
        ShadowActivity.IntentForResult details = shadowOf(settings).getNextStartedActivityForResult();
        QBW_QidDetailActivity detail = mStand.open(QBW_QidDetailActivity.class, details.intent);
        assertEquals("Carol Chen", detail.getSupportActionBar().getTitle());
        ((CheckBox) detail.findViewById(R.id.qbw_qid_detail_keep_devices)).setChecked(false);
        detail.findViewById(R.id.qbw_qid_detail_signout).performClick();
        assertTrue(detail.isFinishing());
        shadowOf(settings).receiveResult(details.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());

        await("the sign-out", () -> QBW_QidHelper.getQids(app()).isEmpty() && servers().isEmpty());
        await("the account row to go", () -> !texts(settings.findViewById(R.id.manage_qid)).contains("Carol Chen"));
        // the service no longer takes the account's token
        assertNull(QBW_NetworkUtil.requestJson("http://127.0.0.1:" + mStand.mServices.getPort() + "/qid/info", null, token));
    }

    @Test
    public void aStoredNasThatIsTheAccountsDeviceIsBoundInsteadOfAddedAgain() throws Exception {
        mStand.startNas(false);
        QCL_Server stored = new QCL_Server();
        stored.setName("Home");
        stored.setHost("127.0.0.1");
        stored.setPort("8080");
        // The MAC is stored in lower case while the service file writes it in upper case, so the
        // match with the cloud device ignores letter case.
        stored.setMAC0("00:08:9b:c1:4a:20");
        new QBW_ServerController(app()).newServer(stored);

        assertEquals("carol@example.com", QBW_QidHelper.signIn(app(), "carol@example.com", "carol123"));
        Activity activity = mStand.open(SettingsActivity.class, new Intent(app(), SettingsActivity.class));
        QBW_QidHelper.refreshCloudDevice(new QBW_QidController(app()), new VlinkController1_1(app()), activity, null);

        assertEquals(1, servers().size());
        QCL_Server bound = servers().get(0);
        assertEquals("Home", bound.getName());
        assertEquals("carol@example.com", bound.getQid());
        // Binding copies the device id and vlink id from the cloud device but keeps the stored
        // name.
        assertEquals("dev-5001-1", bound.getDeviceId());
        assertEquals("VL5001A", bound.getVlinkId());
        // a cloud name matches with or without its domain; empty values never match
        QCL_Server byName = new QCL_Server();
        byName.setMycloudnas("MusicNAS.myqnapcloud.com");
        assertTrue(QBW_QidController.isSameDevice(byName, "", "musicnas", ""));
        assertFalse(QBW_QidController.isSameDevice(new QCL_Server(), "", "", ""));
    }

    @Test
    public void anExpiredSignInIsRenewedWithTheRefreshToken() throws Exception {
        QBW_QidHelper.signIn(app(), "carol@example.com", "carol123");
        QCL_QidInfoDatabaseManager db = QBW_QidHelper.openDatabase(app());
        ContentValues stale = new ContentValues();
        stale.put("access_token", "expired");
        // Only the access token is overwritten in the QID table, leaving the rest of the row, so
        // the next call starts from a token the service refuses.
        db.getWritableDatabase().update(QCL_QidInfoDatabaseManager.TABLE_QID_INFO, stale, "qid=?", new String[] {"carol@example.com"});
        db.close();

        Activity activity = mStand.open(SettingsActivity.class, new Intent(app(), SettingsActivity.class));
        // Even with a null vlink controller, the refresh renews the token and loads the account's
        // one device, which ends up as the store's only server.
        QBW_QidHelper.refreshCloudDevice(new QBW_QidController(app()), null, activity, null);
        String renewed = QBW_QidHelper.getAccessToken(app(), "carol@example.com");
        assertNotEquals("expired", renewed);
        assertEquals(1, new QBW_QidController(app()).getCloudDeviceListCount());
        assertEquals(1, servers().size());
    }
}
