package com.lanmetro.common.library.util;

import android.os.Message;

/**
 * An event posted on the EventBus between the app's screens and services; the message's
 * "what" says what happened and "obj" carries its data.
 */
public class QCL_MessageEvent {
    public Message message;
}
