package com.lanmetro.base.ui.activity.fragment.slidemenudata;

import android.view.View;

import com.lanmetro.base.ui.activity.fragment.QBU_SlideMenuBaseViewHolder;

import java.util.List;

/**
 * One row of the slide menu: its id, title and icon, the row layout and the holder class that
 * binds it (a QBU_SlideMenuBaseViewHolder subclass with a (View) constructor).
 */
public class SlideMenuItem {

    public int mId;
    public String mTitle;
    public int mIconResId;
    public int mLayoutResId;
    public Class<? extends QBU_SlideMenuBaseViewHolder> mHolderClass;
    /**
     * Handed to the holder (setCallback), e.g. the header's SlideMenuHeaderHolderCallback.
     */
    public View.OnClickListener mCallback = null;
    /**
     * false for rows that only show something (e.g. the header): tapping them selects nothing.
     */
    public boolean mSelectable = true;
    /**
     * View ids of the row's inner sub-items (e.g. the four icons of a grid row). Each is a menu
     * entry of its own: tapping it selects the view id.
     */
    public List<Integer> mInnerSubItemResIdList = null;

    public SlideMenuItem(int id, String title, int iconResId, int layoutResId, Class<? extends QBU_SlideMenuBaseViewHolder> holderClass) {
        mId = id;
        mTitle = title;
        mIconResId = iconResId;
        mLayoutResId = layoutResId;
        mHolderClass = holderClass;
    }
}
