package com.zendavel.qmusic.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lanmetro.common.library.datastruct.QCL_AudioEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The queue's rules the player follows: the next and previous song at the ends of the list with
 * each repeat mode (after a song ends, or when asked), shuffle keeping the current song first, and
 * where added songs go.
 */
@RunWith(RobolectricTestRunner.class)
public class QueueRulesTest {

    private final List<QCL_AudioEntry> mSongs = new ArrayList<>();

    private AudioPlayerController queue(int size) {
        AudioPlayerController player = new AudioPlayerController(RuntimeEnvironment.getApplication());
        ArrayList<QCL_AudioEntry> list = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            QCL_AudioEntry song = new QCL_AudioEntry();
            song.setSongID(String.valueOf(i));
            list.add(song);
        }
        mSongs.addAll(list);
        player.addPlaylistItems(list, 0);
        return player;
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        AudioPlayerController player = queue(3);
        player.mCurrentAudioFile = mSongs.get(2);
        // repeat off: the list ends after its last song, but "next" wraps to the first
        assertNull(player.getNextFile(false));
        assertSame(mSongs.get(0), player.getNextFile(true));
        player.setRepeatMode(2);
        assertSame(mSongs.get(0), player.getNextFile(false));
        // repeat one: the song again when it ends, the next one when asked
        player.setRepeatMode(1);
        player.mCurrentAudioFile = mSongs.get(1);
        assertSame(mSongs.get(1), player.getNextFile(false));
        assertSame(mSongs.get(2), player.getNextFile(true));
        // "previous" from the first song wraps to the last in every mode
        player.mCurrentAudioFile = mSongs.get(0);
        for (int mode = 0; mode < 3; mode++) {
            player.setRepeatMode(mode);
            assertSame(mSongs.get(2), player.getPreviousFile());
        }
        player.clearPlaylist();
        assertNull(player.getNextFile(true));
        assertNull(player.getPreviousFile());
    }

    @Test
    public void shuffleKeepsTheCurrentSongFirstAndOffRestoresTheOrder() {
        AudioPlayerController player = queue(8);
        player.mCurrentAudioFile = mSongs.get(5);
        player.setShuffleMode(AudioPlayList.MODE_SHUFFLE);
        ArrayList<QCL_AudioEntry> shuffled = player.getPlaylist();
        assertSame(mSongs.get(5), shuffled.get(0));
        assertEquals(new HashSet<>(mSongs), new HashSet<>(shuffled));
        // the next songs follow the shuffled order, and it ends after its last song
        player.mCurrentAudioFile = shuffled.get(6);
        assertSame(shuffled.get(7), player.getNextFile(false));
        player.mCurrentAudioFile = shuffled.get(7);
        assertNull(player.getNextFile(false));
        player.setShuffleMode(AudioPlayList.MODE_NORMAL);
        assertEquals(mSongs, player.getPlaylist());
    }

    @Test
    public void addedSongsGoAfterTheCurrentOneToTheFrontOrToTheEnd() {
        AudioPlayerController player = queue(3);
        player.mCurrentAudioFile = mSongs.get(1);
        QCL_AudioEntry afterCurrent = new QCL_AudioEntry();
        QCL_AudioEntry front = new QCL_AudioEntry();
        QCL_AudioEntry end = new QCL_AudioEntry();
        player.addPlaylistItems(new ArrayList<>(List.of(afterCurrent)), 1);
        player.addPlaylistItems(new ArrayList<>(List.of(front)), 0);
        player.addPlaylistItems(new ArrayList<>(List.of(end)), 2);
        assertEquals(List.of(front, mSongs.get(0), mSongs.get(1), afterCurrent, mSongs.get(2), end), player.getPlaylist());
    }
}
