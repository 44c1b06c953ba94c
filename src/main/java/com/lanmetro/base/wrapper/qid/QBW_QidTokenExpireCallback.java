package com.lanmetro.base.wrapper.qid;

/**
 * Told when refreshing the cloud devices finds a QID whose sign-in expired: sign in again with
 * that QID, or the QID was removed.
 */
public interface QBW_QidTokenExpireCallback {

    void onQidSignIn(String assignedQid);

    void onRemoveQid();
}
