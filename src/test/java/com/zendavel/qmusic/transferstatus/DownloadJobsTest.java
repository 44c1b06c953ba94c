/*
 * Robolectric tests of song downloads, each starting from a login made through the BrowseStand
 * rule. TransferHost is installed before each test and uninstalled after it, so the services and
 * their static queues start empty. downloadAlbum opens the first album from the slide menu and
 * chooses its download-all menu item. Tests then poll with await until the download folder, the
 * DownloadManager counts or the download center's rows match. Helpers find task rows in the
 * center's ListView by their file-name and status texts, and confirm() chooses a menu item and
 * presses the positive button of its dialog.
 */
package com.zendavel.qmusic.transferstatus;

import static com.zendavel.qmusic.main.BrowseStand.await;
import static com.zendavel.qmusic.main.BrowseStand.awaitPage;
import static com.zendavel.qmusic.main.BrowseStand.awaitRows;
import static com.zendavel.qmusic.main.BrowseStand.tapSlideMenu;
import static com.zendavel.qmusic.main.BrowseStand.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.lanmetro.base.ui.widget.swipeview.transferview.QBU_TransferSwipeView;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue.MusicSortingType;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue.SortingDirection;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.PlayerHost;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.downloadfoldermanager.DownloadedAudioDatabaseManager;
import com.zendavel.qmusic.home.AlbumFragment;
import com.zendavel.qmusic.home.AlbumSpecificDetailFragment;
import com.zendavel.qmusic.main.BrowseStand;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The download jobs, each from a login to the stand-in server: songs downloaded into the download
 * folder and its databases, and the download center's per-task and bulk actions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerHost.Audio.class)
public class DownloadJobsTest {

    @Rule
    public BrowseStand mStand = new BrowseStand();

    @Before
    public void setUp() throws Exception {
        // install resets the download service's static lists, threads and managers, grants the
        // storage permissions, registers free space and makes both services bindable. Without it,
        // tasks left by an earlier test would remain in the shared static queue.
        TransferHost.install();
    }

    @After
    public void tearDown() throws Exception {
        // Destroys the services that install built and clears the managers, so the next test
        // starts from a state like a fresh process.
        TransferHost.uninstall();
    }

    /** Logs in and downloads the album Harbor Lights (3 songs) with its "download all". */
    public static MainNavigationDrawerActivity downloadAlbum(BrowseStand stand) {
        // Public and static so that TransferStatusJobsTest can reuse it with its own rule.
        return download(openAlbum(stand));
    }

    /** Logs in and opens the album Harbor Lights. */
    private static MainNavigationDrawerActivity openAlbum(BrowseStand stand) {
        MainNavigationDrawerActivity main = stand.login();
        tapSlideMenu(main, R.id.slide_menu_albums);
        AlbumFragment albums = awaitPage(main, AlbumFragment.class);
        // Waits for the album grid to hold rows before tapping the first one; a tap made earlier
        // would find no row. The helper then waits for the detail page to list its three songs.
        await("the albums", () -> !BrowseStand.rows(albums.getView().findViewById(R.id.qbu_flgv_recyclerview)).isEmpty());
        BrowseStand.tapRow(albums, 0, false);
        awaitRows(awaitPage(main, AlbumSpecificDetailFragment.class), 3);
        return main;
    }

    /** The shown album's "download all". */
    private static MainNavigationDrawerActivity download(MainNavigationDrawerActivity main) {
        // The album's download-all is reached as an activity menu item. Idling runs the click's
        // work on the main thread so the tasks are queued before the method returns.
        shadowOf(main).clickMenuItem(R.id.action_download);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    public static List<String> downloaded() {
        // Only .wav names are counted. list() gives null when the folder does not exist yet, and
        // that becomes an empty list.
        String[] names = TransferHost.folder().list((dir, name) -> name.endsWith(".wav"));
        List<String> list = names == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(names));
        // Natural order matches track order, because the file names begin with their numbers, e.g.
        // "01 Low Tide.wav" before "02 Rust and Salt.wav".
        list.sort(null);
        return list;
    }

    @Test
    public void downloadsAnAlbumIntoTheFolderAndTheDatabases() {
        downloadAlbum(mStand);
        // Both the files on disk and the manager's completed count must reach three. The count is
        // compared as the string "3" because getDownloadCompletedCount returns a string.
        await("the album on disk", () -> downloaded().size() == 3 && "3".equals(DownloadManager.getInstance().getDownloadCompletedCount()));
        assertEquals(Arrays.asList("01 Low Tide.wav", "02 Rust and Salt.wav", "03 Lighthouse.wav"), downloaded());
        File song = new File(TransferHost.folder(), "03 Lighthouse.wav");
        File original = new File(mStand.mMusic, "The Copper Tides/Harbor Lights/03 Lighthouse.wav");
        // Equal lengths show that the whole song was written, not just part of it.
        assertEquals(original.length(), song.length());

        // the downloaded-audio database lists them with their tags and covers
        DownloadedAudioDatabaseManager audio = new DownloadedAudioDatabaseManager(BrowseStand.app());
        String folder = CommonResource.getDownloadPath(BrowseStand.app());
        // Sorted by title ascending, the order is Lighthouse, Low Tide, Rust and Salt, so index 0
        // is Lighthouse. Its artist and its single cover image are checked next.
        ArrayList<QCL_AudioEntry> songs = audio.getSongList(folder, MusicSortingType.TITLE, SortingDirection.ASC);
        assertEquals(Arrays.asList("Lighthouse", "Low Tide", "Rust and Salt"), BrowseStand.titles(songs));
        assertEquals("The Copper Tides", songs.get(0).getArtist());
        assertEquals(1, audio.getImageCount(songs.get(0)));
        // and the transfer database keeps the finished tasks of the server
        ArrayList<DownloadTask> tasks = new TransferTaskDatabaseManager(BrowseStand.app(), 1).queryAllDownloadTask();
        assertEquals(3, tasks.size());
        for (DownloadTask task : tasks) {
            // Each of the three records must hold transfer status 2 and the name of the server the
            // login used.
            assertEquals(2, task.getFileItem().getTransferStatus());
            assertEquals("MusicNAS", task.getServer().getName());
        }
    }

    @Test
    public void aDownloadRightAfterTheNasRestartedLogsInAgain() throws Exception {
        // The album is opened before the restart, so the download is the first request to reach
        // the restarted server. The test passes only if the download still completes and no task
        // ends up counted under status 3.
        MainNavigationDrawerActivity main = openAlbum(mStand);
        mStand.restartServer();
        download(main);
        await("the album on disk", () -> downloaded().size() == 3);
        assertEquals(0, count(3));
    }

    @Test
    public void theDownloadCenterPausesResumesStopsStartsAndRemoves() {
        // on the phone's mobile network with "Wi-Fi only" set, the album's tasks wait
        TransferHost.network(ConnectivityManager.TYPE_MOBILE);
        // A mobile network combined with wifi_only makes the queued tasks wait instead of
        // downloading. commit() writes synchronously, so the flag is already set when the download
        // starts.
        BrowseStand.app().getSharedPreferences("qmusic_preferences", 0).edit().putBoolean("wifi_only", true).commit();
        MainNavigationDrawerActivity main = downloadAlbum(mStand);
        DownloadCenterActivity center = mStand.open(DownloadCenterActivity.class,
                new Intent(main, DownloadCenterActivity.class).putExtra("server", (QCL_Server) main.getIntent().getParcelableExtra("server")));
        ListView list = center.findViewById(R.id.listView_commonlist);
        // The service list (status 7) and the row texts are both polled, so the model and the
        // screen must agree before the test goes on.
        await("three waiting for Wi-Fi", () -> count(7) == 3 && !names(list, "Paused: Qmusic transfers over Wi-Fi only").isEmpty());
        // Every TextView's text is followed by '|', so "Manual download: 3|" matches a count of
        // exactly 3 and not 30.
        assertTrue(screen(center), screen(center).contains("Manual download: 3|"));
        confirm(center, R.id.action_stop_all);
        // rows() only sees the ListView's current children, so the screen check asks for at least
        // two Stopped rows while the service count asks for three.
        await("all stopped", () -> count(5) == 3 && names(list, "Stopped").size() >= 2);

        // without the rule, resume one (slowly) and pause it while it downloads
        BrowseStand.app().getSharedPreferences("qmusic_preferences", 0).edit().putBoolean("wifi_only", false).commit();
        // A stream rate of 500 slows the served bytes, so the resumed task can be caught while it
        // is downloading and paused.
        mStand.server().setStreamRate(500);
        String first = names(list, "Stopped").get(0);
        row(list, first).findViewById(R.id.qbu_transfer_action_play).performClick();
        // receiving() requires status 4 and some bytes already received, so the pause below hits a
        // transfer that is actually moving.
        await("it downloading", () -> first.equals(receiving(list)));
        row(list, first).findViewById(R.id.qbu_transfer_action_pause).performClick();
        await("it stopped", () -> status(list, first).equals("Stopped"));

        // remove another one
        String removed = names(list, "Stopped").get(first.equals(names(list, "Stopped").get(0)) ? 1 : 0);
        row(list, removed).findViewById(R.id.qbu_transfer_action_remove).performClick();
        await("two tasks left", () -> "2".equals(DownloadManager.getInstance().getDownloadTotalCount()));
        // The remove action must also delete the task's record from the transfer database, not
        // only its row.
        assertEquals(2, new TransferTaskDatabaseManager(BrowseStand.app(), 1).queryAllDownloadTask().size());

        // start all incomplete at full speed: both end downloaded, the removed one stays away
        mStand.server().setStreamRate(0);
        confirm(center, R.id.action_start_all_incomplete);
        await("both downloaded", () -> screen(center).contains("Completed tasks: 2|"));
        assertEquals(2, downloaded().size());
        // The removed task's file must not appear, which shows that the remove stopped it for good
        // rather than pausing it.
        assertTrue(downloaded().contains(first) && !downloaded().contains(removed));

        // remove the completed ones: the list and its records empty, the files stay
        confirm(center, R.id.action_remove_completed);
        await("an empty list", () -> "0".equals(DownloadManager.getInstance().getDownloadTotalCount()));
        assertEquals(0, new TransferTaskDatabaseManager(BrowseStand.app(), 1).queryAllDownloadTask().size());
        // Removing the completed tasks empties the manager and the database but leaves the
        // downloaded files in the folder.
        assertEquals(2, downloaded().size());

        // and "remove all" drops a running task too
        mStand.server().setStreamRate(500);
        // Queues a new task directly through DownloadManager, using the third row of the album
        // page that is still shown. The rate is slow, so the task is still running when remove all
        // is confirmed.
        DownloadManager.getInstance().addDownloadItem(CommonResource.getServerInfo(), BrowseStand.rows(
                main.getVisibleFragmentFromMainContainer().getView().findViewById(R.id.qbu_flgv_recyclerview)).get(2), false, null);
        await("a new task", () -> "1".equals(DownloadManager.getInstance().getDownloadTotalCount()));
        confirm(center, R.id.action_remove_all);
        await("an empty list", () -> "0".equals(DownloadManager.getInstance().getDownloadTotalCount()));
    }

    @Test
    public void aFullStorageStopsTheDownloadsWithANotice() {
        // 8 kB free: too little for a song
        TransferHost.storage(2);
        downloadAlbum(mStand);
        // All three tasks must end under status 13 with no file written, and exactly one
        // notification must be posted.
        await("three out of space", () -> count(13) == 3);
        assertTrue(downloaded().isEmpty());
        android.app.NotificationManager nm = (android.app.NotificationManager) BrowseStand.app().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    /** The number of tasks in the status. */
    private static int count(int status) {
        int count = 0;
        // Counts over the service's whole download list, not only the rows on screen, by comparing
        // each entry's transfer status with the given value.
        for (QCL_AudioEntry item : DownloadManager.getInstance().getDownloadService().getDownloadList()) {
            count += item.getTransferStatus() == status ? 1 : 0;
        }
        return count;
    }

    /** The file name of the task row that is downloading and has received some bytes, or null. */
    private static String receiving(ListView list) {
        for (View row : rows(list)) {
            // Each row's data is converted back to an audio entry, so its status and received
            // length can be read from the download service.
            QCL_AudioEntry item = CommonResource.convertToAudioEntry(((QBU_TransferSwipeView) row).getData());
            if (item.getTransferStatus() == 4
                    && DownloadManager.getInstance().getDownloadService().getTransferedFileLengthInBytes(item) > 0) {
                return text(row, R.id.qbu_transfer_file_name);
            }
        }
        return null;
    }

    /** The file names of the task rows showing the status. */
    private static List<String> names(ListView list, String status) {
        List<String> names = new ArrayList<>();
        for (View row : rows(list)) {
            // The status text must match exactly, so a row whose status shows any extra text is
            // not counted.
            if (status.equals(text(row, R.id.qbu_transfer_status))) {
                names.add(text(row, R.id.qbu_transfer_file_name));
            }
        }
        return names;
    }

    private static String status(ListView list, String name) {
        View row = row(list, name);
        // Returns an empty string when the row is not on screen, so an await condition keeps
        // polling instead of throwing.
        return row == null ? "" : text(row, R.id.qbu_transfer_status);
    }

    private static View row(ListView list, String name) {
        // Returns the first current child whose file-name text matches exactly, or null when there
        // is none.
        for (View row : rows(list)) {
            if (name.equals(text(row, R.id.qbu_transfer_file_name))) {
                return row;
            }
        }
        return null;
    }

    /** The task rows shown (not the group headers). */
    private static List<View> rows(ListView list) {
        // Lays the screen out before reading children, because a ListView creates and binds its
        // row views during layout.
        BrowseStand.layoutScreen((android.app.Activity) list.getContext());
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof QBU_TransferSwipeView) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }

    /** Chooses the menu item and confirms its dialog. */
    private static void confirm(DownloadCenterActivity center, int item) {
        // Idles after the click so the confirmation dialog shows, and again after the positive
        // button so the chosen action's work on the main thread runs.
        shadowOf(center).clickMenuItem(item);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String screen(DownloadCenterActivity center) {
        // Laid out first so that the flattened text reflects the current counts.
        BrowseStand.layoutScreen(center);
        return texts(center.getWindow().getDecorView());
    }
}
