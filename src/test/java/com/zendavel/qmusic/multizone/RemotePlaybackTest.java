/*
 * Moves the phone's playback to each kind of remote output and checks, through the server's own
 * status calls, that the device does what the app's controls ask. Every test starts from the state
 * built in playOnThePhone: a fresh multizone manager, a login and the song list playing on the
 * phone from its first song. Most tests then pick a device with DeviceList, drive it from the full
 * player, the mini player or AudioPlayerManager, and poll the device with PlayerStand.await until
 * it matches, because the device status changes only after work the app does in the background.
 * Each status object is filled in place by the API call, so a condition always reads the values of
 * the latest poll.
 */
package com.zendavel.qmusic.multizone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.multizone.QCL_BaseMultizoneInfo;
import com.lanmetro.common.library.datastruct.multizone.QCL_BluetoothDeviceInfo;
import com.lanmetro.common.library.datastruct.multizone.QCL_DmcPlayerStatus;
import com.lanmetro.common.library.datastruct.multizone.QCL_MusicRemotePlaybackStatus;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.AudioPlayerActivity;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.audioplayer.PlayerHost;
import com.zendavel.qmusic.audioplayer.PlayerStand;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * Job 2: playback controlled on a DLNA renderer, on the NAS's own audio output and on a NAS
 * Bluetooth speaker (found by a scan, then paired and connected); the stand-in's device follows
 * each command and the full player shows the device's state. The NAS is a TAS model, whose own
 * outputs (Line Out, USB DAC) the device list offers.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {PlayerHost.Retriever.class, PlayerHost.Audio.class, PlayerHost.Binding.class})
public class RemotePlaybackTest {

    // Swaps the model in the server settings for a TAS model and adds two NAS outputs whose ids,
    // nas-analog and nas-usb, are the ones the tests later pass to getMusicRemotePlaybackStatus
    // and getMusicRemotePlaylist. String.replace leaves the JSON unchanged if the exact model text
    // is not found, and the two outputs would then not appear.
    @Rule
    public final PlayerStand stand = new PlayerStand().settings(json -> json.replace("\"model\": \"TS-453D\"", "\"model\": \"TAS-168\", \"devices\": {\"nasOutputs\": ["
            + "{\"id\": \"nas-analog\", \"name\": \"Line Out\", \"type\": \"Nas analog device\"}, {\"id\": \"nas-usb\", \"name\": \"USB DAC\", \"type\": \"Nas usb device\"}]}"));

    // Set by playOnThePhone before each test and shared by the test methods and helpers: the main
    // screen, the queued songs and the player singleton.
    private MainNavigationDrawerActivity mMain;
    private ArrayList<QCL_AudioEntry> mSongs;
    private AudioPlayerManager mPlayer;

    @Before
    public void playOnThePhone() {
        // The manager is a static instance, so without destroy the devices and the choice made in
        // an earlier test would still be there when this test lists devices.
        if (MultiZoneManager.getInstance() != null) {
            MultiZoneManager.getInstance().destroy();
        }
        mMain = stand.login();
        mSongs = PlayerStand.songs();
        mPlayer = AudioPlayerManager.getInstance();
        // Queues every song from index 0; the tests that count tracks on a device compare against
        // mSongs.size(), so this queue is the reference length.
        mPlayer.playbackFileList(mMain, mSongs, 0, null, false);
        // Waiting here means every test begins with the phone already playing, so a device choice
        // has a playing list to move.
        PlayerStand.awaitPlaying(mSongs.get(0).getTitle());
    }

    // Shorthand for the client the logged-in app uses; every device status check below goes
    // through it.
    private static MusicStationAPI api() {
        return CommonResource.getMusicStationAPI();
    }

    private AudioPlayerActivity fullPlayer() {
        // Tapping the mini player's thumbnail starts the full player; openStarted hands back the
        // activity it started so its views can be read and clicked.
        mMain.findViewById(R.id.view_mini_player_thumbnail).performClick();
        return stand.openStarted(AudioPlayerActivity.class);
    }

    // Polls the living room renderer until the status call returns 0 and the condition holds. The
    // call fills the status object passed in and the condition must read that same object, so each
    // check sees the latest poll; a failed call skips the condition through the short-circuit.
    private static void dmc(String what, QCL_DmcPlayerStatus status, BooleanSupplier condition) {
        PlayerStand.await(what, () -> api().getDmcPlaybackStatus("dlna-livingroom", status) == 0 && condition.getAsBoolean());
    }

    @Test
    public void dlnaRendererFollowsTheControls() {
        DeviceList.choose(mMain, "Living Room TV");
        QCL_DmcPlayerStatus s = new QCL_DmcPlayerStatus();
        dmc("the renderer to play", s, () -> s.getPlayerState().equals("PLAY"));
        AudioPlayerActivity full = fullPlayer();
        // The full player shows the chosen device's name after a Playing on prefix.
        assertEquals("Playing on Living Room TV", PlayerStand.text(full, R.id.textView_remoteDeviceName));

        full.findViewById(R.id.player_overlay_pause).performClick();
        dmc("a pause", s, () -> s.getPlayerState().equals("PAUSE"));
        PlayerStand.await("the play button", () -> PlayerStand.shown(full, R.id.player_overlay_play));
        // The track number is taken while paused, so the next wait can detect Next by its change.
        String track = s.getCurrTrack();
        full.findViewById(R.id.player_overlay_next).performClick();
        dmc("the next song", s, () -> !s.getCurrTrack().equals(track));
        // The renderer reports the track as a 1-based position in the queue, and shuffle is still
        // off, so queue order is mSongs order: a current track of "2" maps to mSongs.get(1).
        QCL_AudioEntry current = mSongs.get(Integer.parseInt(s.getCurrTrack()) - 1);
        PlayerStand.await("its title", () -> current.getTitle().equals(PlayerStand.text(full, R.id.player_song_title)));

        mPlayer.seek(2000);
        mPlayer.setVolume(30);
        full.findViewById(R.id.player_overlay_shuffle).performClick();
        // The seek is in milliseconds and the renderer reports whole seconds as HH:MM:SS, so 2000
        // shows as 00:00:02; the volume arrives as the text 30, and any play mode that starts with
        // SHUFFLE is accepted.
        dmc("seek, volume and shuffle", s, () -> s.getCurrTime().equals("00:00:02") && s.getVolume().equals("30") && s.getPlayMode().startsWith("SHUFFLE"));
        // Adds the first song a second time; a duplicate still lengthens the queue, so with N
        // songs the renderer must report N + 1 tracks.
        mPlayer.addToNowPlayingList(mMain, new ArrayList<>(mSongs.subList(0, 1)), null, false);
        dmc("the longer queue", s, () -> s.getTotalTracks().equals(String.valueOf(mSongs.size() + 1)));
    }

    @Test
    public void removingAnotherSongFromTheQueueKeepsTheRenderersPlace() {
        DeviceList.choose(mMain, "Living Room TV");
        QCL_DmcPlayerStatus s = new QCL_DmcPlayerStatus();
        dmc("the renderer to play", s, () -> s.getPlayerState().equals("PLAY"));
        mPlayer.pause();
        dmc("a pause", s, () -> s.getPlayerState().equals("PAUSE"));
        mPlayer.seek(1000);
        // 1000 ms is reported as 00:00:01, and the state must still be PAUSE after the seek.
        dmc("the seek", s, () -> s.getPlayerState().equals("PAUSE") && s.getCurrTime().equals("00:00:01"));
        // Waits until the app's own player state and position agree with the renderer before the
        // queue is changed.
        PlayerStand.await("the player to show it", () -> mPlayer.getPlayerStatus() == 2 && mPlayer.getCurrentPosition() == 1000);
        // Recorded before the deletion; since the deleted song comes after the current one, the
        // current one keeps its track number.
        String track = s.getCurrTrack();
        ArrayList<QCL_AudioEntry> queue = mPlayer.getNowPlayingList();
        // The song right after the current one; playback began at index 0 and nothing skipped, so
        // the current song is first and index + 1 exists.
        QCL_AudioEntry other = queue.get(queue.indexOf(mPlayer.getCurrentPlaybackFile()) + 1);
        mPlayer.deleteNowPlayingListItems(new ArrayList<>(java.util.List.of(other)), null);
        // once the shorter queue is sent and played, the song goes on from its place (not from 0)
        PlayerStand.await("the shorter queue played", () -> mPlayer.getPlayerStatus() == 1);
        // A fresh status read; the call must succeed and fill s before the three checks.
        assertEquals(0, api().getDmcPlaybackStatus("dlna-livingroom", s));
        assertEquals(String.valueOf(mSongs.size() - 1), s.getTotalTracks());
        assertEquals(track, s.getCurrTrack());
        // The times are zero-padded HH:MM:SS text, so string order matches time order: 00:00:03
        // compares above 00:00:01, and a restart from 00:00:00 fails.
        assertTrue("at " + s.getCurrTime(), s.getCurrTime().compareTo("00:00:01") >= 0);
    }

    @Test
    public void nasAudioOutputFollowsTheControls() {
        DeviceList.choose(mMain, "Line Out");
        QCL_MusicRemotePlaybackStatus s = new QCL_MusicRemotePlaybackStatus();
        // Reads the Line Out status into s and returns false when the call fails, so each wait
        // also needs a successful read.
        BooleanSupplier read = () -> api().getMusicRemotePlaybackStatus(s, "nas-analog") == 0;
        PlayerStand.await("the NAS output to play", () -> read.getAsBoolean() && s.isPlaying());
        assertEquals(11, mPlayer.getOutputMode());
        AudioPlayerActivity full = fullPlayer();
        assertEquals("Playing on Line Out", PlayerStand.text(full, R.id.textView_remoteDeviceName));

        full.findViewById(R.id.player_overlay_pause).performClick();
        PlayerStand.await("a stop", () -> read.getAsBoolean() && !s.isPlaying());
        full.findViewById(R.id.player_overlay_play).performClick();
        PlayerStand.await("playing again", () -> read.getAsBoolean() && s.isPlaying());
        full.findViewById(R.id.player_overlay_loop).performClick();
        int repeat = mPlayer.getRepeatMode();
        // The app's repeat mode maps to the NAS's value as 1 to 3, 2 to 2 and anything else to 1;
        // for example, an app mode of 1 must read 3 on the NAS.
        PlayerStand.await("the repeat mode", () -> read.getAsBoolean() && s.getRepeatMode() == (repeat == 1 ? 3 : repeat == 2 ? 2 : 1));
        mPlayer.setVolume(20);
        // The NAS output gives its volume as an int, unlike the text volume of the renderer and
        // the Bluetooth devices.
        PlayerStand.await("the volume", () -> read.getAsBoolean() && s.getVolume() == 20);
        // the NAS's second own output plays from the same list: Next moves on there
        DeviceList.choose(full, "USB DAC");
        // Reuses s for the second output, so from here on the reads come from nas-usb.
        BooleanSupplier dac = () -> api().getMusicRemotePlaybackStatus(s, "nas-usb") == 0;
        PlayerStand.await("the USB DAC to play", () -> dac.getAsBoolean() && s.isPlaying());
        // The source path of the song playing on the DAC, kept to detect Next by its change.
        String song = s.getSourcePath();
        full.findViewById(R.id.player_overlay_next).performClick();
        // The new source path must be the link ID of a queued song whose title is the one the full
        // player shows, so the device and the screen agree on the song.
        PlayerStand.await("the next song there, shown", () -> dac.getAsBoolean() && s.isPlaying() && !s.getSourcePath().equals(song)
                && mSongs.stream().anyMatch(e -> e.getLinkID().equals(s.getSourcePath()) && e.getTitle().equals(PlayerStand.text(full, R.id.player_song_title))));
        ArrayList<QCL_AudioEntry> there = new ArrayList<>();
        // Empties the list before each fetch, so its size counts only the entries of the latest
        // call.
        BooleanSupplier list = () -> {
            there.clear();
            return api().getMusicRemotePlaylist(there, "nas-usb") == 0;
        };
        // The whole phone queue must reach the DAC.
        PlayerStand.await("its list", () -> list.getAsBoolean() && there.size() == mSongs.size());
        // Clearing the phone's list must empty the device's list too.
        mPlayer.clearNowPlayingList();
        PlayerStand.await("its list emptied", () -> list.getAsBoolean() && there.isEmpty());
    }

    @Test
    public void pairedSpeakerPlaysTheListWhenChosen() {
        DeviceList.choose(mMain, "BT Headphones");
        // The chosen device carries the adapter and device ids the Bluetooth status call needs.
        OutputDeviceInfo chosen = MultiZoneManager.getInstance().getOutputDeviceInfo();
        QCL_BluetoothDeviceInfo s = new QCL_BluetoothDeviceInfo();
        BooleanSupplier read = () -> api().getBluetoothDeviceStatus(chosen.getRenderAdapterID(), chosen.getRenderDeviceID(), s) == 0;
        // Bluetooth status fields are Yes/No text; connected and playing must both be Yes.
        PlayerStand.await("the paired speaker to connect and play", () -> read.getAsBoolean() && s.getConnected().equals("Yes") && s.getPlaying().equals("Yes"));
        // The app must also count itself as playing and show the mini player's pause button, not
        // only the speaker.
        PlayerStand.await("the mini player's pause", () -> mPlayer.isPlaying() && PlayerStand.shown(mMain, R.id.mini_player_pause));

        mMain.findViewById(R.id.mini_player_pause).performClick();
        PlayerStand.await("a stop", () -> read.getAsBoolean() && s.getPlaying().equals("No"));
        // the speaker loses its link meanwhile: the next song is sent without a connect, as a choice may be
        api().setBluetoothDisconnectDevice(chosen.getRenderAdapterID(), chosen.getRenderDeviceID());
        // Taken after the stop so Next can be seen as a change of source path.
        String song = s.getSourcePath();
        mMain.findViewById(R.id.mini_player_next).performClick();
        PlayerStand.await("the next song on it", () -> read.getAsBoolean() && s.getPlaying().equals("Yes") && !s.getSourcePath().equals(song));
    }

    @Test
    public void aGroupsSearchKeepsWhatAnotherGroupJustFound() {
        // Opens the device list; each device group in it carries a search-again button.
        View list = DeviceList.open(mMain, "Line Out");
        ArrayList<View> searchAgain = new ArrayList<>();
        PlayerStand.await("the three groups checked", () -> {
            searchAgain.clear();
            // The search-again buttons are matched by their content description; three matches
            // means every group shows its button.
            list.findViewsWithText(searchAgain, mMain.getString(R.string.devices_refresh), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            return searchAgain.size() == 3;
        });
        // Bluetooth scans; its speakers reach the list before the screen shows them ...
        searchAgain.get(2).performClick();
        // A wall-clock loop of at most 20 seconds that never idles the main looper: under the
        // paused looper mode nothing posted to it runs meanwhile, so the speaker reaches the
        // manager's item list while the screen cannot yet draw it.
        long end = System.currentTimeMillis() + 20000;
        while (MultiZoneManager.getInstance().getDeviceOutputPopupItems().stream().noneMatch(item -> !item.isHeader()
                && ((QCL_BaseMultizoneInfo) item.getModel()).getBaseDeviceName().equals("Party Speaker"))) {
            assertTrue("the scan in the list", System.currentTimeMillis() < end);
            Thread.onSpinWait();
        }
        // ... when the NAS audio output group searches again
        searchAgain.get(0).performClick();
        // Done only when both rows show and no item is still marked searching, so the NAS group's
        // second search must have kept the Bluetooth result.
        PlayerStand.await("the scan and the NAS output shown", () -> DeviceList.shows(list, "Party Speaker") && DeviceList.shows(list, "Line Out")
                && !MultiZoneManager.getInstance().getDeviceOutputPopupItems().stream().anyMatch(DeviceOutputPopupItemModel::isSearching));
        // Each device must appear exactly once: a second search must neither drop the scanned
        // speaker nor add a second row for any device.
        for (String row : new String[]{"Line Out", "Living Room TV", "Party Speaker", "BT Headphones"}) {
            ArrayList<View> shown = new ArrayList<>();
            list.findViewsWithText(shown, row, View.FIND_VIEWS_WITH_TEXT);
            assertEquals(row, 1, shown.size());
        }
    }

    @Test
    public void bluetoothSpeakerIsScannedPairedAndPlays() {
        // forgetting the paired speaker leaves no history, so the list scans for speakers nearby
        PlayerStand.tap(DeviceList.open(mMain, "BT Headphones"), "Disconnect");
        assertFalse("only the list closes", mMain.isFinishing());
        DeviceList.choose(mMain, "Party Speaker");
        ArrayList<QCL_BluetoothDeviceInfo> nearby = new ArrayList<>();
        // A one-element array, because the lambda below can only assign through an effectively
        // final reference.
        QCL_BluetoothDeviceInfo[] speaker = new QCL_BluetoothDeviceInfo[1];
        BooleanSupplier read = () -> {
            nearby.clear();
            api().getBluetoothScanDevice(nearby);
            // Picks the scanned entry by name; it stays null until the scan lists it, which makes
            // read return false.
            speaker[0] = nearby.stream().filter(d -> d.getBaseDeviceName().equals("Party Speaker")).findFirst().orElse(null);
            return speaker[0] != null;
        };
        PlayerStand.await("the speaker to pair, connect and play", () -> read.getAsBoolean() && speaker[0].getPlaying().equals("Yes"));
        assertEquals("Yes", speaker[0].getPaired());
        // The forgotten headphones stay in the scan, now unpaired.
        assertTrue(nearby.stream().anyMatch(d -> d.getBaseDeviceName().equals("BT Headphones") && d.getPaired().equals("No")));
        assertEquals(5, mPlayer.getOutputMode());

        mPlayer.pause();
        PlayerStand.await("a stop", () -> read.getAsBoolean() && speaker[0].getPlaying().equals("No"));
        mPlayer.setVolume(20);
        // Scan entries give the volume as text.
        PlayerStand.await("the volume", () -> read.getAsBoolean() && speaker[0].getVolume().equals("20"));
    }
}
