package com.zendavel.qdk.qtshttp.exception;

/**
 * The NAS failed to send the two-step emergency mail.
 */
public class QtsHttp2StepMailFailedToSendException extends Exception {
    public QtsHttp2StepMailFailedToSendException(String message) {
        super(message);
    }
}
