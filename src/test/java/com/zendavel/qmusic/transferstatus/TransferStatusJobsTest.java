/*
 * Robolectric tests of uploads and of the transfer-status pieces, each run between
 * TransferHost.install and uninstall under the BrowseStand rule. The upload test starts the upload
 * service, uploads a copy of a served song and checks the server's copy and the upload center,
 * then repeats the upload with the upload_rule preference set. The notification test reuses
 * DownloadJobsTest.downloadAlbum to queue downloads that wait, sends a Wi-Fi connectivity
 * broadcast, and follows the intent of the summary notification. The last test sends the Qsirch
 * ordered broadcast and reads its result.
 */
package com.zendavel.qmusic.transferstatus;

import static com.zendavel.qmusic.main.BrowseStand.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.PlayerHost;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.main.BrowseStand;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The upload and transfer-status jobs from a login to the stand-in server: an upload stored by the
 * server, the summary notification opening the transfer status, Wi-Fi coming back resuming the
 * waiting downloads, the notification's opt-out and the Qsirch question for the download folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerHost.Audio.class)
public class TransferStatusJobsTest {

    @Rule
    public BrowseStand mStand = new BrowseStand();

    @Before
    public void setUp() throws Exception {
        TransferHost.install();
    }

    @After
    public void tearDown() throws Exception {
        TransferHost.uninstall();
    }

    @Test
    public void uploadsASongThatTheServerStoresAndTheUploadCenterLists() throws Exception {
        MainNavigationDrawerActivity main = mStand.login();
        QCL_Server server = main.getIntent().getParcelableExtra("server");
        TransferStatusUtil.startUploadService(main);
        // The service starts asynchronously, so the test polls until TransferStatusUtil holds it
        // before adding any items.
        await("the upload service", () -> TransferStatusUtil.getUploadService() != null);

        File song = new File(TransferHost.folder(), "My Take.wav");
        // Creates the download folder, which may not exist yet; Files.copy fails when the target's
        // parent directory is missing.
        song.getParentFile().mkdirs();
        Files.copy(new File(mStand.mMusic, "The Copper Tides/Harbor Lights/03 Lighthouse.wav").toPath(), song.toPath());
        QCL_AudioEntry item = new QCL_AudioEntry();
        item.setFileName(song.getName());
        item.setPath(song.getAbsolutePath());
        // Uploads to /Uploads on the login's server. On the serving side, that folder is found
        // under mMusic.
        TransferStatusUtil.getUploadService().addUploadItem(server, item, "/Uploads", true);

        File stored = new File(mStand.mMusic, "Uploads/My Take.wav");
        // The upload counts as done only when the full length has arrived on the server and the
        // entry's status reads 2.
        await("the file on the server", () -> stored.length() == song.length() && item.getTransferStatus() == 2);
        UploadCenterActivity center = mStand.open(UploadCenterActivity.class,
                new Intent(main, UploadCenterActivity.class).putExtra("server", server));
        BrowseStand.layoutScreen(center);
        String screen = BrowseStand.texts(center.getWindow().getDecorView());
        assertTrue(screen, screen.contains("My Take.wav"));
        // the same name again with "skip existing" is left as it is on the server
        BrowseStand.app().getSharedPreferences("qmusic_preferences", 0).edit().putInt("upload_rule", 1).commit();
        // Shrinks the local file to 3 bytes, so a second upload that overwrote the server's copy
        // would change the stored length.
        Files.write(song.toPath(), new byte[] {1, 2, 3});
        QCL_AudioEntry again = new QCL_AudioEntry();
        again.setFileName(song.getName());
        again.setPath(song.getAbsolutePath());
        TransferStatusUtil.getUploadService().addUploadItem(server, again, "/Uploads", true);
        // Polls until the status leaves 0 and 4, then expects status 6 and the stored file
        // unchanged at the original song's length.
        await("the second upload done", () -> again.getTransferStatus() != 0 && again.getTransferStatus() != 4);
        assertEquals(6, again.getTransferStatus());
        assertEquals(new File(mStand.mMusic, "The Copper Tides/Harbor Lights/03 Lighthouse.wav").length(), stored.length());
    }

    @Test
    public void theNotificationOpensTheStatusAndWifiResumesTheWaitingDownloads() {
        TransferHost.network(ConnectivityManager.TYPE_MOBILE);
        BrowseStand.app().getSharedPreferences("qmusic_preferences", 0).edit().putBoolean("wifi_only", true).commit();
        DownloadJobsTest.downloadAlbum(mStand);
        // Waiting means three incomplete tasks and still nothing in the folder.
        await("three waiting for Wi-Fi", () -> "3".equals(DownloadManager.getInstance().getDownloadIncompleteCount())
                && DownloadJobsTest.downloaded().isEmpty());

        // Wi-Fi comes back: the receiver the application registered resumes them
        TransferHost.network(ConnectivityManager.TYPE_WIFI);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED);
        // After the shadow network is switched, the broadcast hands a connected Wi-Fi NetworkInfo
        // under EXTRA_NETWORK_INFO to the registered receivers.
        BrowseStand.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
        await("the album on disk", () -> DownloadJobsTest.downloaded().size() == 3);

        // the summary notification then tells of them and opens the transfer status
        NotificationManager nm = (NotificationManager) BrowseStand.app().getSystemService(Context.NOTIFICATION_SERVICE);
        await("the summary notification", () -> !shadowOf(nm).getAllNotifications().isEmpty());
        // The first posted notification is taken as the summary. The saved intent of its content
        // PendingIntent is what opens the status screen.
        Notification summary = shadowOf(nm).getAllNotifications().get(0);
        TransferStatusActivity status = mStand.open(TransferStatusActivity.class, shadowOf(summary.contentIntent).getSavedIntent());
        android.widget.TextView incomplete = status.findViewById(R.id.include_summary_info_download).findViewById(R.id.textView_IncompleteCount);
        // Polled until the incomplete download count on the status screen reads 0, after all three
        // downloads have ended.
        await("the incomplete count", () -> "0".equals(incomplete.getText().toString()));

        // "don't show" in the notification removes it and keeps it off
        new NotificationIntentReceiver().onReceive(BrowseStand.app(), new Intent());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertFalse(BrowseStand.app().getSharedPreferences("qmusic_preferences", 0).getBoolean("show_transfer_status_notification", true));
    }

    @Test
    public void qsirchIsAnsweredWithTheDownloadFolder() {
        // A one-element array lets the anonymous receiver hand its result back to the test.
        String[] answer = new String[1];
        // Sent as an ordered broadcast starting with RESULT_CANCELED and no data. The app's
        // receiver must set RESULT_OK and the path, which the final receiver reads once the looper
        // has idled.
        BrowseStand.app().sendOrderedBroadcast(new Intent("com.zendavel.mobile.qsirch.getAppDownloadFolder"), null,
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Any code other than RESULT_OK leaves the answer null, which then fails
                        // the comparison with the download path.
                        answer[0] = getResultCode() == Activity.RESULT_OK ? getResultData() : null;
                    }
                }, null, Activity.RESULT_CANCELED, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CommonResource.getDownloadPath(BrowseStand.app()), answer[0]);
    }
}
