/*
 * Decides, for a swipeable list, recycler or swipe view, whether the parent intercepts a touch
 * gesture or leaves it to its children, and feeds events to a QBU_SwipeViewParentTouchListener.
 * getInstance builds that listener first and installs it as the parent's touch listener and, for
 * lists and recyclers, as a scroll listener. The parent forwards its onInterceptTouchEvent here.
 * mTouchState and the last motion point persist across events: a move past the touch slop marks
 * horizontal or vertical scrolling. Once horizontal, only resetScrolling returns the state to
 * rest.
 */
package com.lanmetro.base.ui.widget.swipeview;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

public class QBU_OnInterceptTouchListener {

    private static final int TOUCH_STATE_REST = 0;

    private static final int TOUCH_STATE_SCROLLING_X = 1;

    private static final int TOUCH_STATE_SCROLLING_Y = 2;

    /**
     * Survives between intercept calls. ACTION_DOWN and ACTION_CANCEL cannot clear the horizontal
     * state, because that state is checked before the switch.
     */
    private int mTouchState = TOUCH_STATE_REST;

    private Context mContext = null;

    private ViewGroup mParentView = null;

    private QBU_SwipeViewParentTouchListener mSwipeViewParentTouchListener = null;

    /**
     * Density-scaled distance in pixels from ViewConfiguration. A move must strictly exceed it on
     * an axis to count as scrolling.
     */
    private int mTouchSlop = 0;

    /**
     * The reference point for slop checks. It is set on ACTION_DOWN and moved forward whenever a
     * move passes the slop.
     */
    private float mLastMotionX = 0;

    private float mLastMotionY = 0;

    public QBU_OnInterceptTouchListener( Context context, ViewGroup parentView ) {
        mContext = context;
        mParentView = parentView;

        final ViewConfiguration vc = ViewConfiguration.get( mContext );
        mTouchSlop = vc.getScaledTouchSlop();
    }

    /**
     * Returns null if either argument is null or the swipe listener cannot be created. Otherwise
     * the setter also registers the listener on the parent view.
     */
    public static QBU_OnInterceptTouchListener getInstance( Context context, ViewGroup parentView ) {
        if ( null != context &&
                null != parentView ) {
            QBU_SwipeViewParentTouchListener swipeViewParentTouchListener = QBU_SwipeViewParentTouchListener.getInstance( context, parentView );
            if ( null == swipeViewParentTouchListener ) {
                return null;
            }
            QBU_OnInterceptTouchListener onInterceptTouchListener = new QBU_OnInterceptTouchListener( context, parentView );

            onInterceptTouchListener.setSwipeViewParentTouchListener( swipeViewParentTouchListener );

            return onInterceptTouchListener;
        }
        return null;
    }

    /**
     * Reaches the parent's own superclass intercept logic through each known subclass. Any other
     * parent type yields false.
     */
    private boolean callParentOnInterceptTouchEvent( MotionEvent event ) {
        if( mParentView instanceof QBU_SwipeListView ) {
            return ((QBU_SwipeListView)mParentView).callSuperOnInterceptTouchEvent( event );
        } else if( mParentView instanceof QBU_SwipeRecyclerView ) {
            return ((QBU_SwipeRecyclerView)mParentView).callSuperOnInterceptTouchEvent( event );
        } else if( mParentView instanceof QBU_SwipeView ) {
            return ((QBU_SwipeView)mParentView).callSuperOnInterceptTouchEvent( event );
        }
        return false;
    }

    public boolean onInterceptTouchEvent(MotionEvent event) {
        final int action = MotionEventCompat.getActionMasked(event);

        float x = event.getX();
        float y = event.getY();

        // When the parent is disabled, no state is tracked or changed, and the parent's default
        // intercept decides.
        if( mParentView.isEnabled() ) {
            if( mTouchState == TOUCH_STATE_SCROLLING_X ) {
                Log.d( "SwipeTest", "onInterceptTouchEvent: touchState == TOUCH_STATE_SCROLLING_X" );

                // During a horizontal swipe, every event goes to the swipe listener, and its
                // return value decides interception.
                return mSwipeViewParentTouchListener.onTouch( mParentView, event );
            } else {
                switch (action) {
                    case MotionEvent.ACTION_CANCEL:
                        Log.d( "SwipeTest", "onInterceptTouchEvent: MotionEvent.ACTION_CANCEL" );

                        mTouchState = TOUCH_STATE_REST;
                        break;

                    case MotionEvent.ACTION_DOWN:
                        Log.d( "SwipeTest", "onInterceptTouchEvent: MotionEvent.ACTION_DOWN" );

                        // The parent's default intercept still sees the down event so its own
                        // gesture tracking starts, but its result is ignored. Returning false lets
                        // children receive the touch.
                        callParentOnInterceptTouchEvent( event );

                        mSwipeViewParentTouchListener.onTouch( mParentView, event );

                        mTouchState = TOUCH_STATE_REST;

                        mLastMotionX = x;
                        mLastMotionY = y;
                        return false;

                    case MotionEvent.ACTION_MOVE:
                        // With a slop of 8, the last point at (100, 200) and a move to (110, 203):
                        // xDiff is 10, which exceeds 8, so the state becomes horizontal. This call
                        // still returns false, and later calls go to the swipe listener.
                        checkInMoving( x, y );

                        Log.d( "SwipeTest", "onInterceptTouchEvent: MotionEvent.ACTION_MOVE, touchState == TOUCH_STATE_SCROLLING_Y =>" + (mTouchState == TOUCH_STATE_SCROLLING_Y) );

                        // A vertical scroll is intercepted so the parent scrolls instead of the
                        // children.
                        if( mTouchState == TOUCH_STATE_SCROLLING_Y ) {
                            return true;
                        }
                        return false;

                    case MotionEvent.ACTION_UP:
                        Log.d( "SwipeTest", "onInterceptTouchEvent: MotionEvent.ACTION_UP, touchState == TOUCH_STATE_SCROLLING_Y =>" + (mTouchState == TOUCH_STATE_SCROLLING_Y) );

                        // The swipe listener sees the release whether or not the parent
                        // intercepts.
                        mSwipeViewParentTouchListener.onTouch( mParentView, event );

                        if( mTouchState == TOUCH_STATE_SCROLLING_Y ) {
                            return true;
                        }
                        return false;

                    default:
                        Log.d( "SwipeTest", "onInterceptTouchEvent: MotionEvent.???????" );
                        break;
                }
            }
        }

        // ACTION_CANCEL, unhandled actions and a disabled parent all end up here.
        return callParentOnInterceptTouchEvent( event );
    }

    private void checkInMoving( float x, float y ) {
        // The cast truncates, so a 8.9 px difference becomes 8 and does not exceed a slop of 8.
        // For a move to (110, 212) from (100, 200), both axes pass and the vertical check below
        // overwrites the horizontal state.
        final int xDiff = (int)Math.abs( x - mLastMotionX );
        final int yDiff = (int)Math.abs( y - mLastMotionY );

        boolean xMoved = xDiff > mTouchSlop;
        boolean yMoved = yDiff > mTouchSlop;

        if( xMoved ) {
            mTouchState = TOUCH_STATE_SCROLLING_X;
            mLastMotionX = x;
            mLastMotionY = y;
        }

        // A vertical move takes precedence over a horizontal one
        if( yMoved ) {
            mTouchState = TOUCH_STATE_SCROLLING_Y;
            mLastMotionX = x;
            mLastMotionY = y;
        }
    }

    /**
     * This is the only way out of the horizontal state while the parent is enabled.
     */
    public void resetScrolling() {
        Log.d( "SwipeTest", "resetScrolling" );

        this.mTouchState = TOUCH_STATE_REST;
    }

    public void setSwipeViewParentTouchListener( QBU_SwipeViewParentTouchListener swipeViewParentTouchListener ) {
        // Without a parent, the listener is not even stored.
        if( mParentView == null ) {
            return;
        }

        mSwipeViewParentTouchListener = swipeViewParentTouchListener;

        // For lists, setOnScrollListener replaces any earlier scroll listener; for recyclers,
        // addOnScrollListener adds another one. A plain QBU_SwipeView gets only the touch
        // listener.
        if( mParentView instanceof AbsListView ) {
            ((AbsListView)mParentView).setOnTouchListener( mSwipeViewParentTouchListener );
            ((AbsListView)mParentView).setOnScrollListener( mSwipeViewParentTouchListener.makeListViewScrollListener() );
        } else if( mParentView instanceof RecyclerView ) {
            ((RecyclerView)mParentView).setOnTouchListener( mSwipeViewParentTouchListener );
            ((RecyclerView)mParentView).addOnScrollListener( mSwipeViewParentTouchListener.makeRecyclerViewScrollListener() );
        } else if( mParentView instanceof QBU_SwipeView ) {
            ((QBU_SwipeView)mParentView).setOnTouchListener( mSwipeViewParentTouchListener );
        }
    }

    /**
     * Does nothing until a parent touch listener has been set.
     */
    public void setSwipeViewListener( QBU_SwipeViewListener swipeViewListener ) {
        if( mSwipeViewParentTouchListener != null ) {
            mSwipeViewParentTouchListener.setSwipeViewListener( swipeViewListener );
        }
    }

    /**
     * Does nothing until a parent touch listener has been set.
     */
    public void closeAllOpenedSwipeViewItems() {
        if( mSwipeViewParentTouchListener != null ) {
            mSwipeViewParentTouchListener.closeAllOpenedSwipeViewItems();
        }
    }
}
