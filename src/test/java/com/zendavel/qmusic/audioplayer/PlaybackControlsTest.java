/*
 * Plays the song list and then drives the player from one outside source after another, checking
 * the song or the paused state after each. Most of these sources reach AudioPlayerService as
 * started-service intents that Robolectric only records. deliver() hands each recorded intent
 * meant for the service to onStartCommand before the result is read. The session callback is taken
 * out of the framework session by reflection and called directly. Headset control and the shaker
 * are switched on as global settings before login.
 */
package com.zendavel.qmusic.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;
import com.zendavel.qmusic.mediasession.MediaSessionHelper;
import com.zendavel.qmusic.setting.SystemConfig;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * Job 4: the player's notification and its buttons, the media session's transport controls, the
 * headset's media buttons (with headset control on), audio becoming noisy, and shake to skip.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {PlayerHost.Retriever.class, PlayerHost.Audio.class, PlayerHost.Binding.class})
public class PlaybackControlsTest {

    @Rule
    public final PlayerStand stand = new PlayerStand();

    @After
    public void shakerOff() {
        // Switches shake detection back off so it cannot act in later tests in the same runtime.
        SystemConfig.MUSIC_SHAKER = false;
    }

    @Test
    public void notificationSessionButtonsNoiseAndShakeDriveThePlayer() throws Exception {
        SystemConfig.HEADSET_CONTROL = true;
        SystemConfig.MUSIC_SHAKER = true;
        MainNavigationDrawerActivity main = stand.login();
        ArrayList<QCL_AudioEntry> songs = PlayerStand.songs();
        AudioPlayerManager player = AudioPlayerManager.getInstance();
        AudioPlayerService service = PlayerStand.service();
        player.playbackFileList(main, songs, 0, null, false);
        PlayerStand.awaitPlaying(songs.get(0).getTitle());
        // Runs the commands queued by starting playback, so the service's notification is current
        // before it is read.
        deliver(service);
        ComponentName headset = new ComponentName(main, MediaButtonIntentReceiver.class);
        // With headset control on, the media-button receiver component is enabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, main.getPackageManager().getComponentEnabledSetting(headset));

        // the notification shows the song; its "next" button sends the service its command
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's remote views are inflated into a throwaway parent so its title can be
        // read and its buttons clicked.
        View content = notification.contentView.apply(PlayerStand.app(), new FrameLayout(PlayerStand.app()));
        assertEquals(songs.get(0).getTitle(), ((TextView) content.findViewById(com.lanmetro.base.ui.R.id.qbu_notification_audio_player_title)).getText());
        // The click only records a started-service intent, and deliver then runs it.
        content.findViewById(com.lanmetro.base.ui.R.id.qbu_notification_audio_player_next).performClick();
        deliver(service);
        PlayerStand.awaitPlaying(songs.get(1).getTitle());

        // the media session (lock screen, Bluetooth, Android Auto): pause and skip
        android.media.session.MediaSession.Callback session = sessionCallback();
        // Each session call is followed by idle time and a delivery, because its effect can pass
        // through the looper and through service commands.
        session.onPause();
        PlayerStand.idle(100);
        deliver(service);
        assertFalse(player.isPlaying());
        session.onSkipToNext();
        PlayerStand.idle(100);
        deliver(service);
        PlayerStand.awaitPlaying(songs.get(2).getTitle());

        // a headset's "previous" key
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON);
        // A down at 5000 ms and an up at 5100 ms make one short press of previous, which takes the
        // player from song 2 back to song 1.
        button.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(0, 5000, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS, 0));
        new MediaButtonIntentReceiver().onReceive(main, button);
        button.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(0, 5100, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS, 0));
        new MediaButtonIntentReceiver().onReceive(main, button);
        deliver(service);
        PlayerStand.awaitPlaying(songs.get(1).getTitle());

        // two shakes skip to the next song
        float[] still = {0, 0, 9.8f};
        float[] shaken = {30, 30, 9.8f};
        // Still, shaken and then still again gives two jumps in acceleration, which skip from song
        // 1 to song 2.
        for (float[] values : new float[][] {still, shaken, still}) {
            // The sensor type is passed to the older int-based onSensorChanged, with 200 ms of
            // idle time between readings.
            service.onSensorChanged(SensorManager.SENSOR_ACCELEROMETER, values);
            PlayerStand.idle(200);
        }
        PlayerStand.awaitPlaying(songs.get(2).getTitle());

        // unplugged headphones pause the music
        main.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // The noisy broadcast pauses the player without rewinding, so the position stays above
        // zero.
        PlayerStand.idle(50);
        deliver(service);
        assertFalse(player.isPlaying());
        assertTrue(player.getCurrentPosition() > 0);
    }

    /**
     * The media session's callback, which the system calls for a controller's transport controls
     * (Robolectric's session manager does not pass them on).
     */
    public static android.media.session.MediaSession.Callback sessionCallback() throws ReflectiveOperationException {
        // Takes the framework session's private mCallback, an object whose own mCallback field
        // holds the callback the session calls.
        Object session = MediaSessionHelper.getInstance().getMediaSession().getMediaSession();
        java.lang.reflect.Field handler = android.media.session.MediaSession.class.getDeclaredField("mCallback");
        handler.setAccessible(true);
        Object messages = handler.get(session);
        java.lang.reflect.Field callback = messages.getClass().getDeclaredField("mCallback");
        callback.setAccessible(true);
        return (android.media.session.MediaSession.Callback) callback.get(messages);
    }

    /** The commands started for the player service, delivered as the system does. */
    private static void deliver(AudioPlayerService service) {
        Intent next;
        // Drains every recorded start; an intent for another component, or one with no component,
        // is dropped without being run.
        while ((next = shadowOf(PlayerStand.app()).getNextStartedService()) != null) {
            if (AudioPlayerService.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName())) {
                // Every command is delivered with flags 0 and start id 1.
                service.onStartCommand(next, 0, 1);
            }
        }
        // A final idle lets any work posted by the delivered commands run.
        PlayerStand.idle(50);
    }
}
