package com.lanmetro.common.library.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Picks up a two-step verification code the user copied in an authenticator app: the clipboard
 * is noted when the screen is left and read again when it comes back; a new clipboard text of
 * 6 to 8 digits counts as a code.
 */
public class QCL_GoogleAuthenticatorAutoPasteUtil {
    private ClipboardManager mClipboard = null;
    private String mTextOnPause = "";
    private String mTextOnResume = "";

    public static QCL_GoogleAuthenticatorAutoPasteUtil build(Context context) {
        QCL_GoogleAuthenticatorAutoPasteUtil util = new QCL_GoogleAuthenticatorAutoPasteUtil();
        util.mClipboard = (ClipboardManager) context.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
        util.mTextOnPause = util.readClipboard();
        return util;
    }

    private String readClipboard() {
        if (mClipboard == null || !mClipboard.hasPrimaryClip()) {
            return "";
        }
        ClipData clip = mClipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
            return "";
        }
        return clip.getItemAt(0).getText().toString();
    }

    public void activityOnPause() {
        mTextOnPause = readClipboard();
    }

    public void activityOnResume() {
        mTextOnResume = readClipboard();
    }

    /** Whether a new verification code was copied while the screen was away. */
    public boolean isClipboardChanged() {
        return !mTextOnResume.equals(mTextOnPause) && getClipboardText().toString().matches("\\d{6,8}");
    }

    /** The copied text without spaces. */
    public CharSequence getClipboardText() {
        return mTextOnResume.replaceAll("\\s", "");
    }
}
