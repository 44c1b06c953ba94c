package com.zendavel.qmusic.main;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.startupwizard.QCL_RegionUtil;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.UILApplication;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.audioplayer.AudioPlayerService;
import com.zendavel.qmusic.serverlogin.ServerLoginActivity;
import com.zendavel.qmusic.setting.SystemConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import nasserver.NasServer;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * What the browsing tests share (a JUnit rule): the stand-in NAS server in-process over a copy of
 * the sample music, a login as admin through the server list, the main screen built from the
 * intent the login starts, and waits that run the main looper while the list calls talk to the
 * server.
 */
public class BrowseStand extends ExternalResource {

    private final TemporaryFolder mTemp = new TemporaryFolder();
    private final List<ActivityController<?>> mOpened = new ArrayList<>();
    private NasServer mServer;
    public File mMusic;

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
        mMusic = mTemp.newFolder("music");
        copy(Paths.get("stubs/nas-server/music"), mMusic.toPath());
        mServer = new NasServer(0, mMusic, new File("stubs/nas-server/settings.json")).setDiscoveryPort(0).start();
        // the host's part: the player service the app binds (a device creates it on its start),
        // bound afresh by this test's player manager
        AudioPlayerManager.deInitialize();
        AudioPlayerService player = Robolectric.buildService(AudioPlayerService.class).create().get();
        Intent bind = new Intent(app(), AudioPlayerService.class);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), player.onBind(bind));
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
        QBW_ServerController store = new QBW_ServerController(app());
        for (QCL_Server server : store.getServerList(false)) {
            store.deleteServer(server.getUniqueID());
        }
        AudioPlayerManager.deInitialize();
        mServer.stop();
        mTemp.delete();
    }

    /** The stand-in server itself. */
    public NasServer server() {
        return mServer;
    }

    /** The stand-in goes away (a NAS that no longer answers). */
    public void stopServer() {
        mServer.stop();
    }

    /** The stand-in restarts on its port: the sessions it gave out end, as a NAS's do. */
    public void restartServer() throws IOException {
        int port = mServer.getPort();
        mServer.stop();
        mServer = new NasServer(port, mMusic, new File("stubs/nas-server/settings.json")).setDiscoveryPort(0).start();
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
        ListView rows = list.findViewById(R.id.listView_commonlist);
        rows.performItemClick(null, 0, 0);
        return open(MainNavigationDrawerActivity.class, awaitStarted(MainNavigationDrawerActivity.class));
    }

    public <T extends android.app.Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        mOpened.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Runs the main looper, giving the app's threads real time, until the condition holds. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the app to start an activity of the class; the intents before it are dropped. */
    public static Intent awaitStarted(Class<?> cls) {
        Intent[] found = new Intent[1];
        await(cls.getSimpleName() + " to start", () -> {
            Intent next;
            while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && cls.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The page shown in the main container once it is of the class. */
    public static <T extends Fragment> T awaitPage(MainNavigationDrawerActivity main, Class<T> cls) {
        await(cls.getSimpleName(), () -> cls.isInstance(main.getVisibleFragmentFromMainContainer()));
        return cls.cast(main.getVisibleFragmentFromMainContainer());
    }

    /** The entries of the page's list (the data the rows are bound to), once it has count rows. */
    public static List<QCL_AudioEntry> awaitRows(Fragment page, int count) {
        RecyclerView list = page.getView().findViewById(R.id.qbu_flgv_recyclerview);
        await(count + " rows on " + page.getClass().getSimpleName(), () -> rows(list).size() == count);
        return rows(list);
    }

    public static List<QCL_AudioEntry> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        List<QCL_AudioEntry> entries = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            Object data = rowData(list, i);
            if (data instanceof QCL_AudioEntry) {
                entries.add((QCL_AudioEntry) data);
            }
        }
        return entries;
    }

    /** The title shown on the position's row. */
    static String rowTitle(RecyclerView list, int position) {
        View row = list.getLayoutManager().findViewByPosition(position);
        return ((TextView) row.findViewById(com.lanmetro.base.ui.R.id.qbu_base_item_title)).getText().toString();
    }

    private static Object rowData(RecyclerView list, int childIndex) {
        int position = list.getChildAdapterPosition(list.getChildAt(childIndex));
        try {
            java.lang.reflect.Field items = com.lanmetro.base.ui.widget.recycleview.QBU_RecycleView.class.getDeclaredField("mItemList");
            items.setAccessible(true);
            Object item = ((List<?>) items.get(list)).get(position);
            java.lang.reflect.Field data = item.getClass().getField("data");
            data.setAccessible(true);
            return data.get(item);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the slide menu and taps its row with the title (or its library icon with the view id). */
    public static void tapSlideMenu(MainNavigationDrawerActivity main, Object titleOrId) {
        androidx.drawerlayout.widget.DrawerLayout drawer = main.findViewById(com.lanmetro.base.ui.R.id.qbu_drawer_layout);
        drawer.openDrawer(androidx.core.view.GravityCompat.START, false);
        RecyclerView menu = main.findViewById(com.lanmetro.base.ui.R.id.qbu_rv_slide_menu);
        View target = null;
        for (int scrolls = 0; target == null && scrolls < 5; scrolls++) {
            layoutScreen(main);
            target = titleOrId instanceof Integer ? menu.findViewById((Integer) titleOrId) : withText(menu, (String) titleOrId);
            menu.scrollBy(0, 600);
        }
        while (!target.hasOnClickListeners()) {
            target = (View) target.getParent();
        }
        target.performClick();
        settleDrawer(main);
    }

    /** Lets the slide menu's animation run to its end (a device's frames drive it). */
    static void settleDrawer(MainNavigationDrawerActivity main) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View drawer = main.findViewById(com.lanmetro.base.ui.R.id.qbu_drawer_layout);
        drawer.computeScroll();
        drawer.computeScroll();
        layoutScreen(main);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the screen out as a phone's would be. */
    public static void layoutScreen(android.app.Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
    }

    public static View withText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the list row at the position (its info button when info), once the list shows it. */
    public static void tapRow(Fragment page, int position, boolean info) {
        RecyclerView list = page.getView().findViewById(R.id.qbu_flgv_recyclerview);
        await("row " + position + " on " + page.getClass().getSimpleName(), () -> {
            rows(list);
            return list.getLayoutManager().findViewByPosition(position) != null;
        });
        View row = list.getLayoutManager().findViewByPosition(position);
        if (info) {
            row = row.findViewById(com.lanmetro.base.ui.R.id.qbu_base_item_info);
        }
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The titles of the entries. */
    public static List<String> titles(List<QCL_AudioEntry> entries) {
        List<String> titles = new ArrayList<>();
        for (QCL_AudioEntry e : entries) {
            titles.add(e.getTitle());
        }
        return titles;
    }

    /** Texts of a dialog, once laid out on the screen. */
    public static String dialogTexts(android.app.Dialog dialog) {
        View v = dialog.getWindow().getDecorView();
        v.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
        v.layout(0, 0, 720, v.getMeasuredHeight());
        return texts(v);
    }

    /** Texts of the shown text views under the view. */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('|');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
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
