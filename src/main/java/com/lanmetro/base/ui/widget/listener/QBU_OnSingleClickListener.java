package com.lanmetro.base.ui.widget.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener wrapper that passes a click on to the wrapped listener only when the previous
 * accepted click is at least MIN_CLICK_INTERVAL ms ago, so a double tap does not run an action twice.
 */
public class QBU_OnSingleClickListener implements View.OnClickListener {
    private static final long MIN_CLICK_INTERVAL = 600;
    private final View.OnClickListener mListener;
    private long mLastClickTime = 0;

    public QBU_OnSingleClickListener(View.OnClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (mLastClickTime != 0 && now - mLastClickTime < MIN_CLICK_INTERVAL) {
            return;
        }
        mLastClickTime = now;
        if (mListener != null) {
            mListener.onClick(v);
        }
    }
}
