/*
 * Connects a MediaBrowserCompat to AudioPlayerService the way a car's head unit does, and walks
 * the browse tree by subscribing to one node at a time. Before connecting, the test adds a server
 * playlist made of songs 3 and 4 and writes a wav file into the download folder for the offline
 * node. Under the paused looper, answers only arrive while the test waits, so every read goes
 * through PlayerStand.await. Playback is then started through the media session's callback, and
 * the frequently-played node is checked afterwards.
 */
package com.zendavel.qmusic.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.support.v4.media.MediaBrowserCompat;

import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.downloadfoldermanager.FileListManagerUtil;

import java.io.File;
import java.nio.file.Files;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * Job 7: a car's media browser connects to the player service, browses its tree (random, frequently
 * played, recently added, playlists, offline songs) answered from the stand-in, and plays an item.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = {PlayerHost.Retriever.class, PlayerHost.Audio.class, PlayerHost.Binding.class})
public class AndroidAutoTest {

    @Rule
    public final PlayerStand stand = new PlayerStand();

    @Test
    public void browsesTheTreeFromTheNasAndPlaysAnItem() throws Exception {
        stand.login();
        ArrayList<QCL_AudioEntry> songs = PlayerStand.songs();
        // subList(3, 5) takes songs 3 and 4, which the Drive node is later expected to list in
        // that order.
        CommonResource.getMusicStationAPI().addPlaylist("Drive", 8, "", new ArrayList<>(songs.subList(3, 5)));
        // Storage permission is granted before anything is written into the download folder that
        // the offline node lists.
        shadowOf(PlayerStand.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File offline = new File(FileListManagerUtil.getDownloadPath(PlayerStand.app()));
        offline.mkdirs();
        // The file name, extension included, becomes the offline node's only title.
        Files.write(new File(offline, "Saved Song.wav").toPath(), PlayerStand.wav(2));

        MediaBrowserCompat browser = new MediaBrowserCompat(PlayerStand.app(),
                new ComponentName(PlayerStand.app(), AudioPlayerService.class), new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        PlayerStand.await("the browser to connect", browser::isConnected);
        List<MediaBrowserCompat.MediaItem> root = children(browser, browser.getRoot());
        assertEquals(List.of("Random 100", "Frequently played", "Recently added", "Playlist", "Offline songs"), titles(root));
        // The random node returns ten children, the whole song list used by these tests.
        assertEquals(10, children(browser, root.get(0).getMediaId()).size());
        assertEquals(List.of("Saved Song.wav"), titles(children(browser, root.get(4).getMediaId())));
        List<MediaBrowserCompat.MediaItem> playlists = children(browser, root.get(3).getMediaId());
        assertEquals(List.of("Drive"), titles(playlists));
        // A playlist is browsable rather than playable, and its songs are fetched by subscribing
        // to its media id.
        assertTrue(playlists.get(0).isBrowsable());
        List<MediaBrowserCompat.MediaItem> drive = children(browser, playlists.get(0).getMediaId());
        assertEquals(List.of(songs.get(3).getTitle(), songs.get(4).getTitle()), titles(drive));
        assertTrue(drive.get(1).isPlayable());

        // the car plays the second song of the list it shows: the session's "play from media id"
        PlaybackControlsTest.sessionCallback().onPlayFromMediaId(drive.get(1).getMediaId(), null);
        // Playing an item from a playlist queues the whole playlist, so the queue holds its two
        // songs.
        PlayerStand.awaitPlaying(songs.get(4).getTitle());
        assertEquals(2, AudioPlayerManager.getInstance().getNowPlayingList().size());
        List<MediaBrowserCompat.MediaItem> frequent = children(browser, root.get(1).getMediaId());
        // Once played, song 4 comes first under frequently played.
        assertEquals(songs.get(4).getTitle(), frequent.get(0).getDescription().getTitle());
        browser.disconnect();
    }

    private static List<String> titles(List<MediaBrowserCompat.MediaItem> items) {
        List<String> titles = new ArrayList<>();
        for (MediaBrowserCompat.MediaItem item : items) {
            // String.valueOf turns a missing title into the text "null" instead of throwing.
            titles.add(String.valueOf(item.getDescription().getTitle()));
        }
        return titles;
    }

    // Subscribes and waits for the first onChildrenLoaded, then returns only that first list. It
    // unsubscribes so a later subscribe on the same id gets a fresh answer.
    private static List<MediaBrowserCompat.MediaItem> children(MediaBrowserCompat browser, String parent) {
        List<List<MediaBrowserCompat.MediaItem>> got = new ArrayList<>();
        browser.subscribe(parent, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                got.add(children);
            }
        });
        // The parent id doubles as the label for the wait.
        PlayerStand.await(parent, () -> !got.isEmpty());
        browser.unsubscribe(parent);
        return got.get(0);
    }
}
