package com.lanmetro.customerportallibrary.dataStruct;

/**
 * The portal's answer to a new support case: the case, its first reply record (where files are
 * attached) and the contact the portal filed it under.
 */
public class QCP_Response {

    private final String mCaseId;
    private final String mReplyRecordId;
    private final String mContactId;

    public QCP_Response(String caseId, String replyRecordId, String contactId) {
        mCaseId = caseId;
        mReplyRecordId = replyRecordId;
        mContactId = contactId;
    }

    public String getCaseId() {
        return mCaseId;
    }

    public String getReplyRecordId() {
        return mReplyRecordId;
    }

    public String getContactId() {
        return mContactId;
    }
}
