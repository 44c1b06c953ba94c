/*
 * Queues three songs, appends two, then uses the Now playing page to reorder the queue and to
 * remove one row. Finally it clears the queue through a service command and checks what is saved
 * in the preferences. order() turns each queue into indexes into the original song list, so every
 * expected state reads as a short list of numbers. drag() calls the list's touch-helper callback
 * directly, step by step, instead of sending touch events.
 */
package com.zendavel.qmusic.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;
import com.zendavel.qmusic.nowplaying.NowPlayingFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * Job 3: songs added to the queue from a list go to its end, the Now playing page reorders the
 * queue by dragging and removes from it, and the queue is kept where the code keeps it (the
 * service's list while the app runs, the preferences when the notification clears it).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {PlayerHost.Retriever.class, PlayerHost.Audio.class, PlayerHost.Binding.class})
public class NowPlayingTest {

    @Rule
    public final PlayerStand stand = new PlayerStand();

    @Test
    public void addsReordersRemovesAndKeepsTheQueue() throws Exception {
        MainNavigationDrawerActivity main = stand.login();
        ArrayList<QCL_AudioEntry> songs = PlayerStand.songs();
        AudioPlayerManager player = AudioPlayerManager.getInstance();
        player.playbackFileList(main, new ArrayList<>(songs.subList(0, 3)), 0, null, false);
        PlayerStand.awaitPlaying(songs.get(0).getTitle());
        // as a list page's "add to now playing" does (CommonListGridFragment.doAddToNowPlayingList)
        ArrayList<QCL_AudioEntry> added = new ArrayList<>();
        added.add(new QCL_AudioEntry(songs.get(5)));
        added.add(new QCL_AudioEntry(songs.get(6)));
        // Copies of songs 5 and 6 go after the three queued songs, giving 0, 1, 2, 5, 6.
        player.addToNowPlayingList(main, added, null, true);
        assertEquals(List.of(0, 1, 2, 5, 6), order(songs, player.getNowPlayingList()));

        Fragment page = PlayerStand.openPage(main, main.getString(R.string.str_now_playing), NowPlayingFragment.class);
        RecyclerView rows = page.getView().findViewById(R.id.qbu_flgv_recyclerview);
        // The adapter appears once the page has loaded, so the wait checks both that it exists and
        // that it holds five rows.
        PlayerStand.await("5 rows", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 5);
        // The drag happens in custom-order mode, which the same menu item switches off again
        // before edit mode.
        shadowOf(main).clickMenuItem(R.id.action_custom_order);
        // Moving row 4 up to row 1 pushes rows 1 to 3 down by one, so 0, 1, 2, 5, 6 becomes 0, 6,
        // 1, 2, 5.
        drag(rows, 4, 1);
        PlayerStand.idle(100);
        assertEquals(List.of(0, 6, 1, 2, 5), order(songs, player.getNowPlayingList()));

        shadowOf(main).clickMenuItem(R.id.action_custom_order);
        shadowOf(main).clickMenuItem(R.id.action_edit);
        PlayerStand.idle(100);
        // Selects song 1's row by its title and removes it through the more menu, so 0, 6, 1, 2, 5
        // becomes 0, 6, 2, 5.
        PlayerStand.tap(main.getWindow().getDecorView(), songs.get(1).getTitle());
        PlayerStand.tap(main.getWindow().getDecorView(), main.getString(R.string.more));
        PlayerStand.tap(PlayerStand.dialog(), main.getString(R.string.str_remove_from_now_playing));
        PlayerStand.idle(100);
        assertEquals(List.of(0, 6, 2, 5), order(songs, player.getNowPlayingList()));

        // the notification's "close" keeps the queue in the preferences before clearing it
        AudioPlayerService service = PlayerStand.service();
        // Calling onStartCommand directly with the clear action does what the notification's close
        // button does.
        service.onStartCommand(new android.content.Intent(AudioPlayerService.ACTION_CLEAR_NOWPLAYING_LIST), 0, 1);
        assertEquals(0, player.getNowPlayingList().size());
        SharedPreferences prefs = main.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
        String uid = main.getServer().getUniqueID();
        // The key carries the server's unique id, and the value is the song ids joined by commas
        // in queue order.
        String saved = prefs.getString("now_playing_list_" + uid, "");
        assertEquals(songs.get(0).getSongID() + "," + songs.get(6).getSongID() + "," + songs.get(2).getSongID() + ","
                + songs.get(5).getSongID(), saved);
    }

    private static List<Integer> order(List<QCL_AudioEntry> songs, List<QCL_AudioEntry> queue) {
        List<Integer> order = new ArrayList<>();
        for (QCL_AudioEntry e : queue) {
            for (int i = 0; i < songs.size(); i++) {
                // Matching is by song id because the queue may hold copies of the entries; a song
                // listed twice in songs would add two indexes.
                if (songs.get(i).getSongID().equals(e.getSongID())) {
                    order.add(i);
                }
            }
        }
        return order;
    }

    /** A row dragged from one place to another and dropped, as the list's touch helper reports it. */
    private static void drag(RecyclerView rows, int from, int to) throws Exception {
        // Reads, by field name, the list's private touch helper and then the callback inside that
        // helper.
        java.lang.reflect.Field helperField = com.lanmetro.base.ui.widget.recycleview.QBU_RecycleView.class.getDeclaredField("mItemTouchHelper");
        helperField.setAccessible(true);
        java.lang.reflect.Field callbackField = ItemTouchHelper.class.getDeclaredField("mCallback");
        callbackField.setAccessible(true);
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) callbackField.get(helperField.get(rows));
        // A fixed 720 × 2000 layout attaches the rows, so their view holders can be found by
        // adapter position.
        rows.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 720, 2000);
        // Moves one step at a time toward the target as a real drag does; from 4 to 1 this calls
        // onMove for 4→3, 3→2 and 2→1.
        for (int i = from; i != to; i += from < to ? 1 : -1) {
            RecyclerView.ViewHolder a = rows.findViewHolderForAdapterPosition(i);
            RecyclerView.ViewHolder b = rows.findViewHolderForAdapterPosition(from < to ? i + 1 : i - 1);
            callback.onMove(rows, a, b);
            PlayerStand.idle(20);
        }
        // Ends the drag on the holder now at the target position, as dropping the row would.
        callback.clearView(rows, rows.findViewHolderForAdapterPosition(to));
    }
}
