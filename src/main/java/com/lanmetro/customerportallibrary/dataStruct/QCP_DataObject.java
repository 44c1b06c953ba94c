package com.lanmetro.customerportallibrary.dataStruct;

/**
 * One entry of a portal pick list (country, time zone): the key sent to the portal and the text
 * shown.
 */
public class QCP_DataObject {

    private String mApiKey = "";
    private String mValue = "";

    public String getAPI_KEY() {
        return mApiKey;
    }

    public void setAPI_KEY(String apiKey) {
        mApiKey = apiKey;
    }

    public String getVALUE() {
        return mValue;
    }

    public void setVALUE(String value) {
        mValue = value;
    }
}
