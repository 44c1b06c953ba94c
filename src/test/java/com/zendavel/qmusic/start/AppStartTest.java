/*
 * Checks app start in Robolectric. The tests look at the receivers and theme that the application
 * sets up, where the splash goes after its delay depending on the stored tutorial flag, and how
 * the splash passes uncaught exceptions on. The splash's move is delayed, so each test idles the
 * main looper for three seconds and then reads the next started activity. The crash test swaps the
 * JVM-wide default handler and always puts it back.
 */
package com.zendavel.qmusic.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDelegate;

import com.zendavel.qmusic.InitialSplash;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.UILApplication;
import com.zendavel.qmusic.about.TutorialFragment;
import com.zendavel.qmusic.about.TutorialWithCommActivity;
import com.zendavel.qmusic.common.broadcastreceiver.ConnectivityChangeBroadcastReceiver;
import com.zendavel.qmusic.common.broadcastreceiver.QsirchBroadcastReceiver;
import com.zendavel.qmusic.serverlogin.ServerLoginActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The app starts: UILApplication sets itself up, InitialSplash shows its image and moves on to
 * the tutorial on a first launch and to the server list later.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * The intent a launcher sends, given to the splash as its start intent.
     */
    private static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    @Test
    public void applicationRegistersItsReceiversAndFollowsTheStoredTheme() {
        // Robolectric creates the application before the test, so its receivers are already
        // registered.
        Application app = RuntimeEnvironment.getApplication();
        boolean connectivity = false, qsirch = false;
        // Both flags need a receiver of the right class whose filter holds the right action.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof ConnectivityChangeBroadcastReceiver
                    && w.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) {
                connectivity = true;
            }
            if (w.broadcastReceiver instanceof QsirchBroadcastReceiver
                    && w.intentFilter.hasAction("com.zendavel.mobile.qsirch.getAppDownloadFolder")) {
                qsirch = true;
            }
        }
        assertTrue(connectivity);
        assertTrue(qsirch);
        // nothing stored: follow the system, and the choice is written back
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
        // The -1 default tells a missing key from a stored 0, so the assert shows that 0 was
        // written back.
        assertEquals(0, app.getSharedPreferences("qmusic_preferences", 0).getInt("theme_mode", -1));

        app.getSharedPreferences("qmusic_preferences", 0).edit().putInt("theme_mode", AppCompatDelegate.MODE_NIGHT_YES).commit();
        ((UILApplication) app).onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void splashShowsItsImageThenOpensTheTutorialOnAFirstLaunch() {
        ActivityController<InitialSplash> splash = Robolectric.buildActivity(InitialSplash.class, launcherIntent()).setup();
        ImageView image = splash.get().findViewById(com.lanmetro.base.ui.R.id.qbu_iv_splash);
        // getCreatedFromResId shows the drawable came from the splash_vertical resource.
        assertEquals(R.drawable.splash_vertical, shadowOf(image.getDrawable()).getCreatedFromResId());
        // Nothing is started yet because the move is delayed.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Moving the looper clock on three seconds runs the delayed move; no tutorial flag is
        // stored, so it goes to the tutorial.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TutorialWithCommActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void aLaterLaunchGoesStraightToTheServerList() {
        // The tutorial flag stored as false makes the splash skip the tutorial.
        RuntimeEnvironment.getApplication().getSharedPreferences(TutorialFragment.PREFERENCE_TUTORIAL_NAME, 0)
                .edit().putBoolean(TutorialFragment.PREFERENCE_TUTORIAL_KEY, false).commit();
        Robolectric.buildActivity(InitialSplash.class, launcherIntent()).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ServerLoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("navigatelogin", next.getAction());
    }

    @Test
    public void aCrashWhileTheSplashIsShownStillReachesTheSystemsHandler() {
        List<Throwable> reachedSystem = new ArrayList<>();
        // Records what reaches the handler that was the default before the splash started.
        Thread.UncaughtExceptionHandler system = (t, e) -> reachedSystem.add(e);
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(system);
        try {
            ActivityController<InitialSplash> splash = Robolectric.buildActivity(InitialSplash.class, launcherIntent()).setup();
            RuntimeException crash = new RuntimeException("crash");
            // Calls whatever handler is now the default, which the splash may have replaced, and
            // expects the crash to end up in the one found before.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(List.of(crash), reachedSystem);

            // gone with the splash: the system's handler is the default again
            splash.pause().stop().destroy();
            assertEquals(system, Thread.getDefaultUncaughtExceptionHandler());
        } finally {
            // Puts back the JVM-wide handler even if an assert failed, so later tests keep the one
            // they expect.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
