/*
 * Drives each server-list job through the real pages under Robolectric, against the NAS the
 * LoginStand rule starts. Each step opens a page with mStand, clicks its views, waits with
 * awaitStarted for the intent of the next page, and opens that intent as the next page. Result
 * codes travel between pages only where a test hands them on with receiveResult. What each job
 * leaves behind is read back from two places: the server store through QBW_ServerController, and
 * the session kept in CommonResource.
 */
package com.zendavel.qmusic.serverlogin;

import static com.zendavel.qmusic.main.BrowseStand.await;
import static com.zendavel.qmusic.main.BrowseStand.awaitStarted;
import static com.zendavel.qmusic.serverlogin.LoginStand.app;
import static com.zendavel.qmusic.serverlogin.LoginStand.assertShowsServer;
import static com.zendavel.qmusic.serverlogin.LoginStand.serverList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_DomainIPList;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The server list's jobs, each from its start against the stand-in NAS server: add a server by
 * hand, edit / choose another address / remove it, find it on the network, log in, log out.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerLoginJobsTest {

    /**
     * The rule gives each test its page helpers (openLogin, open, close, returnTo), the NAS to
     * start and the server store to fill; the static helpers imported from LoginStand and
     * BrowseStand work on the same app.
     */
    @Rule
    public final LoginStand mStand = new LoginStand();

    /**
     * Sets the text of the EditText with that id on any page; a view of another type under the id
     * throws ClassCastException from the cast.
     */
    private static void type(android.app.Activity page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    /** Taps the list's row: a login with the stored account (remembered) or the account dialog. */
    private static void tapRow(ServerLoginActivity login, int position) {
        // performItemClick with a null view runs the list's item-click listener for that row, the
        // path a tap takes; the position doubles as the row id.
        ListView list = serverList(login);
        list.performItemClick(null, position, position);
    }

    /**
     * Waits for the main screen to start, then requires that the login left a session id and a
     * station API in CommonResource, so callers get the intent only after a finished login.
     */
    private static Intent awaitMain() {
        Intent main = awaitStarted(MainNavigationDrawerActivity.class);
        assertNotNull(CommonResource.getSessionInfo().getSid());
        assertNotNull(CommonResource.getMusicStationAPI());
        return main;
    }

    @Test
    public void addsAServerByHandThatIsStillListedOnTheNextRun() throws Exception {
        int port = mStand.startServer(true).getPort();
        ServerLoginActivity login = mStand.openLogin(ServerLoginActivity.ACTION_NAVIGATELOGIN);
        // no NAS answers the search here
        LoginStand.setDiscovery(LoginStand.freeUdpPort());
        // Adding a server opens the NAS search first; a manual entry starts from the search page's
        // own button.
        login.findViewById(R.id.addServer).performClick();
        Intent searchIntent = awaitStarted(SearchNasActivity.class);
        SearchNasActivity search = mStand.open(SearchNasActivity.class, searchIntent);
        search.findViewById(R.id.qbw_search_nas_add_manually).performClick();
        Intent editIntent = awaitStarted(EditServerActivity.class);
        assertEquals("addservermanually", editIntent.getAction());

        EditServerActivity edit = mStand.open(EditServerActivity.class, editIntent);
        type(edit, R.id.edit_server_name, "Home NAS");
        type(edit, R.id.edit_server_host, "127.0.0.1");
        type(edit, R.id.edit_server_port, String.valueOf(port));
        type(edit, R.id.edit_server_username, "admin");
        type(edit, R.id.edit_server_password, "admin");
        edit.findViewById(R.id.edit_server_save).performClick();
        // Saving with an account gives RESULT_SAVED_AND_LOGIN, and that code is handed up
        // unchanged: from the edit page to the search page, which finishes, then from the search
        // page to the list, which shows the server and logs in.
        assertEquals(EditServerActivity.RESULT_SAVED_AND_LOGIN, shadowOf(edit).getResultCode());
        shadowOf(search).receiveResult(editIntent, shadowOf(edit).getResultCode(), null);
        assertTrue(search.isFinishing());
        shadowOf(login).receiveResult(searchIntent, shadowOf(search).getResultCode(), null);
        assertShowsServer(login, "Home NAS");
        // a new server is logged in to right away
        awaitMain();

        // A new login page reads the list from the store again, so the row here shows the server
        // was written to the store and not only kept in the first page's adapter.
        ServerLoginActivity nextRun = mStand.openLogin(ServerLoginActivity.ACTION_NAVIGATELOGIN);
        assertShowsServer(nextRun, "Home NAS");
        QCL_Server stored = (QCL_Server) serverList(nextRun).getAdapter().getItem(0);
        assertEquals(String.valueOf(port), stored.getPort());
        assertEquals("admin", stored.getUsername());
        // The flags are stored as strings: SSL stays "0" as it was never set on the edit page, and
        // remember-password is "1".
        assertEquals("0", stored.getSSL());
        assertEquals("1", stored.getDoRememberPassword());
    }

    @Test
    public void longPressEditsChoosesTheOtherAddressAndRemoves() throws Exception {
        int port = mStand.startServer(true).getPort();
        // storeServer returns the stored server, so its unique ID can address the update below.
        QCL_Server server = mStand.storeServer("Home NAS", "admin", "admin", port);
        // a second address of the NAS, as a login learns them
        server.setLocalIPstring("localhost");
        // updateServer writes the changed object back under the same unique ID; without it the
        // list would load the server with no second address to offer.
        new QBW_ServerController(app()).updateServer(server.getUniqueID(), server);
        ServerLoginActivity login = mStand.openLogin(ServerLoginActivity.ACTION_NAVIGATELOGIN);
        ListView list = serverList(login);

        // Calling the long-click listener directly opens the row's menu; the items the test clicks
        // are chosen by ServerLoginActivity's ITEM_ constants, whose order the assert on the next
        // line pins down.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete|Edit|Select a connection method", String.join("|", shadowOf(menu).getItems()));
        shadowOf(menu).clickOnItem(ServerLoginActivity.ITEM_EDIT);
        Intent editIntent = awaitStarted(EditServerActivity.class);
        EditServerActivity edit = mStand.open(EditServerActivity.class, editIntent);
        assertEquals("Home NAS", ((EditText) edit.findViewById(R.id.edit_server_name)).getText().toString());
        type(edit, R.id.edit_server_name, "Office NAS");
        edit.findViewById(R.id.edit_server_save).performClick();
        // With the edit's result handed back, the list reloads: still one row, now under the new
        // name, so editing replaced the entry instead of adding one.
        shadowOf(login).receiveResult(editIntent, shadowOf(edit).getResultCode(), null);
        assertEquals(1, list.getAdapter().getCount());
        assertShowsServer(login, "Office NAS");

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(ServerLoginActivity.ITEM_SELECT_OTHER_ADDRESS);
        // The address dialog may not be the latest one at once, so the test polls until the newest
        // dialog has both entries; item 1 is the learned address, shown as host:port.
        await("the address list", () -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length == 2);
        AlertDialog addresses = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("localhost:" + port, shadowOf(addresses).getItems()[1].toString());
        // Choosing that address logs in there, and the session then reports it as its host.
        shadowOf(addresses).clickOnItem(1);
        awaitMain();
        assertEquals("localhost", CommonResource.getSessionInfo().getServerHost());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(ServerLoginActivity.ITEM_REMOVE);
        // Removal asks for confirmation; only the positive button deletes, and the rows go only
        // after a while, hence the await.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the list to empty", () -> list.getAdapter().getCount() == 0);
        assertTrue(new QBW_ServerController(app()).getServerList(false).isEmpty());
        // the login's write-back of the addresses it learnt, ending after the removal, doesn't bring it back
        QCL_Server loggedIn = CommonResource.getSessionInfo().getServer();
        // Running updateServerList directly, with an empty address list, replays the write-back a
        // login starts; the store has to stay empty, so a write-back for a unique ID no longer
        // stored must not add the server again.
        new CommonResource.updateServerList(app(), loggedIn, loggedIn, CommonResource.getSessionInfo(),
                loggedIn.getUniqueID(), new QCL_DomainIPList()).run();
        assertTrue(new QBW_ServerController(app()).getServerList(false).isEmpty());
    }

    @Test
    public void searchFindsTheStandInAndAddsIt() throws Exception {
        // The same free UDP port is where the NAS answers the search and where setDiscovery points
        // the app's search.
        int discovery = LoginStand.freeUdpPort();
        int port = mStand.startServer(true, discovery).getPort();
        LoginStand.setDiscovery(discovery);

        // The search page is opened straight away with its search action and isFirstLaunch false,
        // without going through the login list.
        Intent intent = new Intent(app(), SearchNasActivity.class).setAction("action_server_search").putExtra("isFirstLaunch", false);
        SearchNasActivity search = mStand.open(SearchNasActivity.class, intent);
        ListView found = search.findViewById(R.id.qbw_search_nas_list);
        await("the NAS to be found", () -> found.getAdapter().getCount() == 1);
        found.performItemClick(null, 0, 0);
        Intent editIntent = awaitStarted(EditServerActivity.class);
        // A found row opens the edit page with another action, and the page comes filled with the
        // name, host and port from the NAS's answer; only the account is typed.
        assertEquals("addserverfromserversearch", editIntent.getAction());
        EditServerActivity edit = mStand.open(EditServerActivity.class, editIntent);
        assertEquals("MusicNAS", ((EditText) edit.findViewById(R.id.edit_server_name)).getText().toString());
        assertEquals("127.0.0.1", ((EditText) edit.findViewById(R.id.edit_server_host)).getText().toString());
        assertEquals(String.valueOf(port), ((EditText) edit.findViewById(R.id.edit_server_port)).getText().toString());
        type(edit, R.id.edit_server_username, "admin");
        type(edit, R.id.edit_server_password, "admin");
        edit.findViewById(R.id.edit_server_save).performClick();
        shadowOf(search).receiveResult(editIntent, shadowOf(edit).getResultCode(), null);
        // Here the search page's own result code is checked: it passes on the edit page's code and
        // finishes.
        assertEquals(EditServerActivity.RESULT_SAVED_AND_LOGIN, shadowOf(search).getResultCode());
        assertTrue(search.isFinishing());
        QCL_Server stored = new QBW_ServerController(app()).getServerList(false).get(0);
        assertEquals("MusicNAS", stored.getName());
        assertEquals(String.valueOf(port), stored.getPort());
    }

    @Test
    public void tappingARememberedServerLogsInAndOpensTheMainScreen() throws Exception {
        int port = mStand.startServer(true).getPort();
        mStand.storeServer("Home NAS", "admin", "admin", port);
        ServerLoginActivity login = mStand.openLogin(ServerLoginActivity.ACTION_NAVIGATELOGIN);
        // The stored server has a remembered password, so the tap logs in with no account dialog.
        tapRow(login, 0);
        Intent main = awaitMain();
        assertEquals(MainNavigationDrawerActivity.class.getName(), main.getComponent().getClassName());
        // The main screen receives the logged-in server as the Parcelable extra "server"; its
        // unique ID is the one in the session.
        QCL_Server server = main.getParcelableExtra("server");
        assertEquals("Home NAS", server.getName());
        assertEquals(server.getUniqueID(), CommonResource.getSessionInfo().getServer().getUniqueID());
        assertEquals(login.getString(R.string.loginOK), ShadowToast.getTextOfLatestToast());
        // the session is kept for the station calls that follow
        assertNotNull(QBW_SessionManager.getSingletonObject().acquireSession(server, new QBW_CommandResultController()));
    }

    @Test
    public void logoutReturnsToTheListAndRemovingTheLoggedInServerClosesTheMainScreen() throws Exception {
        int port = mStand.startServer(true).getPort();
        QCL_Server server = mStand.storeServer("Home NAS", "admin", "admin", port);
        ServerLoginActivity login = mStand.openLogin(ServerLoginActivity.ACTION_NAVIGATELOGIN);
        tapRow(login, 0);
        MainNavigationDrawerActivity main = mStand.open(MainNavigationDrawerActivity.class, awaitMain());

        // onClick is called with the logout button itself, as the button's listener would call it.
        main.onClick(main.findViewById(R.id.qbu_account_logout_btn));
        assertTrue(main.isFinishing());
        mStand.close(main);
        Intent logout = awaitStarted(ServerLoginActivity.class);
        assertEquals("logout", logout.getAction());
        // The old sid is read before the list reopens, to compare with the sid the session manager
        // hands out next.
        String sid = CommonResource.getSessionInfo().getSid();
        ServerLoginActivity list = mStand.open(ServerLoginActivity.class, logout);
        assertShowsServer(list, "Home NAS");
        // the session is gone: the next request logs in anew
        QBW_ServerController store = new QBW_ServerController(app());
        // acquireSession for the stored server yields another sid, so logout dropped the old
        // session instead of keeping it for reuse.
        assertFalse(sid.equals(QBW_SessionManager.getSingletonObject().acquireSession(store.getServer(server.getUniqueID()),
                new QBW_CommandResultController()).getSid()));

        tapRow(list, 0);
        MainNavigationDrawerActivity again = mStand.open(MainNavigationDrawerActivity.class, awaitMain());
        // after the login has stored the addresses it learned (a thread of its own)
        await("the learned addresses", () -> !store.getServer(server.getUniqueID()).getLocalIPstring().isEmpty());
        Thread.sleep(300);
        // The server is deleted straight from the store, not through the list's menu, and that
        // alone closes the open main screen; the list, brought back with returnTo, then has no
        // rows.
        store.deleteServer(server.getUniqueID());
        assertTrue(again.isFinishing());
        mStand.returnTo(list);
        assertEquals(0, serverList(list).getAdapter().getCount());
        assertNull(store.getServer(server.getUniqueID()));
    }
}
