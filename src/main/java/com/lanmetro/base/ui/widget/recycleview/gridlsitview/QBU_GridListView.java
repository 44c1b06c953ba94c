/*
 * Shows a flat list of audio entries and picks each row's holder class and layout from the current
 * display mode alone. A pair registered for that mode wins; otherwise rows use the graph holder
 * with the built-in grid or list layout. Call prepare before filling. addItem appends rows to the
 * shared item list, and clearList empties them while keeping the registered layouts.
 */
package com.lanmetro.base.ui.widget.recycleview.gridlsitview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.widget.recycleview.QBU_DisplayConfig;
import com.lanmetro.base.ui.widget.recycleview.QBU_RecycleView;
import com.lanmetro.base.ui.widget.recycleview.viewholder.QBU_GraphViewHolder;
import com.lanmetro.base.ui.widget.recycleview.viewholder.QBU_HolderLayoutPair;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;

/**
 * Grid / list of audio entries, one row layout per display mode (registerCustomViewType; the
 * built-in layouts otherwise).
 */
public class QBU_GridListView extends QBU_RecycleView {
    /**
     * Keyed by display mode. Registering a mode again replaces its earlier pair, because
     * SparseArray.put overwrites.
     */
    private final SparseArray<QBU_HolderLayoutPair> mCustomViewTypes = new SparseArray<>();

    public QBU_GridListView(Context context) {
        super(context);
    }

    public QBU_GridListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QBU_GridListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Starts from an empty list without custom row layouts. */
    public void prepare() {
        // Dropping the custom pairs sends every mode back to the built-in layouts.
        mCustomViewTypes.clear();
        resetList();
    }

    /** Rows in the given display mode (0 grid, 1 list) use this layout and holder class. */
    public void registerCustomViewType(int displayMode, int layoutResId, Class<? extends QBU_GraphViewHolder> holderClass) {
        mCustomViewTypes.put(displayMode, new QBU_HolderLayoutPair(holderClass, layoutResId));
    }

    public void addItem(String title, QCL_AudioEntry data, QBU_DisplayConfig config) {
        // The item type is always 0 here and getHolderLayoutPair never reads it. The selectable
        // and show-info flags are copied from config at add time, and rows start unchecked.
        mItemList.add(new ItemInfo(0, title, data, config.isSelectable(), config.isShowInfo(), false));
    }

    public void clearList() {
        // Unlike prepare, this keeps the custom layout pairs.
        mItemList.clear();
    }

    @Override
    protected QBU_HolderLayoutPair getHolderLayoutPair(ItemInfo item) {
        // The item is ignored, so every row in a mode shares one layout. For example, if only mode
        // 1 is registered, list mode uses the custom pair and grid mode uses the built-in grid
        // layout.
        QBU_HolderLayoutPair pair = mCustomViewTypes.get(mDisplayMode);
        if (pair != null) {
            return pair;
        }
        // A new pair object is built on each call.
        return new QBU_HolderLayoutPair(QBU_GraphViewHolder.class,
                mDisplayMode == DISPLAY_MODE_GRID ? R.layout.qbu_folder_view_grid_item : R.layout.qbu_folder_view_list_item);
    }
}
