/*
 * Takes playback from a NAS song on the phone to a simulated Chromecast and checks the cast
 * session at each step. A song starts locally, a device joins the simulated cast network, the full
 * player is opened from the mini player, and the device is chosen from the dialog the cast button
 * opens. The test then checks that the cast content goes through the relay, pauses through the
 * player's own button, and swaps the queue for a WAV written to the app's files folder. Each step
 * waits through PlayerStand.await, because playback and the cast answers arrive asynchronously.
 */
package com.zendavel.qmusic.multizone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.gms.cast.SimulatedCastNetwork;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.UILApplication;
import com.zendavel.qmusic.audioplayer.AudioPlayerActivity;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.audioplayer.PlayerHost;
import com.zendavel.qmusic.audioplayer.PlayerStand;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * Job 3: a Chromecast on the network shows the cast button; choosing it casts the now-playing
 * song (through the local relay) under the app's cast application id, the player's controls reach
 * it, and a file on the phone is cast through the relay too.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {PlayerHost.Retriever.class, PlayerHost.Audio.class, PlayerHost.Binding.class})
public class ChromecastTest {

    @Rule
    public final PlayerStand stand = new PlayerStand();

    // MultiZoneManager.getInstance is static, so a manager an earlier test left could otherwise
    // carry into this one; it is destroyed before the test logs in.
    @Before
    public void freshManager() {
        if (MultiZoneManager.getInstance() != null) {
            MultiZoneManager.getInstance().destroy();
        }
    }

    @Test
    public void castsTheSongAndALocalFileThroughTheRelay() throws Exception {
        MainNavigationDrawerActivity main = stand.login();
        ArrayList<QCL_AudioEntry> songs = PlayerStand.songs();
        AudioPlayerManager player = AudioPlayerManager.getInstance();
        player.playbackFileList(main, songs, 0, null, false);
        PlayerStand.awaitPlaying(songs.get(0).getTitle());
        // The device is added only after playback has started and before the full player opens, so
        // the cast button has to appear through discovery on the open screen.
        SimulatedCastNetwork.addDevice(PlayerStand.app(), "Den TV");
        // Tapping the mini player's thumbnail is what starts AudioPlayerActivity; openStarted then
        // builds it from the intent that was started.
        main.findViewById(R.id.view_mini_player_thumbnail).performClick();
        AudioPlayerActivity full = stand.openStarted(AudioPlayerActivity.class);
        View screen = full.getWindow().getDecorView();
        // "Cast. Disconnected" is looked for through DeviceList.shows, which matches a text or a
        // content description anywhere under the decor view.
        PlayerStand.await("the cast button", () -> DeviceList.shows(screen, "Cast. Disconnected"));

        PlayerStand.tap(screen, "Cast. Disconnected");
        // The route chooser is a dialog; tapRow climbs from the row's text to its AdapterView and
        // clicks the item, as a touch would.
        DeviceList.tapRow(PlayerStand.dialog(), "Den TV");
        ChromeCastManager cast = UILApplication.getCastManager(PlayerStand.app(), false);
        // Both conditions are required together: the manager's output mode 4 and the cast
        // manager's PLAYING state, since either one can change first.
        PlayerStand.await("the song to play on the Chromecast", () -> player.getOutputMode() == 4
                && cast.getPlayerState() == ChromeCastManager.PLAYER_STATE_PLAYING);
        // The content id is the assertion message, so a failure shows the URL that was actually
        // cast; "/transfer?" is the relay's path.
        assertTrue(cast.getRemoteMediaInformation().getContentId(), cast.getRemoteMediaInformation().getContentId().contains("/transfer?"));
        assertEquals("Playing on Den TV", PlayerStand.text(full, R.id.textView_remoteDeviceName));
        PlayerStand.await("the connected button", () -> DeviceList.shows(screen, "Cast. Connected"));

        // The pause goes through the full player's overlay button, so the cast state turning
        // PAUSED shows that the player's controls reach the Chromecast.
        full.findViewById(R.id.player_overlay_pause).performClick();
        PlayerStand.await("a pause", () -> cast.getPlayerState() == ChromeCastManager.PLAYER_STATE_PAUSED);

        File local = new File(PlayerStand.app().getFilesDir(), "Local Song.wav");
        Files.write(local.toPath(), PlayerStand.wav(4));
        QCL_AudioEntry file = new QCL_AudioEntry();
        file.setTitle("Local Song");
        file.setFileName(local.getName());
        file.setFilePath(local.getPath());
        file.setAudioPlayTime("4000");
        // The entry is marked as a file on the phone, so the cast is expected to name it with
        // local-file= rather than a NAS link.
        file.setLocalFile(true);
        ArrayList<QCL_AudioEntry> list = new ArrayList<>();
        list.add(file);
        // The queue is replaced while output is still on the Chromecast; no device is chosen
        // again, so the existing cast has to carry the new file.
        player.changePlaylistAndPlay(null, list, file, 0, null, false);
        // the Chromecast reads the file from the relay: its length is the file's
        PlayerStand.await("the local file to play", () -> cast.getPlayerState() == ChromeCastManager.PLAYER_STATE_PLAYING
                && cast.getRemoteMediaInformation().getStreamDuration() == 4000);
        assertTrue(cast.getRemoteMediaInformation().getContentId().contains("/transfer?local-file="));
    }
}
