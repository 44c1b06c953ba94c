package com.zendavel.qmusic.slidemenu;

import android.view.View;

/**
 * Lets the header holder's owner fill in the header and receive its clicks.
 */
public interface SlideMenuHeaderHolderCallback extends View.OnClickListener {
    void bindHeader(SlideMenuHeaderHolder slideMenuHeaderHolder);

}
