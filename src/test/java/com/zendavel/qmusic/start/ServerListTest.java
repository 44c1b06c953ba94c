/*
 * Robolectric tests for the server-login screen that is started with the "navigatelogin" action.
 * Each test builds the screen through open(), which sets the activity up and then drains the main
 * looper, so that work posted during start-up has run before any assertion. One test marks the
 * region as already checked and then inspects the list, the buttons, the More sheet and the
 * add-server intent. The other test leaves the region unchecked and opens the screen twice,
 * expecting the region screen to start only the first time.
 */
package com.zendavel.qmusic.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.serverlogin.SearchNasActivity;
import com.zendavel.qmusic.serverlogin.ServerLoginActivity;
import com.lanmetro.base.ui.activity.startupwizard.region.QBU_RegionSettingActivity;
import com.lanmetro.common.library.startupwizard.QCL_RegionUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * A later launch lands on ServerLoginActivity ("navigatelogin"): its server list, empty at
 * first, its buttons and menu; the region is asked for once, on first use.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerListTest {

    @Before
    public void storageIsMounted() {
        // Every test starts with external storage reported as mounted, set through the shadow
        // environment.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private ServerLoginActivity open() {
        Intent intent = new Intent("navigatelogin").setClass(RuntimeEnvironment.getApplication(), ServerLoginActivity.class);
        // setup() takes the activity through create, start, resume and visible. Idling afterwards
        // runs whatever the activity posted while starting, so callers see the settled screen.
        ServerLoginActivity activity = Robolectric.buildActivity(ServerLoginActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void showsTheEmptyServerListItsButtonsAndMenu() {
        QCL_RegionUtil.setAlreadyCheckRegion(RuntimeEnvironment.getApplication());
        ServerLoginActivity activity = open();
        ListView list = activity.findViewById(R.id.listView_commonlist);
        // No server is added in this test, so the list adapter must hold zero rows.
        assertEquals(0, list.getAdapter().getCount());
        for (int id : new int[] {R.id.addServer, R.id.localfolder, R.id.setting}) {
            // isShown() also requires every ancestor to be visible, so this checks that each of
            // the three buttons really appears on screen, not only that it exists.
            assertTrue(activity.findViewById(id).isShown());
        }
        // the options go to the bottom-sheet menu behind "More"
        shadowOf(activity).clickMenuItem(2147482648);
        // Idling lets the dialog opened by the click show before it is read. Its decor view is
        // then flattened into one string of texts, each followed by '|'.
        shadowOf(Looper.getMainLooper()).idle();
        String sheet = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        for (int title : new int[] {R.string.qbw_server_login_refresh_cloud, R.string.qbw_server_login_transfer_status, R.string.qbw_about}) {
            // The whole sheet text is passed as the failure message, so a missing title prints
            // everything that was shown.
            assertTrue(sheet, sheet.contains(activity.getString(title)));
        }

        activity.findViewById(R.id.addServer).performClick();
        // getNextStartedActivityForResult takes the launch caused by the click from the shadow's
        // queue of started activities.
        ShadowActivity.IntentForResult search = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SearchNasActivity.class.getName(), search.intent.getComponent().getClassName());
        // The default of true makes this fail if the extra is missing, so the intent must carry
        // isFirstLaunch explicitly set to false.
        assertFalse(search.intent.getBooleanExtra("isFirstLaunch", true));
    }

    private static String texts(View v) {
        // Walks the views depth first: a TextView adds its text and '|', and a ViewGroup then
        // visits its children in child order. For example, a group holding text views "A" and "B"
        // yields "A|B|".
        StringBuilder sb = new StringBuilder();
        if (v instanceof android.widget.TextView) {
            sb.append(((android.widget.TextView) v).getText()).append('|');
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    @Test
    public void asksForTheRegionOnlyOnFirstUse() {
        // The region was not marked as checked here, so the first open is expected to start the
        // region setting activity. The application shadow records activities started from anywhere
        // in the app.
        open();
        Intent region = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(QBU_RegionSettingActivity.class.getName(), region.getComponent().getClassName());
        // getNextStartedActivity already removed the first launch from the queue. After the second
        // open, either nothing more was started (null) or something other than the region screen
        // was.
        open();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(next == null || !QBU_RegionSettingActivity.class.getName().equals(next.getComponent().getClassName()));
    }
}
