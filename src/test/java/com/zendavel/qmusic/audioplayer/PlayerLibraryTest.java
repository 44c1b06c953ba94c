/*
 * Checks QMediaPlayerFactory's choice of player and its format checks, then drives
 * AndroidMediaPlayerImpl against Robolectric's MediaPlayer shadow. The playback test relies on
 * PlayerHost.install, so that the shadow takes a file's length from its WAV header.
 * PlayerStand.wav builds that file, and PlayerStand.idle advances the paused main looper so the
 * prepared and completion callbacks run.
 */
package com.zendavel.qmusic.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zendavel.playerlibrary.AndroidMediaPlayerImpl;
import com.zendavel.playerlibrary.IMediaPlayer;
import com.zendavel.playerlibrary.QMediaPlayerFactory;
import com.zendavel.playerlibrary.VlcMediaPlayerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * The player library: which player the factory gives, which formats each takes, and the Android
 * player playing a file through to its end with its listeners called with the player itself.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = {PlayerHost.Retriever.class, PlayerHost.Audio.class, PlayerHost.Binding.class})
public class PlayerLibraryTest {

    @Test
    public void theFactoryGivesThePlayerForEachTypeAndFormat() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        assertTrue(QMediaPlayerFactory.getMediaPlayer(app, QMediaPlayerFactory.MEDIAPLAYER_TYPE_VLC) instanceof VlcMediaPlayerImpl);
        // The test expects MEDIAPLAYER_TYPE_NONE to give a player that reports itself as the
        // Android type.
        IMediaPlayer android = QMediaPlayerFactory.getMediaPlayer(app, QMediaPlayerFactory.MEDIAPLAYER_TYPE_NONE);
        assertEquals(QMediaPlayerFactory.MEDIAPLAYER_TYPE_ANDROID, QMediaPlayerFactory.getPlayerType(android));
        assertEquals(QMediaPlayerFactory.MEDIAPLAYER_TYPE_NONE, QMediaPlayerFactory.getPlayerType(null));
        // the player controller prefers VLC for every format it takes
        assertTrue(QMediaPlayerFactory.checkSupportFormat(QMediaPlayerFactory.MEDIAPLAYER_TYPE_VLC, "WAV"));
        assertFalse(QMediaPlayerFactory.checkSupportFormat(QMediaPlayerFactory.MEDIAPLAYER_TYPE_VLC, "mp4"));
        assertTrue(QMediaPlayerFactory.checkSupportFormat(QMediaPlayerFactory.MEDIAPLAYER_TYPE_ANDROID, "mp4"));
        // A null format is expected to be refused, not to throw.
        assertFalse(QMediaPlayerFactory.checkSupportFormat(QMediaPlayerFactory.MEDIAPLAYER_TYPE_ANDROID, null));
        // The app-wide check with SUPPORT_FORMAT_TYPE_ALL is expected to refuse mp4, although the
        // Android player alone takes it.
        assertFalse(QMediaPlayerFactory.checkAPPSupportFormat(QMediaPlayerFactory.SUPPORT_FORMAT_TYPE_ALL, "mp4"));
    }

    @Test
    public void theAndroidPlayerPlaysAFileToItsEnd() throws Exception {
        // Without this, the shadow has no media info for the path, so it has no length for it.
        PlayerHost.install();
        File song = File.createTempFile("song", ".wav");
        // wav(2) has a byte rate of 8000 and 16000 data bytes, so the length read is 16000 * 1000
        // / 8000 = 2000 ms, which the getDuration check expects.
        Files.write(song.toPath(), PlayerStand.wav(2));
        AndroidMediaPlayerImpl player = new AndroidMediaPlayerImpl();
        List<String> events = new ArrayList<>();
        player.setOnPreparedListener(mp -> {
            assertSame(player, mp);
            events.add("prepared");
            mp.start();
        });
        player.setOnCompletionListener(mp -> events.add("completed"));
        player.setDataSource(song.getPath());
        player.prepareAsync();
        // The looper is paused, so the prepared listener, which calls start, runs only while idle
        // advances the clock.
        PlayerStand.idle(500);
        assertEquals(List.of("prepared"), events);
        assertEquals(2000, player.getDuration());
        assertTrue(player.isPlaying());
        // 500 + 2000 ms passes the 2000 ms end, so completion fires.
        PlayerStand.idle(2000);
        assertEquals(List.of("prepared", "completed"), events);
        player.release();
    }
}
