/*
 * Draws a slide-menu row that holds a group header plus a grid of inner sub-items. When a child
 * menu is selected, every sub-item id listed by the base class is restyled: the one matching
 * childMenuId gets the selected background and icon tint, and all others get the unselected ones.
 * Binding data also makes the group's top divider visible.
 */
package com.zendavel.qmusic.slidemenu;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.zendavel.qmusic.R;
import com.lanmetro.base.ui.activity.fragment.SlideMenuHolder.QBU_SlideMenuChildWithInnerSubItemHolder;

public class SlideMenuFourGridItemHolder extends QBU_SlideMenuChildWithInnerSubItemHolder {
    public SlideMenuFourGridItemHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected void setOnMenuItemSelectedByHolder(int childMenuId, int selectedBackgroundRes, int unSelectBackgroundRes) {
        for(Integer subMenuResId : mInnerSubItemResIdList) {
            boolean isSelected = false;
            // subMenuResId is an Integer and childMenuId an int, so the comparison unboxes and
            // matches by value.
            if(subMenuResId == childMenuId) {
                isSelected = true;
            }
            int subMenuBackgroundRes = isSelected ? selectedBackgroundRes : unSelectBackgroundRes;
            OnMenuItemSelectedStyle3(subMenuResId, subMenuBackgroundRes);

            // Every sub-item is re-tinted on each pass, so a previously selected icon returns to
            // the normal color when another one is chosen.
            int subMenuIconResColor = isSelected ? R.color.slide_menu_four_grid_item_selected_icon_color : R.color.slide_menu_four_grid_item_normal_icon_color;
            // Each listed id is treated as an ImageView in this row and is tinted with a
            // single-color list built from the resolved color.
            ImageView subMenuIcon = mItemView.findViewById(subMenuResId);
            subMenuIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(mContext, subMenuIconResColor)));
        }
    }

    @Override
    protected void setOnMenuItemSelected(boolean withAnimation, int position) {
        // Unlike the other holders, this passes the included group item id ahead of the indicator
        // id, using the six-argument form of the helper.
        OnMenuItemSelectedStyle2(withAnimation, R.id.include_qbu_slide_menu_group_item, R.id.qub_selected_indicate, R.color.qmusic_represent_color, R.color.slide_menu_item_pressed_background_color, R.color.slide_menu_background_color);
    }

    @Override
    public void extraDataBind(Object extraData) {
        super.extraDataBind(extraData);
        View group = mItemView.findViewById(R.id.include_qbu_slide_menu_group_item);
        if(group != null) {
            View topDivider = group.findViewById(R.id.qbu_view_top_divider_slide_menu);
            if(topDivider != null) {
                topDivider.setVisibility(View.VISIBLE);
            }
        }
    }
}
