package com.lanmetro.customerportallibrary.dataStruct;

/**
 * One product of the portal's model list: the model name and the name shown for it.
 */
public class QCP_ProductInfoObject {

    private String mProductModelName = "";
    private String mDisplayName = "";

    public String getPRODUCTMODELNAME() {
        return mProductModelName;
    }

    public void setPRODUCTMODELNAME(String productModelName) {
        mProductModelName = productModelName;
    }

    public String getDISPLAYNAME() {
        return mDisplayName;
    }

    public void setDISPLAYNAME(String displayName) {
        mDisplayName = displayName;
    }
}
