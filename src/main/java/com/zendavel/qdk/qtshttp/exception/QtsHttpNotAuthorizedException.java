package com.zendavel.qdk.qtshttp.exception;

/**
 * A system login the NAS refused: wrong user name or password (or an expired token). Carries the
 * emergency tries used and allowed that the NAS reports with the refusal.
 */
public class QtsHttpNotAuthorizedException extends Exception {
    private final int mEmergencyTryCount;
    private final int mEmergencyTryLimit;

    public QtsHttpNotAuthorizedException(String message, int emergencyTryCount, int emergencyTryLimit) {
        super(message);
        mEmergencyTryCount = emergencyTryCount;
        mEmergencyTryLimit = emergencyTryLimit;
    }

    public int getEmergencyTryCount() {
        return mEmergencyTryCount;
    }

    public int getEmergencyTryLimit() {
        return mEmergencyTryLimit;
    }
}
