package com.lanmetro.base.ui.widget.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

/**
 * Toolbar that reports every layout pass that changes its bounds, so an activity can re-place
 * views that must line up with it (QBU_Toolbar re-lays out its action mode bar).
 */
public class QBU_ToolbarView extends Toolbar {
    private OnLayoutChangedListener mOnLayoutChangedListener = null;

    public QBU_ToolbarView(Context context) {
        super(context);
    }

    public QBU_ToolbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QBU_ToolbarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnLayoutChangedListener(OnLayoutChangedListener listener) {
        mOnLayoutChangedListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed && mOnLayoutChangedListener != null) {
            mOnLayoutChangedListener.onLayoutChanged(l, t, r, b);
        }
    }

    public interface OnLayoutChangedListener {
        void onLayoutChanged(int left, int top, int right, int bottom);
    }
}
