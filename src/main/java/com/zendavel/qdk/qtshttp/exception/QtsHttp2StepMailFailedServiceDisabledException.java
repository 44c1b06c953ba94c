package com.zendavel.qdk.qtshttp.exception;

/**
 * The NAS cannot send the two-step emergency mail because its mail service is not set up.
 */
public class QtsHttp2StepMailFailedServiceDisabledException extends Exception {
    public QtsHttp2StepMailFailedServiceDisabledException(String message) {
        super(message);
    }
}
