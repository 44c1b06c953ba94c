/*
 * Gives the base license screen two lists of integer IDs: one of common modules and one of app
 * licenses.
 */
package com.zendavel.qmusic.about;

import com.lanmetro.base.ui.activity.license.QBU_LicenseMain;

public class LicenseDeclareActivity extends QBU_LicenseMain {
    @Override
    protected int[] getCommonModuleList() {
        // A new array is built on each call, so a caller that changes it does not affect later
        // calls; IDs are returned in the order written.
        int[] commonModuleList = new int[] {
                1002,
                1003,
                1004,
                1005,
                1006,
                1007,
                1008,
                1009,
                1010,
                1012,
                1013,
                1014,
                1015,
                1016,
                1018,
                1019,
                1020,
        };
        return commonModuleList;
    }

    @Override
    protected int[] getAPPLicenseList() {
        // The order is kept as written rather than sorted.
        int[] qnapAppList = new int[] {
                3007,
                3056,
                3011,
                3032,
                3022,
        };
        return qnapAppList;
    }
}
