/*
 * Backs a list view of audio entries by drawing playlist rows with a title and a shared or
 * personal label and, when the pick mode is 1, a checkbox on each row. The adapter keeps its own
 * copy of the entries and a map from row position to checked state. The constructor and setData
 * fill that map with false for each index, and the checkbox listener in getView updates it. The
 * click listener from setOnClickListener is attached to a row each time the row is bound.
 */
package com.zendavel.qmusic.playlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.common.StringUtil;
import com.zendavel.qmusic.commonbase.ListViewHolder;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SavePlaylistAdapter extends BaseAdapter {
    /**
     * Checked state keyed by row position from 0 to size-1, so a mark stays with an index, not
     * with an entry, when the data changes.
     */
    private Map<Integer, Boolean> mIsSelected = new HashMap<Integer, Boolean>();
    private List<QCL_AudioEntry> mList = null;
    /**
     * Only the value 1 shows checkboxes in getView; any other value hides them.
     */
    private int mPickMode;
    private Context mContext;
    private LayoutInflater mInflater;
    private View.OnClickListener mOnClickListener = null;
    private boolean mLongClickable = false;
    private ImageLoader mImageLoader;
    private MusicStationAPI mMusicStationAPI = null;

    public SavePlaylistAdapter(Context context, QCL_Server server, QCL_Session session, List<QCL_AudioEntry> list , int listType, String[] sortArray, int[] sortKeyArray, int pickMode) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        // Copies the caller's list, so later changes to that list do not reach the adapter;
        // setData refills this same copy.
        mList = new ArrayList<QCL_AudioEntry>(list);
        mPickMode = pickMode;

        mIsSelected.clear();
        for (int i = 0; i < list.size(); i++) {
            mIsSelected.put(i, false);
        }
        // The loader is used in getView to cancel pending image loads on playlist rows.
        if(mContext != null) {
            mImageLoader = CommonResource.getImageLoaderInstance(mContext);
        }
        mMusicStationAPI = CommonResource.getMusicStationAPI();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int i) {
        return mList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position serves as the id.
        return i;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        mOnClickListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListViewHolder holder;
        try {
            // A new row caches its child views in a holder tagged on the row and on its button
            // layout, so recycled rows skip the findViewById lookups.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.element_audio_list_listview_item, null);
                holder = new ListViewHolder();
                holder.cBox = (CheckBox) convertView.findViewById(R.id.multiSelect_cb);
                holder.mItemTitle = (TextView) convertView.findViewById(R.id.ItemTitle);
                holder.mItemText = (TextView) convertView.findViewById(R.id.ItemText);
                holder.mItemSize = (TextView) convertView.findViewById(R.id.ItemSize);
                holder.mItemDuration = (TextView) convertView.findViewById(R.id.ItemDuration);
                holder.mItemImage = (ImageView) convertView.findViewById(R.id.ItemImage);
                holder.mListImage = (ImageView) convertView.findViewById(R.id.listImage);
                holder.playIconView = convertView.findViewById(R.id.playIcon);
                holder.buttonLayout = (LinearLayout) convertView.findViewById(R.id.ButtonLayout);
                holder.linearLayoutMainInfo = (LinearLayout) convertView.findViewById(R.id.linearLayout_MainInfo);
                holder.linearLayoutSlaveInfo = (LinearLayout) convertView.findViewById(R.id.linearLayout_SlaveInfo);

                convertView.setTag(holder);
                holder.buttonLayout.setTag(holder);
            } else {
                holder = (ListViewHolder) convertView.getTag();
            }
            // The listener is set on every bind because a recycled row may come from a pass before
            // the listener was set.
            if (mOnClickListener != null) {
                convertView.setOnClickListener(mOnClickListener);
                convertView.setLongClickable(mLongClickable);
            }



            if(holder.playIconView != null)
            {
                holder.playIconView.setVisibility(View.GONE);
            }

            if(mList != null && position < mList.size()) {
                holder.mItemImage.setTag(position);
                QCL_AudioEntry audioEntry = mList.get(position);
                if(audioEntry != null) {
                    holder.position = position;
                    holder.buttonLayout.setOnClickListener(null);
                // Only entries of type "playlist" get text here. cancelDisplayTask stops an image
                // load started for the row's earlier position from drawing into the now hidden
                // image.
                if(audioEntry.getFileType().equals("playlist")) {
                        mImageLoader.cancelDisplayTask(holder.mListImage);
                        holder.mListImage.setVisibility(View.GONE);
                        holder.mItemImage.setVisibility(View.GONE);
                        String textString = "";
                        holder.mItemTitle.setText(StringUtil.cvtEmptyString(mContext, audioEntry.getFileName()));
                        textString = "";

                        holder.mItemSize.setText(textString);
                        holder.mItemDuration.setVisibility(View.GONE);
                        holder.buttonLayout.setVisibility(View.GONE);
                        // If the version check returns 1, the second info line is hidden.
                        // Otherwise it reads shared when the public value is "1" and personal for
                        // any other value.
                        if(CommonResource.checkAPPVersionSupport(0, mMusicStationAPI) == 1) {
                            holder.linearLayoutSlaveInfo.setVisibility(View.GONE);
                        }
                        else
                        {
                            if(audioEntry.getPublicValue().equals("1")) {
                                holder.mItemText.setText(R.string.str_shared_playlist);
                            }
                            else {
                                holder.mItemText.setText(R.string.str_personal_playlist);
                            }
                            holder.linearLayoutSlaveInfo.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
            if (mPickMode == 1) {
                holder.cBox.setVisibility(View.VISIBLE);
                holder.buttonLayout.setVisibility(View.GONE);
                // The old listener is cleared before setChecked because a recycled row still holds
                // the listener of its earlier position. If a view from row 2 is reused for row 7,
                // setChecked would otherwise store row 7's state under key 2.
                holder.cBox.setOnCheckedChangeListener(null);
                holder.cBox.setChecked(mIsSelected.get(position).booleanValue());
                final int checkPosition = position;
                holder.cBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mIsSelected.put(checkPosition, isChecked);
                    }
                });
            }else{
                holder.cBox.setVisibility(View.GONE);
            }


        } catch (Exception e) {
            DebugLog.log(e);
        }
        return convertView;
    }

    public void setData(List<QCL_AudioEntry> data) {
        // Null data leaves both the list and the selections unchanged.
        if (data != null) {
            if (mList != null) {
                // Growing data keeps the existing marks and adds false for the new indices. For
                // example, going from 3 to 5 entries adds keys 3 and 4. Equal or smaller data
                // clears all marks and refills keys 0 to size-1.
                if (mList.size() < data.size()) {
                    for (int i = mList.size(); i < data.size(); i++) {
                        mIsSelected.put(i, false);
                    }
                } else {
                    mIsSelected.clear();
                    for (int i = 0; i < data.size(); i++) {
                        mIsSelected.put(i, false);
                    }
                }

                // The list is cleared and refilled rather than replaced, so the adapter keeps its
                // own copy separate from the caller's list.
                mList.clear();
            } else {
                mList = new ArrayList<QCL_AudioEntry>();
                mIsSelected.clear();
                for (int i = 0; i < data.size(); i++) {
                    mIsSelected.put(i, false);
                }
            }
            mList.addAll(data);
        }
        DebugLog.log("data.size(): " + (data != null ? data.size() : 0));
        DebugLog.log("mList.size(): " + mList.size());
    }

}
