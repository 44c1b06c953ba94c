/*
 * Stand-in for pub.devrel:easypermissions EasyPermissions (the served 3.0.0 lacks the
 * android.app.Fragment forms): written from the app's callers over ActivityCompat/ContextCompat.
 */
package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runtime permission helper: checks, requests (after a rationale dialog where Android asks for
 * one) and splits a request result into granted and denied lists for {@link PermissionCallbacks}.
 */
public class EasyPermissions {

    /** Receives the granted and denied parts of a permission request result. */
    public interface PermissionCallbacks extends ActivityCompat.OnRequestPermissionsResultCallback {
        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    public static boolean hasPermissions(Context context, String... perms) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermissions(Activity host, String rationale, int requestCode, String... perms) {
        requestPermissions(new PermissionRequest.Builder(host, requestCode, perms).setRationale(rationale).build());
    }

    public static void requestPermissions(androidx.fragment.app.Fragment host, String rationale, int requestCode, String... perms) {
        requestPermissions(new PermissionRequest.Builder(host, requestCode, perms).setRationale(rationale).build());
    }

    public static void requestPermissions(android.app.Fragment host, String rationale, int requestCode, String... perms) {
        requestPermissions(new PermissionRequest.Builder(host, requestCode, perms).setRationale(rationale).build());
    }

    /**
     * Already granted: the host gets the all-granted result at once. Otherwise, if Android asks
     * for a rationale for any of them, a dialog shows it first; declining it reports all as denied.
     */
    public static void requestPermissions(final PermissionRequest request) {
        final PermissionHost host = request.mHost;
        final String[] perms = request.mPerms;
        Activity activity = host.getActivity();
        if (activity == null) {
            return;
        }
        if (hasPermissions(activity, perms)) {
            int[] grantResults = new int[perms.length];
            Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);
            onRequestPermissionsResult(request.mRequestCode, perms, grantResults, host.getHost());
            return;
        }
        boolean showRationale = false;
        for (String perm : perms) {
            showRationale |= host.shouldShowRationale(perm);
        }
        if (!showRationale) {
            host.requestPermissions(perms, request.mRequestCode);
            return;
        }
        // The rationale is a plain AlertDialog that is not kept when the activity is recreated,
        // where the library uses a dialog fragment; declining also calls no RationaleCallbacks,
        // unlike the library.
        AlertDialog.Builder builder = request.mTheme != 0
                ? new AlertDialog.Builder(activity, request.mTheme) : new AlertDialog.Builder(activity);
        builder.setMessage(request.mRationale)
                .setCancelable(false)
                .setPositiveButton(request.mPositiveButtonText,
                        (dialog, which) -> host.requestPermissions(perms, request.mRequestCode))
                .setNegativeButton(request.mNegativeButtonText, (dialog, which) -> {
                    if (host.getHost() instanceof PermissionCallbacks) {
                        ((PermissionCallbacks) host.getHost()).onPermissionsDenied(request.mRequestCode,
                                new ArrayList<>(Arrays.asList(perms)));
                    }
                })
                .show();
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
                                                  Object... receivers) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        // Unlike the library, this runs no @AfterPermissionGranted methods when every permission
        // is granted; receivers get only these two callbacks.
        for (Object receiver : receivers) {
            if (receiver instanceof PermissionCallbacks) {
                if (!granted.isEmpty()) {
                    ((PermissionCallbacks) receiver).onPermissionsGranted(requestCode, granted);
                }
                if (!denied.isEmpty()) {
                    ((PermissionCallbacks) receiver).onPermissionsDenied(requestCode, denied);
                }
            }
        }
    }

    public static boolean somePermissionPermanentlyDenied(Activity host, List<String> perms) {
        return somePermanentlyDenied(new PermissionHost(host), perms);
    }

    public static boolean somePermissionPermanentlyDenied(androidx.fragment.app.Fragment host, List<String> perms) {
        return somePermanentlyDenied(new PermissionHost(host), perms);
    }

    public static boolean somePermissionPermanentlyDenied(android.app.Fragment host, List<String> perms) {
        return somePermanentlyDenied(new PermissionHost(host), perms);
    }

    /** A denied permission for which Android no longer asks for a rationale is "never ask again". */
    private static boolean somePermanentlyDenied(PermissionHost host, List<String> perms) {
        for (String perm : perms) {
            if (!host.shouldShowRationale(perm)) {
                return true;
            }
        }
        return false;
    }
}
