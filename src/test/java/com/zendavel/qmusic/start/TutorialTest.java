/*
 * Robolectric tests for the first-launch tutorial activity. open() sets the activity up and idles
 * the main looper, and advance() moves the looper clock forward by one second after each tap, so
 * that delayed page changes and launches get to run. One test taps next through all five pages,
 * checking the current index and title on each, then taps it once more. The other test taps skip
 * at once. Both tests expect SearchNasActivity to be started and the first-launch state to be
 * cleared.
 */
package com.zendavel.qmusic.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.about.TutorialFragment;
import com.zendavel.qmusic.about.TutorialWithCommActivity;
import com.zendavel.qmusic.serverlogin.SearchNasActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The first-launch tutorial: five pages with next and skip, ending on its start page (the NAS
 * search) and leaving the first-launch state behind.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    private ActivityController<TutorialWithCommActivity> open() {
        // Returns the controller rather than the activity, which would let a caller drive later
        // lifecycle steps; both tests here only call get().
        ActivityController<TutorialWithCommActivity> c = Robolectric.buildActivity(TutorialWithCommActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private static void advance() {
        // idleFor advances the paused main looper's clock and runs every message due within that
        // second. A plain idle() would only run messages that are already due, and would miss
        // delayed work that a tap posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void nextWalksTheFivePagesAndStartOpensTheNasSearch() {
        TutorialWithCommActivity activity = open().get();
        // The pager, the buttons and the title view come from the base UI library's R, not from
        // the app's own R.
        androidx.viewpager.widget.ViewPager pager = activity.findViewById(com.lanmetro.base.ui.R.id.qbu_vp_tutorial);
        TextView next = activity.findViewById(com.lanmetro.base.ui.R.id.qbu_btn_tutorial_next);
        int[] titles = {R.string.tutorial_title_page1, R.string.tutorial_title_page2, R.string.tutorial_title_page3,
                R.string.tutorial_title_page4, R.string.tutorial_title_page5};
        assertEquals(5, pager.getAdapter().getCount());
        for (int page = 0; page < 5; page++) {
            // The index must follow each tap exactly. A skipped or repeated page fails here,
            // before the title check.
            assertEquals(page, pager.getCurrentItem());
            assertTrue(pageTitles(pager).contains(activity.getString(titles[page])));
            // There is no tap after the fifth page inside the loop. The last tap comes after the
            // loop, so its launch can be checked on its own.
            if (page < 4) {
                next.performClick();
                advance();
            }
        }

        next.performClick();
        advance();
        // After the final tap, the first activity started from the application must be the NAS
        // search, the tutorial must be finishing, and the first-launch state must be cleared.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SearchNasActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertFalse(TutorialFragment.isFirstLaunchApp(activity));
    }

    @Test
    public void skipEndsTheTutorialAtOnce() {
        TutorialWithCommActivity activity = open().get();
        // Skip is tapped while still on page 0, so ending the tutorial must work without visiting
        // the later pages. This test does not check that the activity finishes.
        activity.findViewById(com.lanmetro.base.ui.R.id.qbu_btn_tutorial_skip).performClick();
        advance();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SearchNasActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(TutorialFragment.isFirstLaunchApp(activity));
    }

    /** The titles of the pages the pager holds now (the shown one and its neighbours). */
    private static java.util.List<String> pageTitles(androidx.viewpager.widget.ViewPager pager) {
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView title = pager.getChildAt(i).findViewById(com.lanmetro.base.ui.R.id.qbu_tv_tutorial_title);
            // Held children that lack the title view return null and are skipped.
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }
}
