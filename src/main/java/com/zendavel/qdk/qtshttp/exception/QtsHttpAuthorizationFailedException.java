package com.zendavel.qdk.qtshttp.exception;

/**
 * A system login that needs the second step of two-step verification, or whose verification code
 * or security answer was wrong. Carries what the NAS reports for the emergency way in: whether the
 * account has marked its phone as lost and the emergency tries used and allowed.
 */
public class QtsHttpAuthorizationFailedException extends Exception {
    private final boolean mLostPhone;
    private final int mEmergencyTryCount;
    private final int mEmergencyTryLimit;

    public QtsHttpAuthorizationFailedException(String message, boolean lostPhone, int emergencyTryCount, int emergencyTryLimit) {
        super(message);
        mLostPhone = lostPhone;
        mEmergencyTryCount = emergencyTryCount;
        mEmergencyTryLimit = emergencyTryLimit;
    }

    public boolean getLostPhone() {
        return mLostPhone;
    }

    public int getEmergencyTryCount() {
        return mEmergencyTryCount;
    }

    public int getEmergencyTryLimit() {
        return mEmergencyTryLimit;
    }
}
