package com.lanmetro.base.ui.activity.fragment.slidemenudata;

/**
 * What a slide menu row holder receives in extraDataBind: the row's item.
 */
public class SlideMenuItemInfo {

    private final Object mItemAttached;

    public SlideMenuItemInfo(Object itemAttached) {
        mItemAttached = itemAttached;
    }

    public Object getItemAttached() {
        return mItemAttached;
    }
}
