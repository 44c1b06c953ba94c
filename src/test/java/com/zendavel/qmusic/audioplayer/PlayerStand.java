package com.zendavel.qmusic.audioplayer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_AudioListInfo;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.startupwizard.QCL_RegionUtil;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.UILApplication;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.main.BrowseStand;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;
import com.zendavel.qmusic.mediasession.MediaSessionHelper;
import com.zendavel.qmusic.serverlogin.ServerLoginActivity;
import com.zendavel.qmusic.setting.SystemConfig;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import nasserver.NasServer;
import nasserver.SampleMusic;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * What the player tests share (a JUnit rule): the stand-in NAS server in-process over the sample
 * music, the host's part of the media framework (PlayerHost), a login as admin through the server
 * list, the main screen the login starts, and waits that run the main looper while the player's
 * threads stream from the server. Tests using it run with PlayerHost's shadows in their @Config.
 */
public class PlayerStand extends ExternalResource {

    private final TemporaryFolder mTemp = new TemporaryFolder();
    private final List<ActivityController<?>> mOpened = new ArrayList<>();
    private NasServer mServer;
    private java.util.function.UnaryOperator<String> mSettingsEdit = null;

    /** The stand-in runs with its sample settings changed by edit (its JSON text), e.g. another model. */
    public PlayerStand settings(java.util.function.UnaryOperator<String> edit) {
        mSettingsEdit = edit;
        return this;
    }

    @Override
    protected void before() throws Throwable {
        mTemp.create();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        QCL_RegionUtil.setAlreadyCheckRegion(app());
        // the media router and the cast manager are kept in statics: renew them for this test's app
        java.lang.reflect.Field global = androidx.mediarouter.media.MediaRouter.class.getDeclaredField("sGlobal");
        global.setAccessible(true);
        global.set(null, null);
        UILApplication.getCastManager(app(), true);
        // so is the last login's API, whose session a late refresh of the test before may have emptied
        com.zendavel.qmusic.common.CommonResource.setMusicStationAPI(null);
        SystemConfig.AUTO_LOGIN = false;
        File music = mTemp.newFolder("music");
        SampleMusic.generate(music);
        File settings = new File("stubs/nas-server/settings.json");
        if (mSettingsEdit != null) {
            File edited = mTemp.newFile("settings.json");
            java.nio.file.Files.writeString(edited.toPath(), mSettingsEdit.apply(java.nio.file.Files.readString(settings.toPath())));
            settings = edited;
        }
        mServer = new NasServer(0, music, settings).setDiscoveryPort(0).start();
        PlayerHost.install();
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
        // the player, its session and the relay live in statics: end them with this test's app
        AudioPlayerManager.deInitialize();
        MediaSessionHelper.getInstance().release();
        CommonResource.startTransferHttpServer(app(), false, "");
        QBW_ServerController store = new QBW_ServerController(app());
        for (QCL_Server server : store.getServerList(false)) {
            store.deleteServer(server.getUniqueID());
        }
        mServer.stop();
        mTemp.delete();
    }

    /** The stand-in NAS goes away (its answers stop). */
    public void stopServer() {
        mServer.stop();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Logs in as admin from the server list and opens the main screen the login starts. */
    public MainNavigationDrawerActivity login() {
        QCL_Server server = new QCL_Server();
        server.setName("MusicNAS");
        server.setHost("127.0.0.1");
        server.setPort(String.valueOf(mServer.getPort()));
        server.setUsername("admin");
        server.setPassword("admin");
        server.setRememberPassword("1");
        server.setSSL("0");
        new QBW_ServerController(app()).newServer(server);
        ServerLoginActivity list = open(ServerLoginActivity.class,
                ServerLoginActivity.createIntent(app()).setAction(ServerLoginActivity.ACTION_NAVIGATELOGIN));
        ((ListView) list.findViewById(R.id.listView_commonlist)).performItemClick(null, 0, 0);
        MainNavigationDrawerActivity activity = open(MainNavigationDrawerActivity.class,
                BrowseStand.awaitStarted(MainNavigationDrawerActivity.class));
        await("the player service", () -> AudioPlayerManager.getInstance().hasAudioService());
        // the home page loads under a progress dialog, which a user waits out: while it shows, the
        // app drops any other dialog it asks for (such as a device's "play it there?")
        QBU_DialogMgr dialogs = QBU_DialogMgr.getInstance();
        await("the home page", () -> dialogs.getCustomMainLooperDialog() == null || !dialogs.getCustomMainLooperDialog().isShow());
        return activity;
    }

    public <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup().visible();
        mOpened.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Brings an opened activity back to the front, as a back press onto it does. */
    public void resume(Activity activity) {
        for (ActivityController<?> controller : mOpened) {
            if (controller.get() == activity) {
                controller.pause().resume();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity the app started last (e.g. the full player from the mini player), opened. */
    public <T extends Activity> T openStarted(Class<T> cls) {
        Intent next;
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            if (cls.getName().equals(next.getComponent().getClassName())) {
                return open(cls, next);
            }
        }
        throw new AssertionError(cls.getSimpleName() + " was not started");
    }

    /** Opens the slide menu and taps its row with the title; the page it shows once there. */
    public static androidx.fragment.app.Fragment openPage(MainNavigationDrawerActivity main, String title, Class<?> page) {
        androidx.drawerlayout.widget.DrawerLayout drawer = main.findViewById(com.lanmetro.base.ui.R.id.qbu_drawer_layout);
        drawer.openDrawer(androidx.core.view.GravityCompat.START, false);
        View menu = main.findViewById(com.lanmetro.base.ui.R.id.qbu_fragment_left_drawer_container);
        menu.measure(View.MeasureSpec.makeMeasureSpec(560, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 560, 2400);
        tap(menu, title);
        drawer.closeDrawer(androidx.core.view.GravityCompat.START, false);
        await(title, () -> page.isInstance(main.getVisibleFragmentFromMainContainer()));
        return main.getVisibleFragmentFromMainContainer();
    }

    /** A silent mono 8 kHz 8-bit WAV of the seconds (a file the app downloaded, say). */
    public static byte[] wav(int seconds) {
        int data = 8000 * seconds;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(data);
        while (b.hasRemaining()) {
            b.put((byte) 0x80);
        }
        return b.array();
    }

    /** The player service the manager is bound to (as the system delivers commands to it). */
    public static AudioPlayerService service() {
        try {
            java.lang.reflect.Field f = AudioPlayerManager.class.getDeclaredField("mAudioPlayerService");
            f.setAccessible(true);
            return (AudioPlayerService) f.get(AudioPlayerManager.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The library's songs by title, as the song list loads them. */
    public static ArrayList<QCL_AudioEntry> songs() {
        QCL_AudioListInfo info = new QCL_AudioListInfo();
        CommonResource.getMusicStationAPI().getMusicList(info, 4, 100, 1,
                QtsMusicStationDefineValue.MusicSortingType.TITLE, QtsMusicStationDefineValue.SortingDirection.ASC);
        return info.getAudioEntryList();
    }

    /** Waits until the player is playing the song with the title. */
    public static void awaitPlaying(String title) {
        AudioPlayerManager player = AudioPlayerManager.getInstance();
        await("playing " + title, () -> player.isPlaying() && title.equals(player.getTitleName()));
    }

    /** Runs the main looper, giving the app's threads real time, until the condition holds. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            idle(20);
        }
    }

    /** Runs the main looper for ms of clock time, giving the app's threads real time. */
    public static void idle(long ms) {
        for (long done = 0; done < ms; done += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Taps the shown view with the text or content description (or its nearest clickable parent). */
    public static void tap(View root, String text) {
        View v = find(root, text);
        if (v == null) {
            throw new AssertionError("no view shown with '" + text + "'");
        }
        while (!v.isClickable() && !v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest dialog's window, laid out on the screen. */
    public static View dialog() {
        View v = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        v.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
        v.layout(0, 0, 720, v.getMeasuredHeight());
        return v;
    }

    /** The shown view with this text or description under v, or null. */
    public static View find(View v, String text) {
        if (!v.isShown()) {
            return null;
        }
        if ((v instanceof TextView && text.contentEquals(((TextView) v).getText()))
                || (v.getContentDescription() != null && text.contentEquals(v.getContentDescription()))) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static boolean shown(Activity activity, int id) {
        View v = activity.findViewById(id);
        return v != null && v.isShown();
    }
}
