/*
 * Turns a list of SlideMenuItem into RecyclerView rows. getItemViewType gives each distinct pair
 * of row layout and holder class a view type the first time the pair is seen. onCreateViewHolder
 * then inflates that layout and builds the holder by reflection. onBindViewHolder fills the title
 * and icon, hands the item to the holder, and wires taps on the row and on its inner sub-items.
 * Every tap goes through onItemClick, which first updates the selection and rebinds all rows, then
 * calls the listener.
 */
package com.lanmetro.base.ui.activity.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.fragment.slidemenudata.SlideMenuItem;
import com.lanmetro.base.ui.activity.fragment.slidemenudata.SlideMenuItemInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the slide menu. Each row is inflated from its item's layout and bound by its item's
 * holder class; the row (or one of its inner sub-items) that carries the selected id is shown
 * selected, and taps are reported to the listener.
 */
public class QBU_SlideMenuAdapter extends RecyclerView.Adapter<QBU_SlideMenuAdapter.RowHolder> {

    /**
     * Called after the selection has been updated for a selectable row.
     */
    public interface OnSlideMenuItemClickListener {
        /**
         * @param id the item's id, or the view id of the inner sub-item that was tapped
         */
        void onSlideMenuItemClick(SlideMenuItem item, int id);
    }

    /**
     * Keeps the menu holder built for the same row view, so a bind can reach it without building
     * it again.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final QBU_SlideMenuBaseViewHolder mMenuHolder;

        RowHolder(View itemView, QBU_SlideMenuBaseViewHolder menuHolder) {
            super(itemView);
            mMenuHolder = menuHolder;
        }
    }

    /**
     * Holds the adapter's own copy of the list passed to setItems. Changes to the caller's list
     * show only after setItems is called again.
     */
    private final List<SlideMenuItem> mItems = new ArrayList<>();
    // one entry per distinct (layout, holder class): the view type is its index
    private final List<SlideMenuItem> mViewTypes = new ArrayList<>();
    /**
     * Holds either a row's item id or a sub-item's view id, and both are checked against it.
     * View.NO_ID means nothing is selected.
     */
    private int mSelectedId = View.NO_ID;
    private final OnSlideMenuItemClickListener mListener;

    public QBU_SlideMenuAdapter(OnSlideMenuItemClickListener listener) {
        mListener = listener;
    }

    /**
     * Does not clear mViewTypes, so types registered from an earlier list keep their indices.
     */
    public void setItems(List<SlideMenuItem> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Rebinds every row, since neither the old nor the new selected position is tracked.
     */
    public void setSelectedId(int id) {
        mSelectedId = id;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Items match on layout id and holder class, not on item id. For items A(L1,H), B(L1,H),
     * C(L2,H), A registers type 0, B reuses 0, and C registers type 1.
     */
    @Override
    public int getItemViewType(int position) {
        SlideMenuItem item = mItems.get(position);
        for (int i = 0; i < mViewTypes.size(); i++) {
            SlideMenuItem type = mViewTypes.get(i);
            if (type.mLayoutResId == item.mLayoutResId && type.mHolderClass == item.mHolderClass) {
                return i;
            }
        }
        // The first item seen with a new pair becomes the template that onCreateViewHolder
        // inflates from.
        mViewTypes.add(item);
        return mViewTypes.size() - 1;
    }

    @NonNull
    @Override
    public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        SlideMenuItem type = mViewTypes.get(viewType);
        View view = LayoutInflater.from(parent.getContext()).inflate(type.mLayoutResId, parent, false);
        try {
            // getConstructor finds only a public (View) constructor. Any failure, such as a
            // missing constructor or an exception thrown by it, becomes an IllegalStateException.
            return new RowHolder(view, type.mHolderClass.getConstructor(View.class).newInstance(view));
        } catch (Exception e) {
            throw new IllegalStateException("slide menu holder " + type.mHolderClass + " needs a public (View) constructor", e);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RowHolder rowHolder, int position) {
        final SlideMenuItem item = mItems.get(position);
        View view = rowHolder.itemView;
        QBU_SlideMenuBaseViewHolder holder = rowHolder.mMenuHolder;

        // Title and icon views are optional in a row layout, and an absent one is skipped.
        TextView title = view.findViewById(R.id.qbu_tv_slide_menu_title);
        if (title != null) {
            title.setText(item.mTitle);
        }
        ImageView icon = view.findViewById(R.id.qbu_iv_slide_menu_icon);
        // An icon id of 0 clears the image, so a recycled row does not keep an earlier item's
        // icon.
        if (icon != null && item.mIconResId != 0) {
            icon.setImageResource(item.mIconResId);
        } else if (icon != null) {
            icon.setImageDrawable(null);
        }

        // Callback and data are handed over on every bind, because a recycled holder may have
        // shown another item.
        holder.setCallback(item.mCallback);
        holder.extraDataBind(new SlideMenuItemInfo(item));

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(item, item.mId);
            }
        });
        boolean subItemSelected = false;
        if (item.mInnerSubItemResIdList != null) {
            // Each sub-item view reports its own view id instead of the item id.
            for (final Integer subItemId : item.mInnerSubItemResIdList) {
                view.findViewById(subItemId).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onItemClick(item, subItemId);
                    }
                });
                subItemSelected |= (subItemId == mSelectedId);
            }
            holder.setOnMenuItemSelectedByHolder(mSelectedId, R.color.qbu_slide_menu_inner_sub_item_selected_background, R.color.qbu_color_transparent);
        }
        // A row shows as selected when it is selectable and either its id or one of its sub-item
        // ids is the selected id. Tapping sub-item S in row R selects S, and R then binds as
        // selected.
        holder.setOnMenuItemSelected(item.mSelectable && (item.mId == mSelectedId || subItemSelected), position);
    }

    /**
     * Taps on rows that are not selectable are still reported, but leave the selection unchanged.
     */
    private void onItemClick(SlideMenuItem item, int id) {
        if (item.mSelectable) {
            setSelectedId(id);
        }
        mListener.onSlideMenuItemClick(item, id);
    }
}
