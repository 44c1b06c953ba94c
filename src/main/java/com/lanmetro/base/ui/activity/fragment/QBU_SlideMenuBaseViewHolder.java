/*
 * Wraps one slide-menu item view and gives subclasses ready-made ways to restyle it when its
 * selection changes: swapping background resources, showing or hiding an inner icon, setting an
 * indicator icon, or enlarging a ring image. The Context is cached from the item view at
 * construction, and a click listener can be stored through setCallback. The hooks extraDataBind,
 * setOnMenuItemSelected and setOnMenuItemSelectedByHolder are empty here, so subclasses supply
 * their behaviour.
 */
package com.lanmetro.base.ui.activity.fragment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.imageview.ShapeableImageView;

public class QBU_SlideMenuBaseViewHolder implements QBU_SlideMenu_ViewHolder_Interface {

    /**
     * Stored by setCallback; nothing in this class reads it, so how it is used is left to
     * subclasses.
     */
    protected View.OnClickListener mCallback;
    protected View mItemView;

    /**
     * Taken from the item view at construction, so subclasses can resolve resources without going
     * through the view.
     */
    protected Context mContext;

    public QBU_SlideMenuBaseViewHolder(View itemView) {
        this.mItemView = itemView;
        mContext = itemView.getContext();
    }

    public void setCallback(View.OnClickListener listener) {
        mCallback = listener;
    }


    /**
     * No-op hook for arbitrary per-item data; subclasses override it to bind their own extra
     * content.
     */
    public void extraDataBind(Object extraData) {
    }


    /**
     * Fires the item view's own OnClickListener in code, so whatever a real tap does also runs
     * here; if no listener is attached, callOnClick does nothing.
     */
    protected void closeSlideMenuItem() {
        if (this.mItemView != null)
            this.mItemView.callOnClick();
    }


    /**
     * Sets the image view's layout size to its drawable's intrinsic size plus 30 px in each
     * dimension, so a 48x48 drawable gives 78x78; an id not found in the item view is silently
     * ignored.
     */
    protected void expendOuterRings(int ringImageViewId) {

        ShapeableImageView imgView = mItemView.findViewById(ringImageViewId);
        if (imgView != null) {
            ViewGroup.LayoutParams params = imgView.getLayoutParams();
            params.width = imgView.getDrawable().getIntrinsicWidth() + 30;
            params.height = imgView.getDrawable().getIntrinsicHeight() + 30;
            imgView.setLayoutParams(params);
        }
    }


    /**
     * Only the item root's background changes; both ids go straight to setBackgroundResource.
     */
    protected void OnMenuItemSelectedStyle1(boolean isSelected, int selectedSrc, int unSelectedSrc) {
        mItemView.setBackgroundResource(isSelected ? selectedSrc : unSelectedSrc);
    }

    /**
     * The inner icon gets its background on every call but is visible only when selected;
     * INVISIBLE rather than GONE keeps its space, so the row does not reflow on toggle.
     */
    protected void OnMenuItemSelectedStyle2(boolean isSelected, int iconViewId, int innerRoundIconSrc, int selectedSrc, int unSelectedSrc) {

        View view = mItemView.findViewById(iconViewId);
        if (view != null) {
            view.setBackgroundResource(innerRoundIconSrc);
            view.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
        }

        mItemView.setBackgroundResource(isSelected ? selectedSrc : unSelectedSrc);
    }

    /**
     * Works like the five-argument overload, except the selected or unselected background goes to
     * the child found by rootViewId instead of the item view; either child may be absent.
     */
    protected void OnMenuItemSelectedStyle2(boolean isSelected, int rootViewId, int iconViewId, int innerRoundIconSrc, int selectedSrc, int unSelectedSrc) {

        View view = mItemView.findViewById(iconViewId);
        if (view != null) {
            view.setBackgroundResource(innerRoundIconSrc);
            view.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
        }

        view = mItemView.findViewById(rootViewId);
        if (view != null) {
            view.setBackgroundResource(isSelected ? selectedSrc : unSelectedSrc);
        }
    }

    protected void OnMenuItemSelectedStyle3(int indicatorIconViewId, int indicatorIconSrc) {

        // An id of 0 or less skips the lookup, so callers can pass 0 to mean no indicator.
        if (indicatorIconViewId > 0) {
            View indicatorIconView = mItemView.findViewById(indicatorIconViewId);
            if (indicatorIconView != null) {
                indicatorIconView.setBackgroundResource(indicatorIconSrc);
            }
        }
    }

    /**
     * Empty here; subclasses override it to react to selection changes.
     */
    protected void setOnMenuItemSelected(boolean isSelected, int indicator_position) {
        // should be override in sub-class
    }

    /**
     * Empty here; subclasses override it.
     */
    protected void setOnMenuItemSelectedByHolder(int itemViewId, int selectedResId, int unSelectedResId) {
        // should be override in sub-class
    }
}
