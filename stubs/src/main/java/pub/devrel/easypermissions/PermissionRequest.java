/*
 * Stand-in for pub.devrel:easypermissions PermissionRequest (the served 3.0.0 lacks the
 * android.app.Fragment forms): written from the app's callers.
 */
package pub.devrel.easypermissions;

import android.app.Activity;

/**
 * One permission request: host, request code, permissions and the rationale dialog's texts/theme.
 */
public final class PermissionRequest {

    final PermissionHost mHost;
    final int mRequestCode;
    final String[] mPerms;
    final String mRationale;
    final int mPositiveButtonText;
    final int mNegativeButtonText;
    final int mTheme;

    private PermissionRequest(Builder builder) {
        mHost = builder.mHost;
        mRequestCode = builder.mRequestCode;
        mPerms = builder.mPerms.clone();
        mRationale = builder.mRationale;
        mPositiveButtonText = builder.mPositiveButtonText;
        mNegativeButtonText = builder.mNegativeButtonText;
        mTheme = builder.mTheme;
    }

    /** Builds a request; the dialog buttons default to OK / Cancel. */
    public static final class Builder {
        private final PermissionHost mHost;
        private final int mRequestCode;
        private final String[] mPerms;
        private String mRationale = "";
        private int mPositiveButtonText = android.R.string.ok;
        private int mNegativeButtonText = android.R.string.cancel;
        private int mTheme = 0;

        public Builder(Activity activity, int requestCode, String... perms) {
            this(new PermissionHost(activity), requestCode, perms);
        }

        public Builder(androidx.fragment.app.Fragment fragment, int requestCode, String... perms) {
            this(new PermissionHost(fragment), requestCode, perms);
        }

        public Builder(android.app.Fragment fragment, int requestCode, String... perms) {
            this(new PermissionHost(fragment), requestCode, perms);
        }

        private Builder(PermissionHost host, int requestCode, String[] perms) {
            mHost = host;
            mRequestCode = requestCode;
            mPerms = perms;
        }

        public Builder setRationale(String rationale) {
            mRationale = rationale;
            return this;
        }

        public Builder setPositiveButtonText(int resId) {
            mPositiveButtonText = resId;
            return this;
        }

        public Builder setNegativeButtonText(int resId) {
            mNegativeButtonText = resId;
            return this;
        }

        public Builder setTheme(int theme) {
            mTheme = theme;
            return this;
        }

        public PermissionRequest build() {
            return new PermissionRequest(this);
        }
    }
}
