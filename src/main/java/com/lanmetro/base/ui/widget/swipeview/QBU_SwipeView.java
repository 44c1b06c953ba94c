package com.lanmetro.base.ui.widget.swipeview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.lanmetro.base.ui.R;

/**
 * Row with a front view (qbu_swipe_front) over an action view (qbu_swipe_back, at the right):
 * swiping the front view to the left uncovers the actions. Handles its own swipe, so it works in
 * any list.
 */
public class QBU_SwipeView extends FrameLayout {
    private View mFrontView = null;
    private View mBackView = null;
    private QBU_OnInterceptTouchListener mInterceptTouchListener = null;

    public QBU_SwipeView(Context context) {
        super(context);
    }

    public QBU_SwipeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QBU_SwipeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mFrontView = findViewById(R.id.qbu_swipe_front);
        mBackView = findViewById(R.id.qbu_swipe_back);
        mInterceptTouchListener = QBU_OnInterceptTouchListener.getInstance(getContext(), this);
    }

    public View getSwipeFrontView() {
        return mFrontView;
    }

    float getSwipeOffset() {
        return mFrontView.getTranslationX();
    }

    int getSwipeBackWidth() {
        return mBackView.getWidth();
    }

    /** Moves the front view, between closed (0) and fully open (minus the action width). */
    void setSwipeOffset(float offset) {
        mFrontView.setTranslationX(Math.max(-getSwipeBackWidth(), Math.min(0, offset)));
    }

    public void openSwipeView() {
        mFrontView.animate().translationX(-getSwipeBackWidth()).setDuration(150).start();
    }

    public void closeSwipeView() {
        mFrontView.animate().cancel();
        mFrontView.setTranslationX(0);
    }

    public boolean callSuperOnInterceptTouchEvent(MotionEvent event) {
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return mInterceptTouchListener.onInterceptTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean handled = super.dispatchTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mInterceptTouchListener.resetScrolling();
        }
        return handled;
    }
}
