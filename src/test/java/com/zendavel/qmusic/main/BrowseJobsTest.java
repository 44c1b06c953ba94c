/*
 * Each test walks the main screen through one user journey under Robolectric, starting from
 * mStand.login() and moving on with slide-menu taps, row taps and options-menu clicks.
 * BrowseStand's await helpers poll until the asynchronous loads show the expected rows. Assertions
 * check titles, texts and visibility against the fixed sample library behind the session: four
 * albums, three artists, four genres and ten songs. Some tests change shared state partway
 * through, by deleting music files, recreating the activity or saving a rating, and then check
 * that the screen or the server reflects the change. PlayerHost.Audio is registered as a
 * Robolectric shadow for every test.
 */
package com.zendavel.qmusic.main;

import static com.zendavel.qmusic.main.BrowseStand.await;
import static com.zendavel.qmusic.main.BrowseStand.awaitPage;
import static com.zendavel.qmusic.main.BrowseStand.awaitRows;
import static com.zendavel.qmusic.main.BrowseStand.tapRow;
import static com.zendavel.qmusic.main.BrowseStand.tapSlideMenu;
import static com.zendavel.qmusic.main.BrowseStand.texts;
import static com.zendavel.qmusic.main.BrowseStand.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.about.AboutQmusicWithCommActivity;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.audioplayer.PlayerHost;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.detailinfo.DetailFragment;
import com.zendavel.qmusic.downloadfoldermanager.DownloadFolderManagerActivity;
import com.zendavel.qmusic.folders.FolderListGridFragment;
import com.zendavel.qmusic.frequentelyplay.FrequentelyPlayFragment;
import com.zendavel.qmusic.home.AlbumFragment;
import com.zendavel.qmusic.home.AlbumSpecificDetailFragment;
import com.zendavel.qmusic.home.ArtistFragment;
import com.zendavel.qmusic.home.ArtistSpecificAlbumFragment;
import com.zendavel.qmusic.home.GenreFragment;
import com.zendavel.qmusic.home.GenreSpecificDetailFragment;
import com.zendavel.qmusic.home.SongsFragment;
import com.zendavel.qmusic.home.SpotlightFragment;
import com.zendavel.qmusic.myfavorite.MyFavoriteFragment;
import com.zendavel.qmusic.nowplaying.NowPlayingFragment;
import com.zendavel.qmusic.privatecollection.PrivateCollectionFragment;
import com.zendavel.qmusic.qsync.QsyncFragment;
import com.zendavel.qmusic.recentlyadded.RecentlyAddedFragment;
import com.zendavel.qmusic.setting.SettingsActivity;
import com.zendavel.qmusic.trashcan.TrashCanFragment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen's jobs, each from a login to the stand-in server with its sample music: Home,
 * the library lists, the now playing list, sort / view / multi-select, a song's detail page and
 * the slide menu with back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerHost.Audio.class)
public class BrowseJobsTest {

    @Rule
    public BrowseStand mStand = new BrowseStand();

    @Test
    public void homeShowsRandomAlbumsAndArtistsAndItsShortcutsPlay() {
        // Every test begins here, and the returned activity is the one the helpers below drive.
        MainNavigationDrawerActivity main = mStand.login();
        SpotlightFragment home = awaitPage(main, SpotlightFragment.class);
        AdapterView<?> gallery = home.getView().findViewById(R.id.gallery_SlideThumbnail);
        // Seven equals the four album titles plus the three artist names asserted below. The
        // adapter may still be null while the gallery loads, so the null check comes first.
        await("the random gallery", () -> gallery.getAdapter() != null && gallery.getAdapter().getCount() == 7);
        // The gallery's picks are random in order, so the titles are compared as a set.
        HashSet<String> shown = new HashSet<>();
        for (int i = 0; i < gallery.getAdapter().getCount(); i++) {
            shown.add(((QCL_AudioEntry) gallery.getAdapter().getItem(i)).getTitle());
        }
        assertEquals(new HashSet<>(Arrays.asList("Harbor Lights", "Morning Signals", "Night Drive", "Quiet Rooms",
                "Aurora Lane", "Mira Sol", "The Copper Tides")), shown);

        // The sample library has no favourites, so this shortcut only raises the noAll toast
        // instead of opening a page.
        home.getView().findViewById(R.id.myFavorite).performClick();
        await("the empty favourites", () -> main.getString(R.string.noAll).equals(ShadowToast.getTextOfLatestToast()));
        home.getView().findViewById(R.id.recentlyAdded).performClick();
        // The recently added shortcut queues all ten songs, and once something is queued the mini
        // player is expected to be visible.
        await("the recently added songs to play", () -> AudioPlayerManager.getInstance().getNowPlayingList() != null
                && AudioPlayerManager.getInstance().getNowPlayingList().size() == 10);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_mini_player_layout).getVisibility());
    }

    @Test
    public void homeRefreshedOnANasThatLostSongsShowsTheShorterGallery() throws Exception {
        MainNavigationDrawerActivity main = mStand.login();
        SpotlightFragment home = awaitPage(main, SpotlightFragment.class);
        AdapterView<?> gallery = home.getView().findViewById(R.id.gallery_SlideThumbnail);
        // The selection below only makes sense once all seven items are loaded.
        await("the random gallery", () -> gallery.getAdapter() != null && gallery.getAdapter().getCount() == 7);
        // the user slides to the last album or artist
        gallery.setSelection(6);
        TextView name = home.getView().findViewById(R.id.textView_MainName);
        String last = ((QCL_AudioEntry) gallery.getAdapter().getItem(6)).getTitle();
        // The screen is laid out again on each poll before the name shown under the gallery is
        // compared with item 6's title. contentEquals is used because getText returns a
        // CharSequence.
        await("the last item selected", () -> {
            BrowseStand.layoutScreen(main);
            return last.contentEquals(name.getText());
        });
        // the NAS keeps only Night Drive's songs, then Home is refreshed
        try (Stream<Path> files = Files.walk(mStand.mMusic.toPath())) {
            // This removes every .wav file whose path does not contain "Night Drive". Folders and
            // other files stay, so only that album's songs remain.
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".wav") && !f.toString().contains("Night Drive"))::iterator) {
                Files.delete(p);
            }
        }
        // The refresh goes through the options menu, just as a user would trigger it.
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        // Two is what survives: the Night Drive album and its artist Aurora Lane. The gallery must
        // shrink even though index 6 was selected before.
        await("the gallery of what is left", () -> gallery.getAdapter().getCount() == 2);
        // The gallery's order is random, so the two titles are compared as a set.
        assertEquals(new HashSet<>(Arrays.asList("Night Drive", "Aurora Lane")), new HashSet<>(Arrays.asList(
                ((QCL_AudioEntry) gallery.getAdapter().getItem(0)).getTitle(), ((QCL_AudioEntry) gallery.getAdapter().getItem(1)).getTitle())));
    }

    @Test
    public void libraryListsAndTheirPagesComeFromTheServer() {
        MainNavigationDrawerActivity main = mStand.login();
        tapSlideMenu(main, R.id.slide_menu_songs);
        // awaitRows returns the loaded rows, so its size confirms all ten songs arrived.
        assertEquals(10, awaitRows(awaitPage(main, SongsFragment.class), 10).size());

        tapSlideMenu(main, R.id.slide_menu_albums);
        AlbumFragment albums = awaitPage(main, AlbumFragment.class);
        // The order asserted here is the list's order, not a set, so sorting matters.
        assertEquals(Arrays.asList("Harbor Lights", "Morning Signals", "Night Drive", "Quiet Rooms"), titles(awaitRows(albums, 4)));
        tapRow(albums, 0, false);
        AlbumSpecificDetailFragment album = awaitPage(main, AlbumSpecificDetailFragment.class);
        // Harbor Lights is expected to hold exactly these three tracks.
        assertEquals(Arrays.asList("Lighthouse", "Low Tide", "Rust and Salt"), titles(awaitRows(album, 3)));
        // The expected strings join consecutive view texts with a bar after each, the same shape
        // used in the other text checks.
        assertTrue(texts(album.getView()), texts(album.getView()).contains("Harbor Lights|3 Tracks|"));
        // Opening an album's page must leave the cached album list fragment in mChildFragmentMap
        // under MENU_ALBUMS, not replace it.
        assertSame(albums, main.mChildFragmentMap.get(MainNavigationDrawerActivity.MENU_ALBUMS));

        tapSlideMenu(main, R.id.slide_menu_artists);
        ArtistFragment artists = awaitPage(main, ArtistFragment.class);
        assertEquals(Arrays.asList("Aurora Lane", "Mira Sol", "The Copper Tides"), titles(awaitRows(artists, 3)));
        // Row 0 is Aurora Lane, whose two albums are asserted next. Row 1 of that page is Night
        // Drive.
        tapRow(artists, 0, false);
        ArtistSpecificAlbumFragment artist = awaitPage(main, ArtistSpecificAlbumFragment.class);
        assertEquals(Arrays.asList("Morning Signals", "Night Drive"), titles(awaitRows(artist, 2)));
        tapRow(artist, 1, false);
        AlbumSpecificDetailFragment nightDrive = awaitPage(main, AlbumSpecificDetailFragment.class);
        assertEquals(Arrays.asList("Neon Exit", "Tail Lights"), titles(awaitRows(nightDrive, 2)));

        tapSlideMenu(main, R.id.slide_menu_genres);
        GenreFragment genres = awaitPage(main, GenreFragment.class);
        assertEquals(Arrays.asList("Electronic", "Jazz", "Pop", "Rock"), titles(awaitRows(genres, 4)));
        // Row 1 is Jazz, whose two songs are Blue Hour and Brushes.
        tapRow(genres, 1, false);
        assertEquals(Arrays.asList("Blue Hour", "Brushes"), titles(awaitRows(awaitPage(main, GenreSpecificDetailFragment.class), 2)));

        // folders: the NAS's tree with the private collection and Qsync links at the root, and a path
        tapSlideMenu(main, main.getString(R.string.folders));
        FolderListGridFragment folders = awaitPage(main, FolderListGridFragment.class);
        // The root has five rows: three artist folders followed by the private collection link and
        // the Qsync link.
        List<QCL_AudioEntry> root = awaitRows(folders, 5);
        assertEquals(Arrays.asList("Aurora Lane", "Mira Sol", "The Copper Tides", main.getString(R.string.private_collection),
                main.getString(R.string.qsync)), Arrays.asList(root.get(0).getFileName(), root.get(1).getFileName(),
                root.get(2).getFileName(), root.get(3).getFileName(), root.get(4).getFileName()));
        tapRow(folders, 0, false);
        // Opening a folder refills the same fragment's list rather than pushing a page, so the
        // test waits on the first row's name.
        await("Aurora Lane's albums", () -> "Morning Signals".equals(BrowseStand.rows(list(folders)).get(0).getFileName()));
        tapRow(folders, 1, false);
        await("Night Drive's songs", () -> "Neon Exit".equals(BrowseStand.rows(list(folders)).get(0).getTitle()));
        // The leading texts form the breadcrumb: the root label, then each folder opened, then the
        // first song.
        assertTrue(texts(folders.getView()), texts(folders.getView()).startsWith("Folders|Aurora Lane|Night Drive|Neon Exit|"));
        // Tapping the root path returns to the tree's top. Idling the main looper runs the queued
        // work, so the five root rows can be counted at once.
        folders.getView().findViewById(R.id.RootPath).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, BrowseStand.rows(list(folders)).size());
    }

    /**
     * Every list page in these tests keeps its rows in the RecyclerView with this id.
     */
    private static RecyclerView list(Fragment page) {
        return page.getView().findViewById(R.id.qbu_flgv_recyclerview);
    }

    @Test
    public void nowPlayingListsTheQueue() {
        MainNavigationDrawerActivity main = mStand.login();
        tapSlideMenu(main, main.getString(R.string.str_now_playing));
        NowPlayingFragment nowPlaying = awaitPage(main, NowPlayingFragment.class);
        // Nothing is queued yet, so the page shows its empty notice rather than rows.
        await("the empty notice", () -> texts(nowPlaying.getView()).contains(main.getString(R.string.there_is_no_music_in_now_playing)));

        tapSlideMenu(main, R.id.slide_menu_albums);
        AlbumFragment albums = awaitPage(main, AlbumFragment.class);
        awaitRows(albums, 4);
        tapRow(albums, 0, false);
        AlbumSpecificDetailFragment album = awaitPage(main, AlbumSpecificDetailFragment.class);
        awaitRows(album, 3);
        // Row 1 is Low Tide. Tapping it queues the album's three songs.
        tapRow(album, 1, false);
        await("the album to play", () -> AudioPlayerManager.getInstance().getNowPlayingList().size() == 3);

        tapSlideMenu(main, main.getString(R.string.str_now_playing));
        // The page reached a second time must be the same fragment instance, not a new one.
        assertSame(nowPlaying, awaitPage(main, NowPlayingFragment.class));
        // the queue starts at the song tapped
        assertEquals(Arrays.asList("Low Tide", "Rust and Salt", "Lighthouse"), titles(awaitRows(nowPlaying, 3)));
    }

    @Test
    public void songsSortSwitchViewAndMultiSelectWithTheMoreSheet() {
        MainNavigationDrawerActivity main = mStand.login();
        tapSlideMenu(main, R.id.slide_menu_songs);
        SongsFragment songs = awaitPage(main, SongsFragment.class);
        // Under the default sort Blue Hour comes first, the alphabetical first of the ten titles.
        assertEquals("Blue Hour", awaitRows(songs, 10).get(0).getTitle());

        // the page's items wait in its own "more" sheet
        shadowOf(main).clickMenuItem(R.id.action_custom_more);
        shadowOf(Looper.getMainLooper()).idle();
        String sheet = BrowseStand.dialogTexts(ShadowDialog.getLatestDialog());
        // Play all, sort, list/grid, select and refresh must all be entries in the sheet.
        for (int title : new int[] {R.string.browse_play_all, R.string.browse_sort, R.string.browse_list_grid, R.string.browse_select, R.string.browse_refresh}) {
            assertTrue(sheet, sheet.contains(main.getString(title)));
        }
        // The sheet is dismissed so that the next getLatestDialog returns the sort dialog.
        ShadowDialog.getLatestDialog().dismiss();

        shadowOf(main).clickMenuItem(R.id.action_sorting);
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView types = sort.getListView();
        types.performItemClick(types.getChildAt(2), 2, 2); // Artist
        sort.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // descending
        // With artist sort descending, the three artists run in reverse order: The Copper Tides
        // first and Aurora Lane on the tenth row.
        await("the songs by artist, descending", () -> "The Copper Tides".equals(BrowseStand.rows(list(songs)).get(0).getArtist()));
        assertEquals("Aurora Lane", BrowseStand.rows(list(songs)).get(9).getArtist());

        // The grid's span count is saved so the second toggle can be checked to restore it.
        GridLayoutManager layout = (GridLayoutManager) list(songs).getLayoutManager();
        int spans = layout.getSpanCount();
        shadowOf(main).clickMenuItem(R.id.action_view);
        // The list view uses one span. Toggling again must bring back the saved grid span count.
        assertEquals(1, layout.getSpanCount());
        shadowOf(main).clickMenuItem(R.id.action_view);
        assertEquals(spans, layout.getSpanCount());

        // The edit item starts multi-select. After select all, the action mode bar is expected to
        // end with the count 10.
        shadowOf(main).clickMenuItem(R.id.action_edit);
        shadowOf(Looper.getMainLooper()).idle();
        View selectAll = main.getWindow().getDecorView().findViewById(R.id.action_select_all);
        selectAll.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View bar = main.getWindow().getDecorView().findViewById(androidx.appcompat.R.id.action_mode_bar);
        assertTrue(texts(bar), texts(bar).endsWith("|10|"));
        // While in selection mode, the more item is found in the window's decor view, and its
        // sheet offers the actions for the selected songs.
        main.getWindow().getDecorView().findViewById(R.id.action_custom_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String actions = BrowseStand.dialogTexts(ShadowDialog.getLatestDialog());
        assertTrue(actions, actions.contains(main.getString(R.string.playing_now)) && actions.contains(main.getString(R.string.add_to_playlist)));
        ShadowDialog.getLatestDialog().dismiss();
        // The toolbar stays hidden while selecting. Back ends selection mode and shows it again.
        assertEquals(View.GONE, main.getToolbar().getVisibility());
        main.onBackPressed();
        assertEquals(View.VISIBLE, main.getToolbar().getVisibility());
    }

    @Test
    public void theScreenTurnsWhileTheMoreSheetIsOpen() {
        MainNavigationDrawerActivity main = mStand.login();
        tapSlideMenu(main, R.id.slide_menu_songs);
        awaitRows(awaitPage(main, SongsFragment.class), 10);
        shadowOf(main).clickMenuItem(R.id.action_custom_more);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // a rotation: the manifest handles no configuration change, so the screen and its sheet are made anew
        main.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The new activity is the resumed MainNavigationDrawerActivity known to the lifecycle
        // monitor. get() throws if none resumed.
        MainNavigationDrawerActivity turned = (MainNavigationDrawerActivity) ActivityLifecycleMonitorRegistry.getInstance()
                .getActivitiesInStage(Stage.RESUMED).stream().filter(a -> a instanceof MainNavigationDrawerActivity).findFirst().get();
        assertTrue(turned != main);
        assertFalse(turned.isFinishing());
        // After recreation, the main container must again hold a visible page.
        assertNotNull(turned.getVisibleFragmentFromMainContainer());
    }

    @Test
    public void aSongsDetailPageShowsItsTagsAndSavesItsRating() throws Exception {
        MainNavigationDrawerActivity main = mStand.login();
        tapSlideMenu(main, R.id.slide_menu_songs);
        SongsFragment songs = awaitPage(main, SongsFragment.class);
        // Row 0 is Blue Hour under the default sort. Its song ID is kept for the server check at
        // the end.
        QCL_AudioEntry blueHour = awaitRows(songs, 10).get(0);
        // With the flag set to true, tapping the song row leads to its detail page instead of
        // playing it.
        tapRow(songs, 0, true);
        DetailFragment detail = awaitPage(main, DetailFragment.class);
        String shown = texts(detail.getView());
        // Each tag is a label and a value joined the same way texts joins them. The path is the
        // file's place in the music folder.
        for (String tag : new String[] {"Title|Blue Hour|", "Artist|Mira Sol|", "Album|Quiet Rooms|", "Year|2008|", "Genre|Jazz|",
                "Track|1|", "File type|wav|", "Duration|00:03|", "Path|/Mira Sol/Quiet Rooms/01 Blue Hour.wav|"}) {
            assertTrue(shown, shown.contains(tag));
        }

        // This opens the rating dialog. A rating of 4 is then set and confirmed with the positive
        // button.
        detail.getView().findViewById(R.id.rating_layout).performClick();
        Dialog rating = ShadowDialog.getLatestDialog();
        ((RatingBar) rating.findViewById(R.id.dialog_ratingbar)).setRating(4);
        ((AlertDialog) rating).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.onBackPressed();
        // Back from the detail page must return to the same songs fragment instance.
        assertSame(songs, awaitPage(main, SongsFragment.class));
        // The saved rating is read back from the server's song info JSON. Any failed request
        // yields an empty string, so await simply polls again.
        await("the rating on the server", () -> songInfo(blueHour.getSongID()).contains("\"rating\":\"4\""));
    }

    /** The stand-in's answer about the song, asked in the app's session. */
    private static String songInfo(String id) {
        try {
            // The port and the sid both come from the app's current session, so the request is
            // made as the logged-in user.
            String base = "http://127.0.0.1:" + CommonResource.getSessionInfo().getServer().getPort();
            HttpURLConnection c = (HttpURLConnection) new URL(base + "/musicstation/api/songs_info?sid="
                    + CommonResource.getSessionInfo().getSid() + "&ids=" + id).openConnection();
            // The \A delimiter makes Scanner return the whole response body as a single token.
            try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                return s.next();
            }
        } catch (java.io.IOException e) {
            // Any IOException, including an error status that getInputStream turns into one,
            // counts as "not yet" for the polling caller.
            return "";
        }
    }

    @Test
    public void theSlideMenuReachesEveryPageAndToolAndBackFollowsThePages() {
        MainNavigationDrawerActivity main = mStand.login();
        awaitPage(main, SpotlightFragment.class);
        // Each pair holds a slide-menu label and the page class that label must show.
        Object[][] pages = {
                {R.string.str_home, SpotlightFragment.class}, {R.string.folders, FolderListGridFragment.class},
                {R.string.str_now_playing, NowPlayingFragment.class}, {R.string.str_my_favorite, MyFavoriteFragment.class},
                {R.string.str_recently_added, RecentlyAddedFragment.class}, {R.string.frequentely_play, FrequentelyPlayFragment.class},
                {R.string.qsync, QsyncFragment.class}, {R.string.private_collection, PrivateCollectionFragment.class},
                {R.string.trash_can, TrashCanFragment.class}, {R.string.playlist, MainNavigationDrawerActivity.PlaylistPageFragment.class},
                {R.string.smart_playlist, MainNavigationDrawerActivity.SmartPlaylistPageFragment.class}};
        for (Object[] page : pages) {
            tapSlideMenu(main, main.getString((Integer) page[0]));
            awaitPage(main, (Class<? extends Fragment>) page[1]);
            // The drawer must close after each choice.
            assertFalse(main.isDrawersOpen());
        }
        Object[][] tools = {{R.string.qbu_download_folder, DownloadFolderManagerActivity.class},
                {R.string.str_settings, SettingsActivity.class}, {R.string.qbu_about, AboutQmusicWithCommActivity.class}};
        for (Object[] tool : tools) {
            // Intents left over from earlier taps are drained, so the next read returns only the
            // one started by this tap.
            while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
                // the screens started before
            }
            tapSlideMenu(main, main.getString((Integer) tool[0]));
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(((Class<?>) tool[1]).getName(), started.getComponent().getClassName());
            // Each tool screen gets the logged-in server as a parcelable "server" extra, and the
            // two are matched by unique ID.
            assertEquals(main.getServer().getUniqueID(), ((com.lanmetro.common.library.datastruct.QCL_Server)
                    started.getParcelableExtra("server")).getUniqueID());
        }

        // back: closes the open slide menu, then leaves a detail page, then the screen
        tapSlideMenu(main, R.id.slide_menu_genres);
        GenreFragment genres = awaitPage(main, GenreFragment.class);
        awaitRows(genres, 4);
        tapRow(genres, 0, false);
        awaitPage(main, GenreSpecificDetailFragment.class);
        androidx.drawerlayout.widget.DrawerLayout drawer = main.findViewById(com.lanmetro.base.ui.R.id.qbu_drawer_layout);
        // The drawer is opened without animation so its state holds at once.
        drawer.openDrawer(androidx.core.view.GravityCompat.START, false);
        assertTrue(main.isDrawersOpen());
        // The first back only closes the drawer. The genre detail page stays on top.
        main.onBackPressed();
        BrowseStand.settleDrawer(main);
        assertFalse(main.isDrawersOpen());
        assertTrue(main.getVisibleFragmentFromMainContainer() instanceof GenreSpecificDetailFragment);
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The second back pops the detail page and shows the same genre list instance again.
        assertSame(genres, main.getVisibleFragmentFromMainContainer());
        assertTrue(genres.isVisible());
        // a page chosen in the menu over a detail page drops the detail pages
        tapRow(genres, 0, false);
        awaitPage(main, GenreSpecificDetailFragment.class);
        tapSlideMenu(main, R.id.slide_menu_songs);
        awaitPage(main, SongsFragment.class);
        // Picking a menu page over a detail page leaves an empty back stack, so the next back
        // finishes the activity.
        assertEquals(0, main.getBackStackEntryCountFromMainContainer());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
