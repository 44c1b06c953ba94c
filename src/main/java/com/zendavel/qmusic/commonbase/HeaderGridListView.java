/*
 * Thin subclass of the library header grid/list view. It keeps all three View constructors, so it
 * can be created in code or inflated from XML with or without a style, and supplies the app's line
 * divider drawable for list mode.
 */
package com.zendavel.qmusic.commonbase;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.zendavel.qmusic.R;
import com.lanmetro.base.ui.widget.recycleview.gridlsitview.QBU_HeaderGridListViewV2;

public class HeaderGridListView extends QBU_HeaderGridListViewV2 {
    public HeaderGridListView(Context context) {
        super(context);
    }

    public HeaderGridListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderGridListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected Drawable getListDividerDrawable() {
        return getResources().getDrawable(R.drawable.header_grid_list_item_line_divider);
    }
}
