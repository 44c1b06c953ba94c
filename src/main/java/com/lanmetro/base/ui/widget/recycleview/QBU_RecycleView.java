/*
 * Keeps rows in mItemList, whose order is the adapter order, and shows them through one inner
 * adapter on a GridLayoutManager whose span count is the column count in grid mode and 1 in list
 * mode. For each row the subclass names a holder class and layout, and distinct pairs are numbered
 * as view types in first-seen order. Holders get their click, long-click, check-box, info and
 * drag-handle listeners once at creation and read the row's current position when a touch arrives.
 * Taps become an item click or, in action mode, a check toggle, and positions given to listeners
 * go through reportPosition.
 */
package com.lanmetro.base.ui.widget.recycleview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.widget.recycleview.viewholder.QBU_BaseViewHolder;
import com.lanmetro.base.ui.widget.recycleview.viewholder.QBU_GraphViewHolder;
import com.lanmetro.base.ui.widget.recycleview.viewholder.QBU_HolderLayoutPair;

import java.util.ArrayList;

/**
 * RecyclerView showing a list of rows (title + associated data) as a grid (display mode 0) or a
 * list (display mode 1). Rows are bound by view holders the subclass picks per row; the list
 * reports item click, long click, info-button click and check changes (action mode) and asks for
 * the row pictures through the image-loading listener.
 */
public abstract class QBU_RecycleView extends RecyclerView {
    /**
     * Also decides the span count: grid uses mColumnCount spans, list uses 1.
     */
    protected static final int DISPLAY_MODE_GRID = 0;
    protected static final int DISPLAY_MODE_LIST = 1;

    /** One row. */
    protected static class ItemInfo {
        public String title;
        public Object data;
        public boolean selectable;
        public boolean showInfo;
        public boolean checked;
        /** Row type the subclass uses to pick the layout. */
        public int itemType;
        /** Takes a whole grid row (headers). */
        public boolean fullSpan = false;
        /** Position reported to the listeners; -1 reports the adapter position. */
        public int reportPosition = -1;

        public ItemInfo(int itemType, String title, Object data, boolean selectable, boolean showInfo, boolean checked) {
            this.itemType = itemType;
            this.title = title;
            this.data = data;
            this.selectable = selectable;
            this.showInfo = showInfo;
            this.checked = checked;
        }
    }

    /**
     * Shared with subclasses; index i is adapter position i, so any edit must be followed by an
     * adapter notify.
     */
    protected final ArrayList<ItemInfo> mItemList = new ArrayList<>();
    /**
     * The index in this list is the view type number given to the RecyclerView; it grows as new
     * holder/layout pairs appear and is emptied only by resetList.
     */
    private final ArrayList<QBU_HolderLayoutPair> mViewTypeList = new ArrayList<>();
    protected int mDisplayMode = DISPLAY_MODE_GRID;
    /**
     * Kept apart from the span count so switching back from list mode restores it.
     */
    private int mColumnCount;
    protected boolean mActionMode = false;
    protected boolean mDragSortMode = false;
    /**
     * Left null here; a subclass sets it to make drag handles work.
     */
    protected ItemTouchHelper mItemTouchHelper = null;
    /**
     * Mirrors setLongClickable, so row long clicks can be turned off through the standard View
     * call.
     */
    private boolean mItemLongClickEnabled = true;
    private GridLayoutManager mGridLayoutManager;
    private final ItemAdapter mItemAdapter = new ItemAdapter();

    private OnItemClickListener mOnItemClickListener = null;
    private OnItemLongClickListener mOnItemLongClickListener = null;
    private OnItemInfoClickListener mOnItemInfoClickListener = null;
    private OnItemSelectListener mOnItemSelectListener = null;
    private OnImageLoadingListener mOnImageLoadingListener = null;

    public QBU_RecycleView(Context context) {
        super(context);
        init();
    }

    public QBU_RecycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public QBU_RecycleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mColumnCount = getResources().getInteger(R.integer.qbu_folder_view_grid_span_count);
        mGridLayoutManager = new GridLayoutManager(getContext(), mColumnCount);
        mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The bounds check answers 1 for any position past the list; a full-span row takes
                // all current spans, so it fills a whole grid row.
                boolean fullSpan = position < mItemList.size() && mItemList.get(position).fullSpan;
                return fullSpan ? mGridLayoutManager.getSpanCount() : 1;
            }
        });
        setLayoutManager(mGridLayoutManager);
        // One adapter instance for the view's whole life; resetList attaches it again.
        setAdapter(mItemAdapter);
        addItemDecoration(new ListDivider());
    }

    /** Layout and holder that show this row in the current display mode. */
    protected abstract QBU_HolderLayoutPair getHolderLayoutPair(ItemInfo item);

    /** Divider drawn under each row in list mode; none by default. */
    protected Drawable getListDividerDrawable() {
        return null;
    }

    /** Called for each row bound, before its data. */
    protected void onItemBound(int position) {
    }

    public void setDisPlayMode(int displayMode) {
        mDisplayMode = displayMode;
        // List mode is the same grid with a single span.
        mGridLayoutManager.setSpanCount(displayMode == DISPLAY_MODE_GRID ? mColumnCount : 1);
        mItemAdapter.notifyDataSetChanged();
    }

    public void setColumnCount(int columnCount) {
        mColumnCount = columnCount;
        // In list mode the new count is only stored and applied on the next switch to grid; rows
        // are not rebound here.
        if (mDisplayMode == DISPLAY_MODE_GRID) {
            mGridLayoutManager.setSpanCount(columnCount);
        }
    }

    /** In action mode rows show check boxes and a tap checks / unchecks a selectable row. */
    public void setActionMode(boolean actionMode) {
        mActionMode = actionMode;
        // Leaving action mode clears every check without calling the select listener.
        if (!actionMode) {
            for (ItemInfo item : mItemList) {
                item.checked = false;
            }
        }
        mItemAdapter.notifyDataSetChanged();
    }

    /** Checks (or unchecks) every selectable row; the select listener is not called. */
    public void selectAll(boolean select) {
        for (ItemInfo item : mItemList) {
            if (item.selectable) {
                item.checked = select;
            }
        }
        mItemAdapter.notifyDataSetChanged();
    }

    @Override
    public void setLongClickable(boolean longClickable) {
        super.setLongClickable(longClickable);
        // Besides the View flag, this also governs onRowLongClick.
        mItemLongClickEnabled = longClickable;
    }

    public void notifyDataSetChanged() {
        mItemAdapter.notifyDataSetChanged();
    }

    public void notifyItemChanged(int position) {
        mItemAdapter.notifyItemChanged(position);
    }

    public int getFirstVisibleItemPosition() {
        return mGridLayoutManager.findFirstVisibleItemPosition();
    }

    public void setFirstVisibleItemPosition(int position) {
        mGridLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    /** Forgets the rows and the view types made so far. */
    protected void resetList() {
        mItemList.clear();
        mViewTypeList.clear();
        // Setting the adapter again makes the RecyclerView rebuild its rows under the new
        // view-type numbering.
        setAdapter(mItemAdapter);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        mOnItemLongClickListener = listener;
    }

    public void setOnItemInfoClickListener(OnItemInfoClickListener listener) {
        mOnItemInfoClickListener = listener;
    }

    public void setOnItemSelectListener(OnItemSelectListener listener) {
        mOnItemSelectListener = listener;
    }

    public void setOnImageLoadingListener(OnImageLoadingListener listener) {
        mOnImageLoadingListener = listener;
    }

    protected int reportPosition(int adapterPosition) {
        int reported = mItemList.get(adapterPosition).reportPosition;
        // Example: a row at adapter position 5 with reportPosition 3 is reported as 3; with the
        // default -1 it is reported as 5.
        return reported >= 0 ? reported : adapterPosition;
    }

    /** A tap on a row outside action mode. */
    protected void dispatchItemClick(int adapterPosition, ItemInfo item) {
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(reportPosition(adapterPosition), item.data);
        }
    }

    private void onRowClick(QBU_BaseViewHolder holder) {
        int position = holder.getBindingAdapterPosition();
        // NO_POSITION when the row was removed or the layout is not yet updated; the tap is
        // dropped.
        if (position == NO_POSITION) {
            return;
        }
        ItemInfo item = mItemList.get(position);
        // Full-span rows are never checkable, so they still give an item click in action mode;
        // other rows toggle only when selectable and otherwise ignore the tap.
        if (mActionMode && !item.fullSpan) {
            if (item.selectable) {
                toggleCheck(holder, position, item);
            }
        } else {
            dispatchItemClick(position, item);
        }
    }

    private boolean onRowLongClick(QBU_BaseViewHolder holder) {
        int position = holder.getBindingAdapterPosition();
        // Returning false leaves the long click unconsumed; it is ignored in action and drag sort
        // modes, when turned off, or with no listener.
        if (position == NO_POSITION || !mItemLongClickEnabled || mActionMode || mDragSortMode || mOnItemLongClickListener == null) {
            return false;
        }
        mOnItemLongClickListener.onItemLongClick(reportPosition(position), mItemList.get(position).data);
        return true;
    }

    private void toggleCheck(QBU_BaseViewHolder holder, int position, ItemInfo item) {
        // Model first, then the visible box, then the listener with the new state.
        item.checked = !item.checked;
        if (holder.getCheckBox() != null) {
            holder.getCheckBox().setChecked(item.checked);
        }
        if (mOnItemSelectListener != null) {
            mOnItemSelectListener.onItemSelect(reportPosition(position), item.checked, item.data);
        }
    }

    private class ItemAdapter extends RecyclerView.Adapter<QBU_BaseViewHolder> {
        @Override
        public int getItemCount() {
            return mItemList.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Runs for every bind, so pairs are registered lazily. Example: the first folder row
            // in grid mode becomes type 0, the first file row type 1, and later folder rows reuse
            // 0. Pairs match by holder class and layout id, so a subclass may return fresh pair
            // objects.
            QBU_HolderLayoutPair pair = getHolderLayoutPair(mItemList.get(position));
            for (int i = 0; i < mViewTypeList.size(); i++) {
                QBU_HolderLayoutPair known = mViewTypeList.get(i);
                if (known.getHolderClass() == pair.getHolderClass() && known.getResId() == pair.getResId()) {
                    return i;
                }
            }
            mViewTypeList.add(pair);
            return mViewTypeList.size() - 1;
        }

        @NonNull
        @Override
        public QBU_BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            QBU_HolderLayoutPair pair = mViewTypeList.get(viewType);
            View view = LayoutInflater.from(parent.getContext()).inflate(pair.getResId(), parent, false);
            // Listeners are set once here; since the holder is reused for other rows, each one
            // reads the holder's current position when it fires.
            final QBU_BaseViewHolder holder = QBU_BaseViewHolder.newInstance(pair.getHolderClass(), view);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRowClick(holder);
                }
            });
            view.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return onRowLongClick(holder);
                }
            });
            if (holder.getCheckBox() != null) {
                holder.getCheckBox().setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = holder.getBindingAdapterPosition();
                        if (position != NO_POSITION) {
                            // the box toggled itself; toggleCheck sets it back in step with the row
                            holder.getCheckBox().setChecked(mItemList.get(position).checked);
                            toggleCheck(holder, position, mItemList.get(position));
                        }
                    }
                });
            }
            if (holder.getInfoView() != null) {
                holder.getInfoView().setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = holder.getBindingAdapterPosition();
                        if (position != NO_POSITION && mOnItemInfoClickListener != null) {
                            // The tapped info view is passed along with the row data.
                            mOnItemInfoClickListener.OnItemInfoClick(reportPosition(position), v, mItemList.get(position).data);
                        }
                    }
                });
            }
            if (holder.getDragView() != null) {
                holder.getDragView().setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Only a down on the handle in drag sort mode starts a drag; returning
                        // true consumes it so the row's click does not fire.
                        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && mDragSortMode && mItemTouchHelper != null) {
                            mItemTouchHelper.startDrag(holder);
                            return true;
                        }
                        return false;
                    }
                });
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull QBU_BaseViewHolder holder, int position) {
            ItemInfo item = mItemList.get(position);
            boolean rowItem = !item.fullSpan;
            // Full-span rows never show a check box or drag handle; the box shows only in action
            // mode and only for selectable rows.
            holder.bindState(item.title, mDisplayMode, rowItem && mActionMode && item.selectable, item.checked,
                    item.showInfo, rowItem && mDragSortMode);
            // Subclass hook with the row's position, run after bindState and before extraDataBind.
            onItemBound(position);
            holder.extraDataBind(item.data);
            // Runs after extraDataBind, so an image the listener sets replaces whatever the holder
            // put there.
            if (mOnImageLoadingListener != null && holder instanceof QBU_GraphViewHolder) {
                ImageView graph = ((QBU_GraphViewHolder) holder).getItemGraph();
                if (graph != null) {
                    mOnImageLoadingListener.onImageLoadingRequest(reportPosition(position), graph, item.data);
                }
            }
        }
    }

    /** Draws getListDividerDrawable() under each row in list mode. */
    private class ListDivider extends ItemDecoration {
        @Override
        public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull State state) {
            Drawable divider = getListDividerDrawable();
            if (divider == null || mDisplayMode != DISPLAY_MODE_LIST) {
                return;
            }
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                // Adds translationY so dividers follow rows while they animate or are dragged.
                int bottom = child.getBottom() + (int) child.getTranslationY();
                divider.setBounds(parent.getPaddingLeft(), bottom, parent.getWidth() - parent.getPaddingRight(),
                        bottom + Math.max(1, divider.getIntrinsicHeight()));
                divider.draw(canvas);
            }
        }
    }

    /**
     * Positions passed to these listeners go through reportPosition.
     */
    public interface OnItemClickListener {
        void onItemClick(int position, Object associatedData);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(int position, Object associatedData);
    }

    public interface OnItemInfoClickListener {
        void OnItemInfoClick(int position, View infoView, Object associatedData);
    }

    public interface OnItemSelectListener {
        void onItemSelect(int position, boolean selected, Object associatedData);
    }

    public interface OnImageLoadingListener {
        void onImageLoadingRequest(int position, ImageView imageView, Object associatedData);
    }
}
