package com.lanmetro.base.ui.activity.fragment;

import android.view.View;

/**
 * What the slide menu hands every row holder: the row's click callback and the row's data.
 */
public interface QBU_SlideMenu_ViewHolder_Interface {

    void setCallback(View.OnClickListener listener);

    void extraDataBind(Object extraData);
}
