/*
 * Finds NAS servers on the local network and lists them so the user can pick one to edit, or add
 * one by hand. onCreate wires the toolbar, list and buttons, then calls startSearch. startSearch
 * runs the static searchNas on a worker thread and hands the result back to the UI thread, where
 * it replaces mFoundServers and refills the adapter. searchNas sends a single UDP datagram and
 * collects JSON replies until its time budget runs out. It turns each reply into a QCL_Server
 * through toServer and drops repeats of the same host and port. Subclasses supply the pages opened
 * from the list, buttons and menu, and can hide optional entries by returning null or false.
 */
package com.lanmetro.base.wrapper.searchnas;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.wrapper.adapter.QBW_ServerListAdapter;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import org.json.JSONObject;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The "search NAS" page: asks the LAN for NAS servers and lists the ones that answer; picking one,
 * or "add manually", goes to the server edit page. The subclass names the pages it opens.
 */
public abstract class QBW_SearchNas extends AppCompatActivity {

    /** Request code of the QID login page. */
    public static final int REQUESTCODE_QID_LOGIN = 10;

    /**
     * Same preferences file name as QBW_NetworkUtil.PREFERENCES; searchNas reads the discovery
     * host and port from it.
     */
    private static final String PREFERENCES = "qmusic_preferences";
    private static final String DISCOVER_MESSAGE = "QMUSIC-DISCOVER";
    /**
     * Total listening window of one search, in milliseconds; replies arriving later are not
     * collected.
     */
    private static final int SEARCH_TIME_MS = 2000;

    protected QBW_ServerListAdapter mServerListAdapter;
    /**
     * Result of the last finished search; written only in the UI-thread callback of startSearch
     * and read by position in the list's click handler.
     */
    private final ArrayList<QCL_Server> mFoundServers = new ArrayList<>();
    private TextView mStatusView;
    /**
     * Non-null and alive while a search runs; startSearch checks it so a search is not started
     * over a running one.
     */
    private Thread mSearchThread = null;

    protected abstract Class<?> getServerEditPageClass();

    /**
     * Null hides the about entry in the options menu.
     */
    protected abstract Class<?> getAboutPageClass();

    /**
     * Null, or isNeedQidLogin returning false, hides the QID sign-in button.
     */
    protected abstract Class<?> getQidLoginPageClass();

    /**
     * Null hides the region entry in the options menu.
     */
    protected abstract Class<?> getRegionSettingPageClass();

    /** The image shown at the top of the page. */
    protected abstract int getIDimgIcon();

    /** Opens the edit page for a found server, or for a new one when server is null. */
    protected abstract void goToEditNASPage(QCL_Server server);

    /** Whether the page offers a QID sign-in. */
    protected abstract boolean isNeedQidLogin();

    /** Background of the server rows; 0 keeps the default. */
    protected abstract int getServerStateBackground();

    /** Background of the bottom buttons; 0 keeps the default. */
    protected abstract int getBottomBottonStateBackground();

    /** Runtime permissions the page needs (QBU_DynamicPermission ids); null for none. */
    protected abstract ArrayList<Integer> getDynamicPermissionList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qbw_activity_search_nas);
        Toolbar toolbar = findViewById(R.id.qbw_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.qbw_search_nas_title);
        }
        ((ImageView) findViewById(R.id.qbw_search_nas_icon)).setImageResource(getIDimgIcon());
        mStatusView = findViewById(R.id.qbw_search_nas_status);

        ListView listView = findViewById(R.id.qbw_search_nas_list);
        if (getServerStateBackground() != 0) {
            listView.setSelector(getServerStateBackground());
        }
        mServerListAdapter = new QBW_ServerListAdapter(this, QBW_ServerListAdapter.SHOW_HOST, null);
        listView.setAdapter(mServerListAdapter);
        // The clicked position indexes mFoundServers, the same list last passed to
        // resetServerList, so rows and entries match as long as the adapter keeps that order.
        listView.setOnItemClickListener((parent, view, position, id) -> goToEditNASPage(mFoundServers.get(position)));

        View searchAgain = findViewById(R.id.qbw_search_nas_search_again);
        View addManually = findViewById(R.id.qbw_search_nas_add_manually);
        View qidLogin = findViewById(R.id.qbw_search_nas_qid_login);
        if (getBottomBottonStateBackground() != 0) {
            searchAgain.setBackgroundResource(getBottomBottonStateBackground());
            addManually.setBackgroundResource(getBottomBottonStateBackground());
            qidLogin.setBackgroundResource(getBottomBottonStateBackground());
        }
        searchAgain.setOnClickListener(v -> startSearch());
        addManually.setOnClickListener(v -> goToEditNASPage(null));
        qidLogin.setVisibility(isNeedQidLogin() && getQidLoginPageClass() != null ? View.VISIBLE : View.GONE);
        qidLogin.setOnClickListener(v -> startActivityForResult(new Intent(this, getQidLoginPageClass()), REQUESTCODE_QID_LOGIN));
        // A search starts as soon as the page is created, without waiting for the search-again
        // button.
        startSearch();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.qbw_search_nas_menu, menu);
        // Hiding entries whose page class is null keeps onOptionsItemSelected from building an
        // Intent with no target class.
        menu.findItem(R.id.qbw_action_about).setVisible(getAboutPageClass() != null);
        menu.findItem(R.id.qbw_action_region).setVisible(getRegionSettingPageClass() != null);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.qbw_action_about) {
            startActivity(new Intent(this, getAboutPageClass()));
            return true;
        } else if (id == R.id.qbw_action_region) {
            startActivity(new Intent(this, getRegionSettingPageClass()));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Subclasses override processBackPressed to consume back; when it returns false the
        // default handling closes the page.
        if (!processBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * Returns true when back was handled here; false lets the page close.
     */
    protected boolean processBackPressed() {
        return false;
    }

    private void startSearch() {
        // A tap while the previous search thread is still alive is ignored rather than starting a
        // second search.
        if (mSearchThread != null && mSearchThread.isAlive()) {
            return;
        }
        mStatusView.setText(R.string.qbw_search_nas_searching);
        final Context context = getApplicationContext();
        mSearchThread = new Thread(() -> {
            final ArrayList<QCL_Server> found = searchNas(context, SEARCH_TIME_MS);
            // Adapter and views may only be touched on the UI thread, so the result is applied
            // there; clearing before adding replaces the previous search's entries instead of
            // merging them.
            runOnUiThread(() -> {
                mFoundServers.clear();
                mFoundServers.addAll(found);
                mServerListAdapter.resetServerList(mFoundServers, false);
                // An empty result shows the none-found text, including after a send failure,
                // because searchNas then returns an empty list.
                mStatusView.setText(found.isEmpty() ? R.string.qbw_search_nas_none_found : R.string.qbw_search_nas_found);
            });
        });
        mSearchThread.start();
    }

    /**
     * Sends one discovery datagram to the host and port set in the preferences
     * (nas_discovery_host, default the LAN broadcast address; nas_discovery_port, default 8097)
     * and turns every JSON answer received within timeoutMs into a server, one per address.
     */
    public static ArrayList<QCL_Server> searchNas(Context context, int timeoutMs) {
        ArrayList<QCL_Server> servers = new ArrayList<>();
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Both settings fall back to their defaults when absent, so with nothing stored the
        // datagram goes to the limited broadcast address.
        String host = preferences.getString("nas_discovery_host", "255.255.255.255");
        int port = preferences.getInt("nas_discovery_port", 8097);
        try (DatagramSocket socket = new DatagramSocket()) {
            // Broadcast must be enabled on the socket before a datagram can be sent to a broadcast
            // address.
            socket.setBroadcast(true);
            byte[] message = DISCOVER_MESSAGE.getBytes(StandardCharsets.US_ASCII);
            socket.send(new DatagramPacket(message, message.length, InetAddress.getByName(host), port));
            // Deadline for the whole listening phase; each receive below waits only for the time
            // left until it.
            long end = System.currentTimeMillis() + timeoutMs;
            // One buffer serves every reply. Only reply.getLength() bytes are decoded, so
            // leftovers of a longer earlier reply are ignored. A reply longer than 4096 bytes is
            // cut off and then fails to parse.
            byte[] buffer = new byte[4096];
            while (System.currentTimeMillis() < end) {
                // The floor of 1 matters because a timeout of 0 would make receive block with no
                // limit. Example: with a 2000 ms budget and 1500 ms already spent, receive waits
                // at most 500 ms.
                socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(reply);
                } catch (SocketTimeoutException e) {
                    // A timeout means no further reply came before the deadline, so collecting
                    // stops.
                    break;
                }
                // A reply that is not JSON or lacks host or port throws here and is only logged,
                // and the loop keeps listening for other replies.
                try {
                    QCL_Server server = toServer(new JSONObject(new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8)));
                    boolean known = false;
                    for (QCL_Server other : servers) {
                        // Two replies are the same server when both the host and the port strings
                        // match; the first one received is kept.
                        known |= other.getHost().equals(server.getHost()) && other.getPort().equals(server.getPort());
                    }
                    if (!known) {
                        servers.add(server);
                    }
                } catch (Exception e) {
                    DebugLog.log("searchNas: ignored answer: " + e);
                }
            }
        } catch (Exception e) {
            // A failure to open, resolve or send ends the search with whatever was collected so
            // far, possibly nothing.
            DebugLog.log("searchNas failed: " + e);
        }
        return servers;
    }

    private static QCL_Server toServer(JSONObject answer) throws org.json.JSONException {
        QCL_Server server = new QCL_Server();
        server.setHost(answer.getString("host"));
        server.setName(answer.optString("name", server.getHost()));
        server.setPort(String.valueOf(answer.getInt("port")));
        // The reply carries no separate system port, so the service port is reused.
        server.setSystemPort(server.getPort());
        if (answer.has("sslPort")) {
            server.setSystemSSLPort(String.valueOf(answer.getInt("sslPort")));
        }
        server.setModelName(answer.optString("model"));
        server.setDisplayModelName(answer.optString("model"));
        server.setFWversoin(answer.optString("firmware"));
        server.setMAC0(answer.optString("mac"));
        return server;
    }
}
