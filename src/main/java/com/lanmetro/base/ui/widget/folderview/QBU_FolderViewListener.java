package com.lanmetro.base.ui.widget.folderview;

import com.lanmetro.base.ui.widget.recycleview.QBU_RecycleView;

/**
 * Listeners of QBU_FolderView. The row listeners are the QBU_RecycleView ones under the folder
 * view's names; its item click listener returns a value.
 */
public class QBU_FolderViewListener {

    public interface OnItemClickListener {
        int onItemClick(int position, Object associatedData);
    }

    public interface OnItemLongClickListener extends QBU_RecycleView.OnItemLongClickListener {
    }

    public interface OnItemInfoClickListener extends QBU_RecycleView.OnItemInfoClickListener {
    }

    public interface OnItemSelectListener extends QBU_RecycleView.OnItemSelectListener {
    }

    public interface OnImageLoadingListener extends QBU_RecycleView.OnImageLoadingListener {
    }

    /** Rows came within the special distance (QBU_FolderView.setSpecifyPos) of the end. */
    public interface OnDataSpecialPosReachedListener {
        void OnDataSpecialPosReached(int position);
    }

    /** A dragged row moved from one index to another, then the drag ended. */
    public interface OnDragDropListener {
        void OnDragDropSwapIdx(int fromIndex, int toIndex);

        void OnDragDropFinish();
    }

    /** Text of the bubble shown beside the fast-scroll thumb. */
    public interface OnFastScrollPopupTextListener {
        String OnPopupText(int position, Object associatedData);
    }
}
