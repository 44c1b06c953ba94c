/*
 * Hosts a vertical list of summary cards. Each card has a shared header and a custom content area
 * whose layout and view holder class the subclass supplies through addTaskSummaryItem. Each
 * distinct layout and holder class pair is registered once and gets an integer view type. The
 * adapter uses that type to inflate the layout and build the holder reflectively. Binding sets the
 * header and then hands the custom holder to the item's listener to fill in. refreshSummary
 * redraws one card on the UI thread, and clicks go to the abstract OnSummaryItemClicked.
 */
package com.lanmetro.base.ui.activity.backgroundtask;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.widget.recycleview.viewholder.QBU_HolderLayoutPair;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class QBU_BGTaskSummaryFragment extends QBU_BaseFragment {

    /**
     * Maps each view type number to its layout and holder class; onCreateViewHolder reads it to
     * build the card content.
     */
    private HashMap<Integer, QBU_HolderLayoutPair> mLayoutViewTypeList = new HashMap<Integer, QBU_HolderLayoutPair>();

    /**
     * Items in display order; a list index is the summary id returned by addTaskSummaryItem and
     * accepted by refreshSummary.
     */
    private ArrayList<SummaryItem> mSummaryList = new ArrayList<SummaryItem>();

    private RecyclerView.LayoutManager mLayoutManager = null;
    private RecyclerView mRecycleView = null;
    private Qbu_background_task_adapter mAdapter = null;

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.qbu_fragment_background_task_summary;
    }

    @Override
    protected boolean init(ViewGroup parentLayout) {

        mRecycleView = (RecyclerView)parentLayout.findViewById(R.id.qbu_background_task_summary_recycle_view);

        mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mAdapter = new Qbu_background_task_adapter();

        // With change animations off, notifyItemChanged from refreshSummary rebinds the card in
        // place instead of cross-fading between two holders.
        RecyclerView.ItemAnimator itemAnimator = mRecycleView.getItemAnimator();
        if(itemAnimator instanceof SimpleItemAnimator)
            ((SimpleItemAnimator)itemAnimator).setSupportsChangeAnimations(false);

        mRecycleView.setLayoutManager(mLayoutManager);
        mRecycleView.setAdapter(mAdapter);

        mAdapter.notifyDataSetChanged();

        return true;
    }

    /**
     * Returns -1 if the class is not a RecyclerView.ViewHolder subclass, otherwise the new item's
     * list index. Example: on the first call the map is empty, so the loop ends with 0 equal to
     * the size 0, pair 0 is stored, and the method returns 0. A second call with the same layout
     * and class stops at 0 and reuses type 0 without adding a pair.
     */
    public int addTaskSummaryItem(String tittle, int customViewHolderLayoutId, Class<?> customViewHolderClass, OnCustomLayoutRefreshListener listener){

        if (!RecyclerView.ViewHolder.class.isAssignableFrom(customViewHolderClass))
            return -1;

        // Reuse the view type of an already registered layout/holder pair, otherwise register a new one
        int sameTypeViewIndex = 0;
        for(QBU_HolderLayoutPair holderLayoutPair : mLayoutViewTypeList.values()){
            if(holderLayoutPair.getResId() == customViewHolderLayoutId && holderLayoutPair.getHolderClass() == customViewHolderClass)
                break;
            sameTypeViewIndex++;
        }

        // The loop counted every value without a match, so the pair is new and is stored under the
        // next free number.
        if(mLayoutViewTypeList.size() == sameTypeViewIndex)
            mLayoutViewTypeList.put(sameTypeViewIndex,new QBU_HolderLayoutPair(customViewHolderClass,customViewHolderLayoutId));

        SummaryItem item = new SummaryItem(tittle,customViewHolderLayoutId,customViewHolderClass,sameTypeViewIndex,listener);

        if (mSummaryList != null)
            mSummaryList.add(item);

        // The item was just appended, so this is its index.
        return (mSummaryList.size() > 0) ? (mSummaryList.size() - 1) : 0;
    }

    public void refreshSummary(final int summaryId){

        try {
            // Ids at or past the item count are ignored. Any exception, for example from a missing
            // activity, is caught and only printed.
            if(mAdapter != null && summaryId < mAdapter.getItemCount()){
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyItemChanged(summaryId);
                    }
                });

            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static class BaseTransferSummaryParentViewHolder extends RecyclerView.ViewHolder{

        public TextView headerText = null;
        public ViewGroup customLayoutContainer = null;

        public RecyclerView.ViewHolder childHolder = null;

        public BaseTransferSummaryParentViewHolder(View itemView) {
            super(itemView);

            headerText = itemView.findViewById(R.id.qbu_background_task_summay_tittle);
            customLayoutContainer = itemView.findViewById(R.id.qbu_background_task_custom_content_frame_layout);
        }
    }

    public static class DefaultChildViewHolder extends RecyclerView.ViewHolder{

        public TextView summaryTittle1 = null;
        public TextView summaryContent1 = null;
        public TextView summaryTittle2 = null;
        public TextView summaryContent2 = null;

        public DefaultChildViewHolder(View itemView) {
            super(itemView);

            summaryTittle1 = itemView.findViewById(R.id.qbu_base_bg_task_summary_tittle1);
            summaryTittle2 = itemView.findViewById(R.id.qbu_base_bg_task_summary_tittle2);
            summaryContent1 = itemView.findViewById(R.id.qbu_base_bg_task_summary_content1);
            summaryContent2 = itemView.findViewById(R.id.qbu_base_bg_task_summary_content2);
        }

    }

    /**
     * Every card uses the same wrapper layout, and only the inner content differs by view type.
     */
    private class Qbu_background_task_adapter extends RecyclerView.Adapter<BaseTransferSummaryParentViewHolder> implements View.OnClickListener {

        @NonNull
        @Override
        public BaseTransferSummaryParentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.qbu_widget_background_task_summary, parent, false);
            BaseTransferSummaryParentViewHolder holder = new BaseTransferSummaryParentViewHolder(view);

            // The view type comes from getItemViewType, so it is always a key added by
            // addTaskSummaryItem while the list is in range.
            int customContentLayoutId = mLayoutViewTypeList.get(viewType).getResId();

            // With attachToRoot true, inflate returns the container rather than the inflated
            // child. The custom holder is therefore built on the container view.
            View customLayout = LayoutInflater.from(parent.getContext()).inflate(customContentLayoutId, holder.customLayoutContainer,true);
            Class<?> customViewHolderClass = mLayoutViewTypeList.get(viewType).getHolderClass();

            try {
                // The holder class needs a constructor taking a single View. If it is missing or
                // fails, the error is printed and childHolder stays null, and listeners then
                // receive null.
                Constructor constructor = customViewHolderClass.getDeclaredConstructor(View.class);
                RecyclerView.ViewHolder customHolder = (RecyclerView.ViewHolder)constructor.newInstance(customLayout);
                holder.childHolder = customHolder;

            } catch (java.lang.InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

            return holder;
        }

        @Override
        public int getItemViewType(int position) {

            // Positions outside the list fall back to type 0.
            if(mSummaryList != null && position < mSummaryList.size())
                return mSummaryList.get(position).viewType;

            return 0;
        }

        @Override
        public void onBindViewHolder(@NonNull BaseTransferSummaryParentViewHolder holder, int position) {

            SummaryItem summaryItem = mSummaryList.get(position);

            // The adapter is the click listener for every card; onClick turns the clicked view
            // back into a position.
            holder.itemView.setOnClickListener(this);

            holder.headerText.setText(summaryItem.tittle);

            // The listener fills the custom holder's views for this position; with no listener the
            // content area keeps its inflated state.
            if(summaryItem.listener != null)
                summaryItem.listener.OnCustomLayoutRefresh(holder.childHolder,position);

        }

        @Override
        public int getItemCount() {
            return (mSummaryList != null) ? mSummaryList.size() : 0;
        }

        @Override
        public void onClick(View view) {

            int position = mRecycleView.getChildLayoutPosition(view);

            OnSummaryItemClicked(position);
        }
    }

    public abstract void OnSummaryItemClicked(int position);

    private class SummaryItem{

        public String tittle;
        public int layoutId;

        public Class customViewHolderClass;
        public int viewType = 0;

        public OnCustomLayoutRefreshListener listener = null;

        public SummaryItem(String tittle, int layoutId, Class customViewHolderClass,int viewType,OnCustomLayoutRefreshListener listener){
            this.tittle = tittle;
            this.layoutId = layoutId;
            this.customViewHolderClass = customViewHolderClass;
            this.viewType = viewType;
            this.listener = listener;
        }
    }

    public interface OnCustomLayoutRefreshListener{

        public void OnCustomLayoutRefresh(RecyclerView.ViewHolder customViewHolder, int position);
    }
}
