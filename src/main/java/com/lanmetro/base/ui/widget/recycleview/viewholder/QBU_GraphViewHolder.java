package com.lanmetro.base.ui.widget.recycleview.viewholder;

import android.view.View;
import android.widget.ImageView;

import com.lanmetro.base.ui.R;

/**
 * Row holder with a picture (qbu_base_item_graph), the view the list hands to the image-loading
 * listener.
 */
public class QBU_GraphViewHolder extends QBU_BaseViewHolder {
    protected ImageView mItemGraph;

    public QBU_GraphViewHolder(View itemView) {
        super(itemView);
        mItemGraph = (ImageView) itemView.findViewById(R.id.qbu_base_item_graph);
    }

    public ImageView getItemGraph() {
        return mItemGraph;
    }

    /** A new holder of this holder's class for the given row view. */
    public QBU_BaseViewHolder createNewHolder(View itemView) {
        return newInstance(getClass(), itemView);
    }
}
