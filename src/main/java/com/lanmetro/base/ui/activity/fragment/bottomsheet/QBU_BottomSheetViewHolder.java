/*
 * Holds the default bottom-sheet row. The constructor calls bindView to find the name text, icon
 * image and divider views by fixed ids, and the getters expose them to the adapter, which
 * null-checks each one. Subclasses can override bindView to find other views and extraDataBind to
 * show the attached object.
 */
package com.lanmetro.base.ui.activity.fragment.bottomsheet;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmetro.base.ui.R;

public class QBU_BottomSheetViewHolder extends RecyclerView.ViewHolder {
    private TextView mActionNameTextView;
    private AppCompatImageView mActionIconImageView;
    private TextView mSeparateLineTextView;

    public QBU_BottomSheetViewHolder(@NonNull View itemView) {
        super(itemView);

        bindView(itemView);
    }

    /**
     * Runs from the constructor, so an override executes before the subclass's field initializers;
     * any subclass field with an explicit initializer is reassigned after this returns.
     */
    protected void bindView(View itemView) {

        // An id missing from the layout leaves that field null.
        mActionNameTextView = itemView.findViewById(R.id.tv_action_name);
        mActionIconImageView = itemView.findViewById(R.id.iv_action_icon);
        mSeparateLineTextView = itemView.findViewById(R.id.tv_separate_line);
    }

    public TextView getActionNameTextView() {
        return mActionNameTextView;
    }

    public AppCompatImageView getActionIconImageView() {
        return mActionIconImageView;
    }

    public TextView getSeparateLineTextView() {
        return mSeparateLineTextView;
    }

    /**
     * Returns a base QBU_BottomSheetViewHolder even when called on a subclass.
     */
    public QBU_BottomSheetViewHolder createNewHolder(View itemView) {
        return new QBU_BottomSheetViewHolder(itemView);
    }


    /**
     * No-op; subclasses override it to bind the row's attached object.
     */
    public void extraDataBind(Object extraData) {
    }


}
