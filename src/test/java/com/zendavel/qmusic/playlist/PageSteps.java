package com.zendavel.qmusic.playlist;

import static com.zendavel.qmusic.main.BrowseStand.dialogTexts;
import static com.zendavel.qmusic.main.BrowseStand.tapRow;
import static com.zendavel.qmusic.main.BrowseStand.withText;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;

import org.robolectric.shadows.ShadowDialog;

/**
 * The user's steps on the library management pages, as the tests take them: a menu
 * item, an entry of a "more" sheet, a multi-select, a dialog's field and its OK.
 */
public class PageSteps {

    /** Selects the options-menu item of the page shown. */
    public static void menu(MainNavigationDrawerActivity main, int itemId) {
        shadowOf(main).clickMenuItem(itemId);
        idle();
    }

    /** Opens the "more" sheet (of the page or of its multi-select bar) and taps its entry. */
    public static void sheet(android.app.Activity main, int titleRes) {
        View more = main.getWindow().getDecorView().findViewById(R.id.action_custom_more);
        if (more != null && more.isShown()) {
            more.performClick();
        } else {
            shadowOf(main).clickMenuItem(R.id.action_custom_more);
        }
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        dialogTexts(sheet);
        tap(sheet.getWindow().getDecorView(), main.getString(titleRes));
    }

    /** Enters the page's multi-select mode and checks the rows at the positions. */
    public static void select(MainNavigationDrawerActivity main, Fragment page, int... positions) {
        menu(main, R.id.action_edit);
        for (int position : positions) {
            tapRow(page, position, false);
        }
    }

    /** Taps the view with the text (or its nearest clickable parent). */
    public static void tap(View root, String text) {
        View target = withText(root, text);
        assertNotNull(text, target);
        while (!target.isClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        target.performClick();
        idle();
    }

    /** Types the text into the latest dialog's first edit field and presses its OK. */
    public static void enter(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialogTexts(dialog);
        ((EditText) first(dialog.getWindow().getDecorView(), EditText.class)).setText(text);
        ok();
    }

    /** Presses the latest dialog's OK. */
    public static void ok() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialogTexts(dialog);
        tap(dialog.getWindow().getDecorView(), dialog.getContext().getString(android.R.string.ok));
    }

    static View first(View v, Class<?> cls) {
        if (cls.isInstance(v)) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = first(((android.view.ViewGroup) v).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
