/*
 * Builds a detail screen from a fixed frame and two subclass layouts inflated into their
 * containers, then hands both to initDetailItemLayout, whose result becomes init's result. The
 * grid actions live in mGridItems, which outlives the view, while the adapter and layout manager
 * exist only between init and deinit. So setGridIconMenuList and setGridSpanCount may be called at
 * any time but redraw only while a view exists. Taps reach the subclass by three routes: grid
 * cells call onMenuIconClick(int), unhandled toolbar items other than home call
 * onMenuIconClick(MenuItem), and the play button calls setPlayViaOtherClick.
 */
package com.lanmetro.base.ui.activity.fragment;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.base.QBU_Base;

import java.util.ArrayList;
import java.util.List;

/**
 * Detail page of one item: the item's picture (getDetailItemIconResId), its name, a grid of
 * action icons (setGridIconMenuList, each tap goes to onMenuIconClick(id)), an optional "play
 * with another app" button, and the item's details (getDetailContentContainerResId). The
 * subclass fills the two layouts in initDetailItemLayout.
 */
public abstract class QBU_DetailFragment extends QBU_BaseFragment {

    /**
     * One action of the grid: its id (handed to onMenuIconClick), name and icon.
     */
    public static class GridMenuIconItem {
        /**
         * Passed unchanged to onMenuIconClick(int) when the cell is tapped; the list does not
         * require ids to be unique.
         */
        private final int mId;
        private final String mName;
        /**
         * 0 means no icon, and the cell's image is then cleared.
         */
        private final int mIconResId;

        public GridMenuIconItem(int id, String name, int iconResId) {
            mId = id;
            mName = name;
            mIconResId = iconResId;
        }

        public int getId() {
            return mId;
        }

        public String getName() {
            return mName;
        }

        public int getIconResId() {
            return mIconResId;
        }
    }

    /**
     * The last list given, copied; deinit keeps it, so a re-created view shows the same actions.
     */
    private final List<GridMenuIconItem> mGridItems = new ArrayList<>();
    private TextView mItemName = null;
    private GridLayoutManager mGridLayoutManager = null;
    /**
     * Set in init and cleared in deinit; the setters check these for null, so calls without a view
     * only update data or do nothing.
     */
    private RecyclerView.Adapter<RecyclerView.ViewHolder> mGridAdapter = null;

    protected abstract int getDetailContentContainerResId();

    protected abstract int getDetailItemIconResId();

    protected abstract int getGridItemLayout();

    /**
     * Colour resource of the page's background.
     */
    protected abstract int getMainLayoutBackgroundColor();

    protected abstract boolean hasBottomSeparateLine();

    protected abstract boolean hasPlayWithThirdPartyButton();

    protected abstract boolean hasRootViewPadding();

    /**
     * Fills the page once its parts are inflated.
     *
     * @param layoutView     the whole page
     * @param itemIconLayout the inflated getDetailItemIconResId layout
     * @param itemInfoLayout the inflated getDetailContentContainerResId layout
     */
    protected abstract boolean initDetailItemLayout(View layoutView, View itemIconLayout, View itemInfoLayout);

    /**
     * An action of the grid was tapped.
     */
    protected abstract void onMenuIconClick(int buttonId);

    /**
     * A toolbar menu item of this page was chosen (and not handled by doOptionsItemSelected).
     */
    protected abstract void onMenuIconClick(MenuItem menuItem);

    /**
     * The "play with another app" button was tapped.
     */
    protected abstract void setPlayViaOtherClick();

    @Override
    protected boolean init(ViewGroup rootView) {
        // Resolved as a colour resource against the root's context, so the subclass returns a
        // resource id, not a colour value.
        rootView.setBackgroundColor(ContextCompat.getColor(rootView.getContext(), getMainLayoutBackgroundColor()));
        if (hasRootViewPadding()) {
            // The slide-menu item padding dimension is reused on all four sides.
            int padding = getResources().getDimensionPixelSize(R.dimen.qbu_slide_menu_item_padding);
            rootView.setPadding(padding, padding, padding, padding);
        }
        LayoutInflater inflater = LayoutInflater.from(rootView.getContext());
        ViewGroup iconContainer = rootView.findViewById(R.id.qbu_detail_item_icon_container);
        // Inflated with the container as parent for its layout params but not attached, then added
        // once; the same pattern follows for the info layout.
        View itemIconLayout = inflater.inflate(getDetailItemIconResId(), iconContainer, false);
        iconContainer.addView(itemIconLayout);
        ViewGroup infoContainer = rootView.findViewById(R.id.qbu_detail_content_container);
        View itemInfoLayout = inflater.inflate(getDetailContentContainerResId(), infoContainer, false);
        infoContainer.addView(itemInfoLayout);

        mItemName = rootView.findViewById(R.id.qbu_tv_detail_item_name);
        rootView.findViewById(R.id.qbu_view_detail_separate_line).setVisibility(hasBottomSeparateLine() ? View.VISIBLE : View.GONE);
        // The listener is set even when the button is GONE, and a GONE view receives no taps.
        View playViaOther = rootView.findViewById(R.id.qbu_btn_detail_play_via_other);
        playViaOther.setVisibility(hasPlayWithThirdPartyButton() ? View.VISIBLE : View.GONE);
        playViaOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPlayViaOtherClick();
            }
        });

        RecyclerView grid = rootView.findViewById(R.id.qbu_rv_detail_grid_menu);
        grid.setNestedScrollingEnabled(false);
        // The column count comes from the detail_grid_span_count integer resource, which can
        // differ by configuration; setGridSpanCount overrides it until the next init.
        mGridLayoutManager = new GridLayoutManager(rootView.getContext(), getResources().getInteger(R.integer.detail_grid_span_count));
        grid.setLayoutManager(mGridLayoutManager);
        // The adapter reads mGridItems directly, so items set before init show at once.
        mGridAdapter = new GridAdapter();
        grid.setAdapter(mGridAdapter);

        // Runs last, after all views exist and the grid is wired, so the subclass can fill them
        // and call the setters here.
        return initDetailItemLayout(rootView, itemIconLayout, itemInfoLayout);
    }

    @Override
    protected void deinit() {
        mItemName = null;
        mGridLayoutManager = null;
        mGridAdapter = null;
    }

    public void setGridIconMenuList(List<GridMenuIconItem> items) {
        // Clear then copy, so the caller's list is not kept and later changes to it have no
        // effect; addAll throws on a null list after the clear has emptied the data.
        mGridItems.clear();
        mGridItems.addAll(items);
        // Without a view only the data changes, and the adapter created by the next init shows it.
        if (mGridAdapter != null) {
            mGridAdapter.notifyDataSetChanged();
        }
    }

    public void setGridSpanCount(int spanCount) {
        if (mGridLayoutManager != null) {
            mGridLayoutManager.setSpanCount(spanCount);
        }
    }

    /**
     * Shows the item's name on the page and as the toolbar title.
     */
    public void setItemName(String name) {
        // The on-page name is set only while the view exists, but the toolbar title is set
        // whenever the host is a QBU_Base.
        if (mItemName != null) {
            mItemName.setText(name);
        }
        Activity activity = getActivity();
        if (activity instanceof QBU_Base) {
            ((QBU_Base) activity).setActionBarTitle(name);
        }
    }

    public void setItemNameTextStyle(int styleResId) {
        if (mItemName != null) {
            // TextViewCompat applies the style resource across API levels.
            TextViewCompat.setTextAppearance(mItemName, styleResId);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base handling runs first; only items it did not handle, other than the home/up item,
        // reach onMenuIconClick(MenuItem), and the base result is returned, so an item the
        // subclass handles there still reports false.
        boolean handled = super.onOptionsItemSelected(item);
        if (!handled && item.getItemId() != android.R.id.home) {
            onMenuIconClick(item);
        }
        return handled;
    }

    private class GridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each cell uses the subclass's getGridItemLayout, which must contain
            // qbu_iv_grid_menu_icon and qbu_tv_grid_menu_name, since bind looks both up and uses
            // them directly.
            View view = LayoutInflater.from(parent.getContext()).inflate(getGridItemLayout(), parent, false);
            // A bare anonymous holder that caches nothing, so bind looks the views up again each
            // time.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            final GridMenuIconItem item = mGridItems.get(position);
            ImageView icon = holder.itemView.findViewById(R.id.qbu_iv_grid_menu_icon);
            // Clearing on 0 keeps a recycled cell from showing the previous item's icon.
            if (item.getIconResId() != 0) {
                icon.setImageResource(item.getIconResId());
            } else {
                icon.setImageDrawable(null);
            }
            ((TextView) holder.itemView.findViewById(R.id.qbu_tv_grid_menu_name)).setText(item.getName());
            // A new listener on each bind captures this position's item and replaces the one left
            // by the cell's previous item.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMenuIconClick(item.getId());
                }
            });
        }

        @Override
        public int getItemCount() {
            return mGridItems.size();
        }
    }
}
