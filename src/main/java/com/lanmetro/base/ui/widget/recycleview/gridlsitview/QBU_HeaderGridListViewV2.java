package com.lanmetro.base.ui.widget.recycleview.gridlsitview;

import android.content.Context;
import android.util.AttributeSet;

import com.lanmetro.base.ui.widget.recycleview.QBU_DisplayConfig;
import com.lanmetro.base.ui.widget.recycleview.QBU_RecycleView;
import com.lanmetro.base.ui.widget.recycleview.viewholder.QBU_BaseViewHolder;
import com.lanmetro.base.ui.widget.recycleview.viewholder.QBU_HolderLayoutPair;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;

import java.util.ArrayList;

/**
 * Grid / list of groups: each group is a header row (spanning the grid) followed by its items.
 * Layout pairs are registered first, then "view modes" map a pair to each display mode, and each
 * group names the view mode of its header and of its items. Item listeners get the item's index in
 * the order the items were added; the header listener gets the header's row.
 */
public class QBU_HeaderGridListViewV2 extends QBU_RecycleView {
    private final ArrayList<QBU_HolderLayoutPair> mLayoutPairs = new ArrayList<>();
    /** {grid layout pair, list layout pair} per view mode. */
    private final ArrayList<int[]> mViewModes = new ArrayList<>();
    private final ArrayList<Group> mGroups = new ArrayList<>();
    private int mChildCount = 0;
    private OnHeaderClickListener mOnHeaderClickListener = null;

    private static class Group {
        final ItemInfo header;
        final int childViewMode;
        final Object tag;
        final ArrayList<ItemInfo> children = new ArrayList<>();

        Group(ItemInfo header, int childViewMode, Object tag) {
            this.header = header;
            this.childViewMode = childViewMode;
            this.tag = tag;
        }
    }

    public QBU_HeaderGridListViewV2(Context context) {
        super(context);
    }

    public QBU_HeaderGridListViewV2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QBU_HeaderGridListViewV2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Starts from an empty list without registered layouts or groups. */
    public void prepare() {
        mLayoutPairs.clear();
        mViewModes.clear();
        mGroups.clear();
        mChildCount = 0;
        resetList();
    }

    /** Returns the id of the layout / holder pair. */
    public int registerLayoutPair(Class<? extends QBU_BaseViewHolder> holderClass, int layoutResId) {
        mLayoutPairs.add(new QBU_HolderLayoutPair(holderClass, layoutResId));
        return mLayoutPairs.size() - 1;
    }

    /** Returns the id of a view mode: the pair used in grid mode and the one used in list mode. */
    public int registerViewModeLayoutMapping(int gridLayoutPair, int listLayoutPair) {
        mViewModes.add(new int[]{gridLayoutPair, listLayoutPair});
        return mViewModes.size() - 1;
    }

    /**
     * Adds a group; title is the header row's data, headerTag what a header click reports.
     * Returns the group id for addItem.
     */
    public int addHeaderGroup(String title, int headerViewMode, int childViewMode, QBU_DisplayConfig config, Object headerTag) {
        ItemInfo header = new ItemInfo(headerViewMode, title, title, config.isSelectable(), config.isShowInfo(), false);
        header.fullSpan = true;
        mGroups.add(new Group(header, childViewMode, headerTag));
        rebuild();
        return mGroups.size() - 1;
    }

    public void addItem(String title, boolean checked, QCL_AudioEntry data, QBU_DisplayConfig config, int groupId) {
        Group group = mGroups.get(groupId);
        ItemInfo item = new ItemInfo(group.childViewMode, title, data, config.isSelectable(), config.isShowInfo(), checked);
        item.reportPosition = mChildCount++;
        group.children.add(item);
        rebuild();
    }

    /** Removes every item, keeping the groups and their headers. */
    public void clearAllChild() {
        for (Group group : mGroups) {
            group.children.clear();
        }
        mChildCount = 0;
        rebuild();
        notifyDataSetChanged();
    }

    public void setOnHeaderClickListener(OnHeaderClickListener listener) {
        mOnHeaderClickListener = listener;
    }

    private void rebuild() {
        mItemList.clear();
        for (Group group : mGroups) {
            mItemList.add(group.header);
            mItemList.addAll(group.children);
        }
    }

    @Override
    protected QBU_HolderLayoutPair getHolderLayoutPair(ItemInfo item) {
        int[] viewMode = mViewModes.get(item.itemType);
        return mLayoutPairs.get(mDisplayMode == DISPLAY_MODE_GRID ? viewMode[0] : viewMode[1]);
    }

    @Override
    protected void dispatchItemClick(int adapterPosition, ItemInfo item) {
        if (item.fullSpan) {
            if (mOnHeaderClickListener != null) {
                for (Group group : mGroups) {
                    if (group.header == item) {
                        mOnHeaderClickListener.onHeaderClick(adapterPosition, group.tag);
                    }
                }
            }
        } else {
            super.dispatchItemClick(adapterPosition, item);
        }
    }

    public interface OnHeaderClickListener {
        void onHeaderClick(int position, Object headerTag);
    }
}
