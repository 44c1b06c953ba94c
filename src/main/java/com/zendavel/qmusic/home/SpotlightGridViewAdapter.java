/*
 * Feeds a grid of audio entries, each cell showing a title, a cover thumbnail loaded
 * asynchronously through the shared image loader, and a button layout. A map from row index to a
 * selection flag backs the check boxes shown in pick mode 1, and setData keeps that map sized to
 * the list. getView binds cells through a ListViewHolder kept as the view tag. ImageEvent, set on
 * each button layout, finds the cell's cover image and hands the entry, drawable, server and
 * session to the registered OnFileInfoClickListener.
 */
package com.zendavel.qmusic.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.StringUtil;
import com.zendavel.qmusic.commonbase.IconUtil;
import com.zendavel.qmusic.commonbase.ListViewHolder;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpotlightGridViewAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater = null;
	private List<QCL_AudioEntry> mList = null;
	private int mPickMode;
	private QCL_Server mSelServer;
	private QCL_Session mSession = null;
	private Drawable mDrawableImageItem = null;
	private ImageLoader mImageLoader;
	/**
	 * Selection flag per row index; each index in the list gets a false entry so getView can unbox
	 * the value for the check box.
	 */
	private Map<Integer, Boolean> mIsSelected = new HashMap<Integer, Boolean>();
	private View.OnClickListener mOnClickListener = null;
	private boolean mLongClickable = false;
	private OnFileInfoClickListener mOnFileInfoClickListener = null;
	/**
	 * Called from ImageEvent with the tapped row, its entry, the thumbnail drawable and the
	 * adapter's server and session; longClickable is passed as false there.
	 */
	public interface OnFileInfoClickListener{
		void onFileInfoClick(View v, boolean longClickable, int position, QCL_AudioEntry audioEntry, Drawable previewImage, QCL_Server selectedServer, QCL_Session session);
	}
	/**
	 * Constructor
	 * 
	 * @param context
	 *            The current context.
	 * @param list
	 *            The audio entries to display
	 */
	public SpotlightGridViewAdapter(Context context, QCL_Server selServer,QCL_Session session, List<QCL_AudioEntry> list, int gridviewMode, String[] imagePath, int[] mediaId,  int pickMode) {		
		mContext = context;
		mInflater = LayoutInflater.from(context);
		// The entries are copied into a new list, so later changes to the caller's list don't
		// change the rows; setData replaces the content.
		mList = new ArrayList<QCL_AudioEntry>(list);
		mPickMode = pickMode;
		mSelServer = selServer;
		mSession = session;
		mIsSelected.clear();
		for(int i = 0; i < list.size(); ++i) {
			mIsSelected.put(i, false);
		}

		if(mContext != null) {			
			mDrawableImageItem = mContext.getResources().getDrawable(R.drawable.icon_view_detail_effect);			
			mImageLoader = CommonResource.getImageLoaderInstance(mContext);			
		}
	}

	/*
	 * get view for displaying a single grid cell row
	 * @param position - index for selected grid cell row
	 * @param convertView - current view object created
	 * @param parent - parent view of this view object
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try{
			ListViewHolder holder;
			// A new cell inflates the layout and caches its child views in a holder stored as the
			// cell's tag and also on the button layout; a recycled cell reuses that holder.
			if(convertView == null) {
				convertView = mInflater.inflate(R.layout.element_spotlight_gridview_item, null);
				holder = new ListViewHolder();		
				holder.cBox = (CheckBox)convertView.findViewById(R.id.multiSelect_cb);
				holder.mItemTitle = (TextView) convertView.findViewById(R.id.ItemTitle);
				holder.mItemText = (TextView) convertView.findViewById(R.id.ItemText);
				holder.mItemSize = (TextView) convertView.findViewById(R.id.ItemSize);
				holder.mItemDuration = (TextView) convertView.findViewById(R.id.ItemDuration);
				holder.mItemImage = (ImageView) convertView.findViewById(R.id.ItemImage);
				holder.mListImage = (ImageView) convertView.findViewById(R.id.listImage);
				holder.playIconView = (View) convertView.findViewById(R.id.playIcon);			
				holder.buttonLayout = (LinearLayout) convertView.findViewById(R.id.ButtonLayout);
				holder.linearLayoutSlaveInfo = (LinearLayout) convertView.findViewById(R.id.linearLayout_SlaveInfo);
				convertView.setTag(holder);
				holder.buttonLayout.setTag(holder);
			}else{
				holder = (ListViewHolder) convertView.getTag();
			}

			if(mOnClickListener != null){
				convertView.setOnClickListener(mOnClickListener);
				convertView.setLongClickable(mLongClickable);
			}

			// Reset on every bind, since a recycled cell may still show the icon from a previous
			// video entry.
			if(holder.playIconView != null){
				holder.playIconView.setVisibility(View.GONE);
			}

			if((mList!= null)&&(position<mList.size())){
				// ImageEvent later reads this position back as the tag of the button layout's
				// first child.
				holder.mItemImage.setTag(position);
				QCL_AudioEntry audioData = mList.get(position);
				if(audioData != null){
	
					holder.position = position;				
					holder.buttonLayout.setOnClickListener(null);
					// video entries show a play icon
					if((holder.playIconView != null)&&(audioData.getType().equals("video"))){
						holder.playIconView.setVisibility(View.VISIBLE);
					}				
					
					String showName = "";
					// Falls back to the file name when the title is empty, e.g. title "" and name
					// "a.mp3" shows "a.mp3"; the choice then passes through cvtEmptyString.
					if(audioData.getTitle().equals("")){
						showName = audioData.getName();
					}else{
						showName = audioData.getTitle();
					}						
					showName = StringUtil.cvtEmptyString(mContext, showName);
					
					holder.mItemTitle.setText(showName);
					
					holder.mItemImage.setImageDrawable(mDrawableImageItem);
					holder.buttonLayout.setOnClickListener(ImageEvent);					
				
					// Cancelling any pending load for this image view stops a task started for the
					// cell's previous entry from landing on the recycled view.
					mImageLoader.cancelDisplayTask(holder.mListImage);
					DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showStubImage(IconUtil.getIconFilterDrawableResId(audioData, 2))			        
					.showImageForEmptyUri(IconUtil.getIconFilterDrawableResId(audioData, 2))			        
					.showImageOnFail(IconUtil.getIconFilterDrawableResId(audioData, 2))
					.cacheInMemory(true)				
					.cacheOnDisc(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.build();					
					String imagePath = CommonResource.generateCoverUrl(mContext, audioData, false);																					
					// Only a non-empty URL without "imagepath=image/" is loaded; otherwise the
					// pending load is cancelled and the entry's fallback icon is set directly.
					if((imagePath != null)&&(!imagePath.equals(""))&&(!imagePath.contains("imagepath=image/"))){
						mImageLoader.displayImage(imagePath, CommonResource.getCahceFileNameImageThumbSha256(audioData, false), holder.mListImage, options);
					}else{
						mImageLoader.cancelDisplayTask(holder.mListImage);
						holder.mListImage.setImageDrawable(IconUtil.getIconFilterDrawable(audioData, mContext, 2));
					}					
				}
			}			
			// Pick mode 1 swaps the button layout for a check box showing the row's flag; in other
			// modes only the check box is hidden and the button layout's visibility isn't changed
			// here.
			if(mPickMode == 1)			{
				holder.cBox.setVisibility(View.VISIBLE);
				holder.buttonLayout.setVisibility(View.GONE);
				holder.cBox.setChecked((Boolean) mIsSelected.get(position));
			}else{
				holder.cBox.setVisibility(View.GONE);
			}
		}catch(Exception e){
			DebugLog.log(e);
		}
		return convertView;
	}

	/**
	 * set the entries shown by the grid view
	 * @param data
	 */
	public void setData(List<QCL_AudioEntry> data){		
		// A longer new list only adds false flags for the new indexes and keeps existing ones,
		// e.g. going from 3 rows to 5 adds flags 3 and 4; otherwise all flags are rebuilt, e.g.
		// going from 5 rows to 2 leaves only 0 and 1. A null argument changes nothing but the log.
		if (data != null){
			if (mList != null){

				if (mList.size() < data.size()){
					for(int i = mList.size(); i < data.size(); ++i) {
						mIsSelected.put(i, false);
					}
				}else{
					mIsSelected.clear();
					for(int i = 0; i < data.size(); ++i) {
						mIsSelected.put(i, false);
					}
				}
				mList.clear();
			}else{
				mList = new ArrayList<QCL_AudioEntry>();
				mIsSelected.clear();
				for(int i = 0; i < data.size(); ++i) {
					mIsSelected.put(i, false);
				}
			}
			// No observers are notified here; the caller must call notifyDataSetChanged for the
			// grid to redraw.
			mList.addAll(data);
		}
		DebugLog.log("data.size(): " + (data != null ? data.size() : 0));
		DebugLog.log("mList.size(): " + mList.size());
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	public void setOnFileInfoClickListener(OnFileInfoClickListener listener) {
		mOnFileInfoClickListener = listener;
	}

	/**
	 * Set on the button layout of every bound cell by getView.
	 */
	public View.OnClickListener ImageEvent = new View.OnClickListener(){
		@Override
		public void onClick(View v)
		{
			// Expects the layout's first child to carry the Integer row tag that getView puts on
			// mItemImage.
			int nRowPos =  (Integer) ((LinearLayout)v).getChildAt(0).getTag();			
			ImageView mListImage = null;
			ViewGroup vg = (ViewGroup)v.getParent();

			// Walks up from the button layout's parent until an ancestor contains the listImage
			// view; if none does, the click is ignored.
			while (vg != null){

				mListImage = (ImageView)vg.findViewById(R.id.listImage);

				if (mListImage != null)
					break;

				vg = (ViewGroup)vg.getParent();				

			}

			// Only a thumbnail that has a drawable is forwarded, so the listener gets a non-null
			// preview.
			if ((mListImage != null) && (mListImage.getDrawable() != null)) {				
				if (mOnFileInfoClickListener != null) {
					QCL_AudioEntry audioEntry = mList.get(nRowPos);
					mOnFileInfoClickListener.onFileInfoClick(v, false, nRowPos, audioEntry, mListImage.getDrawable(), mSelServer, mSession);					
				}
			}
		}		
	};

	public ImageLoader getImageLoader(){
		return mImageLoader;
	}	
}
