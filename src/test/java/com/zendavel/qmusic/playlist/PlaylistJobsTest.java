/*
 * Drives the playlist pages through a logged-in MainNavigationDrawerActivity that the BrowseStand
 * rule supplies. PageSteps does the menu items, sheet entries, multi-selects and dialog buttons,
 * and BrowseStand helpers wait for each page and its rows. Each test follows one user path and
 * checks the outcome by reading the rows of the page that loads next, so a tap is normally
 * preceded by an awaitPage or awaitRows on the page it acts on. Private helpers tap rows of the
 * add-to-playlist list, set a smart playlist's year rule, and build a drag gesture from raw touch
 * events sent to the window's decor view.
 */
package com.zendavel.qmusic.playlist;

import static com.zendavel.qmusic.main.BrowseStand.await;
import static com.zendavel.qmusic.main.BrowseStand.awaitPage;
import static com.zendavel.qmusic.main.BrowseStand.awaitRows;
import static com.zendavel.qmusic.main.BrowseStand.layoutScreen;
import static com.zendavel.qmusic.main.BrowseStand.rows;
import static com.zendavel.qmusic.main.BrowseStand.tapRow;
import static com.zendavel.qmusic.main.BrowseStand.tapSlideMenu;
import static com.zendavel.qmusic.main.BrowseStand.titles;
import static com.zendavel.qmusic.playlist.PageSteps.enter;
import static com.zendavel.qmusic.playlist.PageSteps.idle;
import static com.zendavel.qmusic.playlist.PageSteps.menu;
import static com.zendavel.qmusic.playlist.PageSteps.ok;
import static com.zendavel.qmusic.playlist.PageSteps.select;
import static com.zendavel.qmusic.playlist.PageSteps.sheet;
import static com.zendavel.qmusic.playlist.PageSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.PlayerHost;
import com.zendavel.qmusic.detailinfo.DetailFragment;
import com.zendavel.qmusic.home.SongsFragment;
import com.zendavel.qmusic.main.BrowseStand;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity.PlaylistPageFragment;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity.SmartPlaylistPageFragment;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The playlist jobs, each from a login to the stand-in server: a playlist made, filled, emptied,
 * renamed and deleted; one made from "Add to playlist" and put in a custom order; a smart playlist
 * made and edited with its rules. Each change shows in the next listing the server gives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerHost.Audio.class)
public class PlaylistJobsTest {

    /**
     * JUnit creates a new test-class instance for each test method, so each test gets its own
     * BrowseStand, and its own login, from this field.
     */
    @Rule
    public BrowseStand mStand = new BrowseStand();

    @Test
    public void aPlaylistIsMadeFilledEmptiedRenamedAndDeleted() {
        MainNavigationDrawerActivity main = mStand.login();
        tapSlideMenu(main, main.getString(R.string.playlist));
        awaitPage(main, PlaylistPageFragment.class);
        menu(main, R.id.action_create_playlist);
        awaitPage(main, NewPlaylistFragment.class).getView().<EditText>findViewById(R.id.et_playlist_name).setText("Road Trip");
        menu(main, R.id.action_save);
        // Exactly one row is expected after the save, and row 0 must carry the name typed into
        // et_playlist_name.
        assertEquals("Road Trip", awaitRows(awaitPage(main, PlaylistPageFragment.class), 1).get(0).getTitle());

        // songs picked on the Songs page go into it through "Add to playlist"
        tapSlideMenu(main, R.id.slide_menu_songs);
        SongsFragment songs = awaitPage(main, SongsFragment.class);
        awaitRows(songs, 10);
        // Enters multi-select through action_edit and checks the songs at positions 2 and 4, which
        // are the two titles expected in the playlist further down.
        select(main, songs, 2, 4);
        sheet(main, R.string.add_to_playlist);
        // Position 0 of the picker is the "Create a playlist" row, so position 1 is the first
        // existing playlist, Road Trip here.
        tapSaveRow(awaitPage(main, SavePlaylistFragment.class), 1);
        // Waiting for SongsFragment shows that the picker closed after the add instead of staying
        // open.
        awaitPage(main, SongsFragment.class);

        tapSlideMenu(main, main.getString(R.string.playlist));
        // With false, tapRow opens the playlist's songs (PlaylistSpecificDetailFragment); the
        // deletion further down passes true and gets DetailFragment instead.
        tapRow(awaitPage(main, PlaylistPageFragment.class), 0, false);
        PlaylistSpecificDetailFragment roadTrip = awaitPage(main, PlaylistSpecificDetailFragment.class);
        assertEquals(Arrays.asList("Coffee Steam", "Lighthouse"), titles(awaitRows(roadTrip, 2)));
        select(main, roadTrip, 0);
        sheet(main, R.string.remove_from_the_list);
        // Removing row 0 ("Coffee Steam") should leave one row, so the wait is for a count of 1
        // before the remaining title is read.
        assertEquals("Lighthouse", awaitRows(roadTrip, 1).get(0).getTitle());

        menu(main, R.id.action_playlist_settings);
        awaitPage(main, EditPlaylistFragment.class).getView().<EditText>findViewById(R.id.et_playlist_name).setText("Long Road Trip");
        menu(main, R.id.action_save);
        // A save from the settings page returns to the playlist's own page, so one back press is
        // enough to reach the list where the new name must show.
        awaitPage(main, PlaylistSpecificDetailFragment.class);
        main.onBackPressed();
        PlaylistPageFragment renamed = awaitPage(main, PlaylistPageFragment.class);
        assertEquals("Long Road Trip", awaitRows(renamed, 1).get(0).getTitle());

        // deleted from its info page, after the question
        tapRow(renamed, 0, true);
        // str_delete is found by its text; ok() then answers the question dialog through its
        // button labelled with the platform's OK string.
        tap(awaitPage(main, DetailFragment.class).getView(), main.getString(R.string.str_delete));
        ok();
        // No titles are passed, because the deleted playlist was the only one and none are
        // expected afterwards.
        LibraryJobsTest.awaitTitles(awaitPage(main, PlaylistPageFragment.class));
    }

    @Test
    public void aPlaylistMadeFromAddToPlaylistTakesItsSongsAndACustomOrder() {
        MainNavigationDrawerActivity main = mStand.login();
        tapSlideMenu(main, R.id.slide_menu_songs);
        SongsFragment songs = awaitPage(main, SongsFragment.class);
        awaitRows(songs, 10);
        // Three songs are checked: positions 0, 5 and 6.
        select(main, songs, 0, 5, 6);
        sheet(main, R.string.add_to_playlist);
        // The "Create a playlist" row opens NewPlaylistFragment, and the checked songs go into the
        // playlist saved from there.
        tapSaveRow(awaitPage(main, SavePlaylistFragment.class), 0);
        awaitPage(main, NewPlaylistFragment.class).getView().<EditText>findViewById(R.id.et_playlist_name).setText("Evening");
        menu(main, R.id.action_save);
        // the new playlist's page closes and so does the picker it was opened from
        awaitPage(main, SongsFragment.class);

        tapSlideMenu(main, main.getString(R.string.playlist));
        tapRow(awaitPage(main, PlaylistPageFragment.class), 0, false);
        PlaylistSpecificDetailFragment evening = awaitPage(main, PlaylistSpecificDetailFragment.class);
        assertEquals(Arrays.asList("Blue Hour", "Low Tide", "Neon Exit"), titles(awaitRows(evening, 3)));

        menu(main, R.id.action_view);
        // Puts the playlist's listing into custom order before the drag, and drag() works on rows
        // in that mode.
        menu(main, R.id.action_custom_order);
        // a busy phone: the page is left before the new order has gone out to the server
        CountDownLatch busy = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one at a time. This blocking task holds back any work
        // queued behind it on that executor until busy.countDown(), so the drag and both back
        // presses happen while that work is still waiting.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                // A Runnable cannot throw the checked InterruptedException, so it is wrapped in an
                // unchecked one.
                throw new IllegalStateException(e);
            }
        });
        // Moves the third row ("Neon Exit") onto the first row's place. Blue Hour, Low Tide, Neon
        // Exit therefore becomes Neon Exit, Blue Hour, Low Tide, the order awaited at the end.
        drag(main, evening, 2, 0);
        main.onBackPressed();
        main.onBackPressed();
        // Releasing the latch lets the queued executor work run after the page is already closed.
        busy.countDown();
        tapRow(awaitPage(main, PlaylistPageFragment.class), 0, false);
        PlaylistSpecificDetailFragment reloaded = awaitPage(main, PlaylistSpecificDetailFragment.class);
        // The rows are read again on every poll of await, so the check passes only once a listing
        // from the server carries the new order.
        await("the new order from the server", () -> titles(rows(list(reloaded))).equals(Arrays.asList("Neon Exit", "Blue Hour", "Low Tide")));
    }

    @Test
    public void anAddTheServerCannotTakeSaysItFailedAndStaysOnThePicker() {
        MainNavigationDrawerActivity main = mStand.login();
        tapSlideMenu(main, main.getString(R.string.playlist));
        awaitPage(main, PlaylistPageFragment.class);
        menu(main, R.id.action_create_playlist);
        awaitPage(main, NewPlaylistFragment.class).getView().<EditText>findViewById(R.id.et_playlist_name).setText("Road Trip");
        menu(main, R.id.action_save);
        // Waits for the new playlist row so that it exists on the server before the picker is
        // filled.
        awaitRows(awaitPage(main, PlaylistPageFragment.class), 1);

        tapSlideMenu(main, R.id.slide_menu_songs);
        SongsFragment songs = awaitPage(main, SongsFragment.class);
        awaitRows(songs, 10);
        select(main, songs, 2);
        sheet(main, R.string.add_to_playlist);
        SavePlaylistFragment picker = awaitPage(main, SavePlaylistFragment.class);
        RecyclerView rows = picker.getView().findViewById(R.id.folderview_media_list);
        // The picker must show Road Trip at position 1 before the server is stopped. Otherwise the
        // tap could fail for lack of a row rather than because the server is gone.
        await("Road Trip on the picker", () -> {
            rows(rows);
            return rows.getLayoutManager().findViewByPosition(1) != null;
        });
        // the NAS goes away before the user picks the playlist
        mStand.stopServer();
        // The count before the tap lets the wait notice a new toast instead of one left over from
        // earlier steps.
        int toasts = ShadowToast.shownToastCount();
        tapSaveRow(picker, 1);
        await("the outcome told", () -> ShadowToast.shownToastCount() > toasts);
        assertEquals(main.getString(R.string.str_failed), ShadowToast.getTextOfLatestToast());
        // assertSame checks that this same picker instance, and no new page, is still the visible
        // fragment after the failure.
        assertSame(picker, main.getVisibleFragmentFromMainContainer());
    }

    @Test
    public void aSmartPlaylistIsMadeAndEditedWithItsRules() {
        MainNavigationDrawerActivity main = mStand.login();
        tapSlideMenu(main, main.getString(R.string.smart_playlist));
        awaitPage(main, SmartPlaylistPageFragment.class);
        menu(main, R.id.action_create_smart_playlist);
        NewSmartPlaylistFragment form = awaitPage(main, NewSmartPlaylistFragment.class);
        form.getView().<EditText>findViewById(R.id.et_playlist_name).setText("Aurora lately");
        form.getView().findViewById(R.id.layout_songs_filter_artist).performClick();
        // Tapping the artist row opens a dialog; enter() types into its first EditText and presses
        // OK.
        enter("AURORA");
        setYear(form.getView(), 1, "2020"); // greater than
        menu(main, R.id.action_save);
        SmartPlaylistPageFragment smartPlaylists = awaitPage(main, SmartPlaylistPageFragment.class);
        assertEquals("Aurora lately", awaitRows(smartPlaylists, 1).get(0).getTitle());
        tapRow(smartPlaylists, 0, false);
        PlaylistSpecificDetailFragment smart = awaitPage(main, PlaylistSpecificDetailFragment.class);
        // With both rules in place, the artist and a year above 2020, the test expects exactly
        // these two titles.
        assertEquals(Arrays.asList("Neon Exit", "Tail Lights"), titles(awaitRows(smart, 2)));

        menu(main, R.id.action_playlist_settings);
        EditSmartPlaylistFragment edit = awaitPage(main, EditSmartPlaylistFragment.class);
        // The edit form must load the artist rule saved before.
        assertEquals("AURORA", edit.getView().<EditText>findViewById(R.id.et_songs_filter_artist).getText().toString());
        // Only the year rule changes (index 3, 2019). The artist rule is kept, and the expected
        // rows switch to three other titles.
        setYear(edit.getView(), 3, "2019"); // equal to
        menu(main, R.id.action_save);
        assertEquals(Arrays.asList("Coffee Steam", "First Light", "Open Window"),
                titles(awaitRows(awaitPage(main, PlaylistSpecificDetailFragment.class), 3)));
    }

    /** The year rule's dialog: its operator and year, then OK. */
    private static void setYear(View form, int operator, String year) {
        form.findViewById(R.id.layout_songs_filter_year).performClick();
        // Runs the main looper so the year dialog is shown before getLatestDialog reads it.
        idle();
        View dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((Spinner) dialog.findViewById(R.id.spinner_filter_year)).setSelection(operator);
        // Lets any selection callback posted to the main looper run before the year is typed, so
        // the operator is already in place.
        idle();
        ((EditText) dialog.findViewById(R.id.et_filter_year_start)).setText(year);
        ok();
    }

    private static RecyclerView list(androidx.fragment.app.Fragment page) {
        // The detail pages list their rows in this RecyclerView, used by drag() and by the reload
        // check.
        return page.getView().findViewById(R.id.qbu_flgv_recyclerview);
    }

    /** Taps the row of the add-to-playlist page ("Create a playlist" first, then the playlists). */
    private static void tapSaveRow(SavePlaylistFragment page, int position) {
        RecyclerView rows = page.getView().findViewById(R.id.folderview_media_list);
        await("the playlists to add to", () -> {
            rows(rows);
            // findViewByPosition returns null for a position that is not laid out, so the click
            // below cannot happen before the row is bound.
            return rows.getLayoutManager().findViewByPosition(position) != null;
        });
        rows.getLayoutManager().findViewByPosition(position).performClick();
        idle();
    }

    /** Holds the row's drag handle and moves it onto the other row, as a finger does. */
    private static void drag(MainNavigationDrawerActivity main, androidx.fragment.app.Fragment page, int from, int to) {
        // Lays out the screen first so that the rows have real positions in the window.
        layoutScreen(main);
        RecyclerView list = list(page);
        View handle = list.getLayoutManager().findViewByPosition(from).findViewById(com.lanmetro.base.ui.R.id.qbu_base_item_drag);
        View target = list.getLayoutManager().findViewByPosition(to);
        int[] start = new int[2];
        int[] end = new int[2];
        // Window coordinates match the events, which are sent to the decor view, the root of the
        // same window.
        handle.getLocationInWindow(start);
        target.getLocationInWindow(end);
        View root = main.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        // The 5-pixel offset puts the touch inside the handle instead of on its top-left edge.
        touch(root, down, MotionEvent.ACTION_DOWN, start[0] + 5, start[1] + 5);
        // the helper moves the row on each move event, once the list is laid out again; the looper
        // only runs after the lift (while a row is held near the edge it asks for a frame each frame)
        for (int step = 1; step <= 20; step++) {
            // The y value moves a twentieth of the way at each step; with a handle at y 300 and a
            // target at y 100, step 10 is at 305 + (−200)·10/20 = 205. x stays on the handle's
            // column.
            touch(root, down, MotionEvent.ACTION_MOVE, start[0] + 5, start[1] + 5 + (end[1] - start[1]) * step / 20f);
            layoutScreen(main);
        }
        touch(root, down, MotionEvent.ACTION_UP, end[0] + 5, end[1] + 5);
        // Advancing the main looper's clock by 500 ms lets delayed callbacks queued during the
        // gesture run before the next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void touch(View root, long down, int action, float x, float y) {
        // Every event carries the same down time, so the whole series is read as one gesture;
        // metaState 0 means no modifier keys.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
    }
}
