/*
 * Drives the sideways swipe of QBU_SwipeView rows from their parent's touch events. Down finds the
 * row under the finger and records the raw x and the row's current offset. Move starts a swipe
 * once the horizontal travel passes the touch slop and then shifts the front view by start offset
 * plus travel. Up or cancel snaps the row open or closed, depending on whether more than half the
 * action width is uncovered. A static weak reference records the open row across all instances, so
 * a down elsewhere or a list scroll closes it, and the swipe listener hears each change.
 */
package com.lanmetro.base.ui.widget.swipeview;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

/**
 * Drags the front view of the QBU_SwipeView under the finger sideways (the parent is a list of
 * swipe rows or a swipe row itself) and, on release, opens the row (actions shown) or closes it.
 * Only one row is open at a time; scrolling the list closes it.
 */
public class QBU_SwipeViewParentTouchListener implements View.OnTouchListener {
    /**
     * Static, so one open row is shared by every instance. Weak, so a row that leaves the view
     * tree is not kept alive by it.
     */
    private static WeakReference<QBU_SwipeView> sOpenedSwipeView = new WeakReference<>(null);
    /**
     * Device-scaled distance the finger must travel sideways before a drag counts as a swipe.
     */
    private final int mTouchSlop;
    private QBU_SwipeView mTarget = null;
    private float mDownX = 0;
    private float mStartOffset = 0;
    private boolean mSwiping = false;
    private QBU_SwipeViewListener mSwipeViewListener = null;

    private QBU_SwipeViewParentTouchListener(Context context) {
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Null for a parent that is neither a list nor a swipe row. */
    public static QBU_SwipeViewParentTouchListener getInstance(Context context, ViewGroup parentView) {
        // Callers must null-check the result for any other parent type.
        if (parentView instanceof AbsListView || parentView instanceof RecyclerView || parentView instanceof QBU_SwipeView) {
            return new QBU_SwipeViewParentTouchListener(context);
        }
        return null;
    }

    public void setSwipeViewListener(QBU_SwipeViewListener listener) {
        mSwipeViewListener = listener;
    }

    /**
     * Reports the close only to this instance's listener.
     */
    public void closeAllOpenedSwipeViewItems() {
        QBU_SwipeView opened = sOpenedSwipeView.get();
        if (opened != null) {
            opened.closeSwipeView();
            sOpenedSwipeView.clear();
            notifyState(opened, false);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // v must be a ViewGroup, otherwise the cast throws.
        return onTouch((ViewGroup) v, event);
    }

    public boolean onTouch(ViewGroup parent, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Parent-relative x and y locate the row, while raw screen x is what measures
                // travel.
                mTarget = findSwipeView(parent, (int) event.getX(), (int) event.getY());
                mDownX = event.getRawX();
                mStartOffset = mTarget != null ? mTarget.getSwipeOffset() : 0;
                mSwiping = false;
                // A down on another row, or on no row (target null), closes the open one.
                // Returning false lets the down reach the children.
                if (sOpenedSwipeView.get() != null && sOpenedSwipeView.get() != mTarget) {
                    closeAllOpenedSwipeViewItems();
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mTarget == null) {
                    return false;
                }
                float dx = event.getRawX() - mDownX;
                // For example, with a slop of 8, a travel of -10 starts swiping while -5 does not.
                if (!mSwiping && Math.abs(dx) > mTouchSlop) {
                    mSwiping = true;
                    if (parent.getParent() != null) {
                        // Stops ancestors above the parent from taking over the gesture once it is
                        // a swipe.
                        parent.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (mSwiping) {
                    // setSwipeOffset clamps this result. With a start of 0, a travel of -150 and
                    // an action width of 120, the offset becomes -120.
                    mTarget.setSwipeOffset(mStartOffset + dx);
                }
                // Consumed only while swiping, so taps and vertical drags pass through.
                return mSwiping;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A tap or an unswiped drag leaves the row and the open record untouched.
                if (!mSwiping || mTarget == null) {
                    return false;
                }
                mSwiping = false;
                // With an action width of 120, an offset of -61 opens the row (61 > 60), while -60
                // closes it.
                if (-mTarget.getSwipeOffset() > mTarget.getSwipeBackWidth() / 2f) {
                    mTarget.openSwipeView();
                    sOpenedSwipeView = new WeakReference<>(mTarget);
                    notifyState(mTarget, true);
                } else {
                    mTarget.closeSwipeView();
                    // Only forgets the record if it points at this row.
                    if (sOpenedSwipeView.get() == mTarget) {
                        sOpenedSwipeView.clear();
                    }
                    notifyState(mTarget, false);
                }
                return true;
            default:
                return false;
        }
    }

    private void notifyState(QBU_SwipeView swipeView, boolean opened) {
        if (mSwipeViewListener != null) {
            mSwipeViewListener.onSwipeViewStateChanged(swipeView, opened);
        }
    }

    private static QBU_SwipeView findSwipeView(ViewGroup parent, int x, int y) {
        View child = null;
        // A swipe row as parent is its own target, wherever the touch lands.
        if (parent instanceof QBU_SwipeView) {
            return (QBU_SwipeView) parent;
        } else if (parent instanceof AbsListView) {
            AbsListView listView = (AbsListView) parent;
            int position = listView.pointToPosition(x, y);
            if (position != AbsListView.INVALID_POSITION) {
                // pointToPosition gives an adapter position, so the first visible position is
                // subtracted to get the child index.
                child = listView.getChildAt(position - listView.getFirstVisiblePosition());
            }
        } else if (parent instanceof RecyclerView) {
            child = ((RecyclerView) parent).findChildViewUnder(x, y);
        }
        // A non-swipe row yields null, and later moves are then ignored.
        return child instanceof QBU_SwipeView ? (QBU_SwipeView) child : null;
    }

    public AbsListView.OnScrollListener makeListViewScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any state other than idle, such as dragging or flinging, closes the open row.
                if (scrollState != SCROLL_STATE_IDLE) {
                    closeAllOpenedSwipeViewItems();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    public RecyclerView.OnScrollListener makeRecyclerViewScrollListener() {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Same rule for RecyclerView scroll states.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    closeAllOpenedSwipeViewItems();
                }
            }
        };
    }
}
