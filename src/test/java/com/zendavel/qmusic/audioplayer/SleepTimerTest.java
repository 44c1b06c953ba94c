/*
 * Checks the sleep timer from two sides. The first test turns sleep mode on through the static
 * SystemConfig fields, starts a playlist and reads the wake-up alarm that playback scheduled from
 * Robolectric's alarm manager shadow. It then fires that alarm and expects the player to stop. The
 * second test drives a SleepManager directly and records each message code it posts to a
 * main-looper Handler. In PAUSED looper mode, posted work runs only when the test idles the
 * looper, so every step that expects a reaction idles first.
 */
package com.zendavel.qmusic.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.zendavel.qmusic.common.SleepManager;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;
import com.zendavel.qmusic.setting.SystemConfig;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Job 5: with sleep mode on, starting playback sets the sleep timer for the chosen time, and the
 * player pauses when it is due; the timer's rules.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {PlayerHost.Retriever.class, PlayerHost.Audio.class, PlayerHost.Binding.class})
public class SleepTimerTest {

    @Rule
    public final PlayerStand stand = new PlayerStand();

    @After
    public void sleepModeOff() {
        // The sleep settings are static fields that outlive one test. Putting them back to the
        // first list entry keeps later tests from starting with sleep mode on.
        SystemConfig.SLEEP_MODE = false;
        SystemConfig.SLEEP_TIME = SystemConfig.SET_TIME[0];
    }

    @Test
    public void playbackPausesWhenTheSleepTimeIsDue() {
        // as the settings page sets them: sleep mode on, the second time of the list (20 minutes)
        SystemConfig.SLEEP_MODE = true;
        // This list entry is read as twenty minutes; the assertion below checks the alarm against
        // exactly 20 * 60 * 1000 ms.
        SystemConfig.SLEEP_TIME = SystemConfig.SET_TIME[1];
        MainNavigationDrawerActivity main = stand.login();
        ArrayList<QCL_AudioEntry> songs = PlayerStand.songs();
        AudioPlayerManager player = AudioPlayerManager.getInstance();
        player.setRepeatMode(2);
        // The clock is read before playback starts. The alarm, set while playback starts,
        // therefore falls just after started + 20 min, and the 5000 ms tolerance below absorbs
        // that delay.
        long started = System.currentTimeMillis();
        player.playbackFileList(main, songs, 0, null, false);
        PlayerStand.awaitPlaying(songs.get(0).getTitle());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        // Playback is expected to have scheduled exactly the sleep alarm, so the next scheduled
        // alarm is taken to be it.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // RTC_WAKEUP means the trigger time is wall-clock time, which is why it is compared with
        // System.currentTimeMillis().
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(Math.abs(alarm.getTriggerAtMs() - started - 20 * 60 * 1000) < 5000);
        // fireAlarm delivers the alarm at once without advancing the clock; the idle that follows
        // lets the pause posted to the main looper run.
        alarms.fireAlarm(alarm);
        PlayerStand.idle(100);
        assertFalse(player.isPlaying());
        assertEquals(2, player.getPlayerStatus());
    }

    @Test
    public void aRestartReplacesTheDeadlineNoTimeIsRefusedAndTheAlarmEndsIt() {
        // Collects each msg.what in arrival order. The final assertion compares the whole list, so
        // any extra or reordered message fails the test.
        List<Integer> messages = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper(), msg -> messages.add(msg.what));
        SleepManager timer = new SleepManager();
        Context app = PlayerStand.app();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // No context or handler has been given yet, so this start must leave the timer stopped and
        // post nothing.
        timer.start(60000);
        assertFalse("not created yet", timer.isRunning());
        timer.create(app, handler);
        timer.start(60000);
        // A second start while running replaces the first deadline. Only one alarm remains, and
        // its trigger lies beyond now + 60000, so it is the 120000 ms one.
        timer.start(120000);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() > System.currentTimeMillis() + 60000);
        assertTrue(timer.isRunning());
        // A zero time is refused: after idling, the alarm is gone, the timer is stopped, and the
        // INVALID code is the first recorded message.
        timer.start(0);
        PlayerStand.idle(10);
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertFalse(timer.isRunning());
        // A fresh valid start followed by firing its alarm produces the TIMEUP message and leaves
        // the timer stopped.
        timer.start(60000);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        PlayerStand.idle(10);
        assertFalse(timer.isRunning());
        // The three valid starts post nothing. Only the refused zero and the due alarm show up, in
        // that order.
        assertEquals(List.of(SleepManager.SLEEPMANAGER_TIMEVALUE_INVALID, SleepManager.SLEEPMANAGER_TIMEUP), messages);
        timer.destroy();
    }
}
