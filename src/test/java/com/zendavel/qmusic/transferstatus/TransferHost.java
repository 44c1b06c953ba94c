package com.zendavel.qmusic.transferstatus;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.Looper;

import com.lanmetro.base.wrapper.utility.QBW_NetworkUtil;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.downloadfoldermanager.FileListManagerUtil;
import com.zendavel.qmusic.main.BrowseStand;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The host's part for the transfer tests, beside BrowseStand: a device's storage with free space
 * (StatFs), and the download and upload services the app binds, created as the device creates
 * them and destroyed again (their queues are static).
 */
public final class TransferHost {

    private static final List<ServiceController<? extends Service>> sServices = new ArrayList<>();

    private TransferHost() {
    }

    /**
     * Storage with 4 GB free that the app may use, and the two services ready to be bound, their
     * static queues and threads as at a process start (earlier tests' apps leave theirs behind).
     */
    public static void install() throws Exception {
        CommonResource.startTransferHttpServer(BrowseStand.app(), false, "");
        DownloadManager.deInitialize();
        reset(TransferStatusUtil.class, "mDownloadManager", "sUploadService");
        endStatusThread();
        HandlerThread queue = (HandlerThread) reset(DownloadService.class, "mHandlerThread", "mHandler");
        if (queue != null) {
            queue.quit();
            queue.join(2000);
        }
        for (String name : new String[] {"mDownloadList", "mFileItemToTaskMap", "mActiveTaskMap", "mActiveFutureTaskMap"}) {
            java.lang.reflect.Field field = DownloadService.class.getDeclaredField(name);
            field.setAccessible(true);
            Object list = field.get(null);
            list.getClass().getMethod("clear").invoke(list);
        }
        java.lang.reflect.Field paused = DownloadService.class.getDeclaredField("mIsAppPauseThread");
        paused.setAccessible(true);
        paused.setBoolean(null, false);
        shadowOf(BrowseStand.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        storage(1 << 20);
        bindable(DownloadService.class);
        bindable(UploadService.class);
    }

    /** The storage's free blocks (of 4 kB). */
    public static void storage(int freeBlocks) {
        ShadowStatFs.registerStats(RuntimeEnvironment.getTempDirectory().createIfNotExists("external-files").getParent().toFile(),
                1 << 20, freeBlocks, freeBlocks);
    }

    private static <T extends Service> void bindable(Class<T> cls) {
        ServiceController<T> controller = Robolectric.buildService(cls).create();
        sServices.add(controller);
        Intent bind = new Intent(BrowseStand.app(), cls);
        shadowOf(BrowseStand.app()).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                controller.get().onBind(bind));
    }

    /**
     * Ends the services (their handler threads clear the static queues), the managers and the
     * local relay, as the end of the app's process does.
     */
    public static void uninstall() throws Exception {
        CommonResource.startTransferHttpServer(BrowseStand.app(), false, "");
        DownloadManager.deInitialize();
        reset(TransferStatusUtil.class, "mDownloadManager", "sUploadService");
        endStatusThread();
        for (ServiceController<? extends Service> controller : sServices) {
            controller.destroy();
        }
        sServices.clear();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The service's bulk-action thread lives as long as the process, bound to its first service. */
    private static void endStatusThread() throws Exception {
        HandlerThread status = (HandlerThread) reset(DownloadService.class, "mStatusHandlerThread", "mStatusHandler");
        if (status != null) {
            status.quit();
            status.join(2000);
        }
    }

    /** Clears the static fields; returns the first one's value. */
    private static Object reset(Class<?> cls, String... names) throws ReflectiveOperationException {
        Object first = null;
        for (String name : names) {
            java.lang.reflect.Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            first = first == null ? field.get(null) : first;
            field.set(null, null);
        }
        return first;
    }

    /** The phone's network: ConnectivityManager.TYPE_WIFI or TYPE_MOBILE, connected. */
    public static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) BrowseStand.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED));
        QBW_NetworkUtil.updateNetworkInfo(BrowseStand.app());
    }

    /** The app's download folder. */
    public static File folder() {
        return new File(FileListManagerUtil.getDownloadPath(BrowseStand.app()));
    }
}
