package com.zendavel.qmusic.multizone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.multizone.QCL_DmcPlayerStatus;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.AudioPlayerActivity;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.audioplayer.PlayerHost;
import com.zendavel.qmusic.audioplayer.PlayerStand;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * Job 1: "Select output device" lists this phone and the devices the NAS reports (also after the
 * full player was in front); choosing a renderer moves the now-playing list there and the phone
 * stops playing it.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {PlayerHost.Retriever.class, PlayerHost.Audio.class, PlayerHost.Binding.class})
public class OutputDeviceTest {

    @Rule
    public final PlayerStand stand = new PlayerStand();

    @Before
    public void freshManager() {
        if (MultiZoneManager.getInstance() != null) {
            MultiZoneManager.getInstance().destroy();
        }
    }

    @Test
    public void listsThePhoneAndTheNasDevicesAndMovesPlaybackToTheChosenOne() {
        MainNavigationDrawerActivity main = stand.login();
        ArrayList<QCL_AudioEntry> songs = PlayerStand.songs();
        AudioPlayerManager player = AudioPlayerManager.getInstance();
        player.playbackFileList(main, songs, 0, null, false);
        PlayerStand.awaitPlaying(songs.get(0).getTitle());
        // the full player takes the list while it is in front; back on the main screen it opens there
        main.findViewById(R.id.view_mini_player_thumbnail).performClick();
        stand.openStarted(AudioPlayerActivity.class).finish();
        stand.resume(main);

        View list = DeviceList.open(main, "Living Room TV");
        assertTrue(main.getVisibleFragmentFromMainContainer() instanceof MultiZoneFragment);
        for (String shown : new String[]{"Streaming mode", "Kitchen Speaker", "BT Headphones"}) {
            assertTrue(shown, DeviceList.shows(list, shown));
        }

        PlayerStand.tap(list, "Living Room TV");
        PlayerStand.tap(PlayerStand.dialog(), "Yes");
        QCL_DmcPlayerStatus status = new QCL_DmcPlayerStatus();
        PlayerStand.await("the renderer to play", () -> CommonResource.getMusicStationAPI().getDmcPlaybackStatus("dlna-livingroom", status) == 0
                && status.getPlayerState().equals("PLAY"));
        assertEquals(2, player.getOutputMode());
        assertEquals(String.valueOf(songs.size()), status.getTotalTracks());
        assertFalse(main.getVisibleFragmentFromMainContainer() instanceof MultiZoneFragment);
        assertEquals("Living Room TV", MultiZoneManager.getInstance().getOutputDeviceInfo().getRenderDeviceName());
    }

    @Test
    public void theScreenTurnsWhileTheOutputDevicePageIsShown() {
        MainNavigationDrawerActivity main = stand.login();
        DeviceList.open(main, "Living Room TV");
        assertTrue(main.getVisibleFragmentFromMainContainer() instanceof MultiZoneFragment);

        // a rotation: the manifest handles no configuration change, so the screen is made anew
        main.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        MainNavigationDrawerActivity turned = (MainNavigationDrawerActivity) ActivityLifecycleMonitorRegistry.getInstance()
                .getActivitiesInStage(Stage.RESUMED).stream().filter(a -> a instanceof MainNavigationDrawerActivity).findFirst().get();
        assertTrue(turned != main);
        // it starts on its home page, as every start of the main screen does: a page, not an empty screen
        assertFalse(turned.isFinishing());
        assertNotNull(turned.getVisibleFragmentFromMainContainer());
    }
}
