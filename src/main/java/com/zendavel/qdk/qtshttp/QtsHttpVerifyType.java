package com.zendavel.qdk.qtshttp;

/**
 * How the second step of a two-step login is proven: the answer to the account's security
 * question, or the verification code.
 */
public enum QtsHttpVerifyType {
    QTS_HTTP_VERIFY_TYPE_ANSWER,
    QTS_HTTP_VERIFY_TYPE_CODE
}
