/*
 * Runs searches from the playlist and songs pages of a logged-in MainNavigationDrawerActivity,
 * then checks the titles listed, a toast, or the history a dialog or page shows afterwards. Editor
 * actions are fired straight on the keyword EditText, and spinners are set by position. PageSteps
 * drives the menus, dialogs and taps, and LibraryJobsTest.awaitTitles waits for the result list to
 * hold the expected titles.
 */
package com.zendavel.qmusic.playlist;

import static com.zendavel.qmusic.main.BrowseStand.awaitPage;
import static com.zendavel.qmusic.main.BrowseStand.tapSlideMenu;
import static com.zendavel.qmusic.playlist.LibraryJobsTest.awaitTitles;
import static com.zendavel.qmusic.playlist.PageSteps.enter;
import static com.zendavel.qmusic.playlist.PageSteps.first;
import static com.zendavel.qmusic.playlist.PageSteps.idle;
import static com.zendavel.qmusic.playlist.PageSteps.menu;
import static com.zendavel.qmusic.playlist.PageSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.PlayerHost;
import com.zendavel.qmusic.main.BrowseStand;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity.PlaylistPageFragment;
import com.zendavel.qmusic.search.AdvancedSearchFragment;
import com.zendavel.qmusic.search.AdvancedSearchResultFragment;
import com.zendavel.qmusic.search.AdvancedTextSearchFragment;
import com.zendavel.qmusic.search.AdvancedTextSearchMoreFragment;
import com.zendavel.qmusic.search.AdvancedTextSearchResultFragment;
import com.zendavel.qmusic.search.SearchFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The search jobs, each answered by the stand-in server from its library: the keyword search in a
 * scope (an empty keyword is refused), the advanced search by rules with its history, and the
 * text search with its "more" page and history.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerHost.Audio.class)
public class SearchJobsTest {

    /**
     * A new BrowseStand is made for each test method, as JUnit builds a new instance of the class
     * for each one.
     */
    @Rule
    public BrowseStand mStand = new BrowseStand();

    @Test
    public void aKeywordIsSearchedInTheChosenScope() {
        MainNavigationDrawerActivity main = mStand.login();
        tapSlideMenu(main, main.getString(R.string.playlist));
        awaitPage(main, PlaylistPageFragment.class);
        menu(main, R.id.action_search);
        SearchFragment search = awaitPage(main, SearchFragment.class);
        EditText keyword = search.getView().findViewById(R.id.editText_Keyword);
        // The keyword is still empty here. idle() runs the posted work so that the refusal toast
        // exists before it is read.
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        assertEquals(main.getString(R.string.please_enter_a_keyword_for_searching), ShadowToast.getTextOfLatestToast());

        keyword.setText("tide");
        this.<Spinner>view(search.getView(), R.id.search_spinner).setSelection(2); // artist
        // idle() after each setSelection lets posted selection callbacks run, so the next search
        // uses the new scope.
        idle();
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // "tide" in the artist scope should give three songs. The song-name scope below narrows
        // this to the one title that contains the word.
        awaitTitles(search, "Lighthouse", "Low Tide", "Rust and Salt");
        this.<Spinner>view(search.getView(), R.id.search_spinner).setSelection(3); // song name
        idle();
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        awaitTitles(search, "Low Tide");
    }

    @Test
    public void theKeyboardsDoneKeyDoesNotSearch() {
        MainNavigationDrawerActivity main = mStand.login();
        tapSlideMenu(main, main.getString(R.string.playlist));
        awaitPage(main, PlaylistPageFragment.class);
        menu(main, R.id.action_search);
        SearchFragment search = awaitPage(main, SearchFragment.class);
        EditText keyword = search.getView().findViewById(R.id.editText_Keyword);
        keyword.setText("tide");
        // IME_ACTION_DONE is sent with text present, to show that this action leaves the keyword
        // alone.
        keyword.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        // only the search action (or Enter) searches: the keyword stays as typed and editable
        assertTrue(keyword.isEnabled());
        assertEquals("tide", keyword.getText().toString());
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The unchanged keyword, sent with the search action, gives the three titles the test
        // expects.
        awaitTitles(search, "Lighthouse", "Low Tide", "Rust and Salt");
    }

    @Test
    public void theAdvancedSearchMeetsItsRulesAndKeepsTheirHistory() {
        MainNavigationDrawerActivity main = mStand.login();
        tapSlideMenu(main, R.id.slide_menu_songs);
        menu(main, R.id.action_advance_search);
        AdvancedSearchFragment form = awaitPage(main, AdvancedSearchFragment.class);
        form.getView().findViewById(R.id.layout_songs_filter_artist).performClick();
        idle();
        // The artist row's dialog takes "tides", and action_do_search runs the rule.
        enter("tides");
        menu(main, R.id.action_do_search);
        awaitTitles(awaitPage(main, AdvancedSearchResultFragment.class), "Lighthouse", "Low Tide", "Rust and Salt");

        main.onBackPressed();
        // Back on the form, reopening the same rule's dialog should offer the value used before.
        awaitPage(main, AdvancedSearchFragment.class).getView().findViewById(R.id.layout_songs_filter_artist).performClick();
        idle();
        // tv_history_1 must hold the last value entered and be visible.
        TextView history = ShadowDialog.getLatestDialog().findViewById(R.id.tv_history_1);
        assertEquals("tides", history.getText().toString());
        assertEquals(View.VISIBLE, history.getVisibility());
    }

    @Test
    public void theTextSearchFindsSongsAlbumsAndArtistsWithMorePagesAndHistory() {
        MainNavigationDrawerActivity main = mStand.login();
        tapSlideMenu(main, R.id.slide_menu_songs);
        menu(main, R.id.action_advance_text_search);
        awaitPage(main, AdvancedTextSearchFragment.class);
        ((SearchView) first(main.getWindow().getDecorView(), SearchView.class)).setQuery("light", true);
        AdvancedTextSearchResultFragment result = awaitPage(main, AdvancedTextSearchResultFragment.class);
        // One query fills songs, albums and artists sections. Tapping the section titled str_songs
        // opens the "more" page with songs only, three of the four titles.
        awaitTitles(result, "First Light", "Lighthouse", "Tail Lights", "Harbor Lights");

        tap(result.getView(), main.getString(R.string.str_songs));
        awaitTitles(awaitPage(main, AdvancedTextSearchMoreFragment.class), "First Light", "Lighthouse", "Tail Lights");
        main.onBackPressed();
        // Two back presses return past the result page to the start page, which must list "light"
        // in its history.
        main.onBackPressed();
        AdvancedTextSearchFragment start = awaitPage(main, AdvancedTextSearchFragment.class);
        assertTrue(BrowseStand.texts(start.getView()).contains("light"));
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(View root, int id) {
        // The unchecked cast lets each caller name the view type; a wrong type fails with
        // ClassCastException where the result is used.
        return (T) root.findViewById(id);
    }
}
