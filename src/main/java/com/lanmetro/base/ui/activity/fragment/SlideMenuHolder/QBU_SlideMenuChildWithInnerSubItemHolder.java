package com.lanmetro.base.ui.activity.fragment.SlideMenuHolder;

import android.view.View;

import com.lanmetro.base.ui.activity.fragment.QBU_SlideMenuBaseViewHolder;
import com.lanmetro.base.ui.activity.fragment.slidemenudata.SlideMenuItem;
import com.lanmetro.base.ui.activity.fragment.slidemenudata.SlideMenuItemInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Holder of a slide menu row with inner sub-items (views of the row that are menu entries of
 * their own). On bind it takes the sub-item view ids from the row's SlideMenuItem.
 */
public class QBU_SlideMenuChildWithInnerSubItemHolder extends QBU_SlideMenuBaseViewHolder {

    protected List<Integer> mInnerSubItemResIdList = new ArrayList<>();

    public QBU_SlideMenuChildWithInnerSubItemHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void extraDataBind(Object extraData) {
        super.extraDataBind(extraData);
        mInnerSubItemResIdList.clear();
        if (extraData instanceof SlideMenuItemInfo) {
            SlideMenuItem item = (SlideMenuItem) ((SlideMenuItemInfo) extraData).getItemAttached();
            if (item.mInnerSubItemResIdList != null) {
                mInnerSubItemResIdList.addAll(item.mInnerSubItemResIdList);
            }
        }
    }
}
