package com.lanmetro.base.ui.widget.swipeview;

/**
 * Told when a swipe row is swiped open (its actions shown) or closed again.
 */
public interface QBU_SwipeViewListener {
    void onSwipeViewStateChanged(QBU_SwipeView swipeView, boolean opened);
}
