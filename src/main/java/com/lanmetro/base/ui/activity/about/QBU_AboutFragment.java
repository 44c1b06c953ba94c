/*
 * Builds an about screen from a header (logo, app label, version) and a list of rows, one per
 * supported ITEM_* id, and sends each tap to the page, dialog or intent for that id. init fills
 * the header and keeps the row container. setAboutItemsSupported may run before or after init,
 * because showItems does nothing until the container exists and rebuilds every row on each call.
 * The subclass supplies the pages, the asset name, the logo and the portal hook through the
 * abstract methods. onItemClick then starts an activity, pushes a fragment onto a QBU_Toolbar
 * host, fires an intent or shows an AlertDialog. Version taps are counted in mVersionTaps, and
 * every fifth tap writes the debug-mode flag to DebugLog's shared preferences.
 */
package com.lanmetro.base.ui.activity.about;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.debuglog.QBU_DevelopFragment;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.activity.userfeedback.QBU_INASDetailInfo;
import com.lanmetro.debugtools.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * About page: logo, app name and version, and the items the subclass supports
 * (setAboutItemsSupported), in the given order. Tapping the version five times turns on the
 * stored debug mode. Pages the items open (tutorial, software update, developer page) are pushed
 * onto the host's main container when it is a QBU_Toolbar.
 */
public abstract class QBU_AboutFragment extends QBU_BaseFragment implements View.OnClickListener {

    /**
     * Item ids serve both as each row's view tag and as the switch key in getItemTitle and
     * onItemClick; an id outside this set gets no row and no action.
     */
    public static final int ITEM_TUTORIAL = -1000;
    public static final int ITEM_SOFTWARE_UPDATE = -1001;
    public static final int ITEM_REQUIREMENT = -1002;
    public static final int ITEM_LICENSE = -1003;
    public static final int ITEM_DISCLAIMER = -1004;
    public static final int ITEM_FEEDBACK = -1005;
    public static final int ITEM_CONTACT_SUPPORT = -1006;
    public static final int ITEM_RATE_APP = -1007;
    public static final int ITEM_DEVELOP = -1009;
    public static final int ITEM_DEVICE_INFO = -1010;
    public static final int ITEM_SHARE_APP = -1011;
    public static final int ITEM_PRIVACY = -1012;

    /**
     * Customer portal page types (QCP_CustomerPortal): 1 feedback, 2 contact support.
     */
    private static final int PORTAL_FEEDBACK = 1;
    private static final int PORTAL_CONTACT_SUPPORT = 2;

    /**
     * With 5, the fifth tap on the version line sets debug mode and restarts the count, so the
     * tenth tap sets it again.
     */
    private static final int VERSION_TAPS_FOR_DEBUG_MODE = 5;

    /**
     * The look of the about page. There is one.
     */
    public enum AboutStyle {
        STYLE_2
    }

    /**
     * Starts empty, so showItems loops zero times until the subclass sets items; it holds the
     * caller's array reference, in display order.
     */
    private int[] mItemsSupported = new int[0];
    /**
     * Null before init and after deinit; showItems checks it, so items set outside that window are
     * only stored.
     */
    private LinearLayout mItemsLayout = null;
    /**
     * Tap count since debug mode was last switched on; deinit does not reset it, so taps add up
     * across view re-creation of the same fragment.
     */
    private int mVersionTaps = 0;

    protected abstract AboutStyle getAboutStyle();

    /**
     * Activity showing the tutorial, or null to push getTutorialFragment() instead.
     */
    protected abstract Class<?> getTutorialClass();

    protected abstract Fragment getTutorialFragment();

    /**
     * Activity showing the software update page, or null to push getSoftwareUpdateFragment().
     */
    protected abstract Class<?> getSoftwareUpdateClass();

    protected abstract Fragment getSoftwareUpdateFragment();

    /**
     * Opens the customer portal for feedback (1) or contact support (2); false if it did not, and
     * the feedback form is shown instead.
     */
    protected abstract boolean useCustomerPortal(int feedbackType);

    /**
     * Name of the HTML asset with the system requirements.
     */
    protected abstract String getRequirementFileName();

    /**
     * Text appended to the disclaimer, or null.
     */
    protected abstract String getDisclaimerAppendString();

    protected abstract int getLogoId();

    protected abstract void showLicensePage();

    /**
     * Sets the items (ITEM_* ids) and their order.
     */
    public void setAboutItemsSupported(int[] items) {
        mItemsSupported = items;
        // Has an effect only once init has set the container; before that the stored array is
        // picked up by init's own showItems call.
        showItems();
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.qbu_fragment_about;
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        // The logo comes from the subclass, the name from the app's label and the version from
        // getVersionName, formatted into qbu_version; only the version line gets this fragment as
        // click listener, and onClick tells it apart by its view id.
        Context context = rootView.getContext();
        ((ImageView) rootView.findViewById(R.id.qbu_IDIV_Logo)).setImageResource(getLogoId());
        ((TextView) rootView.findViewById(R.id.qbu_IDTV_AppName)).setText(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        ((TextView) rootView.findViewById(R.id.qbu_IDTV_Version)).setText(context.getString(R.string.qbu_version, getVersionName(context)));
        rootView.findViewById(R.id.qbu_IDTV_Version).setOnClickListener(this);
        mItemsLayout = rootView.findViewById(R.id.qbu_ll_about_items);
        // Builds the rows from whatever items were set before the view existed.
        showItems();
        return true;
    }

    /**
     * Reads versionName from this package's own PackageInfo; if the lookup fails it logs and
     * returns an empty string, so the header and the device info still format.
     */
    private static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.log(e);
            return "";
        }
    }

    private void showItems() {
        if (mItemsLayout == null) {
            return;
        }
        // Clearing first makes repeated calls replace the rows rather than append to them; a
        // duplicate id in the array still yields two rows.
        mItemsLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(mItemsLayout.getContext());
        for (int item : mItemsSupported) {
            int title = getItemTitle(item);
            // getItemTitle returns 0 for an unknown id such as 7, which is logged and skipped, so
            // the row list can be shorter than the array.
            if (title == 0) {
                DebugLog.log("QBU_AboutFragment: no about item " + item);
                continue;
            }
            // Inflated with the container as parent for its layout params but not attached, so
            // addView below adds it exactly once; the tag carries the item id that onClick reads
            // back.
            TextView row = (TextView) inflater.inflate(R.layout.qbu_about_item, mItemsLayout, false);
            row.setText(title);
            row.setTag(item);
            row.setOnClickListener(this);
            mItemsLayout.addView(row);
        }
    }

    /**
     * Maps each ITEM_* id to its row title string; 0 means not a known item, which showItems uses
     * to drop the row.
     */
    private static int getItemTitle(int item) {
        switch (item) {
            case ITEM_TUTORIAL: return R.string.qbu_about_tutorial;
            case ITEM_SOFTWARE_UPDATE: return R.string.qbu_about_software_update;
            case ITEM_REQUIREMENT: return R.string.qbu_about_requirement;
            case ITEM_LICENSE: return R.string.qbu_about_license;
            case ITEM_DISCLAIMER: return R.string.qbu_about_disclaimer;
            case ITEM_FEEDBACK: return R.string.feedback;
            case ITEM_CONTACT_SUPPORT: return R.string.contact_support;
            case ITEM_RATE_APP: return R.string.qbu_about_rate;
            case ITEM_DEVELOP: return R.string.qbu_develop_title;
            case ITEM_DEVICE_INFO: return R.string.qbu_about_device_info;
            case ITEM_SHARE_APP: return R.string.qbu_about_share;
            case ITEM_PRIVACY: return R.string.qbu_about_privacy;
            default: return 0;
        }
    }

    @Override
    public void onClick(View view) {
        // Rows are recognised by an Integer tag, so a clicked view that is neither the version
        // line nor tagged that way is ignored.
        if (view.getId() == R.id.qbu_IDTV_Version) {
            onVersionClick();
        } else if (view.getTag() instanceof Integer) {
            onItemClick((Integer) view.getTag());
        }
    }

    private void onVersionClick() {
        // Pre-increment: taps 1 to 4 only count, and the fifth makes the count 5 and falls
        // through.
        if (++mVersionTaps < VERSION_TAPS_FOR_DEBUG_MODE) {
            return;
        }
        mVersionTaps = 0;
        // Writes true only; the developer page's switch writes the same key and can turn it off
        // again.
        getContext().getSharedPreferences(DebugLog.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(DebugLog.KEY_DEBUG_MODE, true).apply();
        Toast.makeText(getContext(), R.string.qbu_about_debug_mode_on, Toast.LENGTH_SHORT).show();
    }

    private void onItemClick(int item) {
        // Taken once and used by the cases that need a Context, the package name or a QBU_Toolbar
        // host.
        Activity activity = getActivity();
        switch (item) {
            case ITEM_TUTORIAL:
                // Both getters are called here even when the class is non-null and the fragment
                // goes unused; openPage prefers the class.
                openPage(getTutorialClass(), getTutorialFragment());
                break;
            case ITEM_SOFTWARE_UPDATE:
                openPage(getSoftwareUpdateClass(), getSoftwareUpdateFragment());
                break;
            case ITEM_REQUIREMENT:
                // The dialog shows the asset's HTML, or the not-available text when there is no
                // name or the read fails.
                showText(R.string.qbu_about_requirement, readRequirement(activity));
                break;
            case ITEM_LICENSE:
                showLicensePage();
                break;
            case ITEM_DISCLAIMER: {
                String append = getDisclaimerAppendString();
                // The disclaimer text, followed by a blank line and the subclass text when that is
                // non-null; null adds nothing.
                showText(R.string.qbu_about_disclaimer, getString(R.string.qbu_disclaimer_text) + (append != null ? "\n\n" + append : ""));
                break;
            }
            case ITEM_FEEDBACK:
                // The feedback form appears only when the portal declined and the host is a
                // QBU_Toolbar; otherwise nothing further happens.
                if (!useCustomerPortal(PORTAL_FEEDBACK) && activity instanceof QBU_Toolbar) {
                    ((QBU_Toolbar) activity).showFeedbackFragment(QBU_Toolbar.FREG_FEEDBACK);
                }
                break;
            case ITEM_CONTACT_SUPPORT:
                if (!useCustomerPortal(PORTAL_CONTACT_SUPPORT) && activity instanceof QBU_Toolbar) {
                    ((QBU_Toolbar) activity).showFeedbackFragment(QBU_Toolbar.FREG_CONTACTSUPPORT);
                }
                break;
            case ITEM_RATE_APP:
                try {
                    // A market: details URI with this package's name; when no app can handle it,
                    // the ActivityNotFoundException is caught and a toast is shown.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, R.string.qbu_about_no_app_store, Toast.LENGTH_SHORT).show();
                }
                break;
            case ITEM_DEVELOP: {
                // A new developer page on each tap; its send-log button calls useCustomerPortal
                // with contact support, and the result is not used there.
                QBU_DevelopFragment develop = new QBU_DevelopFragment();
                develop.enableCustomerPortal(new QBU_DevelopFragment.OnCustomerPortal() {
                    @Override
                    public void onStart() {
                        useCustomerPortal(PORTAL_CONTACT_SUPPORT);
                    }
                });
                // A null class makes openPage push the fragment, which happens only on a
                // QBU_Toolbar host.
                openPage(null, develop);
                break;
            }
            case ITEM_DEVICE_INFO:
                showText(R.string.qbu_about_device_info, getDeviceInfo(activity));
                break;
            case ITEM_SHARE_APP: {
                // Plain-text share of qbu_about_share_text filled with the app label and package
                // name, sent through a chooser titled with the row's own string.
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, getString(R.string.qbu_about_share_text,
                        activity.getApplicationInfo().loadLabel(activity.getPackageManager()), activity.getPackageName()));
                startActivity(Intent.createChooser(share, getString(R.string.qbu_about_share)));
                break;
            }
            case ITEM_PRIVACY:
                showText(R.string.qbu_about_privacy, getString(R.string.qbu_privacy_text));
                break;
        }
    }

    /**
     * Starts the activity when there is one, else pushes the fragment onto the host's main
     * container.
     */
    private void openPage(Class<?> pageClass, Fragment pageFragment) {
        Activity activity = getActivity();
        if (pageClass != null) {
            startActivity(new Intent(activity, pageClass));
        } else if (pageFragment != null && activity instanceof QBU_Toolbar) {
            ((QBU_Toolbar) activity).addFragmentToMainContainer(pageFragment, true);
        }
    }

    private CharSequence readRequirement(Context context) {
        // A null name returns the not-available text without touching the assets.
        String fileName = getRequirementFileName();
        if (fileName == null) {
            return getString(R.string.qbu_about_not_available);
        }
        // try-with-resources closes the asset stream on both paths; any exception (missing asset,
        // read or decode error) is logged and the not-available text returned.
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream html = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
            for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
                html.write(buffer, 0, read);
            }
            // The bytes are decoded as UTF-8 and parsed as HTML, so the dialog shows styled text
            // rather than tags.
            return Html.fromHtml(html.toString("UTF-8"));
        } catch (Exception e) {
            DebugLog.log(e);
            return getString(R.string.qbu_about_not_available);
        }
    }

    private String getDeviceInfo(Activity activity) {
        // The five NAS fields stay null unless the host implements QBU_INASDetailInfo, and orDash
        // then shows each as "-".
        String model = null, display = null, firmware = null, station = null, stationVersion = null;
        if (activity instanceof QBU_INASDetailInfo) {
            QBU_INASDetailInfo nas = (QBU_INASDetailInfo) activity;
            model = nas.getNASModel();
            display = nas.getNASDisplay();
            firmware = nas.getFirmwareVersion();
            station = nas.getStationName();
            stationVersion = nas.getStationVersion();
        }
        // Format arguments in order: app label, version, Android release, manufacturer plus model,
        // then model, display, firmware, station name and station version of the NAS.
        return getString(R.string.qbu_about_device_info_text,
                activity.getApplicationInfo().loadLabel(activity.getPackageManager()), getVersionName(activity),
                Build.VERSION.RELEASE, Build.MANUFACTURER + " " + Build.MODEL,
                orDash(model), orDash(display), orDash(firmware), orDash(station), orDash(stationVersion));
    }

    private static String orDash(String value) {
        // Both null and "" give "-"; any other value, such as "abc", passes through unchanged.
        return (value == null || value.isEmpty()) ? "-" : value;
    }

    private void showText(int titleResId, CharSequence text) {
        // One OK button with a null listener, which only dismisses the dialog.
        new AlertDialog.Builder(getActivity())
                .setTitle(titleResId)
                .setMessage(text)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    @Override
    protected void deinit() {
        // Dropping the container makes later setAboutItemsSupported calls store the array only,
        // until init runs again.
        mItemsLayout = null;
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return false;
    }

    @Override
    public boolean processBackPressed() {
        return false;
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.qbu_about);
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        return false;
    }
}
