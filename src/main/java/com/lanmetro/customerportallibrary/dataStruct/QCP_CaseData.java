/*
 * Holds one support case as the support form fills it and turns it into the body of the portal's
 * create-case request. The form sets the sender, device and text fields, and toJson sends them.
 * The ids the portal answers with (case, reply record, contact) and the URL of the uploaded log
 * are set back on the same object. Every field starts null and stays out of the request until it
 * is set.
 */
package com.lanmetro.customerportallibrary.dataStruct;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One support case as the form fills it: who sends it, about which device and app, the text, and
 * the ids the portal gave the case, its reply record and the uploaded log.
 */
public class QCP_CaseData {
    /**
     * Null means not set, and toJson leaves such fields out of the request; an empty string is
     * still sent.
     */
    private String mAppNameVersion = null;
    /**
     * Set from the portal's answer, not by the form; toJson never writes this, the reply record id
     * or the upload URL.
     */
    private String mCaseId = null;
    /**
     * Unlike the case id, this is also written by toJson as contact_id, so a value set back here
     * goes out with any later request built from this object.
     */
    private String mContactId = null;
    private String mCountry = null;
    private String mDesception = null;
    private String mDeviceInfo = null;
    private String mDeviceOsVersion = null;
    private String mDisplayName = null;
    private String mEmail = null;
    private String mFirmwareVersion = null;
    private String mIssueSubject = null;
    private String mIssueType = null;
    private String mLastName = null;
    private String mNasDisplay = null;
    private String mNasModel = null;
    private String mProductModel = null;
    private String mQid = null;
    private String mQpkgVersion = null;
    private String mReplyRecordId = null;
    private String mTimezone = null;
    /**
     * Holds the URL of the stored log file; it stays on this object only and is not part of the
     * request body.
     */
    private String mUploadedFileUrl = null;

    public void setAppNameVersion(String value) {
        mAppNameVersion = value;
    }

    public String getCaseId() {
        return mCaseId;
    }

    public void setCaseId(String value) {
        mCaseId = value;
    }

    public String getContactId() {
        return mContactId;
    }

    public void setContactId(String value) {
        mContactId = value;
    }

    public void setCountry(String value) {
        mCountry = value;
    }

    public String getDesception() {
        return mDesception;
    }

    public void setDesception(String value) {
        mDesception = value;
    }

    public void setDeviceInfo(String value) {
        mDeviceInfo = value;
    }

    public void setDeviceOsVersion(String value) {
        mDeviceOsVersion = value;
    }

    public void setDisplayName(String value) {
        mDisplayName = value;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String value) {
        mEmail = value;
    }

    public void setFirmwareVersion(String value) {
        mFirmwareVersion = value;
    }

    public void setIssueSubject(String value) {
        mIssueSubject = value;
    }

    public void setIssueType(String value) {
        mIssueType = value;
    }

    public void setLastName(String value) {
        mLastName = value;
    }

    public String getNasDisplay() {
        return mNasDisplay;
    }

    public void setNasDisplay(String value) {
        mNasDisplay = value;
    }

    public String getNasModel() {
        return mNasModel;
    }

    public void setNasModel(String value) {
        mNasModel = value;
    }

    public void setProductModel(String value) {
        mProductModel = value;
    }

    public void setQid(String value) {
        mQid = value;
    }

    public void setQpkgVersion(String value) {
        mQpkgVersion = value;
    }

    public String getReplyRecordId() {
        return mReplyRecordId;
    }

    public void setReplyRecordId(String value) {
        mReplyRecordId = value;
    }

    public void setTimezone(String value) {
        mTimezone = value;
    }

    public String getUploadedFileUrl() {
        return mUploadedFileUrl;
    }

    public void setUploadedFileUrl(String value) {
        mUploadedFileUrl = value;
    }

    /**
     * The case as the portal's create-case request carries it; unset values are left out.
     */
    public JSONObject toJson() throws JSONException {
        // putOpt skips a key whose value is null, so with only the email and issue type set the
        // body is {"email": ..., "issue_type": ...} and nothing else.
        JSONObject json = new JSONObject();
        json.putOpt("app_name_version", mAppNameVersion);
        json.putOpt("contact_id", mContactId);
        json.putOpt("country", mCountry);
        // The field mDesception goes out under the key "description".
        json.putOpt("description", mDesception);
        json.putOpt("device_info", mDeviceInfo);
        json.putOpt("device_os_version", mDeviceOsVersion);
        json.putOpt("display_name", mDisplayName);
        json.putOpt("email", mEmail);
        json.putOpt("firmware_version", mFirmwareVersion);
        json.putOpt("issue_subject", mIssueSubject);
        json.putOpt("issue_type", mIssueType);
        json.putOpt("last_name", mLastName);
        json.putOpt("nas_display", mNasDisplay);
        json.putOpt("nas_model", mNasModel);
        json.putOpt("product_model", mProductModel);
        json.putOpt("qid", mQid);
        json.putOpt("qpkg_version", mQpkgVersion);
        json.putOpt("timezone", mTimezone);
        return json;
    }
}
