/*
 * Extends the base list with folder and file rows, taking each row's layout from a registry keyed
 * by item type and display mode, or from the built-in folder and file layouts. Rows go into the
 * shared mItemList, and binding a row near the end posts a paging callback once per list size. An
 * ItemTouchHelper drags rows by their handle in drag sort mode, keeps mItemList in step with the
 * adapter and reports the start and end index on drop. A FastScroller, registered both as
 * decoration and as touch listener, draws a thumb over the rows, turns thumb drags into jumps and
 * shows a bubble with the popup-text listener's text.
 */
package com.lanmetro.base.ui.widget.folderview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.widget.recycleview.QBU_RecycleView;
import com.lanmetro.base.ui.widget.recycleview.viewholder.QBU_BaseViewHolder;
import com.lanmetro.base.ui.widget.recycleview.viewholder.QBU_GraphViewHolder;
import com.lanmetro.base.ui.widget.recycleview.viewholder.QBU_HolderLayoutPair;

/**
 * Folder / file browser list: rows of item type 0 (folder) or 1 (file), each item type and display
 * mode (0 grid, 1 list) with its own row layout. Adds paging ("special position reached" when the
 * user scrolls near the end), drag-and-drop reordering and a fast-scroll thumb with a text bubble.
 */
public class QBU_FolderView extends QBU_RecycleView {
    /**
     * Only type 0 gets the folder holder by default; any other item type falls back to the file
     * holder.
     */
    private static final int ITEM_TYPE_FOLDER = 0;
    /**
     * Keyed by itemType * 2 + displayMode, so with modes 0 and 1 each pair gets its own slot: a
     * file row (1) in list mode (1) is key 3, and a folder row in grid mode is key 0.
     */
    private final SparseArray<QBU_HolderLayoutPair> mCustomViewTypes = new SparseArray<>();
    private QBU_FolderViewListener.OnItemClickListener mFolderItemClickListener = null;
    private QBU_FolderViewListener.OnDataSpecialPosReachedListener mSpecialPosReachedListener = null;
    private QBU_FolderViewListener.OnDragDropListener mDragDropListener = null;
    private QBU_FolderViewListener.OnFastScrollPopupTextListener mFastScrollPopupTextListener = null;
    private int mSpecifyPos = 0;
    /**
     * List size the special-position listener last fired for; -1 means it has not fired for the
     * current list.
     */
    private int mSpecialPosReportedCount = -1;
    /**
     * Index where the current drag started and the last index it moved to; both are -1 when no
     * drag is under way.
     */
    private int mDragFrom = -1;
    private int mDragTo = -1;
    private final FastScroller mFastScroller = new FastScroller();

    public QBU_FolderView(Context context) {
        super(context);
        init();
    }

    public QBU_FolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public QBU_FolderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Stored in the base field so the base adapter's drag-handle touch listener can start
        // drags on it.
        mItemTouchHelper = new ItemTouchHelper(new DragCallback());
        mItemTouchHelper.attachToRecyclerView(this);
        // The same FastScroller both draws over the rows and receives touches, so its drag flag is
        // shared between the two roles.
        addItemDecoration(mFastScroller);
        addOnItemTouchListener(mFastScroller);
    }

    /** Rows of this item type (0 folder, 1 file) in this display mode use the layout and holder. */
    public void registerCustomViewType(int itemType, int displayMode, int layoutResId, Class<? extends QBU_BaseViewHolder> holderClass) {
        mCustomViewTypes.put(itemType * 2 + displayMode, new QBU_HolderLayoutPair(holderClass, layoutResId));
    }

    public void addItem(int itemType, String title, boolean selectable, boolean showInfo, Object associatedData) {
        // Forwards with checked false.
        addItem(itemType, title, selectable, showInfo, associatedData, false);
    }

    public void addItem(int itemType, String title, boolean selectable, boolean showInfo, boolean checked, Object associatedData) {
        // Same as the overload below, with the checked argument placed before the data.
        addItem(itemType, title, selectable, showInfo, associatedData, checked);
    }

    public void addItem(int itemType, String title, boolean selectable, boolean showInfo, Object associatedData, boolean checked) {
        // Only changes the model; the adapter learns of it at the next notify call.
        mItemList.add(new ItemInfo(itemType, title, associatedData, selectable, showInfo, checked));
    }

    public void setItemTitle(int position, String title) {
        // Not notified either, so the row shows the new title once it is rebound, for example
        // after notifyItemChanged(position).
        mItemList.get(position).title = title;
    }

    public void dropItem(int position) {
        mItemList.remove(position);
    }

    public void dropItemList() {
        mItemList.clear();
        // Resetting lets the special-position listener fire again when a new list of the same size
        // is loaded.
        mSpecialPosReportedCount = -1;
    }

    public void setOnItemClickListener(QBU_FolderViewListener.OnItemClickListener listener) {
        mFolderItemClickListener = listener;
    }

    @Override
    protected void dispatchItemClick(int adapterPosition, ItemInfo item) {
        // When set, this listener takes the place of the base click listener; it gets the adapter
        // position rather than the reportPosition value, and its return value is not used.
        if (mFolderItemClickListener != null) {
            mFolderItemClickListener.onItemClick(adapterPosition, item.data);
        } else {
            super.dispatchItemClick(adapterPosition, item);
        }
    }

    /**
     * The special-position listener fires once per list size, when a row within specifyPos rows of
     * the end is shown.
     */
    public void setSpecifyPos(int specifyPos) {
        mSpecifyPos = specifyPos;
    }

    public void setOnDataSpecialPosReachedListener(QBU_FolderViewListener.OnDataSpecialPosReachedListener listener) {
        mSpecialPosReachedListener = listener;
    }

    @Override
    protected void onItemBound(final int position) {
        final int count = mItemList.size();
        // Example: with 50 rows and specifyPos 5, binding any of rows 45 to 49 fires once, and no
        // later bind fires until the list size changes. With specifyPos 0 the test never passes,
        // since bound positions are below count.
        if (mSpecialPosReachedListener != null && position >= count - mSpecifyPos && mSpecialPosReportedCount != count) {
            // Recorded before posting, so later binds in the same layout pass do not queue a
            // second callback.
            mSpecialPosReportedCount = count;
            // not during the layout pass: the listener usually changes the list
            post(new Runnable() {
                @Override
                public void run() {
                    mSpecialPosReachedListener.OnDataSpecialPosReached(position);
                }
            });
        }
    }

    /** In drag sort mode rows show a drag handle; dragging it moves the row. */
    public void setInDragSortMode(boolean inDragSortMode) {
        mDragSortMode = inDragSortMode;
        // Rebinds every row so holders show or hide their drag handles.
        notifyDataSetChanged();
    }

    public boolean isInDragSortMode() {
        return mDragSortMode;
    }

    public void setOnDragDropListener(QBU_FolderViewListener.OnDragDropListener listener) {
        mDragDropListener = listener;
    }

    /** Shows the fast-scroll thumb (style 0: thumb with text bubble) when enabled. */
    public void setFastScrollMode(boolean enable, int style) {
        // The thumb is visible only while enabled, not hidden and the content is taller than the
        // view; invalidate redraws the decoration at once.
        mFastScroller.mEnabled = enable;
        invalidate();
    }

    public void setHideFastScroll(boolean hide) {
        // Hiding leaves the enabled flag alone, so un-hiding brings the thumb back.
        mFastScroller.mHidden = hide;
        invalidate();
    }

    public void setOnFastScrollPopupTextListener(QBU_FolderViewListener.OnFastScrollPopupTextListener listener) {
        mFastScrollPopupTextListener = listener;
    }

    @Override
    protected QBU_HolderLayoutPair getHolderLayoutPair(ItemInfo item) {
        // A registration for this type and mode takes precedence over the defaults.
        QBU_HolderLayoutPair pair = mCustomViewTypes.get(item.itemType * 2 + mDisplayMode);
        if (pair != null) {
            return pair;
        }
        // A new pair is built on every call, but the base getItemViewType matches pairs by holder
        // class and layout id, so equal pairs share one view type.
        Class<?> holderClass = item.itemType == ITEM_TYPE_FOLDER ? FolderHolder.class : FileHolder.class;
        return new QBU_HolderLayoutPair(holderClass,
                mDisplayMode == DISPLAY_MODE_GRID ? R.layout.qbu_folder_view_grid_item : R.layout.qbu_folder_view_list_item);
    }

    /** File row. */
    public static class FileHolder extends QBU_GraphViewHolder {
        public FileHolder(View itemView) {
            super(itemView);
        }
    }

    /** Folder row: shows the folder icon. */
    public static class FolderHolder extends QBU_GraphViewHolder {
        public FolderHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void extraDataBind(Object associatedData) {
            if (mItemGraph != null) {
                // The folder icon is set whatever the data; the base bind calls the image-loading
                // listener after this, so that listener can still replace it.
                mItemGraph.setImageResource(R.drawable.qbu_ic_filetype_folder);
            }
        }
    }

    /** Moves rows while they are dragged; reports the overall move when the row is dropped. */
    private class DragCallback extends ItemTouchHelper.Callback {
        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull ViewHolder viewHolder) {
            // List mode drags only vertically; grid mode also sideways, since neighbouring cells
            // sit left and right.
            int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            if (mDisplayMode == DISPLAY_MODE_GRID) {
                dragFlags |= ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            }
            // No swipe directions, and no drag at all outside drag sort mode.
            return makeMovementFlags(mDragSortMode ? dragFlags : 0, 0);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // Drags start only from the drag handle, where the base adapter calls startDrag on
            // touch down, never by long press, so long click stays with the long-click listener.
            return false;
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull ViewHolder from, @NonNull ViewHolder to) {
            int fromPosition = from.getBindingAdapterPosition();
            int toPosition = to.getBindingAdapterPosition();
            // onMove runs once per step, so only the first step sets the start. Example: dragging
            // row 2 down three rows gives moves 2→3, 3→4, 4→5; mDragFrom stays 2 and mDragTo ends
            // at 5.
            if (mDragFrom == -1) {
                mDragFrom = fromPosition;
            }
            mDragTo = toPosition;
            // Moving the entry in mItemList before notifying keeps the model in the order the
            // adapter now shows.
            mItemList.add(toPosition, mItemList.remove(fromPosition));
            getAdapter().notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        @Override
        public void onSwiped(@NonNull ViewHolder viewHolder, int direction) {
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            int from = mDragFrom;
            int to = mDragTo;
            // Cleared before calling out, so the next drag starts fresh whatever the listener
            // does.
            mDragFrom = -1;
            mDragTo = -1;
            // Nothing is reported when no move happened (from -1) or the row was dropped back
            // where it started. For the drag above the listener gets OnDragDropSwapIdx(2, 5), then
            // OnDragDropFinish.
            if (from != -1 && from != to && mDragDropListener != null) {
                mDragDropListener.OnDragDropSwapIdx(from, to);
                mDragDropListener.OnDragDropFinish();
            }
        }
    }

    /**
     * Thumb at the right edge showing the scroll position; dragging it scrolls the list and shows a
     * bubble with the text of the first visible row.
     */
    private class FastScroller extends ItemDecoration implements OnItemTouchListener {
        boolean mEnabled = false;
        boolean mHidden = false;
        private boolean mDragging = false;
        /**
         * Sizes below are dp values times this density, so they scale with the screen.
         */
        private final float mDensity = getResources().getDisplayMetrics().density;
        private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mBubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF mThumb = new RectF();

        FastScroller() {
            mThumbPaint.setColor(ContextCompat.getColor(getContext(), R.color.qbu_fast_scroll_thumb_color));
            mBubblePaint.setColor(ContextCompat.getColor(getContext(), R.color.qbu_fast_scroll_thumb_color));
            mTextPaint.setColor(0xFFFFFFFF);
            mTextPaint.setTextSize(16 * mDensity);
        }

        private boolean isShown(RecyclerView parent) {
            // Content no taller than the view has nothing to scroll, so no thumb is drawn or
            // hit-tested.
            return mEnabled && !mHidden && parent.computeVerticalScrollRange() > parent.getHeight();
        }

        private void updateThumb(RecyclerView parent) {
            float thumbHeight = 48 * mDensity;
            float thumbWidth = 8 * mDensity;
            int range = parent.computeVerticalScrollRange() - parent.computeVerticalScrollExtent();
            float fraction = range > 0 ? parent.computeVerticalScrollOffset() / (float) range : 0;
            // fraction is the scroll offset over the scrollable distance, clamped to 0..1, and
            // places the thumb top within view height minus thumb height. Example at density 2 in
            // a 1000 px view: the thumb is 96 px, and halfway scrolled gives top (1000 - 96) * 0.5
            // = 452.
            float top = (parent.getHeight() - thumbHeight) * Math.min(1f, Math.max(0f, fraction));
            // 8 dp wide, inset 2 dp from the right edge.
            mThumb.set(parent.getWidth() - thumbWidth - 2 * mDensity, top, parent.getWidth() - 2 * mDensity, top + thumbHeight);
        }

        @Override
        public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull State state) {
            if (!isShown(parent)) {
                return;
            }
            updateThumb(parent);
            canvas.drawRoundRect(mThumb, 4 * mDensity, 4 * mDensity, mThumbPaint);
            if (mDragging && mFastScrollPopupTextListener != null) {
                // The bubble text comes from the first visible row, which scrollTo has just
                // brought to the top.
                int position = getFirstVisibleItemPosition();
                if (position >= 0 && position < mItemList.size()) {
                    String text = mFastScrollPopupTextListener.OnPopupText(position, mItemList.get(position).data);
                    if (text != null && !text.isEmpty()) {
                        float padding = 12 * mDensity;
                        float width = mTextPaint.measureText(text) + 2 * padding;
                        float height = 48 * mDensity;
                        float right = mThumb.left - 8 * mDensity;
                        // Centred on the thumb, but never above the view's top.
                        float top = Math.max(0, mThumb.centerY() - height / 2);
                        // A corner radius of half the height makes the bubble a pill.
                        canvas.drawRoundRect(new RectF(right - width, top, right, top + height), height / 2, height / 2, mBubblePaint);
                        // Subtracting the mean of ascent (negative) and descent from the middle
                        // line centres the glyphs vertically.
                        canvas.drawText(text, right - width + padding, top + height / 2 - (mTextPaint.ascent() + mTextPaint.descent()) / 2, mTextPaint);
                    }
                }
            }
        }

        private void scrollTo(RecyclerView parent, float y) {
            int count = mItemList.size();
            // An empty list has nothing to jump to, and count - 1 below would be -1.
            if (count == 0) {
                return;
            }
            float fraction = Math.min(1f, Math.max(0f, y / parent.getHeight()));
            // The touch height maps to a row index in proportion to the row count, not the scroll
            // range. Example: 200 rows in a 1000 px view, y 250 gives fraction 0.25 and row 50; y
            // past the bottom clamps to 1, then to row 199.
            int position = Math.min(count - 1, (int) (fraction * count));
            ((GridLayoutManager) parent.getLayoutManager()).scrollToPositionWithOffset(position, 0);
            // Redraws so the thumb and bubble follow the new position.
            parent.invalidate();
        }

        @Override
        public boolean onInterceptTouchEvent(@NonNull RecyclerView parent, @NonNull MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && isShown(parent)) {
                // Recomputed so the hit test uses the current scroll offset rather than the one
                // from the last draw.
                updateThumb(parent);
                // The hit area is the right 24 dp and 16 dp above and below the thumb, wider and
                // taller than the 8 dp thumb itself.
                if (event.getX() >= parent.getWidth() - 24 * mDensity
                        && event.getY() >= mThumb.top - 16 * mDensity && event.getY() <= mThumb.bottom + 16 * mDensity) {
                    mDragging = true;
                    parent.invalidate();
                    // Claiming the down event sends the rest of the gesture to onTouchEvent
                    // instead of normal scrolling.
                    return true;
                }
            }
            // Keeps intercepting while a thumb drag is under way.
            return mDragging;
        }

        @Override
        public void onTouchEvent(@NonNull RecyclerView parent, @NonNull MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    scrollTo(parent, event.getY());
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Ending the drag and redrawing removes the bubble.
                    mDragging = false;
                    parent.invalidate();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }
}
