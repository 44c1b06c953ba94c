/*
 * Drives the settings page through Robolectric against the in-process services that ServiceStand
 * starts. Then it checks that a later launch reads back what the page stored. Each test opens
 * SettingsActivity through the stand, taps rows and dialog texts, and idles the main looper so the
 * page's answers land before the asserts. Some state lives for the whole process: SystemConfig's
 * settable public fields and the default night mode. Both are saved before each test and put back
 * after it, along with the debug log switch, the stored region and the cloud name strings that
 * depend on that region. The region and developer tests also open the pages that settings starts,
 * and feed their results back by hand.
 */
package com.zendavel.qmusic.setting;

import static com.zendavel.qmusic.main.BrowseStand.await;
import static com.zendavel.qmusic.setting.ServiceStand.app;
import static com.zendavel.qmusic.setting.ServiceStand.tapInDialog;
import static com.zendavel.qmusic.setting.ServiceStand.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.ColorUtils;

import com.lanmetro.base.ui.activity.debuglog.QBU_DevelopFragment;
import com.lanmetro.base.ui.activity.startupwizard.region.QBU_RegionSettingActivity;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.startupwizard.QCL_RegionUtil;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.LogReporter;
import com.zendavel.qmusic.InitialSplash;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings page: each item it offers is stored and read back at the next launch by the code
 * that uses it; the region chosen from it; its developer section and log page.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public final ServiceStand mStand = new ServiceStand();

    /**
     * Maps each public, non-final field of SystemConfig to the value that f.get(null) read before
     * the test.
     */
    private final Map<Field, Object> mConfig = new HashMap<>();
    /**
     * The default night mode from before the test; picking a theme on the page changes it for the
     * whole process.
     */
    private int mNightMode;

    /** SystemConfig and the night mode outlive a test's app: kept before, put back after. */
    @Before
    public void keepProcessState() throws Exception {
        // getFields returns public fields only. Final ones are skipped because Field.set could not
        // put them back.
        for (Field f : SystemConfig.class.getFields()) {
            if (!Modifier.isFinal(f.getModifiers())) {
                mConfig.put(f, f.get(null));
            }
        }
        mNightMode = AppCompatDelegate.getDefaultNightMode();
    }

    @After
    public void restoreProcessState() throws Exception {
        for (Map.Entry<Field, Object> e : mConfig.entrySet()) {
            // Undoes both the page's changes and the direct assignments that
            // storesEachItemAndTheNextLaunchReadsItBack makes before its second launch.
            e.getKey().set(null, e.getValue());
        }
        // the player is kept for the process: its sleep timer goes with the sleep mode
        if (AudioPlayerManager.getInstance() != null) {
            AudioPlayerManager.getInstance().setSleepModeStop();
        }
        AppCompatDelegate.setDefaultNightMode(mNightMode);
        // The developer test turns the debug log on; it is switched off so later tests start
        // without it.
        DebugLog.setEnable(app(), false);
        // Clearing the region store undoes the China choice; the cloud strings are then recomputed
        // from the cleared region so the host suffix follows it again.
        app().getSharedPreferences(QCL_RegionUtil.PREFS_NAME, 0).edit().clear().commit();
        QCL_QNAPCommonResource.updateMyqnapcloudDefString(app());
    }

    private SettingsActivity open() {
        // The intent carries the action_settings action and names the class explicitly. Opening it
        // through the stand lets the rule close the page after the test.
        return mStand.open(SettingsActivity.class, new Intent("action_settings").setClass(app(), SettingsActivity.class));
    }

    /** A launch of the app: the splash reads the stored settings into SystemConfig. */
    private static void launch() {
        // Built, created and destroyed in one go, so each call acts as one separate launch; the
        // looper is not idled here, so nothing past creation is driven.
        Robolectric.buildActivity(InitialSplash.class).create().destroy();
    }

    private static void tapRow(Activity page, int id) {
        // Idling after the click runs whatever the click posted to the main looper, such as
        // showing a dialog, before the test looks for it.
        page.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean on(Activity page, int switchId) {
        return ((SwitchCompat) page.findViewById(switchId)).isChecked();
    }

    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void storesEachItemAndTheNextLaunchReadsItBack() {
        // A first launch fills SystemConfig from the store before the page reads it.
        launch();
        // the user allows the storage access the folder rows ask for
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SettingsActivity settings = open();
        // The default folder is kept so the test can show later that the picker changed it.
        String folder = text(settings, R.id.textView_DownloadFolderPath);
        tapRow(settings, R.id.wifiOnly);
        // The Wi-Fi only tap opens a dialog, which is dismissed without an answer; the relaunch
        // still finds WIFI_ONLY true, so the tap alone stores it.
        ShadowDialog.getLatestDialog().dismiss();
        // Each row is tapped exactly once, flipping its switch: the first group starts off and
        // ends on, and the headset, transcode and notification rows start on and end off.
        for (int row : new int[] {R.id.layout_auto_download, R.id.musicShaker, R.id.sleepMode, R.id.headsetControls,
                R.id.realtimeTranscodeControls, R.id.autoLogin, R.id.pinLeftPanel, R.id.displayTheTransferNotificationBar}) {
            tapRow(settings, row);
        }
        tapRow(settings, R.id.sleepSetTime);
        tapInDialog("30 minutes");
        // The 2 GB choice is stored as FOLDER_LIMIT_SIZE 2000, which the relaunch asserts.
        tapRow(settings, R.id.folder_size);
        tapInDialog("2 GB");
        // The folder picker needs the storage permission granted above; it takes Internal storage
        // and then needs OK to confirm.
        tapRow(settings, R.id.folder_path);
        tapInDialog("Internal storage");
        tapInDialog("OK");
        String chosen = text(settings, R.id.textView_DownloadFolderPath);
        assertNotEquals(folder, chosen);
        tapRow(settings, R.id.layout_theme);
        // The Dark choice takes effect at once as MODE_NIGHT_YES, and it is stored as theme_mode
        // 2.
        tapInDialog("Dark");
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        // a new process: what a first launch leaves in SystemConfig, then the launch reads the store
        SystemConfig.WIFI_ONLY = SystemConfig.AUTO_DOWNLOAD = SystemConfig.MUSIC_SHAKER = SystemConfig.SLEEP_MODE = false;
        SystemConfig.AUTO_LOGIN = SystemConfig.PIN_THE_LEFT_PANEL = false;
        SystemConfig.HEADSET_CONTROL = SystemConfig.TURN_ON_RTT = SystemConfig.DISPLAY_TRANSFER_NOTIFICATION_BAR = true;
        // Each value differs from the choice made above (10 against 30, 500 against 2000, an empty
        // path against the chosen one), so an assert can pass only if the launch read the store.
        SystemConfig.SLEEP_TIME = 10;
        SystemConfig.FOLDER_LIMIT_SIZE = 500;
        SystemConfig.DOWNLOAD_FOLDER_PATH = "";
        launch();
        assertTrue(SystemConfig.WIFI_ONLY && SystemConfig.AUTO_DOWNLOAD && SystemConfig.MUSIC_SHAKER && SystemConfig.SLEEP_MODE);
        assertTrue(SystemConfig.AUTO_LOGIN && SystemConfig.PIN_THE_LEFT_PANEL);
        assertFalse(SystemConfig.HEADSET_CONTROL || SystemConfig.TURN_ON_RTT || SystemConfig.DISPLAY_TRANSFER_NOTIFICATION_BAR);
        assertEquals(30, SystemConfig.SLEEP_TIME);
        assertEquals(2000, SystemConfig.FOLDER_LIMIT_SIZE);
        assertEquals(chosen, SystemConfig.DOWNLOAD_FOLDER_PATH);
        assertEquals(2, app().getSharedPreferences("qmusic_preferences", 0).getInt("theme_mode", 0));

        // A new page must show the same values, read from SystemConfig and the store.
        SettingsActivity again = open();
        for (int on : new int[] {R.id.switch_WifiOnly, R.id.switch_auto_download, R.id.switch_MusicShaker,
                R.id.switch_SleepMode, R.id.switch_AutoLogin, R.id.switch_pinTheLeftPanel}) {
            // The resource entry name, used as the message, tells which switch failed.
            assertTrue(app().getResources().getResourceEntryName(on), on(again, on));
        }
        for (int off : new int[] {R.id.switch_HeadsetControls, R.id.switch_RealtimeTranscodeControls,
                R.id.switch_DisplayTheTransferNotificationBar}) {
            assertFalse(app().getResources().getResourceEntryName(off), on(again, off));
        }
        assertEquals("30 minutes", text(again, R.id.textView_SetTime));
        assertEquals("Dark", text(again, R.id.textView_theme));
        assertEquals(chosen, text(again, R.id.textView_DownloadFolderPath));
        // The folder size line may fill in after the page opens, so await polls it instead of
        // reading it once.
        await("the folder size", () -> text(again, R.id.textView_LocalFolderSize).startsWith("2 GB/"));
    }

    @Test
    public void theRegionChosenInSettingsDecidesTheCloudNames() {
        SettingsActivity settings = open();
        // With no region stored, the page shows Global.
        assertEquals("Global", text(settings, R.id.textView_region_description));
        tapRow(settings, R.id.layout_region);
        // The row starts the region page for a result; Robolectric only records the intent, so the
        // test opens that page itself from the same intent.
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(QBU_RegionSettingActivity.class.getName(), request.intent.getComponent().getClassName());
        QBU_RegionSettingActivity region = mStand.open(QBU_RegionSettingActivity.class, request.intent);
        ((RadioGroup) region.findViewById(R.id.qbu_rg_region)).check(R.id.qbu_rb_region_china);
        region.findViewById(R.id.qbu_btn_region_ok).performClick();
        // Picking China and pressing OK finishes the region page with its result code.
        assertTrue(region.isFinishing());
        // Hands the region page's result code, with no data, back to the settings page, which then
        // shows the new region.
        shadowOf(settings).receiveResult(request.intent, shadowOf(region).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("China mainland", text(settings, R.id.textView_region_description));
        assertTrue(QCL_RegionUtil.isInChina(app()));
        // The cloud strings are recomputed after the region change, so the host name built next is
        // musicnas plus the .myqnapcloud.cn suffix.
        QCL_QNAPCommonResource.updateMyqnapcloudDefString(app());
        QCL_Server server = new QCL_Server();
        server.setMycloudnas("musicnas");
        assertEquals("musicnas.myqnapcloud.cn", QCL_QNAPCommonResource.getVlinkHostName(server));
    }

    @Test
    public void theRegionPageReadsInTheDarkAndTheLightTheme() {
        for (String theme : new String[] {"Dark", "Light"}) {
            // Picking the theme recreates the page, so a fresh settings page is opened under the
            // new night mode before it starts the region page.
            tapRow(open(), R.id.layout_theme);
            tapInDialog(theme); // the page is made again in the theme
            SettingsActivity settings = open();
            tapRow(settings, R.id.layout_region);
            QBU_RegionSettingActivity region = mStand.open(QBU_RegionSettingActivity.class,
                    shadowOf(settings).getNextStartedActivityForResult().intent);
            // The description is found as the first child of the radio group's parent.
            View description = ((ViewGroup) region.findViewById(R.id.qbu_rg_region).getParent()).getChildAt(0);
            for (View text : new View[] {description, region.findViewById(R.id.qbu_rb_region_global),
                    region.findViewById(R.id.qbu_rb_region_china)}) {
                // ColorUtils.calculateContrast needs an opaque backdrop. The 4.5 bound is the WCAG
                // AA minimum for normal text, and it must hold for the description and both
                // choices in each theme.
                double contrast = ColorUtils.calculateContrast(((TextView) text).getCurrentTextColor(), backdrop(text));
                assertTrue(theme + ": " + ((TextView) text).getText() + " contrast " + contrast, contrast >= 4.5);
            }
        }
    }

    /** The colour of the nearest background drawn behind the view. */
    private static int backdrop(View v) {
        // Walks up the parents until one draws a ColorDrawable. If none does, the cast fails once
        // it reaches a parent that is not a View.
        while (!(v.getBackground() instanceof ColorDrawable)) {
            v = (View) v.getParent();
        }
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    @Test
    public void theDeveloperSectionShowsInDebugModeAndTurnsTheLogOn() {
        SharedPreferences debug = app().getSharedPreferences(DebugLog.PREFS_NAME, 0);
        debug.edit().putBoolean(DebugLog.KEY_DEBUG_MODE, false).commit();
        // With debug mode stored off, the developer section is hidden.
        assertEquals(View.GONE, open().findViewById(R.id.DevelopLayout).getVisibility());

        // the about page's version, tapped five times, turns debug mode on
        debug.edit().putBoolean(DebugLog.KEY_DEBUG_MODE, true).commit();
        SettingsActivity settings = open();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.DevelopLayout).getVisibility());
        // Opens the developer fragment in the main container and retitles the action bar.
        tapRow(settings, R.id.tv_DEVELOPER_SECTION);
        assertTrue(settings.getVisibleFragmentFromMainContainer() instanceof QBU_DevelopFragment);
        assertEquals(app().getString(R.string.qbu_develop_title), settings.getSupportActionBar().getTitle());
        // Turning the debug log switch on creates the logger file, and the state line then starts
        // with the present string.
        settings.findViewById(R.id.qbu_sw_debug_log).performClick();
        assertTrue(LogReporter.isExistLoggerFile(app()));
        assertTrue(texts(settings.findViewById(R.id.qbu_tv_debug_log_state)).startsWith(app().getString(R.string.qbu_debug_log_present)));

        settings.onBackPressed();
        // Idling lets the back press finish, returning to SettingsFragment and its title.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.getVisibleFragmentFromMainContainer() instanceof SettingsFragment);
        assertEquals(app().getString(R.string.str_settings), settings.getSupportActionBar().getTitle());
    }
}
