/*
 * Runs three device-switching scenarios against the in-process NAS, each after a fresh login, with
 * the sample songs and the player manager held in fields. Renderer state is read and staged
 * through the logged-in MusicStationAPI's DMC calls, which talk to the NAS directly. That lets a
 * test check what reached a renderer, or prepare a renderer's state before the app takes it over.
 * Each scenario opens the output-device list through DeviceList, which waits for every device
 * check to finish, then waits with PlayerStand.await until the NAS reports the expected state.
 */
package com.zendavel.qmusic.multizone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.multizone.QCL_DmcPlayerStatus;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.audioplayer.PlayerHost;
import com.zendavel.qmusic.audioplayer.PlayerStand;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules of switching devices: the device in use is not switched again, the NAS's own output
 * is offered only by a TAS NAS, downloaded songs stay on the phone when the queue moves to the
 * NAS, and a device taken over without the queue shows its own list and state as the NAS reports
 * them.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {PlayerHost.Retriever.class, PlayerHost.Audio.class, PlayerHost.Binding.class})
public class DeviceRulesTest {

    @Rule
    public final PlayerStand stand = new PlayerStand();

    private MainNavigationDrawerActivity mMain;
    private ArrayList<QCL_AudioEntry> mSongs;
    private AudioPlayerManager mPlayer;

    // Any MultiZoneManager an earlier test left is destroyed before logging in, so this test's
    // device checks do not come from an older manager.
    @Before
    public void login() {
        if (MultiZoneManager.getInstance() != null) {
            MultiZoneManager.getInstance().destroy();
        }
        mMain = stand.login();
        mSongs = PlayerStand.songs();
        mPlayer = AudioPlayerManager.getInstance();
    }

    // The API is read on each call instead of being stored, so it is the one the app holds at that
    // moment.
    private static MusicStationAPI api() {
        return CommonResource.getMusicStationAPI();
    }

    @Test
    public void theDeviceInUseIsKeptAndTheNasOutputNeedsATasNas() {
        mPlayer.playbackFileList(mMain, mSongs, 0, null, false);
        PlayerStand.awaitPlaying(mSongs.get(0).getTitle());
        // The list is opened while the song plays on the phone; the two checks below expect the
        // NAS's own output row to offer nothing to choose.
        View list = DeviceList.open(mMain, "Living Room TV");
        // a TS model: the row of its own output says there is none, and can't be chosen
        assertTrue(DeviceList.shows(list, mMain.getString(R.string.device_not_found)));
        assertFalse(DeviceList.shows(list, "Line Out"));
        // The list is closed first because choose opens it again from the menu.
        mMain.onBackPressed();

        DeviceList.choose(mMain, "Living Room TV");
        QCL_DmcPlayerStatus s = new QCL_DmcPlayerStatus();
        // getDmcPlaybackStatus returns 0 on success and fills s; the wait ends once the renderer
        // itself reports PLAY.
        PlayerStand.await("the renderer", () -> api().getDmcPlaybackStatus("dlna-livingroom", s) == 0 && s.getPlayerState().equals("PLAY"));
        // Pausing the renderer straight through the API leaves a marker: if the app sent playback
        // again, the renderer's state would return to PLAY.
        api().dmcPause("dlna-livingroom");
        // The newest dialog is remembered so that tapping the same device again can be shown to
        // raise no new question.
        Object asked = ShadowDialog.getLatestDialog();
        PlayerStand.tap(DeviceList.open(mMain, "Living Room TV"), "Living Room TV");
        assertTrue("no question for the same device", ShadowDialog.getLatestDialog() == asked);
        assertFalse(mMain.getVisibleFragmentFromMainContainer() instanceof MultiZoneFragment);
        // The 1500 ms idle gives any late send time to reach the NAS before the state is read
        // back.
        PlayerStand.idle(1500);
        assertEquals("not sent again", 0, api().getDmcPlaybackStatus("dlna-livingroom", s));
        assertEquals("PAUSE", s.getPlayerState());
        // Output mode 2 is expected to stay, alongside the check above that the multizone page was
        // not opened.
        assertEquals(2, mPlayer.getOutputMode());
    }

    @Test
    public void downloadedSongsStayOnThePhoneWhenTheQueueMovesToTheNas() throws Exception {
        // A WAV in the files folder marked as local stands for a downloaded song, queued ahead of
        // NAS songs 2 and 5.
        File local = new File(PlayerStand.app().getFilesDir(), "Downloaded.wav");
        Files.write(local.toPath(), PlayerStand.wav(3));
        QCL_AudioEntry downloaded = new QCL_AudioEntry();
        downloaded.setTitle("Downloaded");
        downloaded.setFileName(local.getName());
        downloaded.setFilePath(local.getPath());
        downloaded.setLocalFile(true);
        ArrayList<QCL_AudioEntry> queue = new ArrayList<>(Arrays.asList(downloaded, mSongs.get(2), mSongs.get(5)));
        // The queue is loaded paused; the wait compares the current file by reference with the
        // very entry passed in.
        mPlayer.changePlaylistAndPause(mMain, queue, downloaded, 0, null, false);
        PlayerStand.await("the queue", () -> mPlayer.getCurrentPlaybackFile() == downloaded);

        DeviceList.choose(mMain, "Living Room TV");
        QCL_DmcPlayerStatus s = new QCL_DmcPlayerStatus();
        // Of the three queued entries the local one is left out, so the renderer should report 2
        // tracks: 3 minus 1.
        PlayerStand.await("the NAS songs to play there", () -> api().getDmcPlaybackStatus("dlna-livingroom", s) == 0
                && s.getPlayerState().equals("PLAY") && s.getTotalTracks().equals("2"));
        assertTrue(ShadowToast.showedToast(mMain.getString(R.string.music_files_in_the_download_foler_cannot_be_played_using_multizone)));
        ArrayList<QCL_AudioEntry> there = new ArrayList<>();
        // The renderer's list is read back from the NAS, and the test expects songs 2 and 5 in the
        // queue's order.
        api().getDmcPlaylist("dlna-livingroom", "", there);
        assertEquals(Arrays.asList(mSongs.get(2).getTitle(), mSongs.get(5).getTitle()), Arrays.asList(there.get(0).getTitle(), there.get(1).getTitle()));
    }

    @Test
    public void aDeviceTakenOverWithoutTheQueueShowsItsOwnListAndState() {
        // subList(3, 6) gives songs 3, 4 and 5, so its.get(1) is song 4, the one left on the
        // speaker.
        ArrayList<QCL_AudioEntry> its = new ArrayList<>(mSongs.subList(3, 6));
        String id = "airplay-kitchen";
        // someone else left the speaker paused on its 2nd song, 2 s in, at volume 35
        assertEquals(0, api().setDmcPlaylist(id, its));
        assertEquals(0, api().dmcPlayNowPlaying(id, its.get(1).getLinkID(), QtsMusicStationDefineValue.PlayMode.NORMAL, 2, 35));
        assertEquals(0, api().dmcPause(id));
        mPlayer.playbackFileList(mMain, mSongs, 0, null, false);
        PlayerStand.awaitPlaying(mSongs.get(0).getTitle());

        // "No" declines moving the now-playing list, so the app is expected to take over the
        // speaker's own queue.
        PlayerStand.tap(DeviceList.open(mMain, "Kitchen Speaker"), "Kitchen Speaker");
        PlayerStand.tap(PlayerStand.dialog(), mMain.getString(R.string.no));
        PlayerStand.await("the speaker's song", () -> mPlayer.getOutputMode() == 3 && mPlayer.getCurrentPlaybackFile() != null
                && its.get(1).getTitle().equals(mPlayer.getCurrentPlaybackFile().getTitle()));
        // The checks trace the staged values: paused, 2 s giving 2000 ms, volume 35, and the three
        // entries of its.
        assertFalse(mPlayer.isPlaying());
        assertEquals(2000, mPlayer.getCurrentPosition());
        assertEquals(3000, mPlayer.getDuration());
        assertEquals(35, mPlayer.getCurrentVolume());
        assertEquals(3, mPlayer.getNowPlayingList().size());
    }
}
