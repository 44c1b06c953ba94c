/*
 * Drives the library screens from a login and checks each job through the rows the pages list
 * afterwards. The helpers at the bottom carry the waits: songs opens the Songs page and waits for
 * its rows, and awaitTitles polls a page until its visible titles equal an expected list, an empty
 * expectation meaning the page shows no rows. Row positions passed to select and tapRow follow the
 * Songs order, which is the alphabetical order of SONGS, so row 1 is Brushes and row 4 is
 * Lighthouse.
 */
package com.zendavel.qmusic.playlist;

import static com.zendavel.qmusic.main.BrowseStand.await;
import static com.zendavel.qmusic.main.BrowseStand.awaitPage;
import static com.zendavel.qmusic.main.BrowseStand.awaitRows;
import static com.zendavel.qmusic.main.BrowseStand.rows;
import static com.zendavel.qmusic.main.BrowseStand.tapRow;
import static com.zendavel.qmusic.main.BrowseStand.tapSlideMenu;
import static com.zendavel.qmusic.main.BrowseStand.titles;
import static com.zendavel.qmusic.playlist.PageSteps.enter;
import static com.zendavel.qmusic.playlist.PageSteps.idle;
import static com.zendavel.qmusic.playlist.PageSteps.ok;
import static com.zendavel.qmusic.playlist.PageSteps.select;
import static com.zendavel.qmusic.playlist.PageSteps.sheet;
import static com.zendavel.qmusic.playlist.PageSteps.tap;
import static org.junit.Assert.assertEquals;

import android.widget.RatingBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.PlayerHost;
import com.zendavel.qmusic.detailinfo.DetailFragment;
import com.zendavel.qmusic.frequentelyplay.FrequentelyPlayFragment;
import com.zendavel.qmusic.home.SongsFragment;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;
import com.zendavel.qmusic.myfavorite.MyFavoriteFragment;
import com.zendavel.qmusic.privatecollection.PrivateCollectionFragment;
import com.zendavel.qmusic.qsync.QsyncFragment;
import com.zendavel.qmusic.recentlyadded.RecentlyAddedFragment;
import com.zendavel.qmusic.trashcan.TrashCanFragment;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The song jobs of library management, each from a login to the stand-in server: a rating that
 * makes a favourite, a tag edit, the trash can, the private collection and the recently added,
 * frequently played and Qsync lists. Each change shows in the next listing the server gives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerHost.Audio.class)
public class LibraryJobsTest {

    @Rule
    public com.zendavel.qmusic.main.BrowseStand mStand = new com.zendavel.qmusic.main.BrowseStand();

    /**
     * The library's ten titles in the order the Songs page lists them; the private collection test
     * compares against it once everything is back in place.
     */
    private static final List<String> SONGS = Arrays.asList("Blue Hour", "Brushes", "Coffee Steam", "First Light",
            "Lighthouse", "Low Tide", "Neon Exit", "Open Window", "Rust and Salt", "Tail Lights");

    @Test
    public void aRatedSongIsAFavouriteUntilTakenOut() {
        MainNavigationDrawerActivity main = mStand.login();
        // Row 0 is Blue Hour, the first title in the Songs order.
        tapRow(songs(main), 0, true);
        awaitPage(main, DetailFragment.class).getView().findViewById(R.id.rating_layout).performClick();
        // Lets the main looper run so the rating dialog exists before ShadowDialog reads the
        // latest one.
        idle();
        ((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ratingbar)).setRating(4);
        // Confirms the rating of 4, after which My Favorite must list the song.
        ok();
        // Leaves the info page before the slide menu is used.
        main.onBackPressed();
        tapSlideMenu(main, main.getString(R.string.str_my_favorite));
        MyFavoriteFragment favorites = awaitPage(main, MyFavoriteFragment.class);
        assertEquals("Blue Hour", awaitRows(favorites, 1).get(0).getTitle());

        tapRow(favorites, 0, true);
        tap(awaitPage(main, DetailFragment.class).getView(), main.getString(R.string.str_remove_from_my_favorite));
        // No titles expected: the page must end up with no visible rows.
        awaitTitles(awaitPage(main, MyFavoriteFragment.class));
    }

    @Test
    public void aSongsTitleIsEditedOnItsInfoPage() {
        MainNavigationDrawerActivity main = mStand.login();
        tapRow(songs(main), 0, true);
        awaitPage(main, DetailFragment.class).getView().findViewById(R.id.title_layout).performClick();
        idle();
        // Types the new title into the dialog opened above; the renamed song still sorts first.
        enter("Blue Hour (Live)");
        main.onBackPressed();
        awaitTitles(awaitPage(main, SongsFragment.class), "Blue Hour (Live)", "Brushes", "Coffee Steam", "First Light",
                "Lighthouse", "Low Tide", "Neon Exit", "Open Window", "Rust and Salt", "Tail Lights");
    }

    @Test
    public void deletedSongsAreRecoveredOrDeletedForGoodInTheTrashCan() {
        MainNavigationDrawerActivity main = mStand.login();
        SongsFragment songs = songs(main);
        // Rows 1 and 3 are Brushes and First Light, so those two leave the list.
        select(main, songs, 1, 3);
        sheet(main, R.string.delete);
        ok();
        awaitTitles(songs, "Blue Hour", "Coffee Steam", "Lighthouse", "Low Tide", "Neon Exit", "Open Window",
                "Rust and Salt", "Tail Lights");

        tapSlideMenu(main, main.getString(R.string.trash_can));
        TrashCanFragment trash = awaitPage(main, TrashCanFragment.class);
        awaitTitles(trash, "Brushes", "First Light");
        // The trash lists alphabetically too, so row 0 is Brushes, which is recovered; First Light
        // is then deleted for good.
        select(main, trash, 0);
        sheet(main, R.string.recover);
        awaitTitles(trash, "First Light");
        select(main, trash, 0);
        sheet(main, R.string.delete);
        ok();
        awaitTitles(trash);

        // Brushes is back and First Light stays gone.
        awaitTitles(songs(main), "Blue Hour", "Brushes", "Coffee Steam", "Lighthouse", "Low Tide", "Neon Exit",
                "Open Window", "Rust and Salt", "Tail Lights");
    }

    @Test
    public void aSongMovesToThePrivateCollectionAndBack() {
        MainNavigationDrawerActivity main = mStand.login();
        SongsFragment songs = songs(main);
        // Row 4 is Lighthouse.
        select(main, songs, 4);
        sheet(main, R.string.move_to_private_collection);
        awaitTitles(songs, "Blue Hour", "Brushes", "Coffee Steam", "First Light", "Low Tide", "Neon Exit", "Open Window",
                "Rust and Salt", "Tail Lights");

        tapSlideMenu(main, main.getString(R.string.private_collection));
        PrivateCollectionFragment collection = awaitPage(main, PrivateCollectionFragment.class);
        awaitTitles(collection, "Lighthouse");
        select(main, collection, 0);
        sheet(main, R.string.move_to_public_area);
        awaitTitles(collection);
        // All ten titles again once the song is moved back.
        awaitTitles(songs(main), SONGS.toArray(new String[0]));
    }

    @Test
    public void theListsShowNewSongsPlayedSongsAndQsync() {
        MainNavigationDrawerActivity main = mStand.login();
        tapSlideMenu(main, main.getString(R.string.str_recently_added));
        // Recently added must list all ten songs.
        assertEquals(10, awaitRows(awaitPage(main, RecentlyAddedFragment.class), 10).size());
        // a song played (streamed from the server) counts for the frequently played list
        PlayerHost.install();
        // Row 5 is Low Tide, the title the next wait expects to play.
        tapRow(songs(main), 5, false);
        com.zendavel.qmusic.audioplayer.PlayerStand.awaitPlaying("Low Tide");
        tapSlideMenu(main, main.getString(R.string.frequentely_play));
        awaitTitles(awaitPage(main, FrequentelyPlayFragment.class), "Low Tide");
        tapSlideMenu(main, main.getString(R.string.qsync));
        // Sketch in D is not among the ten library songs; it shows only on the Qsync page.
        awaitTitles(awaitPage(main, QsyncFragment.class), "Sketch in D");
    }

    /** The Songs page, once it lists the library. */
    private static SongsFragment songs(MainNavigationDrawerActivity main) {
        tapSlideMenu(main, R.id.slide_menu_songs);
        SongsFragment songs = awaitPage(main, SongsFragment.class);
        // A shown page may still be loading with no rows, so row positions are used only after at
        // least one row appears.
        await("the songs", () -> !rows(list(songs)).isEmpty());
        return songs;
    }

    /** Waits until the page lists the titles (an empty list shows its note instead of rows). */
    static void awaitTitles(Fragment page, String... titles) {
        List<String> want = Arrays.asList(titles);
        try {
            // Polls until the visible titles equal the wanted list, in order.
            await(want + " on " + page.getClass().getSimpleName(), () -> shown(page).equals(want));
        } catch (AssertionError e) {
            // If the wait runs out, compares once more with assertEquals so the failure shows the
            // wanted and the shown lists instead of only the wait's message.
            assertEquals(want, shown(page));
        }
    }

    private static List<String> shown(Fragment page) {
        RecyclerView list = list(page);
        // A hidden list counts as no titles, so a page showing its empty note matches an empty
        // wanted list.
        return list.isShown() ? titles(rows(list)) : java.util.Collections.emptyList();
    }

    static RecyclerView list(Fragment page) {
        // Needs the page's view to exist; the pages here are read through the same recycler id.
        return page.getView().findViewById(R.id.qbu_flgv_recyclerview);
    }
}
