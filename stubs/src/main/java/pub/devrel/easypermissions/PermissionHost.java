/*
 * Part of the stand-in for pub.devrel:easypermissions (the served 3.0.0 lacks the
 * android.app.Fragment forms): written from the app's callers over ActivityCompat/ContextCompat.
 */
package pub.devrel.easypermissions;

import android.app.Activity;
import android.content.Intent;

import androidx.core.app.ActivityCompat;

/**
 * One permission host: an Activity, an androidx Fragment or an android.app.Fragment.
 */
final class PermissionHost {

    private final Object mHost;

    PermissionHost(Object host) {
        mHost = host;
    }

    Object getHost() {
        return mHost;
    }

    Activity getActivity() {
        if (mHost instanceof Activity) {
            return (Activity) mHost;
        } else if (mHost instanceof androidx.fragment.app.Fragment) {
            return ((androidx.fragment.app.Fragment) mHost).getActivity();
        }
        return ((android.app.Fragment) mHost).getActivity();
    }

    void requestPermissions(String[] perms, int requestCode) {
        if (mHost instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) mHost, perms, requestCode);
        } else if (mHost instanceof androidx.fragment.app.Fragment) {
            ((androidx.fragment.app.Fragment) mHost).requestPermissions(perms, requestCode);
        } else {
            ((android.app.Fragment) mHost).requestPermissions(perms, requestCode);
        }
    }

    boolean shouldShowRationale(String perm) {
        if (mHost instanceof Activity) {
            return ActivityCompat.shouldShowRequestPermissionRationale((Activity) mHost, perm);
        } else if (mHost instanceof androidx.fragment.app.Fragment) {
            return ((androidx.fragment.app.Fragment) mHost).shouldShowRequestPermissionRationale(perm);
        }
        return ((android.app.Fragment) mHost).shouldShowRequestPermissionRationale(perm);
    }

    void startActivityForResult(Intent intent, int requestCode) {
        if (mHost instanceof Activity) {
            ((Activity) mHost).startActivityForResult(intent, requestCode);
        } else if (mHost instanceof androidx.fragment.app.Fragment) {
            ((androidx.fragment.app.Fragment) mHost).startActivityForResult(intent, requestCode);
        } else {
            ((android.app.Fragment) mHost).startActivityForResult(intent, requestCode);
        }
    }
}
