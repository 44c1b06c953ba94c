/*
 * Draws a top-level group row of the slide menu, showing selection with the base style-2 helper
 * and the same ids and colors as the child rows.
 */
package com.zendavel.qmusic.slidemenu;

import android.view.View;

import com.zendavel.qmusic.R;
import com.lanmetro.base.ui.activity.fragment.QBU_SlideMenuBaseViewHolder;

public class SlideMenuGroupHolder extends QBU_SlideMenuBaseViewHolder {

    public SlideMenuGroupHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected void setOnMenuItemSelected(boolean withAnimation, int position) {
        OnMenuItemSelectedStyle2(withAnimation, R.id.qub_selected_indicate, R.color.qmusic_represent_color, R.color.slide_menu_item_pressed_background_color, R.color.slide_menu_background_color);
    }
}
