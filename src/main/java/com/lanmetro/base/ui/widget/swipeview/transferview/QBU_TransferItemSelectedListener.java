package com.lanmetro.base.ui.widget.swipeview.transferview;

/**
 * Told that a transfer row itself (not one of its actions) was tapped.
 */
public interface QBU_TransferItemSelectedListener {
    void notifyItemSelected(QBU_TransferSwipeView view);
}
