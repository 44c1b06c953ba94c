/*
 * ListView that leaves its intercept decision wholly to a per-instance
 * QBU_OnInterceptTouchListener and tells that listener to reset its scrolling state whenever a
 * gesture ends with up or cancel.
 */
package com.lanmetro.base.ui.widget.swipeview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * ListView whose QBU_SwipeView rows are swiped by the list itself: horizontal drags go to the row,
 * vertical ones scroll the list.
 */
public class QBU_SwipeListView extends ListView {
    /**
     * Each constructor creates this from the view itself, so the field is set whichever inflation
     * path is used.
     */
    private final QBU_OnInterceptTouchListener mInterceptTouchListener;

    public QBU_SwipeListView(Context context) {
        super(context);
        mInterceptTouchListener = QBU_OnInterceptTouchListener.getInstance(context, this);
    }

    public QBU_SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInterceptTouchListener = QBU_OnInterceptTouchListener.getInstance(context, this);
    }

    public QBU_SwipeListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mInterceptTouchListener = QBU_OnInterceptTouchListener.getInstance(context, this);
    }

    /**
     * Bypasses the override below and reaches ListView's own intercept logic, which is otherwise
     * never run.
     */
    public boolean callSuperOnInterceptTouchEvent(MotionEvent event) {
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // ListView's intercept decision runs only if the listener calls back through
        // callSuperOnInterceptTouchEvent.
        return mInterceptTouchListener.onInterceptTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Super runs first, so the reset happens after the final event has reached the children.
        boolean handled = super.dispatchTouchEvent(event);
        int action = event.getActionMasked();
        // getActionMasked strips the pointer index bits. Both up and cancel end a gesture.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mInterceptTouchListener.resetScrolling();
        }
        return handled;
    }
}
