package com.lanmetro.base.ui.widget.recycleview.viewholder;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmetro.base.ui.R;

/**
 * Row holder of the QBU_RecycleView lists. Finds the common row views (title, check box, info
 * button, drag handle) by their qbu_base_item_* ids; the list sets title and states, and
 * subclasses bind the row's own data in extraDataBind.
 */
public class QBU_BaseViewHolder extends RecyclerView.ViewHolder {
    protected TextView mTittle;
    protected CheckBox mCheckBox;
    protected View mInfoView;
    protected View mDragView;
    /** Display mode of the list when the row was bound: 0 grid, 1 list. */
    protected int mDisplayMode = 0;

    public QBU_BaseViewHolder(View itemView) {
        super(itemView);
        mTittle = (TextView) itemView.findViewById(R.id.qbu_base_item_title);
        mCheckBox = (CheckBox) itemView.findViewById(R.id.qbu_base_item_checkbox);
        mInfoView = itemView.findViewById(R.id.qbu_base_item_info);
        mDragView = itemView.findViewById(R.id.qbu_base_item_drag);
    }

    /** Binds the row's associated data; the base holder has nothing more to show. */
    public void extraDataBind(Object associatedData) {
    }

    /** Title text and the states the list controls. */
    public void bindState(String title, int displayMode, boolean showCheckBox, boolean checked, boolean showInfo, boolean showDrag) {
        mDisplayMode = displayMode;
        if (mTittle != null) {
            mTittle.setText(title);
        }
        if (mCheckBox != null) {
            mCheckBox.setVisibility(showCheckBox ? View.VISIBLE : View.GONE);
            mCheckBox.setChecked(checked);
        }
        if (mInfoView != null) {
            mInfoView.setVisibility(showInfo && !showCheckBox && !showDrag ? View.VISIBLE : View.GONE);
        }
        if (mDragView != null) {
            mDragView.setVisibility(showDrag ? View.VISIBLE : View.GONE);
        }
    }

    public CheckBox getCheckBox() {
        return mCheckBox;
    }

    public View getInfoView() {
        return mInfoView;
    }

    public View getDragView() {
        return mDragView;
    }

    /** Creates a holder of the given class through its (View) constructor. */
    public static QBU_BaseViewHolder newInstance(Class<?> holderClass, View itemView) {
        try {
            return (QBU_BaseViewHolder) holderClass.getDeclaredConstructor(View.class).newInstance(itemView);
        } catch (Exception e) {
            throw new IllegalArgumentException("Holder " + holderClass + " needs a (View) constructor", e);
        }
    }
}
