package com.lanmetro.base.ui.widget.view;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;

/**
 * RecyclerView divider drawn with a given drawable resource instead of the theme's list divider.
 */
public class QBU_DividerItemDecoration extends DividerItemDecoration {
    public QBU_DividerItemDecoration(Activity activity, int orientation, int dividerResId) {
        super(activity, orientation);
        Drawable divider = ContextCompat.getDrawable(activity, dividerResId);
        if (divider != null) {
            setDrawable(divider);
        }
    }
}
