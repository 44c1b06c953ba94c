/*
 * Plays the ten-song list from its first song and opens the full player from the mini player's
 * thumbnail. It then presses the overlay buttons one after another, checking AudioPlayerManager
 * and the views after each press. The steps build on each other: the pause shows the play button,
 * next and previous move between songs 0 and 1, the seek works on the playing song, and the queue
 * part runs on the paused player. The last part switches to the queue view, selects two rows and
 * removes them through the more menu.
 */
package com.zendavel.qmusic.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;

import java.util.ArrayList;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 2: the full player opened from the mini player shows the song and follows its controls
 * (play/pause, next/previous, seek, shuffle, repeat), and its queue view removes selected songs.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {PlayerHost.Retriever.class, PlayerHost.Audio.class, PlayerHost.Binding.class})
public class FullPlayerTest {

    @Rule
    public final PlayerStand stand = new PlayerStand();

    @Test
    public void showsTheSongFollowsItsControlsAndRemovesFromItsQueue() {
        MainNavigationDrawerActivity main = stand.login();
        ArrayList<QCL_AudioEntry> songs = PlayerStand.songs();
        AudioPlayerManager player = AudioPlayerManager.getInstance();
        // Starting at index 0 makes song 0, then song 1, then song 0 again the titles expected
        // from pause, next and previous.
        player.playbackFileList(main, songs, 0, null, false);
        PlayerStand.awaitPlaying(songs.get(0).getTitle());
        main.findViewById(R.id.view_mini_player_thumbnail).performClick();
        AudioPlayerActivity full = stand.openStarted(AudioPlayerActivity.class);
        assertEquals(songs.get(0).getTitle(), PlayerStand.text(full, R.id.player_song_title));
        assertEquals(songs.get(0).getArtist(), PlayerStand.text(full, R.id.player_artist_title));

        full.findViewById(R.id.player_overlay_pause).performClick();
        // Pausing takes effect on the looper, so 100 ms of idle time comes before the state is
        // read.
        PlayerStand.idle(100);
        assertFalse(player.isPlaying());
        assertTrue(PlayerStand.shown(full, R.id.player_overlay_play));
        full.findViewById(R.id.player_overlay_next).performClick();
        PlayerStand.awaitPlaying(songs.get(1).getTitle());
        full.findViewById(R.id.player_overlay_previous).performClick();
        PlayerStand.awaitPlaying(songs.get(0).getTitle());
        // The 600 ms pause lets the title and buttons catch up with the song now playing.
        PlayerStand.idle(600);
        assertEquals(songs.get(0).getTitle(), PlayerStand.text(full, R.id.player_song_title));
        assertTrue(PlayerStand.shown(full, R.id.player_overlay_pause));
        // Each test song lasts three seconds, shown here as 00:03 and read as 3000 ms in the mini
        // player test.
        assertEquals("00:03", PlayerStand.text(full, R.id.player_overlay_length));

        // a drag on the seek bar to 80 % of the song
        SeekBar seek = full.findViewById(R.id.player_overlay_seekbar);
        // x is 80 % of the track between the paddings; for example, a width of 300 with 10 px on
        // each side gives 10 + 0.8 × 280 = 234.
        float x = seek.getPaddingLeft() + 0.8f * (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight());
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap that moves the thumb
        // straight to that point.
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, seek.getHeight() / 2f, 0));
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, seek.getHeight() / 2f, 0));
        PlayerStand.idle(60);
        // 80 % of 3000 ms is 2400 ms; the check accepts anything from 2300 up and reports the
        // actual position if it fails.
        assertTrue(String.valueOf(player.getCurrentPosition()), player.getCurrentPosition() >= 2300);

        full.findViewById(R.id.player_overlay_shuffle).performClick();
        // Shuffle keeps the playing song at the head with the same set of songs, and a second
        // press restores the original order.
        assertEquals(1, player.getShuffleMode());
        ArrayList<QCL_AudioEntry> shuffled = player.getNowPlayingList();
        assertEquals(player.getCurrentPlaybackFile(), shuffled.get(0));
        assertEquals(new HashSet<>(songs), new HashSet<>(shuffled));
        full.findViewById(R.id.player_overlay_shuffle).performClick();
        assertEquals(songs, player.getNowPlayingList());
        // Each press of the loop button moves the repeat mode to 1, then 2, then back to 0.
        for (int mode : new int[] {1, 2, 0}) {
            full.findViewById(R.id.player_overlay_loop).performClick();
            assertEquals(mode, player.getRepeatMode());
        }

        // the queue view: select two songs and remove them
        full.findViewById(R.id.player_overlay_pause).performClick();
        shadowOf(full).clickMenuItem(R.id.action_view_mode);
        PlayerStand.idle(100);
        assertTrue(PlayerStand.shown(full, R.id.player_now_playing_list_layout));
        // The count label is polled until the queue view shows all ten items.
        PlayerStand.await("the queue's count", () -> "10/10 Items".equals(PlayerStand.text(full, R.id.FileNumbers)));
        shadowOf(full).clickMenuItem(R.id.action_multi_select);
        PlayerStand.idle(100);
        PlayerStand.tap(full.getWindow().getDecorView(), songs.get(2).getTitle());
        PlayerStand.tap(full.getWindow().getDecorView(), songs.get(3).getTitle());
        PlayerStand.tap(full.getWindow().getDecorView(), full.getString(R.string.more));
        // Remove from now playing sits in the more menu's dialog and asks for confirmation with
        // its positive button.
        PlayerStand.tap(PlayerStand.dialog(), full.getString(R.string.str_remove_from_now_playing));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ArrayList<QCL_AudioEntry> left = new ArrayList<>(songs);
        // Removing index 3 before index 2 keeps both indexes right; the other order would shift
        // song 3 down to index 2 and remove song 4 instead.
        left.remove(3);
        left.remove(2);
        // the removal runs off the main thread, and the count follows its result
        PlayerStand.await("the two songs removed and counted", () -> left.equals(player.getNowPlayingList())
                && "8/8 Items".equals(PlayerStand.text(full, R.id.FileNumbers)));
    }
}
