/*
 * Checks the downloaded-files manager end to end. Each test first downloads the album through
 * DownloadJobsTest.downloadAlbum and waits until its files are on disk. It then opens
 * DownloadFolderManagerActivity through the stand rule and works it through small helpers: tab
 * selects a tab by its text, shown finds the list of the pager's current page, row picks a visible
 * row by its text, and find walks the view tree for a shown view of a class. Results are checked
 * on screen, in the player's queue, in the downloaded-audio database or in the files left on disk.
 * TransferHost is installed before each test and removed after it.
 */
package com.zendavel.qmusic.downloadfoldermanager;

import static com.zendavel.qmusic.main.BrowseStand.await;
import static com.zendavel.qmusic.main.BrowseStand.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue.MusicSortingType;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue.SortingDirection;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.audioplayer.PlayerHost;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.home.AlbumFragment;
import com.zendavel.qmusic.home.AlbumSpecificDetailFragment;
import com.zendavel.qmusic.main.BrowseStand;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;
import com.zendavel.qmusic.playlist.PageSteps;
import com.zendavel.qmusic.transferstatus.DownloadJobsTest;
import com.zendavel.qmusic.transferstatus.TransferHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
 * The downloaded-files manager over an album downloaded from the stand-in server: its song tab,
 * playing a song with the server gone, a local playlist made from its dialog, and its search with
 * the recent queries.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerHost.Audio.class)
public class DownloadFolderJobsTest {

    @Rule
    public BrowseStand mStand = new BrowseStand();

    @Before
    public void setUp() throws Exception {
        // Installed per test and removed in tearDown, so no test starts with another's transfer
        // state.
        TransferHost.install();
    }

    @After
    public void tearDown() throws Exception {
        TransferHost.uninstall();
    }

    @Test
    public void listsAndPlaysTheDownloadedSongsOfflineAndMakesALocalPlaylist() {
        DownloadJobsTest.downloadAlbum(mStand);
        // The download finishes after downloadAlbum returns, so the file count is awaited rather
        // than asserted.
        await("the album on disk", () -> DownloadJobsTest.downloaded().size() == 3);
        // The server is stopped before the folder opens, so the list and the playback below can
        // only come from the files on disk.
        mStand.stopServer();
        DownloadFolderManagerActivity folder = mStand.open(DownloadFolderManagerActivity.class,
                new Intent(BrowseStand.app(), DownloadFolderManagerActivity.class));

        tab(folder, "Songs");
        // shown(folder) is called again on each check because the pager's page and its rows may
        // only exist after some idling.
        await("the three songs", () -> texts(shown(folder)).contains("Low Tide") && texts(shown(folder)).contains("Rust and Salt")
                && texts(shown(folder)).contains("Lighthouse"));
        row(shown(folder), "Lighthouse").performClick();
        // isLocalFile tells a song played from disk from one streamed from the server.
        await("it playing from the folder", () -> {
            QCL_AudioEntry playing = AudioPlayerManager.getInstance().getCurrentPlaybackFile();
            return playing != null && playing.isLocalFile() && "Lighthouse".equals(playing.getTitle());
        });

        tab(folder, "Local playlist");
        await("the create row", () -> row(shown(folder), "Create a local playlist") != null);
        row(shown(folder), "Create a local playlist").performClick();
        // The click posts the creation of the dialog; idling lets it show before getLatestDialog
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText("Road trip");
        // The positive button takes the typed name and creates the playlist.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the playlist row", () -> row(shown(folder), "Road trip") != null);
        // The database is read back with the download path, an empty second argument and title
        // order. Exactly one list with the typed name must exist.
        ArrayList<QCL_AudioEntry> lists = new DownloadedAudioDatabaseManager(BrowseStand.app()).getPlaylistList(
                CommonResource.getDownloadPath(BrowseStand.app()), "", MusicSortingType.TITLE, SortingDirection.ASC);
        assertEquals(1, lists.size());
        assertEquals("Road trip", lists.get(0).getTitle());
    }

    @Test
    public void searchesTheDownloadedSongsAndOffersTheQueryAgain() {
        DownloadFolderManagerActivity folder = openWithTheAlbum();
        shadowOf(folder).clickMenuItem(R.id.action_search);
        // find returns only shown views, so the menu click has to be idled before the SearchView
        // is looked for; setQuery with true also submits the query.
        shadowOf(Looper.getMainLooper()).idle();
        ((SearchView) find(folder.getWindow().getDecorView(), SearchView.class)).setQuery("light", true);
        // "light": the song Lighthouse and the album Harbor Lights
        await("the results", () -> screen(folder).contains("Songs(1)") && screen(folder).contains("Album(1)")
                && screen(folder).contains("Artist(0)"));

        // Back closes the search page. Opening search again must offer the last query, which
        // texts() shows with a trailing "|".
        folder.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(folder).clickMenuItem(R.id.action_search);
        await("the recent query", () -> screen(folder).contains("light|"));
    }

    @Test
    public void deletesASongFromItsTabAndItsFileFromTheFolder() {
        DownloadFolderManagerActivity folder = openWithTheAlbum();
        tab(folder, "Songs");
        await("the song", () -> row(shown(folder), "Low Tide") != null);
        // A long click starts multi-select; PageSteps.sheet then picks the delete entry from its
        // action sheet.
        row(shown(folder), "Low Tide").performLongClick();
        PageSteps.sheet(folder, R.string.delete);
        // The confirm dialog names the file on disk ("01 Low Tide.wav"), not the song's title.
        assertTrue(BrowseStand.dialogTexts(ShadowDialog.getLatestDialog()).contains("Remove \"01 Low Tide.wav\"?"));
        PageSteps.ok();
        // Two of the three files remain, and the removed one is no longer among them.
        await("its file gone", () -> DownloadJobsTest.downloaded().size() == 2 && !DownloadJobsTest.downloaded().contains("01 Low Tide.wav"));
    }

    @Test
    public void anAlbumOnAnArtistsPageTakesOnlyThatArtistsSongs() throws Exception {
        // The Copper Waves have a "Harbor Lights" too, of one song, downloaded beside the other
        File tides = new File(mStand.mMusic, "The Copper Tides/Harbor Lights/01 Low Tide.wav");
        File waves = new File(mStand.mMusic, "The Copper Waves/Harbor Lights/01 Mid Tide.wav");
        waves.getParentFile().mkdirs();
        // ISO_8859_1 maps each byte to one char and back unchanged, so only the matched texts are
        // rewritten. Both replacements keep the same length (16 and 8 chars), so every other byte
        // stays at its offset.
        String wav = new String(Files.readAllBytes(tides.toPath()), StandardCharsets.ISO_8859_1);
        Files.write(waves.toPath(), wav.replace("The Copper Tides", "The Copper Waves").replace("Low Tide", "Mid Tide")
                .getBytes(StandardCharsets.ISO_8859_1));
        // The first album is downloaded; back then returns to the album list, where the tapped row
        // opens the other artist's Harbor Lights.
        MainNavigationDrawerActivity main = DownloadJobsTest.downloadAlbum(mStand);
        main.onBackPressed();
        PageSteps.idle();
        BrowseStand.tapRow(BrowseStand.awaitPage(main, AlbumFragment.class), 1, false);
        BrowseStand.awaitRows(BrowseStand.awaitPage(main, AlbumSpecificDetailFragment.class), 1);
        shadowOf(main).clickMenuItem(R.id.action_download);
        // The first album's three files plus the other artist's one song make four.
        await("both albums on disk", () -> DownloadJobsTest.downloaded().size() == 4);

        DownloadFolderManagerActivity folder = mStand.open(DownloadFolderManagerActivity.class,
                new Intent(BrowseStand.app(), DownloadFolderManagerActivity.class));
        tab(folder, "Artist");
        await("the artist", () -> row(shown(folder), "The Copper Tides") != null);
        row(shown(folder), "The Copper Tides").performClick();
        PageSteps.idle();
        // The artist's page is the fragment now in the main container, and its album list lives
        // there rather than in the tab pager.
        RecyclerView albums = folder.getVisibleFragmentFromMainContainer().getView().findViewById(R.id.folderview_media_list);
        await("the album", () -> row(albums, "Harbor Lights") != null);

        // picked in multi-select and added to now playing: the artist's three songs
        row(albums, "Harbor Lights").performLongClick();
        PageSteps.sheet(folder, R.string.add_to_now_playing_list);
        // Three, not four: the other artist's Harbor Lights shares the album name but must not add
        // its song.
        await("the artist's songs queued", () -> AudioPlayerManager.getInstance().getNowPlayingList().size() == 3);
        List<String> queued = BrowseStand.titles(AudioPlayerManager.getInstance().getNowPlayingList());
        // The queue order is not what is checked, so the titles are sorted into natural string
        // order first.
        queued.sort(null);
        assertEquals(Arrays.asList("Lighthouse", "Low Tide", "Rust and Salt"), queued);
        folder.onBackPressed();
        // Back leaves multi-select, so the row's info button opens the album's detail page below.
        PageSteps.idle();

        // deleted from its detail page: the other artist's song stays
        row(albums, "Harbor Lights").findViewById(com.lanmetro.base.ui.R.id.qbu_base_item_info).performClick();
        PageSteps.idle();
        PageSteps.tap(folder.getVisibleFragmentFromMainContainer().getView(), folder.getString(R.string.delete));
        PageSteps.ok();
        // The list of files must be exactly the other artist's single song; all of this artist's
        // album is gone.
        await("only the other artist's song left", () -> DownloadJobsTest.downloaded().equals(Arrays.asList("01 Mid Tide.wav")));
    }

    /** The download folder over the album downloaded from the stand-in server. */
    private DownloadFolderManagerActivity openWithTheAlbum() {
        DownloadJobsTest.downloadAlbum(mStand);
        await("the album on disk", () -> DownloadJobsTest.downloaded().size() == 3);
        return mStand.open(DownloadFolderManagerActivity.class, new Intent(BrowseStand.app(), DownloadFolderManagerActivity.class));
    }

    /**
     * Lays the window out before reading, so texts from views added since the last layout are
     * counted.
     */
    private static String screen(DownloadFolderManagerActivity folder) {
        BrowseStand.layoutScreen(folder);
        return texts(folder.getWindow().getDecorView());
    }

    private static void tab(DownloadFolderManagerActivity folder, String name) {
        TabLayout tabs = folder.findViewById(R.id.tabs_type);
        // Every tab whose text matches is selected; the single idle afterwards lets the pager
        // switch pages.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (name.contentEquals(tabs.getTabAt(i).getText())) {
                tabs.getTabAt(i).select();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The file list of the page shown. */
    private static RecyclerView shown(DownloadFolderManagerActivity folder) {
        BrowseStand.layoutScreen(folder);
        ViewPager pager = folder.findViewById(R.id.viewpager_content);
        // Asks the adapter for the fragment at the current position. Its view stays null until the
        // fragment is created, and null is then returned for the list.
        View page = ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
        return page == null ? null : page.findViewById(R.id.folderview_media_list);
    }

    /** The row of the list showing the text, or null. */
    private static View row(RecyclerView list, String text) {
        // Only the list's attached children are searched: rows scrolled out of view are not found.
        // A null list gives null.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The first shown view of the class under the view. */
    private static View find(View v, Class<?> cls) {
        // A view that is not shown ends the search of its whole subtree.
        if (!v.isShown()) {
            return null;
        }
        if (cls.isInstance(v)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), cls);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
