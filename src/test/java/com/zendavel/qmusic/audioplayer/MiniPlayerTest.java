/*
 * Starts playback through AudioPlayerManager the way a list page does, then checks the stream
 * address, the progress and the mini player's labels and buttons. The second test only builds play
 * addresses under each transcoding setting. It changes global SystemConfig fields and puts them
 * back in a finally block, so later tests see the defaults even if an assertion fails.
 */
package com.zendavel.qmusic.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;
import com.zendavel.qmusic.setting.SystemConfig;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * Job 1: a list played from a library screen streams from the stand-in through the player service
 * and the VLC player, and the mini player shows and drives it.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {PlayerHost.Retriever.class, PlayerHost.Audio.class, PlayerHost.Binding.class})
public class MiniPlayerTest {

    @Rule
    public final PlayerStand stand = new PlayerStand();

    @Test
    public void playsAListFromALibraryScreenAndTheMiniPlayerDrivesIt() {
        MainNavigationDrawerActivity main = stand.login();
        ArrayList<QCL_AudioEntry> songs = PlayerStand.songs();
        AudioPlayerManager player = AudioPlayerManager.getInstance();
        // as a list page's "play" does (CommonListGridFragment.doPlayingNow)
        player.playbackFileList(main, songs, 1, null, true);
        PlayerStand.awaitPlaying(songs.get(1).getTitle());
        assertTrue(player.getPlayUrl(songs.get(1)).contains("/musicstation/api/as_get_file_api.php?sid="));
        // After one second of playback, the position must have reached at least 900 ms of the 3000
        // ms song.
        PlayerStand.idle(1000);
        assertTrue(player.getCurrentPosition() >= 900);
        assertEquals(3000, player.getDuration());

        assertTrue(PlayerStand.shown(main, R.id.mini_player_pause));
        assertEquals(songs.get(1).getTitle(), PlayerStand.text(main, R.id.view_main_info));
        assertEquals(songs.get(1).getArtist(), PlayerStand.text(main, R.id.view_slave_info));

        main.findViewById(R.id.mini_player_next).performClick();
        PlayerStand.awaitPlaying(songs.get(2).getTitle());
        assertEquals(songs.get(2).getTitle(), PlayerStand.text(main, R.id.view_main_info));
        main.findViewById(R.id.mini_player_pause).performClick();
        PlayerStand.idle(200);
        assertFalse(player.isPlaying());
        assertTrue(PlayerStand.shown(main, R.id.mini_player_play));
        // the song ends after its length and the next one follows
        main.findViewById(R.id.mini_player_play).performClick();
        // Play resumes song 2, and when its three seconds run out the player moves on to song 3.
        PlayerStand.awaitPlaying(songs.get(3).getTitle());
    }

    @Test
    public void aStreamIsTranscodedOnlyWhenTheSettingAndTheServerAllowIt() {
        stand.login();
        AudioPlayerManager player = AudioPlayerManager.getInstance();
        QCL_AudioEntry wav = PlayerStand.songs().get(0);
        // A copy of the wav entry with only the extension changed, so the two addresses differ
        // only in how the format is handled.
        QCL_AudioEntry flac = new QCL_AudioEntry(wav);
        flac.setExtension("flac");
        // Indexed by the format setting: 0 expects &tt=mp3, 1 expects &tt=wav, and 2 adds no
        // target type.
        String[] expected = {"&tt=mp3", "&tt=wav", ""};
        try {
            for (int format = 0; format < 3; format++) {
                SystemConfig.TURN_ON_RTT = true;
                SystemConfig.REALTIME_TRANSCODE_FORMAT = format;
                // the server's firmware (4.3.6) supports real-time transcoding; wav is never transcoded
                assertTrue(player.getPlayUrl(wav).endsWith("&mode=dl&addcounts=1"));
                assertTrue(player.getPlayUrl(flac).endsWith("&ext=flac" + expected[format] + "&addcounts=1"));
                SystemConfig.TURN_ON_RTT = false;
                // With transcoding switched off, flac falls back to the download mode too.
                assertTrue(player.getPlayUrl(flac).endsWith("&ext=flac&mode=dl&addcounts=1"));
            }
        } finally {
            // The format is put back to the FLV constant, not to the last index the loop used.
            SystemConfig.TURN_ON_RTT = SystemConfig.DEFAULT_TURN_ON_RTT;
            SystemConfig.REALTIME_TRANSCODE_FORMAT = SystemConfig.REALTIME_TRANSCODE_FORMAT_FLV;
        }
    }
}
