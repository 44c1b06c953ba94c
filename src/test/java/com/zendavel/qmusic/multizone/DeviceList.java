package com.zendavel.qmusic.multizone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.PlayerStand;

import java.lang.reflect.Field;

/**
 * What the device tests share: the output-device list opened from an activity's menu (as its
 * "Select output device" item does), a device chosen in it with the now-playing list moved there,
 * a look for a text (or a content description) on screen and a tap on a list row.
 */
final class DeviceList {

    private DeviceList() {
    }

    /**
     * Opens the list and waits until it shows the device and every group's check has answered:
     * each rebuilds the rows when it does, so a row is chosen only then.
     */
    static View open(Activity activity, String device) {
        shadowOf(activity).clickMenuItem(R.id.action_select_output_device);
        View root = activity.getWindow().getDecorView();
        PlayerStand.await("the list to show " + device, () -> checksDone() && shows(root, device));
        shadowOf(Looper.getMainLooper()).idle();
        return root;
    }

    private static boolean checksDone() {
        try {
            for (String check : new String[]{"mCheckMusicRemoteAudioDeviceThread", "mCheckDmcDeviceThread", "mCheckBluetoothDeviceThread"}) {
                Field thread = MultiZoneManager.class.getDeclaredField(check);
                thread.setAccessible(true);
                if (thread.get(MultiZoneManager.getInstance()) != null) {
                    return false;
                }
            }
            return true;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Chooses the device in the list and answers "Yes" to playing the now-playing list there. */
    static void choose(Activity activity, String device) {
        PlayerStand.tap(open(activity, device), device);
        PlayerStand.tap(PlayerStand.dialog(), activity.getString(R.string.yes));
    }

    static boolean shows(View v, String text) {
        return PlayerStand.find(v, text) != null;
    }

    /** Taps a row of a list (the dialog's route list) through its list, as a touch does. */
    static void tapRow(View root, String text) {
        View row = PlayerStand.find(root, text);
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
