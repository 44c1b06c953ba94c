/*
 * Plays the watch's part over SimulatedWearNetwork and checks the phone's answers step by step:
 * the wake-up, a random default playlist, a pause, a volume change, a volume query and a queue
 * request. Each step reads back through the AudioPlayerManager singleton, the messages sent to the
 * watch node, or the data items the phone publishes. The order matters: the node is connected
 * before any message, the services are started before playback is asked for, and stand.login()
 * runs before the playlist request.
 */
package com.zendavel.qmusic.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.SimulatedWearNetwork;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.audioplayer.AudioPlayerService;
import com.zendavel.qmusic.audioplayer.PlayerHost;
import com.zendavel.qmusic.audioplayer.PlayerStand;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * Job 4: a watch's wake-up message starts WatchMessageService, which starts the player service;
 * the watch's list, control and volume messages reach the player service, and the playback
 * status and the queue go back to the watch.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = {PlayerHost.Retriever.class, PlayerHost.Audio.class, PlayerHost.Binding.class})
public class WatchBridgeTest {

    @Rule
    public final PlayerStand stand = new PlayerStand();

    // The node id that every simulated message comes from and that the replies are read back for.
    private static final String WATCH = "watch-1";

    private static void send(String path, String text) {
        SimulatedWearNetwork.sendToPhone(PlayerStand.app(), WATCH, path, text.getBytes());
        // With the looper PAUSED, posted work runs only when something idles it, so every message
        // is followed by PlayerStand.idle(100) before the test looks at results.
        PlayerStand.idle(100);
    }

    private static DataMap status() {
        DataItem item = SimulatedWearNetwork.getDataItem("/music_playback_status");
        // Before the phone has published anything, this gives an empty map, so get returns null
        // and the await checks below keep waiting instead of throwing.
        return item == null ? new DataMap() : DataMap.fromByteArray(item.getData());
    }

    @Test
    public void wakesThePlayerAndPlaysWhatTheWatchAsksAndReportsBack() {
        SimulatedWearNetwork.connectNode(PlayerStand.app(), WATCH, "Watch");
        send("/wake_up_qmusic_audio_play_service", "");
        // Robolectric only records startService intents, so the test checks the recorded intent
        // and then builds and starts WatchMessageService itself.
        Intent woken = shadowOf(PlayerStand.app()).getNextStartedService();
        assertEquals(WatchMessageService.class.getName(), woken.getComponent().getClassName());
        Robolectric.buildService(WatchMessageService.class, woken).create().startCommand(0, 1);
        assertEquals(AudioPlayerService.class.getName(), shadowOf(PlayerStand.app()).getNextStartedService().getComponent().getClassName());

        stand.login();
        send("/music_play_default_playlist", "default_playlist_random_100");
        AudioPlayerManager player = AudioPlayerManager.getInstance();
        // Requiring more than one entry rules out a queue that holds only the first song.
        PlayerStand.await("the random list to play", () -> player.isPlaying() && player.getNowPlayingList().size() > 1);
        List<MessageEvent> got = SimulatedWearNetwork.messagesSentTo(WATCH);
        assertTrue(got.stream().anyMatch(m -> m.getPath().equals("/phone_get_msg_with_request_id")));
        // The test expects status 3 while playing and 2 after the pause below.
        PlayerStand.await("the playing status", () -> Integer.valueOf(3).equals(status().get("watch_key_current_play_status")));
        assertEquals(player.getTitleName(), status().get("watch_key_title"));

        send("/music_control", "do_pause");
        PlayerStand.await("a pause", () -> !player.isPlaying() && Integer.valueOf(2).equals(status().get("watch_key_current_play_status")));
        send("/volume_control", "3");
        // No await here: the new volume must already be applied by the idle inside send.
        assertEquals(3, player.getCurrentVolume());
        send("/update_volume", "");
        PlayerStand.await("the volume message", () -> SimulatedWearNetwork.messagesSentTo(WATCH).stream()
                .anyMatch(m -> m.getPath().equals("/music_volume") && new String(m.getData()).equals("3")));
        send("/update_watch_playing_list", "");
        // The published queue's watch_key_size must match the player's own list length.
        PlayerStand.await("the queue", () -> SimulatedWearNetwork.getDataItem("/music_playing_list_path") != null
                && Integer.valueOf(player.getNowPlayingList().size()).equals(
                DataMap.fromByteArray(SimulatedWearNetwork.getDataItem("/music_playing_list_path").getData()).get("watch_key_size")));
    }
}
