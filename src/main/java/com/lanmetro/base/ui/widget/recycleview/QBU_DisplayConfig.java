package com.lanmetro.base.ui.widget.recycleview;

/**
 * How one row of a QBU_RecycleView list is shown: with an info button, and whether it can be
 * checked in action mode.
 */
public class QBU_DisplayConfig {
    private final boolean mShowInfo;
    private final boolean mSelectable;

    public QBU_DisplayConfig(boolean showInfo, boolean selectable) {
        mShowInfo = showInfo;
        mSelectable = selectable;
    }

    public boolean isShowInfo() {
        return mShowInfo;
    }

    public boolean isSelectable() {
        return mSelectable;
    }
}
