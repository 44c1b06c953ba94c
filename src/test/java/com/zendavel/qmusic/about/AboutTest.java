/*
 * Robolectric tests for the about activity, each opened through the ServiceStand rule with fixed
 * firmware, model and station values. Steps find views by their visible label through tap and
 * texts, read dialogs through dialogTexts, and poll with await wherever the page waits for a
 * network answer. The update tests count the check as done once the "latest_version" preference in
 * "qbw_software_update" is no longer empty, and they read the offer through
 * QBW_SoftwareUpdateManager.
 */
package com.zendavel.qmusic.about;

import static com.zendavel.qmusic.setting.ServiceStand.app;
import static com.zendavel.qmusic.main.BrowseStand.await;
import static com.zendavel.qmusic.setting.ServiceStand.dialogTexts;
import static com.zendavel.qmusic.setting.ServiceStand.tap;
import static com.zendavel.qmusic.setting.ServiceStand.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.lanmetro.base.wrapper.softwareupdate.QBW_SoftwareUpdateManager;
import com.lanmetro.debugtools.DebugLog;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.setting.ServiceStand;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The about page: version and NAS information, the tutorial, the licence page and the software
 * update page against the stand-in update service; the hidden debug switch and the update offer.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own stand, with
     * its own temp folder and running services.
     */
    @Rule
    public final ServiceStand mStand = new ServiceStand();

    private AboutQmusicWithCommActivity open() {
        // The device-info assertions below ("TS-453D", "4.3.6", "Music Station 5.1.0") depend on
        // exactly these arguments.
        return mStand.open(AboutQmusicWithCommActivity.class, AboutQmusicWithCommActivity.createIntent(app(),
                "4.3.6", "TS-453D", "TS-453D", "Music Station", "5.1.0"));
    }

    private static String version() throws Exception {
        // Read at run time, so the test follows the build's version name without hard-coding it.
        return app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionName;
    }

    @Test
    public void showsVersionNasInformationTutorialLicenceAndUpdate() throws Exception {
        AboutQmusicWithCommActivity about = open();
        View page = about.getWindow().getDecorView();
        // The appended "|" makes the match stop right after the version.
        assertTrue(texts(page).contains("Version " + version() + "|"));

        tap(page, app().getString(R.string.qbu_about_device_info));
        // The dialog's texts are passed as the failure message, so a mismatch shows what the
        // dialog really held.
        assertTrue(dialogTexts(), dialogTexts().contains("NAS model: TS-453D"));
        assertTrue(dialogTexts().contains("Firmware: 4.3.6") && dialogTexts().contains("Station: Music Station 5.1.0"));
        ShadowDialog.getLatestDialog().dismiss();

        tap(page, app().getString(R.string.qbu_about_tutorial));
        assertTrue(about.getVisibleFragmentFromMainContainer() instanceof TutorialFragment);
        about.onBackPressed();
        // Idling the main looper lets the back-stack pop finish before the title is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app().getString(R.string.qbu_about), about.getSupportActionBar().getTitle());

        tap(page, app().getString(R.string.qbu_about_software_update));
        assertTrue(about.getVisibleFragmentFromMainContainer() instanceof SoftwareUpdateFragment);
        String available = app().getString(R.string.qbw_software_update_available, "9.1.0");
        // "9.1.0" is the version the update service offers; the third test rewrites this same
        // value.
        await("the update service's answer", () -> texts(page).contains(available));
        about.findViewById(R.id.qbw_software_update_button).performClick();
        // getNextStartedActivity removes the intent it returns, so the call at 884 gets the
        // licence page's intent and not this one.
        Intent download = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://127.0.0.1/qmusic-9.1.0.apk", download.getDataString());
        about.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        tap(page, app().getString(R.string.qbu_about_license));
        Intent licence = shadowOf(about).getNextStartedActivity();
        String list = texts(mStand.open(LicenseDeclareActivity.class, licence).getWindow().getDecorView());
        assertTrue(list.contains("Jackson Databind\nCopyright FasterXML, LLC") && list.contains("AndroidX Core"));
    }

    @Test
    public void theVersionTappedFiveTimesTurnsDebugModeOn() {
        // Debug mode is set off first, so the count starts from a known state.
        app().getSharedPreferences(DebugLog.PREFS_NAME, 0).edit().putBoolean(DebugLog.KEY_DEBUG_MODE, false).commit();
        View version = open().findViewById(R.id.qbu_IDTV_Version);
        // Four taps must leave debug mode off; only the fifth turns it on.
        for (int i = 0; i < 4; i++) {
            version.performClick();
        }
        assertFalse(DebugLog.isEnableDebugMode(app(), false));
        version.performClick();
        assertTrue(DebugLog.isEnableDebugMode(app(), false));
        // the developer page is then offered
        assertTrue(texts(open().getWindow().getDecorView()).contains(app().getString(R.string.qbu_develop_title) + "|"));
    }

    @Test
    public void aNewerVersionIsOfferedOnceAndAnOlderOneNever() throws Exception {
        AboutQmusicWithCommActivity about = open();
        QBW_SoftwareUpdateManager.getSoftwareUpdateStatus(about, "");
        await("the check", () -> !app().getSharedPreferences("qbw_software_update", 0).getString("latest_version", "").isEmpty());
        // The first call finds the newer version and shows its dialog; the call at 911 returns
        // false, which proves it is offered only once.
        assertTrue(QBW_SoftwareUpdateManager.checkSoftwareUpdateOrNewFeatureIsShowing(about));
        assertTrue(dialogTexts().contains("Faster library loading"));
        ShadowDialog.getLatestDialog().dismiss();
        assertFalse(QBW_SoftwareUpdateManager.checkSoftwareUpdateOrNewFeatureIsShowing(about));

        File older = mStand.mTemp.newFile("older.json");
        String json = new String(Files.readAllBytes(Paths.get("stubs/vendor-services/services.json")), StandardCharsets.UTF_8);
        // Only the offered version changes to "2.9.9"; the rest of the services file stays as it
        // was.
        Files.write(older.toPath(), json.replace("\"9.1.0\"", "\"2.9.9\"").getBytes(StandardCharsets.UTF_8));
        mStand.startServices(older);
        // Clearing the stored result makes the new check write "latest_version" afresh, so the
        // await below waits for the new answer.
        app().getSharedPreferences("qbw_software_update", 0).edit().clear().commit();
        QBW_SoftwareUpdateManager.getSoftwareUpdateStatus(about, "");
        await("the check", () -> !app().getSharedPreferences("qbw_software_update", 0).getString("latest_version", "").isEmpty());
        assertFalse(QBW_SoftwareUpdateManager.checkSoftwareUpdateOrNewFeatureIsShowing(about));
    }
}
