/*
 * RecyclerView that hands every intercept decision to its own QBU_OnInterceptTouchListener and
 * clears that listener's scrolling state once the gesture finishes, whether it ends in up or
 * cancel.
 */
package com.lanmetro.base.ui.widget.swipeview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView whose QBU_SwipeView rows are swiped by the list itself: horizontal drags go to the
 * row, vertical ones scroll the list.
 */
public class QBU_SwipeRecyclerView extends RecyclerView {
    /**
     * Built from this view in all three constructors, so the field is set whether the view is
     * created in code or from layout attributes.
     */
    private final QBU_OnInterceptTouchListener mInterceptTouchListener;

    public QBU_SwipeRecyclerView(Context context) {
        super(context);
        mInterceptTouchListener = QBU_OnInterceptTouchListener.getInstance(context, this);
    }

    public QBU_SwipeRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInterceptTouchListener = QBU_OnInterceptTouchListener.getInstance(context, this);
    }

    public QBU_SwipeRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mInterceptTouchListener = QBU_OnInterceptTouchListener.getInstance(context, this);
    }

    /**
     * Direct route to RecyclerView's intercept behaviour, which the override below otherwise
     * hides.
     */
    public boolean callSuperOnInterceptTouchEvent(MotionEvent event) {
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // No RecyclerView intercept logic runs here unless the listener asks for it.
        return mInterceptTouchListener.onInterceptTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Events are delivered before the reset, so the last up or cancel still sees the gesture's
        // state.
        boolean handled = super.dispatchTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mInterceptTouchListener.resetScrolling();
        }
        return handled;
    }
}
