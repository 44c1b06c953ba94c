package com.lanmetro.base.ui.activity.license;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.debugtools.DebugLog;

/**
 * Licence page: lists the open source components whose ids the subclass hands over (the app's own
 * ones, then the common modules) with their copyright and licence. The ids are keys of the
 * catalogue below, which names the outside components this build ships.
 */
public abstract class QBU_LicenseMain extends QBU_Toolbar {

    /**
     * id, component, copyright holder. All are under the Apache License 2.0.
     */
    private static final String[][] CATALOGUE = {
            {"3007", "Jackson Databind", "FasterXML, LLC"},
            {"3056", "EventBus", "Markus Junginger, greenrobot"},
            {"3011", "Apache HttpComponents Core", "The Apache Software Foundation"},
            {"3032", "Apache Commons IO", "The Apache Software Foundation"},
            {"3022", "Conscrypt", "The Android Open Source Project"},
            {"1002", "AndroidX Core", "The Android Open Source Project"},
            {"1003", "AndroidX AppCompat", "The Android Open Source Project"},
            {"1004", "AndroidX Fragment", "The Android Open Source Project"},
            {"1005", "AndroidX RecyclerView", "The Android Open Source Project"},
            {"1006", "AndroidX ViewPager", "The Android Open Source Project"},
            {"1007", "AndroidX ViewPager2", "The Android Open Source Project"},
            {"1008", "AndroidX DrawerLayout", "The Android Open Source Project"},
            {"1009", "AndroidX Media", "The Android Open Source Project"},
            {"1010", "AndroidX MediaRouter", "The Android Open Source Project"},
            {"1012", "AndroidX Multidex", "The Android Open Source Project"},
            {"1013", "AndroidX WebKit", "The Android Open Source Project"},
            {"1014", "AndroidX CardView", "The Android Open Source Project"},
            {"1015", "AndroidX CoordinatorLayout", "The Android Open Source Project"},
            {"1016", "AndroidX ConstraintLayout", "The Android Open Source Project"},
            {"1018", "AndroidX Transition", "The Android Open Source Project"},
            {"1019", "AndroidX Lifecycle", "The Android Open Source Project"},
            {"1020", "Material Components for Android", "The Android Open Source Project"},
    };

    /**
     * Ids for the second section, each matched against the first cell of a catalogue row.
     */
    protected abstract int[] getCommonModuleList();

    /**
     * Ids for the first section, matched in the same way and shown in the order given.
     */
    protected abstract int[] getAPPLicenseList();

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.qbu_license_main;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        // Sets the title and the up arrow, then asks for the up arrow to stay shown even with no
        // page on the stack.
        setActionBarTitle(R.string.qbu_about_license);
        setHomeAsUpAtZeroStack(true);
        setActionBarDisplayHomeAsUpEnabled(true);
        LinearLayout list = findViewById(R.id.qbu_ll_license_list);
        // App components are added before common modules, so the page shows them in that order.
        addSection(list, R.string.qbu_license_app_section, getAPPLicenseList());
        addSection(list, R.string.qbu_license_common_section, getCommonModuleList());
        return true;
    }

    private void addSection(LinearLayout list, int titleResId, int[] ids) {
        // The heading is inflated without attaching to the list; addView then adds it after
        // whatever the list already holds.
        TextView title = (TextView) LayoutInflater.from(this).inflate(R.layout.qbu_about_item, list, false);
        title.setText(titleResId);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        list.addView(title);
        for (int id : ids) {
            String[] component = findComponent(id);
            // A missing id only logs and continues, so one bad id never empties the section.
            if (component == null) {
                DebugLog.log("QBU_LicenseMain: no component " + id);
                continue;
            }
            TextView entry = new TextView(this);
            // setPadding takes pixels, so the gap of 32 under each entry does not scale with
            // screen density.
            entry.setPadding(0, 0, 0, 32);
            entry.setText(component[1] + "\nCopyright " + component[2] + "\n" + getString(R.string.qbu_license_apache2));
            list.addView(entry);
        }
    }

    /**
     * Ids are kept as strings, so the int is turned into text before comparing: 1002 becomes
     * "1002". The scan is linear, the first matching row wins, and null means no match.
     */
    private static String[] findComponent(int id) {
        for (String[] component : CATALOGUE) {
            if (component[0].equals(String.valueOf(id))) {
                return component;
            }
        }
        return null;
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }
}
