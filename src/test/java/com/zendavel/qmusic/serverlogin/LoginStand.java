package com.zendavel.qmusic.serverlogin;

import static com.zendavel.qmusic.main.BrowseStand.await;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.startupwizard.QCL_RegionUtil;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.UILApplication;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.setting.SystemConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import nasserver.NasServer;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * What the server-login tests share (a JUnit rule): the stand-in NAS server started in-process
 * over a copy of the sample music, the stored server list emptied before and after, the
 * activities built from their real intents and closed afterwards, and waits that run the main
 * looper while the login threads talk to the server.
 */
class LoginStand extends ExternalResource {

    final TemporaryFolder mTemp = new TemporaryFolder();
    final List<ActivityController<?>> mOpened = new ArrayList<>();
    NasServer mServer;
    private boolean mAutoLogin;

    @Override
    protected void before() throws Throwable {
        mTemp.create();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        QCL_RegionUtil.setAlreadyCheckRegion(app());
        // as InitialSplash sets it from the stored settings (off unless the user turned it on)
        mAutoLogin = SystemConfig.AUTO_LOGIN;
        // the media router and the cast manager are kept in statics: renew them for this test's app
        java.lang.reflect.Field global = androidx.mediarouter.media.MediaRouter.class.getDeclaredField("sGlobal");
        global.setAccessible(true);
        global.set(null, null);
        UILApplication.getCastManager(app(), true);
        // so is the last login's API, whose session a late refresh of the test before may have emptied
        com.zendavel.qmusic.common.CommonResource.setMusicStationAPI(null);
        SystemConfig.AUTO_LOGIN = false;
        clearServers();
    }

    @Override
    protected void after() {
        for (int i = mOpened.size() - 1; i >= 0; i--) {
            try {
                mOpened.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already closed by the app
            }
        }
        clearServers();
        // the player the login page set up belongs to this test's app (a process of its own)
        AudioPlayerManager.deInitialize();
        SystemConfig.AUTO_LOGIN = mAutoLogin;
        if (mServer != null) {
            mServer.stop();
        }
        mTemp.delete();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    NasServer startServer(boolean stationEnabled) throws IOException {
        return startServer(stationEnabled, 0);
    }

    /**
     * Starts the stand-in with the sample settings, or with "enabled": false for the station;
     * discoveryPort 0: no discovery answer.
     */
    NasServer startServer(boolean stationEnabled, int discoveryPort) throws IOException {
        File music = mTemp.newFolder("music");
        copy(Paths.get("stubs/nas-server/music"), music.toPath());
        File settings = new File("stubs/nas-server/settings.json");
        if (!stationEnabled) {
            settings = mTemp.newFile("settings.json");
            String json = new String(Files.readAllBytes(Paths.get("stubs/nas-server/settings.json")), "UTF-8");
            Files.write(settings.toPath(), json.replace("\"enabled\": true", "\"enabled\": false").getBytes("UTF-8"));
        }
        mServer = new NasServer(0, music, settings).setDiscoveryPort(discoveryPort).start();
        return mServer;
    }

    /** A stored server entry on the stand-in, saved through the app's server store. */
    QCL_Server storeServer(String name, String user, String password, int port) {
        QCL_Server server = new QCL_Server();
        server.setName(name);
        server.setHost("127.0.0.1");
        server.setPort(String.valueOf(port));
        server.setUsername(user);
        server.setPassword(password);
        server.setRememberPassword("1");
        server.setSSL("0");
        new QBW_ServerController(app()).newServer(server);
        return server;
    }

    /** Points the app's NAS search at this machine's port. */
    static void setDiscovery(int port) {
        app().getSharedPreferences("qmusic_preferences", 0).edit().putString("nas_discovery_host", "127.0.0.1")
                .putInt("nas_discovery_port", port).commit();
    }

    static int freeUdpPort() throws IOException {
        try (java.net.DatagramSocket socket = new java.net.DatagramSocket()) {
            return socket.getLocalPort();
        }
    }

    <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        mOpened.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** The activity is left for another one and comes back to the front. */
    void returnTo(Activity activity) {
        for (ActivityController<?> controller : mOpened) {
            if (controller.get() == activity) {
                controller.pause().stop().restart().resume();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finished activity is closed, as the system does once it has left the screen. */
    void close(Activity activity) {
        for (ActivityController<?> controller : new ArrayList<>(mOpened)) {
            if (controller.get() == activity) {
                controller.pause().stop().destroy();
                mOpened.remove(controller);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    ServerLoginActivity openLogin(String action) {
        Intent intent = ServerLoginActivity.createIntent(app()).setAction(action);
        return open(ServerLoginActivity.class, intent);
    }

    static ListView serverList(Activity login) {
        return login.findViewById(R.id.listView_commonlist);
    }

    /** Waits for a shown alert dialog whose message is the string. */
    static AlertDialog awaitDialog(int messageId) {
        String message = app().getString(messageId);
        await("dialog \"" + message + "\"", () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && message.contentEquals(shadowOf(d).getMessage());
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void assertShowsServer(Activity login, String name) {
        ListView list = serverList(login);
        boolean shown = false;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown |= name.equals(((QCL_Server) list.getAdapter().getItem(i)).getName());
        }
        assertTrue(name + " in the list", shown);
    }

    private static void clearServers() {
        QBW_ServerController store = new QBW_ServerController(app());
        for (QCL_Server server : store.getServerList(false)) {
            store.deleteServer(server.getUniqueID());
        }
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Path dst = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(dst);
                } else if (!p.toString().contains(".musicstation")) {
                    Files.copy(p, dst);
                }
            }
        }
    }
}
