package com.zendavel.qmusic.setting;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lanmetro.base.wrapper.loginmanager.cloud.QBW_CloudLinkInfoManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.startupwizard.QCL_RegionUtil;
import com.zendavel.qmusic.UILApplication;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import nasserver.NasServer;
import vendorservices.VendorServices;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * What the settings, about and support tests share (a JUnit rule): the stand-in vendor services
 * started in-process, the app's settings pointing its cloud, update and portal addresses at them,
 * the stand-in NAS when a test needs one, activities built from their real intents and closed
 * afterwards, and waits that run the main looper while the app's threads talk to the servers.
 */
public class ServiceStand extends ExternalResource {

    public final TemporaryFolder mTemp = new TemporaryFolder();
    private final List<ActivityController<?>> mOpened = new ArrayList<>();
    public VendorServices mServices;
    public NasServer mNas;
    public File mServiceData;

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
        // so are the cloud links looked up: forgotten, as by a new process
        java.lang.reflect.Field links = QBW_CloudLinkInfoManager.class.getDeclaredField("mCache");
        links.setAccessible(true);
        ((java.util.Map<?, ?>) links.get(QBW_CloudLinkInfoManager.getInstance())).clear();
        startServices(new File("stubs/vendor-services/services.json"));
        clearServers();
    }

    /** The server list is kept by a store that outlives a test's app: emptied before and after. */
    private static void clearServers() {
        QBW_ServerController store = new QBW_ServerController(app());
        for (QCL_Server server : store.getServerList(false)) {
            store.deleteServer(server.getUniqueID());
        }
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
        mServices.stop();
        if (mNas != null) {
            mNas.stop();
        }
        mTemp.delete();
    }

    /**
     * (Re)starts the vendor services over the file (their relay the stand-in NAS when one runs)
     * and points the app's settings at them.
     */
    public void startServices(File servicesFile) throws IOException {
        if (mServices != null) {
            mServices.stop();
        }
        mServiceData = new File(mTemp.getRoot(), "vendor-data");
        mServices = new VendorServices(0, mServiceData, servicesFile).start();
        if (mNas != null) {
            mServices.setRelay("127.0.0.1", mNas.getPort());
        }
        String url = "http://127.0.0.1:" + mServices.getPort();
        app().getSharedPreferences("qmusic_preferences", 0).edit().putString("cloud_service_url", url)
                .putString("software_update_url", url).putString("customer_portal_url", url).commit();
    }

    /** The stand-in NAS over a copy of the sample music; the cloud link's relay leads to it. */
    public NasServer startNas(boolean https) throws IOException {
        File music = mTemp.newFolder("music");
        try (Stream<Path> s = Files.walk(Paths.get("stubs/nas-server/music"))) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Path dst = music.toPath().resolve(Paths.get("stubs/nas-server/music").relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(dst);
                } else if (!p.toString().contains(".musicstation")) {
                    Files.copy(p, dst);
                }
            }
        }
        mNas = new NasServer(0, music, new File("stubs/nas-server/settings.json")).setDiscoveryPort(0)
                .setSslPort(https ? 0 : -1).start();
        mServices.setRelay("127.0.0.1", mNas.getPort());
        return mNas;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        mOpened.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Taps the shown view with the text under root (a row of a list through its list, as a tap does). */
    public static void tap(View root, String text) {
        View v = find(root, text);
        if (v == null) {
            fail("no \"" + text + "\" in " + texts(root));
        }
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p.isClickable() || p.hasOnClickListeners()) {
                p.performClick();
                break;
            }
            if (p.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) p.getParent();
                int position = list.getPositionForView(p);
                list.performItemClick(p, position, list.getItemIdAtPosition(position));
                break;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the text in the shown dialog. */
    public static void tapInDialog(String text) {
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of the shown dialog, or "" when none shows. */
    public static String dialogTexts() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? texts(d.getWindow().getDecorView()) : "";
    }

    /** The texts of the shown views under v, each followed by "|". */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v.getVisibility() == View.VISIBLE) {
            if (v instanceof TextView) {
                sb.append(((TextView) v).getText()).append('|');
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    sb.append(texts(((ViewGroup) v).getChildAt(i)));
                }
            }
        }
        return sb.toString();
    }
}
