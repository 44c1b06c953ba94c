/*
 * Stand-in for pub.devrel:easypermissions AppSettingsDialog (the served 3.0.0 lacks the
 * android.app.Fragment forms): written from the app's callers.
 */
package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Dialog that explains a permanently denied permission and offers to open the app's system
 * settings page (started for result with {@link #DEFAULT_SETTINGS_REQ_CODE}).
 */
public class AppSettingsDialog {

    private static final int DEFAULT_SETTINGS_REQ_CODE = 16061;

    private final PermissionHost mHost;
    private final String mTitle;
    private final String mRationale;
    private final int mThemeResId;

    private AppSettingsDialog(Builder builder) {
        mHost = builder.mHost;
        mTitle = builder.mTitle;
        mRationale = builder.mRationale;
        mThemeResId = builder.mThemeResId;
    }

    public void show() {
        final Activity activity = mHost.getActivity();
        if (activity == null) {
            return;
        }
        AlertDialog.Builder builder = mThemeResId != 0
                ? new AlertDialog.Builder(activity, mThemeResId) : new AlertDialog.Builder(activity);
        // Cancel only closes this dialog, so the host gets no activity result; the library shows
        // it from its own activity, which also returns a result on cancel.
        builder.setTitle(mTitle)
                .setMessage(mRationale)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null));
                    mHost.startActivityForResult(intent, DEFAULT_SETTINGS_REQ_CODE);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Builds the dialog for an Activity, androidx Fragment or android.app.Fragment host. */
    public static class Builder {
        private final PermissionHost mHost;
        private String mTitle;
        private String mRationale;
        private int mThemeResId = 0;

        public Builder(Activity activity) {
            mHost = new PermissionHost(activity);
        }

        public Builder(androidx.fragment.app.Fragment fragment) {
            mHost = new PermissionHost(fragment);
        }

        public Builder(android.app.Fragment fragment) {
            mHost = new PermissionHost(fragment);
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setRationale(String rationale) {
            mRationale = rationale;
            return this;
        }

        public Builder setThemeResId(int themeResId) {
            mThemeResId = themeResId;
            return this;
        }

        /**
         * A title or rationale left unset stays null here, while the library's build() fills in
         * default strings.
         */
        public AppSettingsDialog build() {
            return new AppSettingsDialog(this);
        }
    }
}
