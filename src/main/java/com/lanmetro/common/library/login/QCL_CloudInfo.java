package com.lanmetro.common.library.login;

/**
 * A cloud (QID) account as the cloud-link service needs it: user id, QID and access token.
 */
public class QCL_CloudInfo {
    private final String mUserId;
    private final String mQid;
    private final String mAccessToken;

    public QCL_CloudInfo(String userId, String qid, String accessToken) {
        mUserId = userId == null ? "" : userId;
        mQid = qid == null ? "" : qid;
        mAccessToken = accessToken == null ? "" : accessToken;
    }

    public String getUserId() { return mUserId; }

    public String getQid() { return mQid; }

    public String getAccessToken() { return mAccessToken; }
}
