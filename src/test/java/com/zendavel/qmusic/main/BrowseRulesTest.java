/*
 * Each test checks one rule the browsing journeys rely on, starting from a login through the
 * BrowseStand rule: paged fetching, the notice for a server that stops answering, hiding of the
 * lower page and its menu, and the arguments of the search pages. State is changed right before
 * the step under test, by setting a private page size, stopping the server or opening a page on
 * top. The result is then awaited through the same helpers the journeys use.
 */
package com.zendavel.qmusic.main;

import static com.zendavel.qmusic.main.BrowseStand.await;
import static com.zendavel.qmusic.main.BrowseStand.awaitPage;
import static com.zendavel.qmusic.main.BrowseStand.awaitRows;
import static com.zendavel.qmusic.main.BrowseStand.tapSlideMenu;
import static com.zendavel.qmusic.main.BrowseStand.texts;
import static com.zendavel.qmusic.main.BrowseStand.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.PlayerHost;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.CommonListGridFragment;
import com.zendavel.qmusic.home.AlbumFragment;
import com.zendavel.qmusic.home.AlbumSpecificDetailFragment;
import com.zendavel.qmusic.home.GenreFragment;
import com.zendavel.qmusic.home.SongsFragment;
import com.zendavel.qmusic.home.SpotlightFragment;
import com.zendavel.qmusic.search.AdvancedTextSearchFragment;
import com.zendavel.qmusic.search.SearchFragment;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The rules the browsing jobs rest on: lists are fetched page by page as they are scrolled, a
 * list the NAS does not answer shows its notice, a page opened on top hides the one below with
 * its menu, and the host's search items open the search pages told where they came from.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerHost.Audio.class)
public class BrowseRulesTest {

    @Rule
    public BrowseStand mStand = new BrowseStand();

    @Test
    public void listsAreFetchedPageByPageAsTheyAreScrolled() throws Exception {
        MainNavigationDrawerActivity main = mStand.login();
        SongsFragment songs = new SongsFragment();
        // The private mPageSize is set to 4 by reflection, so the ten songs must arrive as three
        // fetches of 4, 4 and 2.
        java.lang.reflect.Field pageSize = CommonListGridFragment.class.getDeclaredField("mPageSize");
        pageSize.setAccessible(true);
        pageSize.set(songs, 4);
        // The prepared fragment is placed in the menu's cache before the tap, so the menu shows
        // this instance instead of building its own. The equality check below confirms this.
        main.mChildFragmentMap.put(MainNavigationDrawerActivity.MENU_SONGS, songs);
        tapSlideMenu(main, R.id.slide_menu_songs);
        assertEquals(songs, awaitPage(main, SongsFragment.class));
        // each page is asked for when the rows near the end of the last one are shown
        assertEquals(Arrays.asList("Blue Hour", "Brushes", "Coffee Steam", "First Light", "Lighthouse", "Low Tide", "Neon Exit",
                "Open Window", "Rust and Salt", "Tail Lights"), titles(awaitRows(songs, 10)));
    }

    @Test
    public void aListTheNasDoesNotAnswerShowsItsNotice() {
        MainNavigationDrawerActivity main = mStand.login();
        awaitPage(main, SpotlightFragment.class);
        // The server is stopped only after Home has loaded, so the failure hits the genre list's
        // fetch.
        mStand.stopServer();
        tapSlideMenu(main, R.id.slide_menu_genres);
        GenreFragment genres = awaitPage(main, GenreFragment.class);
        View notice = genres.getView().findViewById(R.id.NoSuchTypeFileNoticeLayout);
        await("the notice", () -> notice.getVisibility() == View.VISIBLE);
        // The notice's only text is the no-files message.
        assertEquals(main.getString(R.string.no_files_in_this_folder) + "|", texts(notice));
        // The list layout is made invisible rather than gone while the notice shows.
        assertEquals(View.INVISIBLE, genres.getView().findViewById(R.id.MediaCenterListLayout).getVisibility());
    }

    @Test
    public void aPageOpenedOnTopHidesThePageBelowAndItsMenu() {
        MainNavigationDrawerActivity main = mStand.login();
        tapSlideMenu(main, R.id.slide_menu_albums);
        AlbumFragment albums = awaitPage(main, AlbumFragment.class);
        awaitRows(albums, 4);
        // Row 2 is Night Drive, whose two songs are checked next.
        BrowseStand.tapRow(albums, 2, false);
        AlbumSpecificDetailFragment album = awaitPage(main, AlbumSpecificDetailFragment.class);
        assertEquals(Arrays.asList("Neon Exit", "Tail Lights"), titles(awaitRows(album, 2)));
        assertTrue(albums.isHidden());
        // Exactly one visible more item means the hidden album list's item is not shown alongside
        // the detail page's item.
        Menu menu = shadowOf(main).getOptionsMenu();
        int more = 0;
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            more += item.getItemId() == R.id.action_custom_more && item.isVisible() ? 1 : 0;
        }
        assertEquals(1, more);
    }

    @Test
    public void theHostsSearchItemsOpenTheSearchPagesToldWhereTheyCameFrom() {
        MainNavigationDrawerActivity main = mStand.login();
        tapSlideMenu(main, R.id.slide_menu_songs);
        awaitPage(main, SongsFragment.class);
        shadowOf(main).clickMenuItem(R.id.action_advance_text_search);
        AdvancedTextSearchFragment textSearch = awaitPage(main, AdvancedTextSearchFragment.class);
        // The text search page must receive FragmentCase.HOME_SONGS under PREVIOUS_FRAGMENT_CASE
        // as the page it was opened from.
        assertEquals(CommonDefineValue.FragmentCase.HOME_SONGS, textSearch.getArguments().getSerializable(SearchFragment.PREVIOUS_FRAGMENT_CASE));
        // Back returns to the songs page, so the plain search item is opened from the same place.
        main.onBackPressed();
        awaitPage(main, SongsFragment.class);
        shadowOf(main).clickMenuItem(R.id.action_search);
        SearchFragment search = awaitPage(main, SearchFragment.class);
        assertEquals(CommonDefineValue.FragmentCase.HOME_SONGS, search.getArguments().getSerializable(SearchFragment.PREVIOUS_FRAGMENT_CASE));
    }
}
