package com.zendavel.qmusic.commonbase;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.StringUtil;
import com.zendavel.qmusic.transferstatus.DownloadStatusManager;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderView;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderViewListener;
import com.lanmetro.base.ui.widget.recycleview.QBU_DisplayConfig;
import com.lanmetro.base.ui.widget.recycleview.QBU_RecycleView;
import com.lanmetro.base.ui.widget.recycleview.gridlsitview.QBU_HeaderGridListViewV2;
import com.lanmetro.base.ui.widget.recycleview.viewholder.QBU_BaseViewHolder;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_AndroidDevice;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class CommonListGridFragment extends QBU_BaseFragment
{
    /**
     * Static, so it is shared by every instance of this class and its subclasses. The last initUI
     * to run overwrites it for all of them.
     */
    protected static int mDisplayMode;
    private ImageLoader mImageLoader;
    private TextView mNumberofFiles = null;
    private LinearLayout mListViewLayout = null;
    private RelativeLayout mNoticeTextViewLayout = null;

    protected QBU_FolderView mFileListGridView = null;
    protected QBU_HeaderGridListViewV2 mFileHeaderGridListView =null;

    private boolean mGetMoreEncounterError = false;
    private boolean mInit = false;

    protected QCL_Server mServer = null;
    protected QCL_AudioEntry mSpecificDetailFileItem = null; //only use for specific detail
    /**
     * Page size used when fetching files. Half of it sets the load-more trigger position.
     */
    protected int mPageSize = 250;
    private int mSelectCount = 0;
    private Map<Integer, Boolean> mIsSelected = new HashMap<Integer, Boolean>();
    protected Activity mActivity = null;
    protected View mRootView = null;
    protected FragmentCallback mFragmentCallback = null;
    protected int mDetailSelectedFileItemPosition = 0;
    protected QCL_AudioEntry mDetailSelectedFileItem = null;
    protected ArrayList<QCL_AudioEntry> mFileList = null;
    protected CommonDefineValue.FragmentCase mFragmentPageCase = CommonDefineValue.FragmentCase.NONE;

    protected QtsMusicStationDefineValue.MusicSortingType mSortType = QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
    protected QtsMusicStationDefineValue.SortingDirection mSortDirection = QtsMusicStationDefineValue.SortingDirection.ASC;
    protected int mFileCount = 0; // total music files count
    private int mSongGroupId;
    private int mAlbumGroupId;
    private int mArtistGroupId;
    private QBU_DisplayConfig mHeaderConfig= new QBU_DisplayConfig(false,false);
    protected String mAdvancedTextSearchKeyword="";
    protected boolean mAfterDragDrop = false;

    /**
     * The associated data bound to a header row must be a String. The group title passed to
     * addHeaderGroup is what ends up here.
     */
    public static class HeaderDataHolder extends QBU_BaseViewHolder
    {
        public HeaderDataHolder(View itemView)
        {
            super(itemView);
        }

        @Override
        public void extraDataBind(Object associatedData)
        {
            super.extraDataBind(associatedData);
            mTittle.setText((String) associatedData);
        }
    }

    private void init()
    {
        // Set first, before the UI and listeners are created.
        mInit = true;
        initUI();
        // The fetch starts before the listeners are attached and before mFragmentCallback is
        // assigned.
        doGetOperationTask(false);
        if (getActivity() instanceof FragmentCallback) {
            mFragmentCallback = (FragmentCallback) getActivity();
        }
        initListener();
        // make sure the holder class offers the (View) constructor the folder view instantiates by reflection
        try {
            FileExtraDataHolder.class.getDeclaredConstructor(View.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        // The options menu is rebuilt after the views and mode for this page exist.
        getActivity().supportInvalidateOptionsMenu();
    }

    private void initListener()
    {
        // ADVANCED_TEXT_SEARCH gets no listeners at all. ADVANCED_TEXT_SEARCH_RESULT uses the
        // header grid, and every other case uses the folder view.
        if (mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_RESULT) {
            mFileHeaderGridListView.setOnHeaderClickListener(headerClickListener);
            mFileHeaderGridListView.setOnItemClickListener(recycleViewItemClickEvent);
            mFileHeaderGridListView.setOnImageLoadingListener(new QBU_RecycleView.OnImageLoadingListener() {
                @Override
                public void onImageLoadingRequest(int position, ImageView imageView, Object associatedData) {
                    QCL_AudioEntry entry = (QCL_AudioEntry) associatedData;
                    CommonResource.imageLoaderDisplayImage(mActivity, mImageLoader, entry, imageView, false, 4);
                }
            });
            mFileHeaderGridListView.setOnItemInfoClickListener(new QBU_RecycleView.OnItemInfoClickListener() {
                @Override
                public void OnItemInfoClick(int position, View view, Object associatedData) {
                    mDetailSelectedFileItem = (QCL_AudioEntry) associatedData;
                    mDetailSelectedFileItemPosition = position;
                    // mFragmentCallback is only set when the activity implements FragmentCallback.
                    // Without it, info clicks record the item but open no detail page.
                    if (mFragmentCallback != null) {
                        createDetailFragment(mServer, mDetailSelectedFileItem);
                    }
                }
            });
        } else if (mFragmentPageCase != CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH) {
            // The load-more trigger fires at position mPageSize / 2, which is 125 with the default
            // page size of 250.
            mFileListGridView.setSpecifyPos(mPageSize / 2);
            mFileListGridView.setOnItemClickListener(singleEvent);
            mFileListGridView.setOnItemLongClickListener(pickModeEvent);
            mFileListGridView.setOnImageLoadingListener(new QBU_FolderViewListener.OnImageLoadingListener() {
                @Override
                public void onImageLoadingRequest(int position, ImageView imageView, Object associatedData) {
                    QCL_AudioEntry entry = (QCL_AudioEntry) associatedData;
                    CommonResource.imageLoaderDisplayImage(mActivity, mImageLoader, entry, imageView, false, 4);
                }
            });
            mFileListGridView.setOnItemSelectListener(new QBU_FolderViewListener.OnItemSelectListener() {
                @Override
                public void onItemSelect(int position, boolean selected, Object associatedData) {
                    // Folders are rejected before the map is touched, so mSelectCount only ever
                    // counts non-folder entries.
                    if (((QCL_AudioEntry) associatedData).getType().equals("folder")) {
                        CommonResource.toastMessage(mActivity,
                                mActivity.getResources().getString(R.string.cannot_select_folder), 0);
                        return;
                    }
                    // Unboxing mIsSelected.get(position) needs an entry for every position.
                    // initSelectedMap must have run for the current mFileList, or this throws.
                    if (mIsSelected.get(position) && !selected) {
                        mSelectCount--;
                    } else if (!mIsSelected.get(position) && selected) {
                        mSelectCount++;
                    }
                    mIsSelected.put(position, selected);
                    selectCountChanged(mSelectCount);
                }
            });
            mFileListGridView.setOnDataSpecialPosReachedListener(new QBU_FolderViewListener.OnDataSpecialPosReachedListener() {
                @Override
                public void OnDataSpecialPosReached(int position) {
                    // Pages are fetched only while the server total is known (above 0), exceeds
                    // what is loaded, and no earlier fetch failed. For example, a total of 600
                    // with 250 loaded requests another page, while 250 of 250 does not.
                    int loadedCount = mFileList != null ? mFileList.size() : 0;
                    // load the next page while the server still has more files
                    if (mFileCount > 0 && mFileCount > loadedCount && !mGetMoreEncounterError) {
                        moreEvent.onClick(null);
                    }
                }
            });
            mFileListGridView.setOnDragDropListener(new QBU_FolderViewListener.OnDragDropListener() {
                @Override
                public void OnDragDropFinish() {
                    mAfterDragDrop = true;
                    DebugLog.log("0324 doSetPlaylistSpecificDetailNewOrderOperation");
                    doSetPlaylistSpecificDetailNewOrderOperation(mSpecificDetailFileItem, mFileList);
                    // Once the user has reordered the list, it no longer follows the previous
                    // sort. The sort is reset so the fast-scroll popup text, which is built from
                    // mSortType, matches the list.
                    mSortType = QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
                    mSortDirection = QtsMusicStationDefineValue.SortingDirection.ASC;
                }

                @Override
                public void OnDragDropSwapIdx(int fromIndex, int toIndex) {
                    // move the dragged item step by step to its new position
                    if (fromIndex < toIndex) {
                        for (int index = fromIndex; index < toIndex; index++) {
                            Collections.swap(mFileList, index, index + 1);
                        }
                    } else {
                        for (int index = fromIndex; index > toIndex; index--) {
                            Collections.swap(mFileList, index, index - 1);
                        }
                    }
                    // Positions now point at different entries, so the index-based selection is
                    // dropped rather than kept.
                    initSelectedMap(false);
                    mAfterDragDrop = false;
                }
            });
            mFileListGridView.setOnItemInfoClickListener(new QBU_FolderViewListener.OnItemInfoClickListener() {
                @Override
                public void OnItemInfoClick(int position, View view, Object associatedData) {
                    mDetailSelectedFileItem = (QCL_AudioEntry) associatedData;
                    mDetailSelectedFileItemPosition = position;
                    if (mFragmentCallback != null) {
                        createDetailFragment(mServer, mDetailSelectedFileItem);
                    }
                }
            });
            mFileListGridView.setOnFastScrollPopupTextListener(new QBU_FolderViewListener.OnFastScrollPopupTextListener() {
                @Override
                public String OnPopupText(int position, Object associatedData) {
                    return CommonResource.getFastScrollPopupText((QCL_AudioEntry) associatedData, mSortType);
                }
            });
        }
    }

    /**
     * Rebuilds the selection map with one entry per index of mFileList. With keepSelection, values
     * are carried over by position, not by item: indexes past the new size are dropped, new ones
     * start unselected, and mSelectCount is not touched. Without it, everything is unselected and
     * the count is zeroed.
     */
    private void initSelectedMap(boolean keepSelection)
    {
        HashMap<Integer, Boolean> previousSelection;
        if (keepSelection) {
            previousSelection = new HashMap<Integer, Boolean>(mIsSelected);
        } else {
            mSelectCount = 0;
            previousSelection = null;
        }
        // Cleared before the null check, so a null list leaves an empty map.
        mIsSelected.clear();
        if (mFileList == null) {
            return;
        }
        for (int i = 0; i < mFileList.size(); i++) {
            boolean selected = previousSelection != null && previousSelection.containsKey(i)
                    ? previousSelection.get(i) : false;
            mIsSelected.put(i, selected);
        }
    }

    /**
     * The home album, artist and genre pages and the playlist page do not register for download
     * status updates. All other page cases do.
     */
    private void initDownloadStatusCallback()
    {
        switch (mFragmentPageCase) {
            case HOME_ALBUM:
            case HOME_ARTIST:
            case HOME_GENRE:
            case PLAYLIST:
                break;
            default:
                DownloadStatusManager.getInstance().addCallback(mDownloadStatusCallback);
                break;
        }
    }

    protected void initUI()
    {
        LinearLayout fileNumbersLayout = (LinearLayout) mRootView.findViewById(R.id.fileNumbersLayout);
        if (mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_RESULT) {
            QBU_HeaderGridListViewV2 headerGridListView = (QBU_HeaderGridListViewV2) mRootView.findViewById(R.id.qbu_flgv_recyclerview);
            mFileHeaderGridListView = headerGridListView;
            if (headerGridListView != null) {
                headerGridListView.prepare();
                // Each holder and layout pair is mapped to the same pair for both view modes, so
                // headers and files look the same in list and grid.
                int fileLayoutPair = mFileHeaderGridListView.registerLayoutPair(HeaderFileDataHolder.class,
                        R.layout.common_list_file_item);
                int headerLayoutPair = mFileHeaderGridListView.registerLayoutPair(HeaderDataHolder.class,
                        R.layout.widget_header_item);
                int headerViewMode = mFileHeaderGridListView.registerViewModeLayoutMapping(headerLayoutPair,
                        headerLayoutPair);
                int fileViewMode = mFileHeaderGridListView.registerViewModeLayoutMapping(fileLayoutPair,
                        fileLayoutPair);
                // The search keyword is handed to the holder class before any group is added, so
                // rows bound later can highlight it.
                HeaderFileDataHolder.setHighlight(mAdvancedTextSearchKeyword);
                // The songs, albums and artists sections are created in this order, and each
                // returned group id is kept in its own field.
                mSongGroupId = mFileHeaderGridListView.addHeaderGroup(getResources().getString(R.string.str_songs),
                        headerViewMode, fileViewMode, mHeaderConfig,
                        getResources().getString(R.string.str_songs));
                mAlbumGroupId = mFileHeaderGridListView.addHeaderGroup(getResources().getString(R.string.str_album),
                        headerViewMode, fileViewMode, mHeaderConfig,
                        getResources().getString(R.string.str_album));
                mArtistGroupId = mFileHeaderGridListView.addHeaderGroup(getResources().getString(R.string.str_artist),
                        headerViewMode, fileViewMode, mHeaderConfig,
                        getResources().getString(R.string.str_artist));
                mFileHeaderGridListView.setDisPlayMode(1);
            }
            // Search results are split into groups, so the single file count row is hidden.
            if (fileNumbersLayout != null) {
                fileNumbersLayout.setVisibility(View.GONE);
            }
        } else {
            if (fileNumbersLayout != null) {
                // Among the folder-view pages, only advanced search results show the file count
                // row.
                if (mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_SEARCH_RESULT) {
                    fileNumbersLayout.setVisibility(View.VISIBLE);
                } else {
                    fileNumbersLayout.setVisibility(View.GONE);
                }
            }
            mFileListGridView = (QBU_FolderView) mRootView.findViewById(R.id.qbu_flgv_recyclerview);
            // Fast scrolling is turned on for every folder-view page except ADVANCED_TEXT_SEARCH.
            if (mFragmentPageCase != CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH) {
                mFileListGridView.setFastScrollMode(true, 0);
            }
            mFileListGridView.setColumnCount(CommonResource.getFolderViewColumns(mActivity,
                    getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE));
            mNumberofFiles = (TextView) mRootView.findViewById(R.id.FileNumbers);
            mListViewLayout = (LinearLayout) mRootView.findViewById(R.id.MediaCenterListLayout);
            mNoticeTextViewLayout = (RelativeLayout) mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);
            // Falls back to 0 when the preference has never been saved.
            mDisplayMode = mActivity.getSharedPreferences("filelist_manager_preferences", 0)
                    .getInt("is_list_view_in_folder_view", 0);
            // The album detail page always uses view type 1 and ignores the saved display mode.
            if (mFragmentPageCase == CommonDefineValue.FragmentCase.HOME_ALBUM_SPECIFIC_DETAIL) {
                displayFilesByViewType(1);
            } else {
                viewTypeChanged(mDisplayMode);
            }
            mFileListGridView.registerCustomViewType(1, 1, R.layout.common_list_file_item, FileExtraDataHolder.class);
            mFileListGridView.registerCustomViewType(1, 0, R.layout.common_grid_file_item,
                    GridFileExtraDataHolder.class);
            // Folder entries get their own grid layout only on the FOLDER page.
            if (mFragmentPageCase == CommonDefineValue.FragmentCase.FOLDER) {
                mFileListGridView.registerCustomViewType(0, 0, R.layout.common_grid_folder_item, FolderHolder.class);
            }
            // Set on the holder class rather than on each holder, so it must be set before rows
            // are bound.
            FileExtraDataHolder.setFragmentCase(mFragmentPageCase);
            // The text highlight and the specific detail header are set up only after the view
            // types are registered.
            updateHolderHighlight();
            initSpecificDetailHeaderUI();
            initPathViewComponents();
        }
    }

    private void initSpecificDetailHeaderUI()
    {
        if (mSpecificDetailFileItem == null) {
            return;
        }
        LinearLayout detailLayout = (LinearLayout) mRootView.findViewById(R.id.view_DetailSpecificList);
        LinearLayout detailLayoutLandscape = (LinearLayout) mRootView.findViewById(R.id.view_DetailSpecificList_landscape);
        ImageView coverImage = (ImageView) mRootView.findViewById(R.id.view_SpecificCover);
        TextView typeText = (TextView) mRootView.findViewById(R.id.view_specific_type);
        TextView nameText = (TextView) mRootView.findViewById(R.id.view_specific_name);
        TextView infoText = (TextView) mRootView.findViewById(R.id.view_specific_info);
        TextView typeTextLandscape = (TextView) mRootView.findViewById(R.id.view_specific_type_landscape);
        TextView nameTextLandscape = (TextView) mRootView.findViewById(R.id.view_specific_name_landscape);
        TextView infoTextLandscape = (TextView) mRootView.findViewById(R.id.view_specific_info_landscape);
        if (coverImage != null && typeText != null && nameText != null && infoText != null) {
            switch (mFragmentPageCase) {
                case HOME_ALBUM_SPECIFIC_DETAIL:
                    typeText.setText(R.string.str_album);
                    typeTextLandscape.setText(R.string.str_album);
                    break;
                case HOME_ARTIST_SPECIFIC_DETAIL:
                    typeText.setText(R.string.str_artist);
                    typeTextLandscape.setText(R.string.str_artist);
                    break;
                case HOME_GENRE_SPECIFIC_DETAIL:
                    typeText.setText(R.string.str_genre);
                    typeTextLandscape.setText(R.string.str_genre);
                    break;
                case PLAYLIST_SPECIFIC_DETAIL:
                    typeText.setText(R.string.playlist);
                    typeTextLandscape.setText(R.string.playlist);
                    break;
                case SMART_PLAYLIST_SPECIFIC_DETAIL:
                    typeText.setText(R.string.smart_playlist);
                    typeTextLandscape.setText(R.string.smart_playlist);
                    break;
                default:
                    break;
            }
            CommonResource.imageLoaderDisplayImage(mActivity, mImageLoader, mSpecificDetailFileItem, coverImage, false, 3);
            // An empty title falls back to the entry's name.
            String name = mSpecificDetailFileItem.getTitle().equals("") ? mSpecificDetailFileItem.getName()
                    : mSpecificDetailFileItem.getTitle();
            String displayName = StringUtil.cvtEmptyString(mActivity, name);
            nameText.setText(displayName);
            nameTextLandscape.setText(displayName);
            ArrayList<QCL_AudioEntry> fileList = this.mFileList;
            // size() >= 0 is true for any list, so the count shows whenever mFileList is non-null
            // and "--" only while it is null. The number shown is the server total mFileCount, not
            // the loaded size.
            String trackInfo = (fileList != null && fileList.size() >= 0 ? Integer.toString(mFileCount) : "--") + " "
                    + mActivity.getResources().getString(R.string.tracks);
            infoText.setText(trackInfo);
            infoTextLandscape.setText(trackInfo);
            // A phone in portrait shows the portrait header and hides the landscape one. Other
            // devices and orientations keep the visibility set by the layout.
            if (!QCL_AndroidDevice.isTablet(mActivity)
                    && mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                detailLayout.setVisibility(View.VISIBLE);
                detailLayoutLandscape.setVisibility(View.GONE);
            }
            // The extra left padding applies only to the album detail header.
            if (detailLayout != null && mFragmentPageCase == CommonDefineValue.FragmentCase.HOME_ALBUM_SPECIFIC_DETAIL) {
                detailLayout.setPadding((int) CommonResource.convertDpToPixel(getResources()
                        .getDimension(R.dimen.preference_item_padding_side), getContext()), detailLayout.getPaddingTop(),
                        detailLayout.getPaddingRight(), detailLayout.getPaddingBottom());
            }
        }
    }

    /**
     * Runs only on the main thread. Called from any other thread it returns without doing anything
     * and does not post the update, so callers must switch threads themselves.
     */
    private void refreshSpecificDetailUI()
    {
        // views may only be touched on the main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (mSpecificDetailFileItem == null) {
                return;
            }
            // Only the specific detail pages have this header. Every other page case returns
            // without changes.
            switch (mFragmentPageCase) {
                case HOME_ALBUM_SPECIFIC_DETAIL:
                case HOME_ARTIST_SPECIFIC_DETAIL:
                case HOME_GENRE_SPECIFIC_DETAIL:
                case PLAYLIST_SPECIFIC_DETAIL:
                case SMART_PLAYLIST_SPECIFIC_DETAIL:
                    {
                        TextView nameText = (TextView) mRootView.findViewById(R.id.view_specific_name);
                        TextView nameTextLandscape = (TextView) mRootView.findViewById(R.id.view_specific_name_landscape);
                        TextView infoText = (TextView) mRootView.findViewById(R.id.view_specific_info);
                        TextView infoTextLandscape = (TextView) mRootView.findViewById(R.id.view_specific_info_landscape);
                        // Same title fallback and track count rule as initSpecificDetailHeaderUI,
                        // so a refresh shows what the first setup would.
                        String name = mSpecificDetailFileItem.getTitle().equals("") ? mSpecificDetailFileItem.getName()
                                : mSpecificDetailFileItem.getTitle();
                        String displayName = StringUtil.cvtEmptyString(mActivity, name);
                        nameText.setText(displayName);
                        nameTextLandscape.setText(displayName);
                        ArrayList<QCL_AudioEntry> fileList = this.mFileList;
                        String trackInfo = (fileList != null && fileList.size() >= 0 ? Integer.toString(mFileCount) : "--")
                                + " " + mActivity.getResources().getString(R.string.tracks);
                        infoText.setText(trackInfo);
                        infoTextLandscape.setText(trackInfo);
                        ImageView coverImage = (ImageView) mRootView.findViewById(R.id.view_SpecificCover);
                        CommonResource.imageLoaderDisplayImage(mActivity, mImageLoader, mSpecificDetailFileItem, coverImage,
                                false, 3);
                        break;
                    }
                default:
                    return;
            }
        }
    }
}
