package com.lanmetro.base.ui.widget.swipeview.transferview;

/**
 * Told that one of a transfer row's actions (open, resume, pause, retry, remove) was tapped;
 * groupPosition / position are the values the row was bound with (setData).
 */
public interface QBU_TransferActionNotifyListener {
    void actionExecuted(int groupPosition, int position, QBU_TransferSwipeView view);
}
