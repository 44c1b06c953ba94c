/*
 * Draws a child row of the slide menu: selection goes through the base holder's style-2 helper
 * with app colors, and each data bind shows or hides the row's divider according to the attached
 * item's id.
 */
package com.zendavel.qmusic.slidemenu;

import android.view.View;

import com.zendavel.qmusic.R;
import com.lanmetro.base.ui.activity.fragment.QBU_SlideMenuBaseViewHolder;
import com.lanmetro.base.ui.activity.fragment.slidemenudata.SlideMenuItem;
import com.lanmetro.base.ui.activity.fragment.slidemenudata.SlideMenuItemInfo;

public class SlideMenuChildHolder extends QBU_SlideMenuBaseViewHolder {
    public SlideMenuChildHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected void setOnMenuItemSelected(boolean withAnimation, int position) {
        OnMenuItemSelectedStyle2(withAnimation, R.id.qub_selected_indicate, R.color.qmusic_represent_color, R.color.slide_menu_item_pressed_background_color, R.color.slide_menu_background_color);
    }

    @Override
    public void extraDataBind(Object extraData) {
        super.extraDataBind(extraData);
        View qubItemDivider = mItemView.findViewById(R.id.qbu_item_divider);
        if (qubItemDivider != null) {
            // The casts run only when the layout has a divider view, and they assume extraData is
            // a SlideMenuItemInfo wrapping a SlideMenuItem; any other type throws
            // ClassCastException here.
            SlideMenuItemInfo slideMenuItemInfo = (SlideMenuItemInfo) extraData;
            SlideMenuItem slideMenuItem = (SlideMenuItem) slideMenuItemInfo.getItemAttached();
            // Only the menu item with id 15 shows the divider
            if (slideMenuItem.mId == 15) {
                qubItemDivider.setVisibility(View.VISIBLE);
            } else {
                qubItemDivider.setVisibility(View.GONE);
            }
        }
    }
}
