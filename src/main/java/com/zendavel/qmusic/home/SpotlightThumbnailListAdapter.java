/*
 * Feeds a list of ThumbnailListItem views for audio entries, loading each cover through the shared
 * image loader, with the entry's fallback icon when there is no cover. For the row at
 * mItemSelectedPosition, the same cover, or the fallback SVG when the cover is missing or fails to
 * load, is also passed to the blur-background helpers for an optional background image view. That
 * row gets scaleImageViewThumbnail, and the row at mNowPlayingPosition shows the now-playing icon.
 * setArrayListData and setListData replace data and notify the view; the two position setters
 * don't.
 */
package com.zendavel.qmusic.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.commonbase.IconUtil;
import com.zendavel.qmusic.uicomponent.ThumbnailListItem;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.util.QCL_ScreenUtil;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

public class SpotlightThumbnailListAdapter extends BaseAdapter{	
	private ArrayList<QCL_AudioEntry> mListData;
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Starts at row 0, so the first entry counts as selected until the caller sets another.
	 */
	private int mItemSelectedPosition=0;
	/**
	 * -1 matches no row, so no now-playing icon shows until a position is set.
	 */
	private int mNowPlayingPosition = -1;
	//for BGimage
	private ImageView mMainLayoutBgImageView;

	ImageLoader mImageLoader;	
	/**
	 * Used only for the background load: it decodes ARGB_8888 with IN_SAMPLE_INT scaling, while
	 * cell thumbnails use RGB_565.
	 */
	private DisplayImageOptions mImageBlurOption = null;
	DisplayImageOptions mImageOptions;
	private MusicStationAPI mMusicStationAPI;
	private boolean mDataChange = false;

	public SpotlightThumbnailListAdapter(Context context , ArrayList<QCL_AudioEntry> listData, ImageLoadingListener SubListener, ImageView mainLayoutBgImageView) {

		mListData = new ArrayList<QCL_AudioEntry>();	
		mContext = context;		
		// The list starts empty, so enqueue either adds the given entries or, for null, leaves it
		// empty.
		enqueue(listData);
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMusicStationAPI = CommonResource.getMusicStationAPI();			
		mImageLoader =  CommonResource.getImageLoaderInstance(mContext);
		mMainLayoutBgImageView = mainLayoutBgImageView;
		
		// Always null here, so the option is built once per adapter.
		if(mImageBlurOption == null){
			mImageBlurOption = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT) 
			.bitmapConfig(Bitmap.Config.ARGB_8888)
			.build();
		}
	}
	

	@Override
	public int getCount() {
		return mListData.size();
	}
	
	@Override
	public Object getItem(int position) {
		return mListData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override	
	public View getView(int position, View convertView, ViewGroup parent) {

		//while setArrayListData and notifyDataSetChanged,invoke this function and cause exception.
		//use dataChange as a flag
		ThumbnailListItem view = null;
		// While the flag is set, no row is bound and null is returned as the view.
		if (mDataChange == false) {
			QCL_AudioEntry rCData = mListData.get(position);
			// pCData is only used for the selected row, where it is the same entry as rCData.
			QCL_AudioEntry pCData = rCData;

			if (convertView == null) {
				view = (ThumbnailListItem) mInflater.inflate(R.layout.widget_listitem_slidethumbnail, null, false);
			} else {
				view = (ThumbnailListItem) convertView;
			}
			view.setThumbnailData(rCData);
			
			// Cancels any load still pending for the recycled thumbnail, so the previous entry's
			// cover can't land on it.
			mImageLoader.cancelDisplayTask(view.getThumbnailImageView());
			DisplayImageOptions options= new DisplayImageOptions.Builder()			
			.showStubImage(IconUtil.getIconFilterDrawableResId(rCData, 4))		
			.showImageForEmptyUri(IconUtil.getIconFilterDrawableResId(rCData, 4))		
			.showImageOnFail(IconUtil.getIconFilterDrawableResId(rCData, 4))
			.cacheInMemory(true)				
			.cacheOnDisc(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
			String imagePath = CommonResource.generateCoverUrl(mContext, rCData, true);
			
			// Covers load only for a non-empty URL without "imagepath=image/"; any other URL falls
			// through to the fallback icon for both the cell and the background.
			if(imagePath != null && !imagePath.equals("") && !imagePath.contains("imagepath=image/")){
				try {
					// The item's own loading listener, if any, receives the thumbnail load
					// callbacks.
					ImageLoadingListener subListener = null;
					if (view != null){
						subListener = view.getImageLoadingListener();
					}
					mImageLoader.displayImage(imagePath, CommonResource.getCahceFileNameImageThumbSha256(rCData, true), view.getThumbnailImageView(), options,subListener);
					
					// Only the selected row updates the background, so binding other rows leaves
					// it unchanged.
					if ((mMainLayoutBgImageView != null) && (position == mItemSelectedPosition)){

						mImageLoader.displayImage(imagePath, CommonResource.getCahceFileNameImageThumbSha256(pCData, true), mMainLayoutBgImageView, mImageBlurOption, new ImageLoadingListener() {
							@Override
							public void onLoadingCancelled(String imageUri, View view) {
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {				
								try {													
									// The loaded cover is handed, with the view the loader
									// reports, to setBlurBackground.
									CommonResource.setBlurBackground(loadedImage, (ImageView)view);									
								} catch (Exception e){
									DebugLog.log(e);									
								}
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								try {
									// On failure the entry's fallback SVG icon is turned into a
									// bitmap and used for the background instead of the cover.
									Bitmap bitmapImage1 = QCL_ScreenUtil.getBitmapWithSVGDrawable(mContext, IconUtil.getIconFilterDrawableResId(pCData, 4));
									CommonResource.setBlurBackgroundWithSvg(mContext, bitmapImage1, (ImageView)view);										
								}catch(Exception e){
									DebugLog.log(e);
								}
							}

							@Override
							public void onLoadingStarted(String imageUri, View view) {
							}

						});
					}	
				} catch (Exception e){
					DebugLog.log(e);
				}
			} else {

				view.getThumbnailImageView().setImageDrawable(IconUtil.getIconFilterDrawable(rCData, mContext, 4));

				if ((mMainLayoutBgImageView != null) && (position == mItemSelectedPosition)){

					Bitmap bitmapImage1 = QCL_ScreenUtil.getBitmapWithSVGDrawable(mContext, IconUtil.getIconFilterDrawableResId(pCData, 4));
					CommonResource.setBlurBackgroundWithSvg(mContext, bitmapImage1, mMainLayoutBgImageView);
				}
			}
			// Every bound row gets one of the two scale calls, so a recycled view doesn't carry
			// the selected row's scaling to another position.
			if (position == mItemSelectedPosition){
				view.scaleImageViewThumbnail();
			}else{
				view.scaleImageViewThumbnailToOriginalSize();
			}
			
			if (position == mNowPlayingPosition) {
				view.showNowPlayingIcon(true);
			} else {
				view.showNowPlayingIcon(false);
			}
		}
		return view;
	}

	
	/**
	 * Appends rather than replaces; a null list clears the data instead.
	 */
	private void enqueue(ArrayList<QCL_AudioEntry> listData) {
		if (listData != null) {
			mListData.addAll(listData);
		} else {
			mListData.clear();
		}
	}

	public void setListData(int position, QCL_AudioEntry rcData){
		// ArrayList.set throws for a position outside 0 to size minus 1; otherwise the row is
		// replaced and redrawn.
		mListData.set(position,rcData);
		notifyDataSetChanged();
	}

	public void setArrayListData(ArrayList<QCL_AudioEntry> listData){
		// The flag brackets the clear and refill, so a getView call in between returns without
		// reading the list.
		mDataChange = true;
		mListData.clear();
		mListData.addAll(listData);
		mDataChange = false;
		notifyDataSetChanged();
	}

	public void setMainLayoutBgImageView(ImageView mainLayoutBgImageView){
		mMainLayoutBgImageView = mainLayoutBgImageView;
	}

	/**
	 * Doesn't notify; the new selection shows the next time the adapter redraws.
	 */
	public void setItemSelectedPosition(int itemSelectedPosition){
		mItemSelectedPosition = itemSelectedPosition;
	}
	
	public int getItemSelectedPostion(){
		return mItemSelectedPosition;
	}
	
	public void setNowPlayingPosition(int playerPosition) {
		mNowPlayingPosition = playerPosition;
	}

	@Override
	public void finalize() throws Throwable {
		super.finalize();
	}
}
