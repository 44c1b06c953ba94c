/*
 * Wraps a SlideGallery with title and artist labels, a type/favourite icon and an album-artist
 * panel, all found by id inside this layout. The children are bound lazily by init() the first
 * time any entry point finds them unset. When an item is selected, onItemSelected updates the
 * labels, icon and now-playing badge, records the item and position, and pushes the position into
 * the adapter. Items must be ThumbnailListItem views, and the adapter must be a
 * SpotlightThumbnailListAdapter. The current page, the selected item and the now-playing position
 * are shared between the setters and the selection callback.
 */
package com.zendavel.qmusic.uicomponent;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.StringUtil;
import com.zendavel.qmusic.home.SpotlightThumbnailListAdapter;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.debugtools.DebugLog;

public class SlideThumbnailGallery extends RelativeLayout implements AdapterView.OnItemSelectedListener {

    private ImageView mImageViewSlideThumbType = null;
    private SlideGallery mGallery = null;
    private TextView mTextViewMainItemName = null;
    private TextView mTextViewSlaveItemName = null;
    private SpinnerAdapter adapterData = null;

    private QCL_AudioEntry mItemData = null;

    /**
     * This is the requested page, and it is kept within the adapter's range by setCurrentPage. For
     * example, with 3 items a request for page 5 stores 0.
     */
    private int mCurrentPage = 0;
    private int mPosition = 0;
    /**
     * The value -1 matches no real position, so by default no item shows the now-playing badge.
     */
    private int mNowPlayingPosition = -1;

    private RelativeLayout mAlbumArtistInfo = null;

    public SlideThumbnailGallery(Context context) {
        super(context);
    }

    public SlideThumbnailGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideThumbnailGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A configuration change can arrive before any setter has bound the children, so they are
        // bound here first.
        if (mAlbumArtistInfo == null)
            init();

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mAlbumArtistInfo.setVisibility(View.VISIBLE);
        } else {
            mAlbumArtistInfo.setVisibility(View.GONE);
        }
    }

    /**
     * This looks up the children by id, so it only works after the layout containing those ids has
     * been inflated into this view. Every call repeats the lookups and re-registers this object as
     * the selection listener.
     */
    private void init() {
        mGallery = (SlideGallery) findViewById(R.id.gallery_SlideThumbnail);
        mGallery.setOnItemSelectedListener(this);
        // Gallery animation durations are given in milliseconds, so a selection change animates
        // over half a second.
        mGallery.setAnimationDuration(500);
        mTextViewMainItemName = (TextView) findViewById(R.id.textView_MainName);
        mTextViewMainItemName.setSelected(true);
        mTextViewSlaveItemName = (TextView) findViewById(R.id.textView_SlaveName);
        mImageViewSlideThumbType = (ImageView) findViewById(R.id.imageView_SlideThumbType);
        mAlbumArtistInfo = (RelativeLayout) findViewById(R.id.relativeLayout_AlbumArtist);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mAlbumArtistInfo.setVisibility(View.VISIBLE);
        } else {
            mAlbumArtistInfo.setVisibility(View.GONE);
        }

    }

    /**
     * The method is synchronized on this view, as are the other page and selection methods. The
     * selection is reset to placeholder labels when the gallery already holds items or when the
     * new adapter is null or empty. After that, the adapter is attached and the stored page is
     * re-applied, clamped to the new count.
     */
    public synchronized void setAdapter(Context mContext, SpinnerAdapter adapterData) {
        if (mGallery == null) {
            init();
        }

        this.adapterData = adapterData;

        if (mGallery.getCount() > 0 || this.adapterData == null || this.adapterData.getCount() == 0) {
            reset();
        }

        mGallery.setAdapter(this.adapterData);
        setCurrentPage(mCurrentPage);
    }

    public synchronized int getCount() {
        if (mGallery == null) {
            init();
        }
        return mGallery.getCount();
    }

    public synchronized void setCurrentPage(int pageNumber) {
        if (mGallery != null && adapterData != null) {
            DebugLog.log("currentpage" + pageNumber + "(mGallery.getChildCount() - 1): " + (mGallery.getChildCount() - 1) + "adapterData.getCount(): " + adapterData.getCount());
        }
        // With a null or empty adapter, neither mCurrentPage nor the gallery selection changes.
        if ((adapterData != null) && (adapterData.getCount() > 0)) {
            if (pageNumber <= (adapterData.getCount() - 1) && pageNumber >= 0) {
                mCurrentPage = pageNumber;
            } else {
                mCurrentPage = 0;
            }
            // Selecting with animation makes the gallery report the item through onItemSelected,
            // which refreshes the labels and icon.
            mGallery.setSelection(mCurrentPage, true);
        }
    }

    /**
     * init() runs again even if the views are already bound. The placeholder title, artist and
     * default favourite icon replace the last selection, and mItemData is cleared. mPosition keeps
     * its old value.
     */
    public synchronized void reset() {
        init();
        mGallery.setAdapter(null);
        setMainItemName(getResources().getString(R.string.str_title));
        setSlaveItemName(getResources().getString(R.string.str_artist));
        mImageViewSlideThumbType.setImageDrawable(getResources().getDrawable(R.drawable.btn_add_favor_largre));
        mItemData = null;
    }

    public void setOnItemClickListener(android.widget.AdapterView.OnItemClickListener listener) {
        if (mGallery == null) {
            init();
        }

        mGallery.setOnItemClickListener(listener);
    }

    public void setOnItemLongClickListener(android.widget.AdapterView.OnItemLongClickListener listener) {
        if (mGallery == null) {
            init();
        }

        mGallery.setOnItemLongClickListener(listener);
    }

    /**
     * The current selection is delivered to the registered long-click listener, as if the user had
     * long-pressed the selected item.
     */
    public void performItemLongClick() {
        if (mGallery == null) {
            init();
        }

        AdapterView.OnItemLongClickListener onItemLongClickListener = mGallery.getOnItemLongClickListener();
        onItemLongClickListener.onItemLongClick(mGallery, mGallery.getSelectedView(), mGallery.getPositionForView(mGallery.getSelectedView()), mGallery.getId());
    }

    /**
     * The result is the selected item's View, not its data object. getItemData provides the data.
     */
    public synchronized Object getSelectedItem() {
        if (mGallery == null) {
            init();
        }

        return mGallery.getSelectedView();
    }

    //disableScroll
    public void setScrollDisable(boolean disableScroll) {
        if (mGallery == null) {
            init();
        }

        mGallery.setScrollDisable(disableScroll);
    }
    /**
     * 設定SlideItem文字資訊
     *
     * @param name
     */
    public void setMainItemName(String name) {
        // A null name is ignored, and so is any call made before init() has bound the label, so
        // the previous text stays.
        if (mTextViewMainItemName != null && name != null) {
            mTextViewMainItemName.setText(name);
            mTextViewMainItemName.setSelected(true);
        }
    }

    public void setSlaveItemName(QCL_AudioEntry mAudioInfo) {
        if (mTextViewSlaveItemName != null && mAudioInfo != null) {
            String artist = mAudioInfo.getArtist();
            // For entries whose file type is "album", the album artist is shown instead of the
            // track artist.
            if (mAudioInfo.getFileType() != null && mAudioInfo.getFileType().equals("album")) {
                artist = mAudioInfo.getAlbumArtist();
            }
            setSlaveItemName(artist);
        }
    }

    /**
     * 設定SlideItem文字資訊
     *
     * @param name
     */
    public void setSlaveItemName(String name) {
        if (mTextViewSlaveItemName != null && name != null) {
            mTextViewSlaveItemName.setText(name);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (view != null) {
            ThumbnailListItem tli = (ThumbnailListItem) view;
            QCL_AudioEntry mAudioInfo = tli.getThumbnailData();

            String itemTtileName = tli.getItemTtileName();
            // Only an empty title is replaced, using the file name passed through cvtEmptyString.
            // A null title reaches setMainItemName and leaves the old text in place.
            if (itemTtileName != null && itemTtileName.equals("")) {
                itemTtileName = tli.getItemFileName();
                itemTtileName = StringUtil.cvtEmptyString(view.getContext(), itemTtileName);
            }

            setMainItemName(itemTtileName);
            setSlaveItemName(mAudioInfo);

            // Albums and artists get fixed sidebar icons. Other entries show the favourite state:
            // "1" shows the pressed image, "invalid" shows the disabled image and disables the
            // icon, and any other value shows the normal image. A null favourite leaves the icon
            // unchanged.
            if (mAudioInfo.getFileType() != null && mAudioInfo.getFileType().equals("album")) {
                mImageViewSlideThumbType.setImageDrawable(getResources().getDrawable(R.drawable.sidebar_ico_albums));
            } else if (mAudioInfo.getFileType() != null && mAudioInfo.getFileType().equals("artist")) {
                mImageViewSlideThumbType.setImageDrawable(getResources().getDrawable(R.drawable.sidebar_ico_artist));
            } else {
                if (mAudioInfo.getFavorite() != null) {
                    if (mAudioInfo.getFavorite().equals("1")) {
                        mImageViewSlideThumbType.setImageDrawable(getResources().getDrawable(R.drawable.btn_add_favor_largre_pressed));
                        mImageViewSlideThumbType.setEnabled(true);
                    } else if (mAudioInfo.getFavorite().equals("invalid")) {
                        mImageViewSlideThumbType.setImageDrawable(getResources().getDrawable(R.drawable.btn_add_favor_disable_largre));
                        mImageViewSlideThumbType.setEnabled(false);
                    } else {
                        mImageViewSlideThumbType.setImageDrawable(getResources().getDrawable(R.drawable.btn_add_favor_largre));
                        mImageViewSlideThumbType.setEnabled(true);
                    }

                }
            }

            tli.scaleImageViewThumbnail();

            // For example, after setNowPlayingPosition(4), only selecting position 4 turns the
            // badge on for the selected view.
            if (position == mNowPlayingPosition){
                tli.showNowPlayingIcon(true);
                DebugLog.log("showNowPlayingIcon position: "+mNowPlayingPosition);
            }
            else{
                tli.showNowPlayingIcon(false);
                DebugLog.log("non-showNowPlayingIcon position: "+mNowPlayingPosition);
            }

            // These values are returned later by getItemData and getPosition.
            mItemData = mAudioInfo;
            mPosition = position;

            // The adapter is told the selected position and redrawn, so the other thumbnails can
            // update their look.
            if(adapterData != null){
                ((SpotlightThumbnailListAdapter) adapterData).setItemSelectedPosition(position);
                ((SpotlightThumbnailListAdapter) adapterData).notifyDataSetChanged();
            }

        }
    }

    /**
     * Losing the selection leaves the last labels, icon and stored item in place.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {


    }


    public QCL_AudioEntry getItemData() {
        return mItemData;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setTextViewSlaveItemVisibility(int visibility) {
        if (mTextViewSlaveItemName != null) {
            mTextViewSlaveItemName.setVisibility(visibility);
        }
    }

    /**
     * The position is stored for later selection checks and also pushed to the adapter, which
     * redraws the visible items.
     */
    public void setNowPlayingPosition(int position){
        mNowPlayingPosition = position;

        if(adapterData != null){
            ((SpotlightThumbnailListAdapter) adapterData).setNowPlayingPosition(position);
            ((SpotlightThumbnailListAdapter) adapterData).notifyDataSetChanged();
        }
    }

    /**
     * With a null view, the badge goes on the gallery's currently selected item instead. If the
     * gallery is not yet bound, nothing happens.
     */
    public void showNowPlayingIcon(View view){
        if(view != null)
            ((ThumbnailListItem)view).showNowPlayingIcon(true);
        else if(mGallery != null){
            ((ThumbnailListItem)mGallery.getSelectedView()).showNowPlayingIcon(true);
        }
    }

    public void disableNowPlayingIcon(View view){
        if(view != null)
            ((ThumbnailListItem)view).showNowPlayingIcon(false);
        else if(mGallery != null){
            ((ThumbnailListItem)mGallery.getSelectedView()).showNowPlayingIcon(false);
        }
    }
}
