package com.lanmetro.base.ui.widget.listener;

/**
 * Callback of the sorting dialog (QBU_DialogManagerV2.showSortingDialog): reports the chosen sort
 * type name, its index in the list and the direction button pressed (0 ascending, 1 descending).
 */
public interface QBU_SortingDialogOnClickListener {
    void onDirectionButtonClick(String sortingName, int sortingType, int sortingDirection);
}
