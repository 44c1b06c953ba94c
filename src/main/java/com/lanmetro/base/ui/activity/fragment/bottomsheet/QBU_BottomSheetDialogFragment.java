/*
 * Shows a list of action rows in a Material bottom sheet dialog and reports which row was tapped.
 * The item list and listener come in through the constructors or newInstance, optionally with a
 * custom row layout and a holder class that is built by reflection through its (View) constructor.
 * onViewCreated wires a vertical RecyclerView to the inner adapter, which binds title, icon,
 * divider and attached object for each row. When a listener is set, a tap passes it the row's id,
 * icon, view, position and attached object, then dismisses the sheet. Callers can look up a row by
 * id and replace its attached object, which rebinds just that row.
 */
package com.lanmetro.base.ui.activity.fragment.bottomsheet;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.lanmetro.base.ui.R;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

public class QBU_BottomSheetDialogFragment extends BottomSheetDialogFragment {

    private View mRootView;
    private OnItemClickListener mOnItemClickListener = null;
    private BottomSheetAdapter bottomSheetAdapter;
    /**
     * Package-visible and shared by the adapter, the lookup and the update methods; the adapter
     * treats null as zero rows.
     */
    List<QBU_BottomSheetItem> mItemList = null;
    /**
     * When null, the adapter builds plain QBU_BottomSheetViewHolder instances.
     */
    private Class<?> mHolderClass = null;
    /**
     * The field default of 0 selects the library's default row layout.
     */
    private int mItemCustomLayoutResId;

    private BottomSheetBehavior mBehavior;

    /**
     * Leaves the list and listener null, so the sheet shows no rows and taps report nothing.
     */
    public QBU_BottomSheetDialogFragment() {
    }

    public QBU_BottomSheetDialogFragment(List<QBU_BottomSheetItem> dataList, OnItemClickListener listener) {
        mItemList = dataList;
        mOnItemClickListener = listener;
    }

    public static QBU_BottomSheetDialogFragment newInstance(List<QBU_BottomSheetItem> dataList, OnItemClickListener listener) {
        return new QBU_BottomSheetDialogFragment(dataList, listener);
    }

    public static QBU_BottomSheetDialogFragment newInstance(List<QBU_BottomSheetItem> dataList, OnItemClickListener listener, int layoutResId, Class<? extends QBU_BottomSheetViewHolder> viewHolderCls) {
        return new QBU_BottomSheetDialogFragment(dataList, listener, layoutResId, viewHolderCls);
    }

    /**
     * viewHolderCls must declare a constructor taking a single View; if it does not, the adapter
     * falls back to the base holder.
     */
    public QBU_BottomSheetDialogFragment(List<QBU_BottomSheetItem> dataList, OnItemClickListener listener, int layoutResId, Class<? extends QBU_BottomSheetViewHolder> viewHolderCls) {
        mItemList = dataList;
        mOnItemClickListener = listener;
        mItemCustomLayoutResId = layoutResId;
        mHolderClass = viewHolderCls;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.qbu_bottom_sheet_dlg_fragment, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The adapter is created here, so updateBottomSheetItem calls made before the view exists
        // skip the notify step.
        RecyclerView actionMenuRV = view.findViewById(R.id.rv_action_menu);


        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        actionMenuRV.setLayoutManager(linearLayoutManager);

        bottomSheetAdapter = new BottomSheetAdapter();
        actionMenuRV.setAdapter(bottomSheetAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getDialog() != null) {
            // The Material bottom sheet dialog hosts its content in the view with id
            // design_bottom_sheet; BottomSheetBehavior.from reads the behaviour attached to that
            // view's layout params.
            mBehavior = BottomSheetBehavior.from((View) getDialog().findViewById(R.id.design_bottom_sheet));
        }
    }

    private class BottomSheetAdapter extends RecyclerView.Adapter<QBU_BottomSheetViewHolder> {

        @NonNull
        @Override
        public QBU_BottomSheetViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            // A nonzero custom layout wins; it need not contain the default view ids, because
            // binding null-checks each view.
            View holderView = LayoutInflater.from(parent.getContext()).inflate(mItemCustomLayoutResId != 0 ? mItemCustomLayoutResId : R.layout.qbu_bottom_sheet_item, parent, false);

            QBU_BottomSheetViewHolder holder = null;
            try {
                if (mHolderClass != null) {
                    // Any of the four checked reflection exceptions is printed and replaced by a
                    // base holder, so the list still renders.
                    holder = (QBU_BottomSheetViewHolder) mHolderClass.getDeclaredConstructor(View.class).newInstance(holderView);
                } else {
                    holder = new QBU_BottomSheetViewHolder(holderView);
                }
            } catch (java.lang.InstantiationException e) {
                e.printStackTrace();
                holder = new QBU_BottomSheetViewHolder(holderView);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                holder = new QBU_BottomSheetViewHolder(holderView);
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                holder = new QBU_BottomSheetViewHolder(holderView);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                holder = new QBU_BottomSheetViewHolder(holderView);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull QBU_BottomSheetViewHolder holder, int position) {
            // getItemCount is the list size, so this bounds-checks the position against the list.
            if (mItemList != null && position >= 0 && position < getItemCount()) {

                QBU_BottomSheetItem he = mItemList.get(position);

                // A field is applied only when both the data and the target view exist, so a null
                // title or icon leaves whatever the view already shows.
                if (he.iconImgDrawable != null && holder.getActionIconImageView() != null)
                    holder.getActionIconImageView().setImageDrawable(mItemList.get(position).iconImgDrawable);

                if (he.title != null && holder.getActionNameTextView() != null)
                    holder.getActionNameTextView().setText(mItemList.get(position).title);

                // GONE rather than INVISIBLE, so a hidden divider takes no space.
                if (holder.getSeparateLineTextView() != null)
                    holder.getSeparateLineTextView().setVisibility(he.isShowDividerAtBottom ? View.VISIBLE : View.GONE);

                // Passes the raw attached object to the holder's hook; the base holder ignores it.
                holder.extraDataBind(mItemList.get(position).attachedObj);

                // Item row click event
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnItemClickListener != null) {

                            // Re-reads the list at the position captured at bind time. If no
                            // listener is set, the tap does nothing and the sheet stays open.
                            mOnItemClickListener.onItemClickListener(mItemList.get(position).itemId, mItemList.get(position).iconImgDrawable, v, position, mItemList.get(position).attachedObj);
                            dismiss();
                        }
                    }
                });

            }
        }

        @Override
        public int getItemCount() {
            if (mItemList != null)
                return mItemList.size();
            else
                return 0;
        }
    }

    public interface OnItemClickListener {
        void onItemClickListener(int itemId, @Nullable Drawable iconImg, View view, int position, Object attachedObj);
    }

    /**
     * Scans in order and returns the first index whose itemId equals menuItemResId, or -1 for a
     * null or empty list or no match. If returnItem is given, slot 0 is overwritten with each item
     * visited: for ids [5,7,9], a search for 7 returns 1 with the id-7 item in slot 0, while a
     * search for 3 returns -1 with the id-9 item in slot 0.
     */
    public int getBottomSheetItemPosition(int menuItemResId, QBU_BottomSheetItem[] returnItem) {

        if (mItemList != null && mItemList.size() > 0) {
            for (int ind = 0; ind < mItemList.size(); ind++) {
                QBU_BottomSheetItem item = mItemList.get(ind);
                if (returnItem != null && returnItem.length > 0)
                    returnItem[0] = item;

                if (item.itemId == menuItemResId)
                    return ind;
            }
        }
        return -1;
    }

    public void updateBottomSheetItem(int itemPosition, QBU_BottomSheetAttObj data) {
        // A negative position, such as the -1 from a failed lookup, leaves everything unchanged.
        if (itemPosition < 0)
            return;

        QBU_BottomSheetItem item = mItemList.get(itemPosition);

        if (item != null) {
            // notifyItemChanged rebinds only this row, which hands the new object to the holder's
            // extraDataBind.
            item.attachedObj = data;
            if (bottomSheetAdapter != null)
                bottomSheetAdapter.notifyItemChanged(itemPosition);
        }
    }

    /**
     * Row data; the adapter reads these public fields directly on every bind.
     */
    public static class QBU_BottomSheetItem {

        public int itemId;
        public boolean isShowDividerAtBottom;

        private QBU_BottomSheetItem() {
        }

        public QBU_BottomSheetItem(int id) {
            itemId = id;
        }

        /**
         * itemId stays 0 here, so rows built this way all match a lookup for id 0.
         */
        public QBU_BottomSheetItem(String title, Drawable iconImgDrawable, Object attachedObj) {
            this.title = title;
            this.iconImgDrawable = iconImgDrawable;
            this.attachedObj = attachedObj;
        }

        public String title;
        public Drawable iconImgDrawable;
        public Object attachedObj;
    }


    /**
     * Typed payload for attachedObj; the base adapter only passes it through and reads none of its
     * fields. switchCompatEnabled starts true, while the other flags start false.
     */
    public static class QBU_BottomSheetAttObj {
        public MenuItem menuItem;
        public boolean switchCompatChecked;
        public boolean switchCompatEnabled = true;
        public int itemType;
        public String title;
        public String subTitle;
        public int itemPosition;
        public int imageResId;

        public QBU_BottomSheetAttObj(int pos) {
            itemPosition = pos;
        }

    }
}
