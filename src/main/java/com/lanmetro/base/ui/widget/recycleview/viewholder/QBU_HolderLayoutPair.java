package com.lanmetro.base.ui.widget.recycleview.viewholder;

/**
 * A row layout resource and the view holder class (with a (View) constructor) that binds it.
 */
public class QBU_HolderLayoutPair {
    private final Class<?> mHolderClass;
    private final int mResId;

    public QBU_HolderLayoutPair(Class<?> holderClass, int resId) {
        mHolderClass = holderClass;
        mResId = resId;
    }

    public Class<?> getHolderClass() {
        return mHolderClass;
    }

    public int getResId() {
        return mResId;
    }
}
