/*
 * Covers logins to a NAS through the cloud link. The list helper signs the account in and lets
 * refreshCloudDevice put its NAS on the server list. It then gives that NAS an account and reopens
 * the list, and chooseCloudLink picks the last connection method on offer. One test gives the NAS
 * a direct address on a closed port, so only the tunnel reaches it. Another restarts the services,
 * which ends the sign-in and routes the login through QidLoginActivity. Two more call
 * VlinkController1_1's look-up directly, and hand profiles through ShareServerProfileController to
 * the store.
 */
package com.zendavel.qmusic.setting;

import static com.zendavel.qmusic.main.BrowseStand.await;
import static com.zendavel.qmusic.main.BrowseStand.awaitStarted;
import static com.zendavel.qmusic.setting.ServiceStand.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_QidController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.qid.QBW_QidHelper;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;
import com.zendavel.qmusic.qid.QidLoginActivity;
import com.zendavel.qmusic.serverlogin.ServerLoginActivity;
import com.zendavel.shareserverinfo.controller.ShareServerProfileController;
import com.zendavel.tutkcontroller.VlinkController1_1;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Logging in to a NAS through the cloud: its cloud name looked up at the stand-in cloud-link
 * service, a tunnel opened to the relay it names (the stand-in NAS), the login over the tunnel;
 * the account's sign-in asked for again when the look-up needs it; the look-up's answers and the
 * hand-over of background-login profiles to the server store.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudLinkTest {

    @Rule
    public final ServiceStand mStand = new ServiceStand();

    @Test
    public void logsInThroughTheCloudLinkWhenTheNasIsNotReachableDirectly() throws Exception {
        // Binding port 0 gets a free port, and closing the socket at once leaves nothing listening
        // there, so a direct login to it is refused.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // the account's NAS is listed at an address that does not answer; only the relay does
        File services = mStand.mTemp.newFile("services.json");
        String json = new String(Files.readAllBytes(Paths.get("stubs/vendor-services/services.json")), StandardCharsets.UTF_8);
        // A copy of the services file gives the NAS entry, found by its MAC text, that closed host
        // and port; String.replace needs that exact text, spacing included, to match.
        Files.write(services.toPath(), json.replace("\"mac\": \"00:08:9B:C1:4A:20\"",
                "\"mac\": \"00:08:9B:C1:4A:20\", \"host\": \"127.0.0.1\", \"port\": " + closed).getBytes(StandardCharsets.UTF_8));
        mStand.startServices(services);
        int nasPort = mStand.startNas(false).getPort();
        chooseCloudLink(carolsNasListed());

        Intent main = awaitStarted(MainNavigationDrawerActivity.class);
        assertNotNull(main);
        assertNotNull(CommonResource.getSessionInfo().getSid());
        // logged in on this machine's end of the tunnel, not at the NAS's own port
        assertEquals("127.0.0.1", CommonResource.getSessionInfo().getServerHost());
        assertNotEquals(nasPort, CommonResource.getSessionInfo().getPortInt());
    }

    @Test
    public void aCloudLinkWhoseSignInRanOutAsksTheAccountToSignInAgainAndThenLogsIn() throws Exception {
        mStand.startNas(false);
        ServerLoginActivity login = carolsNasListed();
        // the vendor services restart: their sign-ins end
        mStand.startServices(new File("stubs/vendor-services/services.json"));
        chooseCloudLink(login);

        Intent signIn = awaitStarted(QidLoginActivity.class);
        QidLoginActivity page = mStand.open(QidLoginActivity.class, signIn);
        // The sign-in page comes filled with the account's ID; only the password is typed.
        assertEquals("carol@example.com", ((EditText) page.findViewById(R.id.qbw_qid_login_qid)).getText().toString());
        ((EditText) page.findViewById(R.id.qbw_qid_login_password)).setText("carol123");
        page.findViewById(R.id.qbw_qid_login_signin).performClick();
        await("the sign-in", page::isFinishing);
        // Handing the sign-in page's result back to the list lets the cloud-link login go on to
        // the main screen.
        shadowOf(login).receiveResult(signIn, shadowOf(page).getResultCode(), null);
        awaitStarted(MainNavigationDrawerActivity.class);
    }

    /** Carol signed in, her NAS (with its account) on the server list through the cloud: the list. */
    private ServerLoginActivity carolsNasListed() {
        QCL_QNAPCommonResource.updateMyqnapcloudDefString(app());
        QBW_QidHelper.signIn(app(), "carol@example.com", "carol123");
        ServerLoginActivity login = mStand.open(ServerLoginActivity.class,
                ServerLoginActivity.createIntent(app()).setAction("navigatelogin"));
        // refreshCloudDevice fills the store from the account's cloud devices; get(0) below takes
        // the first stored server as the account's NAS.
        QBW_QidHelper.refreshCloudDevice(new QBW_QidController(app()), new VlinkController1_1(app()), login, null);
        QBW_ServerController store = new QBW_ServerController(app());
        QCL_Server nas = store.getServerList(false).get(0);
        nas.setUsername("admin");
        nas.setPassword("admin");
        nas.setRememberPassword("1");
        // A remembered admin account on the NAS lets the later login proceed with no account
        // dialog.
        store.updateServer(nas.getUniqueID(), nas);
        login.finish();
        // opened again without the launcher's action: no auto-login runs before the user's choice
        return mStand.open(ServerLoginActivity.class, ServerLoginActivity.createIntent(app()));
    }

    /** Long-press the NAS, Select a connection method, CloudLink. */
    private static void chooseCloudLink(ServerLoginActivity login) {
        ListView list = login.findViewById(R.id.listView_commonlist);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(ServerLoginActivity.ITEM_SELECT_OTHER_ADDRESS);
        String cloudLink = app().getString(R.string.qbw_login_cloudlink);
        await("the connection list", () -> {
            CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
            // The cloud-link entry is expected last; polling until it is last keeps the click off
            // an older dialog or a list still being built.
            return items != null && cloudLink.contentEquals(items[items.length - 1]);
        });
        AlertDialog connections = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks the last item, the one just checked to be the cloud link.
        shadowOf(connections).clickOnItem(shadowOf(connections).getItems().length - 1);
    }

    @Test
    public void theLookUpNeedsTheOwnersSignIn() throws Exception {
        mStand.startNas(false);
        VlinkController1_1 vlink = new VlinkController1_1(app());
        // Without a token the full cloud name gives SEARCH_NEED_SIGNIN while an unknown name gives
        // SEARCH_NOT_FOUND, so the look-up tells a known device from none before sign-in.
        assertEquals(VlinkController1_1.SEARCH_NEED_SIGNIN, vlink.searchDevice("musicnas.myqnapcloud.com", ""));
        assertEquals(VlinkController1_1.SEARCH_NOT_FOUND, vlink.searchDevice("othernas", ""));
        QBW_QidHelper.signIn(app(), "carol@example.com", "carol123");
        // With the owner's token the short name is found, and the controller keeps the device id
        // and the connection info, whose relay port is the NAS's own port.
        assertEquals(VlinkController1_1.SEARCH_FOUND,
                vlink.searchDevice("musicnas", QBW_QidHelper.getAccessToken(app(), "carol@example.com")));
        assertEquals("dev-5001-1", vlink.getSearchDeviceId());
        assertEquals(mStand.mNas.getPort(), vlink.getCloudDeviceConnectionInfo().getRelayPort());
        assertEquals("VL5001A", vlink.getCloudDeviceConnectionInfo().getVlinkId());
    }

    @Test
    public void aBackgroundLoginsProfileReachesTheStoreOnceWithItsLatestState() {
        QBW_ServerController store = new QBW_ServerController(app());
        QCL_Server server = new QCL_Server();
        server.setName("Home");
        store.newServer(server);
        QCL_Server gone = new QCL_Server();
        gone.setName("Removed");

        server.setFWversoin("4.3.5");
        // Sharing the same server twice leaves only its latest state (4.3.6) in the store, the
        // profile of a server never stored adds nothing, and syncSharedServerInfo empties the
        // shared queue.
        ShareServerProfileController.share(server);
        server.setFWversoin("4.3.6");
        ShareServerProfileController.share(server);
        ShareServerProfileController.share(gone);
        store.syncSharedServerInfo();
        assertEquals("4.3.6", store.getServer(server.getUniqueID()).getFWversion());
        assertEquals(1, store.getServerList(false).size());
        assertEquals(0, ShareServerProfileController.takeSharedProfiles().size());
    }
}
