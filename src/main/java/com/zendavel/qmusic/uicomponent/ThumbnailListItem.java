/*
 * A RelativeLayout list item that shows an audio entry's thumbnail, a now-playing marker, a title
 * strip and a loading bar. The child views are looked up lazily by init() the first time
 * setThumbnailData, showNowPlayingIcon or a scale method needs them, so the children must already
 * be inflated before those calls. init() also fills the shared SystemConfig window size when it is
 * still zero and picks a default size bucket from it. The two scale methods resize the thumbnail
 * only when that bucket is nonzero. The image loader's listener posts visibility codes to a
 * Handler, which shows or hides the loading bar.
 */
package com.zendavel.qmusic.uicomponent;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.StringUtil;
import com.zendavel.qmusic.setting.SystemConfig;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.debugtools.DebugLog;

public class ThumbnailListItem extends RelativeLayout
{
	private ImageView imageViewThumbnail = null;
	private ImageView imageViewNowPlaying = null;
	private QCL_AudioEntry data = null;
	private String dataFileName = "";
	private String dataTitleName = "";
	private String dataArtistName = "";
	/**
	 * These are nonzero only after init() has found a positive window size, and the scale methods
	 * use them as a "size is known" flag.
	 */
	private int imageViewThumbnailWidthDefault = 0;
	private int imageViewThumbnailHeighDefault = 0;
	/**
	 * Copied from SystemConfig in init(); both stay 0 if the window size could not be read.
	 */
	private int windowWidth = 0;
	private int windowHeight = 0;
	private Context context = null;

	private LinearLayout slideThumbnailInfoLandscape = null;
	private TextView itemTitle = null;
	private ProgressBar mSlideThumbnailLoadingBar = null;

	public ThumbnailListItem(Context context) {
		super(context);
		this.context = context;
	}

	public ThumbnailListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	public ThumbnailListItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	/**
	 * The context is cast to Activity. If it is not one, the cast throws, the exception is logged,
	 * and the window size stays 0.
	 */
	private void init() {
		imageViewThumbnail = (ImageView)this.findViewById(R.id.imageView_Thumbnail);
		imageViewNowPlaying = (ImageView) this.findViewById(R.id.imageView_NowPlaying);
    	mSlideThumbnailLoadingBar = (ProgressBar) this.findViewById(R.id.progressBar_SlideThumbnailLoading);
		// The SystemConfig sizes are static, so the first item to run init() measures the display
		// and later items reuse that result.
		if(SystemConfig.WINDOW_WIDTH == 0 || SystemConfig.WINDOW_HEIGHT == 0){
			try{
				WindowManager wm = ((Activity) context).getWindowManager();
				Display display = wm.getDefaultDisplay();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
					Point size = new Point();
					wm.getDefaultDisplay().getSize(size);
					SystemConfig.WINDOW_WIDTH = size.x;
					SystemConfig.WINDOW_HEIGHT = size.y;
				}else{
					SystemConfig.WINDOW_WIDTH = display.getWidth();
					SystemConfig.WINDOW_HEIGHT = display.getHeight();
				}
			}catch (Exception e) {
				DebugLog.log(e);
			}
		}
		// The nested thresholds pick the largest bucket that both sides exceed. For example,
		// 1080x1920 passes 800 and gets 540, 720x1280 passes 480 but not 800 and gets 400, and a
		// side of 240 or less gives 50.
		if(SystemConfig.WINDOW_WIDTH > 0 && SystemConfig.WINDOW_HEIGHT > 0){
			if(SystemConfig.WINDOW_WIDTH > 240 && SystemConfig.WINDOW_HEIGHT > 240) {
				if(SystemConfig.WINDOW_WIDTH > 320 && SystemConfig.WINDOW_HEIGHT > 320) {
					if(SystemConfig.WINDOW_WIDTH > 480 && SystemConfig.WINDOW_HEIGHT > 480) {
						if(SystemConfig.WINDOW_WIDTH > 800 && SystemConfig.WINDOW_HEIGHT > 800) {
							imageViewThumbnailWidthDefault = 540;
							imageViewThumbnailHeighDefault = 540;
						}else{
							imageViewThumbnailWidthDefault = 400;
							imageViewThumbnailHeighDefault = 400;
						}
					}else{
						imageViewThumbnailWidthDefault = 240;
						imageViewThumbnailHeighDefault = 240;
					}
				}else{
					imageViewThumbnailWidthDefault = 110;
					imageViewThumbnailHeighDefault = 110;
				}
			}else{
				imageViewThumbnailWidthDefault = 50;
				imageViewThumbnailHeighDefault = 50;
			}
		}
		
		windowWidth = SystemConfig.WINDOW_WIDTH;
		windowHeight = SystemConfig.WINDOW_HEIGHT;
		
		slideThumbnailInfoLandscape = (LinearLayout) this.findViewById(R.id.slideThumbnail_info_layout);
		itemTitle = (TextView) findViewById(R.id.ItemTitle);
	}

	/**
	 * Runs init() on first use. data must not be null, because its getters are called directly.
	 */
	public void setThumbnailData(QCL_AudioEntry data) {
		if(imageViewThumbnail == null) {
			init();
		}
		this.data = data;
		dataFileName = data.getFileName();
		dataTitleName = data.getTitle();
		dataArtistName = data.getArtist();
	}

	public QCL_AudioEntry getThumbnailData() {
		return data;
	}
	
	public String getItemFileName() {
		return dataFileName;
	}

	public String getItemTtileName() {
		return dataTitleName;
	}

	public String getItemArtistName() {
		return dataArtistName;
	}
	
	public ImageView getThumbnailImageView() {
		return imageViewThumbnail;
	}
	
	/**
	 * INVISIBLE rather than GONE keeps the icon's space in the layout, and bringToFront raises the
	 * icon above its siblings, such as the thumbnail.
	 */
	public void showNowPlayingIcon(boolean needShow) {
		if (imageViewNowPlaying == null) {
			init();
		}
		if (needShow) {
			imageViewNowPlaying.setVisibility(VISIBLE);
			imageViewNowPlaying.bringToFront();
		} else {
			imageViewNowPlaying.setVisibility(INVISIBLE);
		}
	}
	
	/**
	 * Sizes the thumbnail as a square based on the shorter window side. Portrait uses 70% and
	 * hides the info strip; landscape uses 60%, shows the strip and caps the title to the same
	 * width. For example, a short side of 1080 gives 756 in portrait or 648 in landscape. Does
	 * nothing until init() has found a window size.
	 */
	public void scaleImageViewThumbnail() {
		if(imageViewThumbnailWidthDefault != 0 && imageViewThumbnailHeighDefault != 0) {
			int scaleSize = 0;
			
			int minSize = Math.min(windowWidth, windowHeight);
			
			if(slideThumbnailInfoLandscape == null) {
				init();
			}
			
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				scaleSize = (int) (minSize * 0.7);
				slideThumbnailInfoLandscape.setVisibility(View.GONE);
			}else{
				scaleSize = (int) (minSize * 0.6);
				itemTitle.setMaxWidth(scaleSize);
				slideThumbnailInfoLandscape.setVisibility(View.VISIBLE);
			}
			
			// The converted name is stored back, so later getItemFileName calls return it.
			dataFileName = StringUtil.cvtEmptyString(itemTitle.getContext(), dataFileName);
			itemTitle.setText(dataFileName);

			imageViewThumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// FrameLayout params mean the thumbnail's parent is expected to be a FrameLayout.
			imageViewThumbnail.setLayoutParams(new FrameLayout.LayoutParams(scaleSize, scaleSize));
		}
	}

	/**
	 * A smaller variant of the same square sizing: 50% of the short side in portrait and 40% in
	 * landscape, with the info strip always hidden. For example, a short side of 1080 gives 540 or
	 * 432.
	 */
	public void scaleImageViewThumbnailToOriginalSize() {
		if(imageViewThumbnailWidthDefault != 0 && imageViewThumbnailHeighDefault != 0) {

			int minSize = Math.min(windowWidth, windowHeight);

			int portraitSize = (int)(0.5 * minSize);
			int landscapeSize = (int)(0.4 * minSize);

			int scaleWidth = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? portraitSize:landscapeSize;
			int scaleHeight = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? portraitSize:landscapeSize;
			
			if(slideThumbnailInfoLandscape == null) {
				init();
			}
			slideThumbnailInfoLandscape.setVisibility(View.GONE);

			imageViewThumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageViewThumbnail.setLayoutParams(new FrameLayout.LayoutParams(scaleWidth, scaleHeight));
		}
	}
	
	/**
	 * Give this to the image loader so that its progress drives the loading bar.
	 */
	public ImageLoadingListener getImageLoadingListener(){
		return mSlideThumbnailListener;
	}
	
	// Shows the loading bar while a thumbnail is loading and hides it afterwards
	private ImageLoadingListener mSlideThumbnailListener = new ImageLoadingListener(){
		// Cancel, complete and fail all hide the bar, and only start shows it. The changes go
		// through mHandler so that they run on the looper of the thread that created this view.
		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			if(mHandler != null) mHandler.sendEmptyMessage(View.GONE);

		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if(mHandler != null)mHandler.sendEmptyMessage(View.GONE);

		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			if(mHandler != null)mHandler.sendEmptyMessage(View.GONE);

		}

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			if(mHandler != null)mHandler.sendEmptyMessage(View.VISIBLE);

		}
	};
	
	// msg.what carries the visibility to apply to the loading bar
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// The bar is null until init() runs, so any message that arrives earlier is dropped.
			if (mSlideThumbnailLoadingBar != null) {
				mSlideThumbnailLoadingBar.setVisibility(msg.what);
			}
			return true;
		}
	});
}
