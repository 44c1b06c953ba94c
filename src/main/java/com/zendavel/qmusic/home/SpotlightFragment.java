/*
 * Shows a home screen of audio entries fetched from the server, laid out as a grid on tablets and
 * as a sliding thumbnail gallery on phones, and starts playback from it. Every request runs as an
 * OperationAsyncTask stored in mOperationTask, and all of them report to the single
 * mOperationTaskCallback, which branches on the action code. A GET_RANDOM_LIST result becomes
 * mFileList through setFileList and updateFileListLayout; any other non-empty result is handed to
 * playbackFileList, which waits on the storage and download-folder checks. init(ViewGroup) must
 * bind the views before any list update touches them, and the list, page and count fields outlive
 * view recreation so a rotation can redraw without a new request.
 */
package com.zendavel.qmusic.home;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.PermissionCallback;
import com.zendavel.qmusic.common.StringUtil;
import com.zendavel.qmusic.commonbase.CommonListGridFragment;
import com.zendavel.qmusic.commonbase.OperationAsyncTask;
import com.zendavel.qmusic.commonbase.OperationTaskCallback;
import com.zendavel.qmusic.commonbase.OperationTaskDefineValue;
import com.zendavel.qmusic.commonbase.OperationTaskInitInfo;
import com.zendavel.qmusic.commonbase.OperationTaskParam;
import com.zendavel.qmusic.commonbase.OperationTaskResult;
import com.zendavel.qmusic.downloadfoldermanager.DownloadFolderPermissionListener;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;
import com.zendavel.qmusic.setting.SystemConfig;
import com.zendavel.qmusic.uicomponent.SlideThumbnailGallery;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.activity.fragment.bottomsheet.QBU_BottomSheetDialogFragment;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderView;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderViewListener;
import com.lanmetro.base.wrapper.utility.QBW_ChooseFolderWithPermission;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_AudioListInfo;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_AndroidDevice;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

public class SpotlightFragment extends QBU_BaseFragment implements SpotlightGridViewAdapter.OnFileInfoClickListener
{
    private Activity mActivity = null;

    private QBU_FolderView mGridView = null;
    private View mRootView = null;
    private LinearLayout mListViewLayout = null;
    private LinearLayout mSpotlightBottomBarPortraitLayout = null;
    private LinearLayout mSpotlightBottomBarLandscapeLayout = null;
    private RelativeLayout mNoticeTextViewLayout = null;
    private ImageView mBackgroundImageView = null;

    private boolean mInit = false;

    private boolean mGetMoreData = false;
    private int mFileCount = 0;
    private int mCurrentPage = 1;
    private int mPageSize = 100;
    private AudioPlayerManager mPlayerManager = null;
    private OperationAsyncTask mOperationTask = null;
    private QCL_Server mServer = null;
    private OperationTaskInitInfo mTaskInitInfo = null;
    private QCL_AudioEntry mSpecificDetailFileItem = null;

    private SlideThumbnailGallery mSlideThumbnailGallery = null;
    private SpotlightThumbnailListAdapter mThumbListAdapter = null;
    private ArrayList<QCL_AudioEntry> mFileList = null;
    private ImageLoader mImageLoader = null;
    private static final int DEFAULT_RANDOM_LIST_SIZE = 20; //GET_RANDOM_LIST size

    private QBU_BottomSheetDialogFragment mBottomSheetDialogFragment = null;
    /**
     * Routes a tapped bottom-sheet entry back through this fragment's own menu handling first, and
     * passes it on to the activity only when doOptionsItemSelected returns false for it.
     */
    private final QBU_BottomSheetDialogFragment.OnItemClickListener mBottomSheetOnItemClickListener = new QBU_BottomSheetDialogFragment.OnItemClickListener() {
        @Override
        public void onItemClickListener(int position, Drawable drawable, View v, int itemId, Object optionMenu) {
            MenuItem mMenuItem = (MenuItem) optionMenu;
            if (!doOptionsItemSelected(mMenuItem)) {
                mActivity.onOptionsItemSelected(mMenuItem);
            }
        }
    };

    /**
     * One callback serves every request this fragment starts, so the action code on the result
     * decides the outcome: list results refresh the screen, and song results start playback. The
     * progress dialog opened in onPreparing is closed on every path out of onCompleted except the
     * early return when the fragment is detached.
     */
    private OperationTaskCallback mOperationTaskCallback = new OperationTaskCallback() {
        @Override
        public void onPreparing() {
            QBU_DialogManagerV2.showColorfulProgressDialog(mActivity, null);
        }

        @Override
        public void onCompleted(OperationTaskResult result) {
            // The task can finish after the fragment has left its activity, and the code below
            // needs mActivity and the views, so a detached fragment drops the result.
            if (!isAdded()) {
                return;
            }
            // An action result of 0 is the branch that uses the returned data; any other value
            // falls through to redrawing whatever list is already held.
            if (result.getActionResult() == 0) {
                QCL_AudioListInfo audioListInfo = result.getAudioListInfo();
                if (result.getActionCode() == OperationTaskDefineValue.ActionCode.GET_RANDOM_LIST) {
                    if (audioListInfo != null) {
                        int curPage = audioListInfo.getCurPage();
                        boolean getMoreData = false;
                        // A page is appended only when a load-more request was made and the server
                        // answers for the page that was asked for. For example, after
                        // doGetOperationTask(true) raises mCurrentPage from 1 to 2, a reply with
                        // curPage 2 is appended, while a reply with curPage 1 replaces the list.
                        if (mGetMoreData && mCurrentPage == curPage) {
                            getMoreData = true;
                        }
                        setFileList(audioListInfo.getAudioEntryList(), audioListInfo.getTotalCounts(), getMoreData);
                    }
                } else {
                    // Every action code other than GET_RANDOM_LIST, the detail list and the
                    // bottom-bar song lists, ends here and plays the returned entries straight
                    // away.
                    if (audioListInfo != null && !audioListInfo.getAudioEntryList().isEmpty()) {
                        playbackFileList(audioListInfo.getAudioEntryList());
                    } else {
                        // An empty answer shows a toast for the song-list and playlist actions; an
                        // empty GET_DETAIL_LIST closes the dialog without any message.
                        if (result.getActionCode() == OperationTaskDefineValue.ActionCode.GET_MUSIC_LIST ||
                                result.getActionCode() == OperationTaskDefineValue.ActionCode.GET_RANDOM_SONG_LIST) {
                            CommonResource.toastMessage(mActivity, mActivity.getString(R.string.noAll), Toast.LENGTH_LONG);
                        }
                        else if (result.getActionCode() == OperationTaskDefineValue.ActionCode.GET_RANDOM_PLAYLIST_SONGS){
                            CommonResource.toastMessage(mActivity, mActivity.getString(R.string.no_playlist_available), Toast.LENGTH_LONG);
                        }
                        QBU_DialogMgr.getInstance().closeDialog();
                        return;
                    }
                }
            } else {
                // On failure the held list is shown again rather than cleared. For example, with
                // 20 held entries and mFileCount still 0, the total passed on is 20; with no held
                // entries the screen switches to the empty notice.
                if (mFileList != null && mFileList.size() > 0) {
                    int totalCount = mFileCount != 0 ? mFileCount : mFileList.size();
                    setFileList(mFileList, totalCount, false);
                } else {
                    setFileList(null, 0, false);
                }
            }
            QBU_DialogMgr.getInstance().closeDialog();
        }

        @Override
        public void onCancelled() {
            QBU_DialogMgr.getInstance().closeDialog();
        }
    };

    /**
     * Grid clicks from the tablet layout; the item id is used as the position in mFileList, and
     * the return value is always 0.
     */
    private QBU_FolderViewListener.OnItemClickListener singleEvent = new QBU_FolderViewListener.OnItemClickListener() {
        @Override
        public int onItemClick(int itemId, Object tag) {
            SpotlightFragment.this.onItemClick(itemId);
            return 0;
        }
    };

    /**
     * Gallery clicks from the phone layout, sent to the same position-based handler as the grid.
     */
    private AdapterView.OnItemClickListener slideSingleEvent = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            SpotlightFragment.this.onItemClick(position);
        }
    };

    /**
     * Only an empty or null folder choice is handled here: auto-download is switched off and any
     * playback parked by checkPermissionStatusBeforePlay is resumed. A non-empty choice does
     * nothing in this listener.
     */
    private QBW_ChooseFolderWithPermission.IChooseFolderCallback mChooseFolderCallback= new QBW_ChooseFolderWithPermission.IChooseFolderCallback() {
        @Override
        public void onChooseFolderResult(String rootUri, View.OnClickListener onClickListener) {
            if(rootUri == null || rootUri.isEmpty()){
                CommonResource.resetAutoDownload(mActivity);
                if (mPlayPermissionCallback != null) {
                    mPlayPermissionCallback.checkPermissionStatus(true);
                }
            }
        }
    };

    /**
     * Holds the playback callback while the download-folder permission is pending; it is resumed
     * from mChooseFolderCallback or from onActivityResult.
     */
    private PermissionCallback mPlayPermissionCallback = null;

    /**
     * Refresh always reloads from page 1. The view argument is never read, which is why
     * doOptionsItemSelected can pass null.
     */
    private View.OnClickListener enterRefreshEvent = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            doGetOperationTask(false);
        }
    };

    /**
     * Each portrait button and its landscape twin start the same request, with mPageSize entries
     * rather than the smaller random-list size. All four results go to playback, not into the
     * displayed list.
     */
    private View.OnClickListener spotlightButtonEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.randomSong:
                case R.id.randomSong_landscape:
                    doGetRandomSongListOperation(mPageSize);
                    break;
                case R.id.randomList:
                case R.id.randomList_landscape:
                    doGetRandomPlaylistSongsOperation(mPageSize);
                    break;
                case R.id.myFavorite:
                case R.id.myFavorite_landscape:
                    doGetMyFavoriteSongsOperation(mPageSize);
                    break;
                case R.id.recentlyAdded:
                case R.id.recentlyAdded_landscape:
                    doGetRecentlyAddedSongsOperation(mPageSize);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The server comes from the launching intent's "server" extra when present, otherwise from
        // the drawer activity. If neither applies, mServer stays null and is still passed to the
        // task info and the player manager.
        mActivity = getActivity();
        if (mActivity.getIntent().hasExtra("server")) {
            mServer = mActivity.getIntent().getParcelableExtra("server");
        } else if (mActivity instanceof MainNavigationDrawerActivity) {
            mServer = ((MainNavigationDrawerActivity) mActivity).getServer();
        }

        mTaskInitInfo = new OperationTaskInitInfo(mActivity, mServer);
        mPlayerManager = AudioPlayerManager.initialize(mActivity, mServer);
        setHasOptionsMenu(true);
    }

    //----------------------Required----------------------------
    @Override
    protected boolean init(ViewGroup frameRootView) {
        // Called with the freshly inflated content root each time a view is built, so mRootView
        // always points at the current view tree.
        mRootView = frameRootView;

        mImageLoader = CommonResource.getImageLoaderInstance(mActivity);
        // The first view starts the initial fetch. Later views, such as after an orientation
        // change, rebind the new widgets and redraw the cached mFileList and mFileCount without
        // any network request. initUI has to come first because setFileList and
        // updateFileListLayout use the views it looks up.
        if (!mInit) {
            init();
        } else {
            //for orientation changed
            initUI();
            setFileList(mFileList, mFileCount, false);
            refreshListAdapter();
        }
        return true;
    }

    @Override
    protected void deinit() {

    }
    //----------------------END Required----------------------------

    @Override
    public String getActionBarTitleString() {
        return mActivity.getString(R.string.str_home);
    }

    @Override
    public String getActionBarSubtitleString() {
        return "";
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_spotlight;
    }

    @Override
    public boolean processBackPressed() {
        // Returning false leaves back presses to the default handling.
        return false;
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
        // The gallery may not be looked up yet when the configuration changes, so it is fetched
        // from the root on demand.
        if (mSlideThumbnailGallery == null) {
            mSlideThumbnailGallery = (SlideThumbnailGallery) mRootView.findViewById(R.id.include_SlideThumbnail);
        }
        // Only the phone gallery is told to redraw here; the tablet grid's column count is changed
        // through changeGridViewNumColumns.
        if (mSlideThumbnailGallery.getVisibility() == View.VISIBLE) {
            if (mThumbListAdapter != null) {
                mThumbListAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected boolean hasFragmentOptionsMenu()
    {
        return true;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.home_spotlight_menu, menu);
        checkVersionForSearchInMenu(menu);
    }
    @Override
    protected void doPrepareOptionsMenu(Menu menu)
    {
        if (mActivity == null) {
            return;
        }
        // The bottom sheet is rebuilt on every menu preparation from whatever is visible at that
        // moment. Each visible item except the four excluded ids is copied into it and hidden in
        // the toolbar, so the toolbar keeps only the excluded items, including the "more" entry
        // that opens the sheet.
        ArrayList<QBU_BottomSheetDialogFragment.QBU_BottomSheetItem> BottomSheetItemList = new ArrayList<>();
        for (int i = 0; i< menu.size(); i++){
            MenuItem menuItem = menu.getItem(i);
            if(menuItem.isVisible()
                    && menuItem.getItemId() != R.id.media_route_menu_item
                    && menuItem.getItemId() != R.id.action_select_output_device
                    && menuItem.getItemId() != R.id.action_advance_text_search
                    && menuItem.getItemId() != R.id.action_custom_more) {
                BottomSheetItemList.add(new QBU_BottomSheetDialogFragment.QBU_BottomSheetItem(menuItem.getTitle().toString(), menuItem.getIcon(), menuItem));
                if (menuItem.getItemId() != R.id.action_custom_more){
                    menuItem.setVisible(false);
                }
            }
        }
        mBottomSheetDialogFragment = QBU_BottomSheetDialogFragment.newInstance(BottomSheetItemList, mBottomSheetOnItemClickListener, 0, CommonListGridFragment.BottomSheetDataHolder.class);
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item)
    {

        // Returns false for any id it does not handle, so the bottom-sheet listener and the
        // framework know to pass the item on to the activity.
        boolean result = true;
        switch (item.getItemId())
        {
            case R.id.action_refresh:
                enterRefreshEvent.onClick(null);
                break;
            case R.id.action_custom_more:
                // The sheet only exists after doPrepareOptionsMenu has run, and showing it needs a
                // fragment manager, so either being absent makes the tap do nothing.
                if(mBottomSheetDialogFragment != null && getFragmentManager() != null) {
                    mBottomSheetDialogFragment.show(getFragmentManager(), "");
                }
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the task most recently stored in mOperationTask is cancelled, since every request
        // overwrites that field.
        if (mOperationTask != null) {
            mOperationTask.cancel(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        CommonResource.downloadFolderPermissionUiOnConfigChange(mActivity, this, newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 102 is handled. An empty selected path turns auto-download off, and a
        // parked playback callback is resumed either way.
        if(requestCode == 102) {
            CommonResource.downloadFolderPermissionActivityResult(getContext(), getActivity(), new DownloadFolderPermissionListener() {
                @Override
                public void afterGetDownloadPermission(String selectPath) {
                    if(selectPath == null || selectPath.isEmpty()) {
                        CommonResource.resetAutoDownload(mActivity);
                    }
                    if (mPlayPermissionCallback != null) {
                        mPlayPermissionCallback.checkPermissionStatus(true);
                    }
                }
            }, requestCode, resultCode, data);
        }
    }

    /**
     * Public hook for recomputing the grid columns and the bottom-bar layout from the current
     * orientation; the column count is changed only when the grid is the visible view.
     */
    public void changeGridViewNumColumns() {
        if (mGridView.getVisibility() == View.VISIBLE) {
            mGridView.setColumnCount(CommonResource.getFolderViewColumns(mActivity, getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE));
        }
        initSpotlightBottomBar();
    }

    private void init() {
        // Setting the flag first means later calls to init(ViewGroup) take the redraw path instead
        // of fetching again.
        mInit = true;
        // only run once
        initUI();
        doGetOperationTask(false);
    }

    private void initUI() {
        mListViewLayout = (LinearLayout) mRootView.findViewById(R.id.MediaCenterListLayout);
        mNoticeTextViewLayout = (RelativeLayout) mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);
        mSpotlightBottomBarPortraitLayout = mRootView.findViewById(R.id.spotlight_bottom_bar_portrait);
        mSpotlightBottomBarLandscapeLayout = mRootView.findViewById(R.id.spotlight_bottom_bar_landscape);
        mBackgroundImageView = (ImageView) mRootView.findViewById(R.id.bg_blur_img);
        mGridView = (QBU_FolderView) mRootView.findViewById(R.id.MediaCenterGridView);
        mSlideThumbnailGallery = (SlideThumbnailGallery)mRootView.findViewById(R.id.include_SlideThumbnail);
        // Phones use the gallery and tablets use the grid; the rest of the class tests which one
        // is visible instead of asking about the device again.
        if (!QCL_AndroidDevice.isTablet(mActivity)) {
            mSlideThumbnailGallery.setVisibility(View.VISIBLE);
            mGridView.setVisibility(View.GONE);
        } else {
            mSlideThumbnailGallery.setVisibility(View.GONE);
            mGridView.setVisibility(View.VISIBLE);
            // Grid items are bound through GridExtraDataHolder. Each item's tag is the
            // QCL_AudioEntry that updateFileListLayout attached, which is why the image loader can
            // cast it back.
            mGridView.registerCustomViewType(0x01, 0, R.layout.spotlight_grid_file_item, GridExtraDataHolder.class);
            mGridView.setOnItemClickListener(singleEvent);
            mGridView.setOnImageLoadingListener(new QBU_FolderViewListener.OnImageLoadingListener() {
                @Override
                public void onImageLoadingRequest(int itemId, ImageView imageView, Object tag) {
                    QCL_AudioEntry audioFileItem = (QCL_AudioEntry) tag;
                    CommonResource.imageLoaderDisplayImage(mActivity, mImageLoader, audioFileItem, imageView, false, 4);
                }
            });
            mGridView.setColumnCount(CommonResource.getFolderViewColumns(mActivity, getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE));
            mListViewLayout.setBackgroundColor(getResources().getColor(R.color.grid_mode_background_color));
        }
        showSingleSelectMode();
        initSpotlightBottomBar();
    }

    /**
     * The visible bar follows the orientation, and any orientation other than portrait gets the
     * landscape bar. Listeners are attached to both bars on every call, so switching visibility
     * alone is enough after a rotation.
     */
    private void initSpotlightBottomBar() {
        Configuration _configuration = mActivity.getResources().getConfiguration();
        if (_configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mSpotlightBottomBarPortraitLayout.setVisibility(View.VISIBLE);
            mSpotlightBottomBarLandscapeLayout.setVisibility(View.GONE);
        } else {
            mSpotlightBottomBarPortraitLayout.setVisibility(View.GONE);
            mSpotlightBottomBarLandscapeLayout.setVisibility(View.VISIBLE);
        }
        mSpotlightBottomBarPortraitLayout.findViewById(R.id.randomSong).setOnClickListener(spotlightButtonEvent);
        mSpotlightBottomBarPortraitLayout.findViewById(R.id.randomList).setOnClickListener(spotlightButtonEvent);
        mSpotlightBottomBarPortraitLayout.findViewById(R.id.myFavorite).setOnClickListener(spotlightButtonEvent);
        mSpotlightBottomBarPortraitLayout.findViewById(R.id.recentlyAdded).setOnClickListener(spotlightButtonEvent);
        mSpotlightBottomBarLandscapeLayout.findViewById(R.id.randomSong_landscape).setOnClickListener(spotlightButtonEvent);
        mSpotlightBottomBarLandscapeLayout.findViewById(R.id.randomList_landscape).setOnClickListener(spotlightButtonEvent);
        mSpotlightBottomBarLandscapeLayout.findViewById(R.id.myFavorite_landscape).setOnClickListener(spotlightButtonEvent);
        mSpotlightBottomBarLandscapeLayout.findViewById(R.id.recentlyAdded_landscape).setOnClickListener(spotlightButtonEvent);
    }

    /**
     * Unlike the other request methods, this one does nothing while a previous task is still
     * running. Every call in this class passes false, so the page is reset to 1. A load-more call
     * would raise mCurrentPage, but the random-list request does not send a page, so the page only
     * matters for the curPage comparison in onCompleted.
     */
    private void doGetOperationTask(boolean getMoreData) {
        if (mOperationTask != null && mOperationTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }
        DebugLog.log("doGetOperationTask getMoreData = " + getMoreData);
        mGetMoreData = getMoreData;
        if (!mGetMoreData) {
            mCurrentPage = 1;

        } else {
            mCurrentPage++;
        }

        doGetRandomListOperation(DEFAULT_RANDOM_LIST_SIZE);
    }

    private void doGetRandomListOperation(int pageSize) {
        OperationTaskParam taskParam = new OperationTaskParam.Builder()
                .setPageSize(pageSize)
                .build();
        mOperationTask = new OperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
        mOperationTask.execute(OperationTaskDefineValue.ActionCode.GET_RANDOM_LIST);
    }

    private void doGetRandomSongListOperation(int pageSize) {
        OperationTaskParam taskParam = new OperationTaskParam.Builder()
                .setPageSize(pageSize)
                .build();
        mOperationTask = new OperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
        mOperationTask.execute(OperationTaskDefineValue.ActionCode.GET_RANDOM_SONG_LIST);
    }

    private void doGetRandomPlaylistSongsOperation(int pageSize) {
        OperationTaskParam taskParam = new OperationTaskParam.Builder()
                .setPageSize(pageSize)
                .build();
        mOperationTask = new OperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
        mOperationTask.execute(OperationTaskDefineValue.ActionCode.GET_RANDOM_PLAYLIST_SONGS);
    }

    private void doGetMyFavoriteSongsOperation(int pageSize) {
        // These list requests send mCurrentPage, which onItemClick and doGetOperationTask(false)
        // reset to 1.
        OperationTaskParam taskParam = new OperationTaskParam.Builder()
                .setListTypeMode(7)
                .setCurrentPage(mCurrentPage)
                .setPageSize(pageSize)
                .build();
        mOperationTask = new OperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
        mOperationTask.execute(OperationTaskDefineValue.ActionCode.GET_MUSIC_LIST);
    }

    private void doGetRecentlyAddedSongsOperation(int pageSize) {
        OperationTaskParam taskParam = new OperationTaskParam.Builder()
                .setListTypeMode(6)
                .setCurrentPage(mCurrentPage)
                .setPageSize(pageSize)
                .build();
        mOperationTask = new OperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
        mOperationTask.execute(OperationTaskDefineValue.ActionCode.GET_MUSIC_LIST);
    }

    private void doGetMusicDetailListOperation(int listTypeMode, int currentPage, int pageSize) {
        // With no item chosen yet the link id stays empty. onItemClick always sets
        // mSpecificDetailFileItem before calling this method.
        String linkId = "";
        if (mSpecificDetailFileItem != null) {
            linkId = mSpecificDetailFileItem.getLinkID();
        }

        OperationTaskParam taskParam = new OperationTaskParam.Builder()
                .setListTypeMode(listTypeMode)
                .setCurrentPage(currentPage)
                .setPageSize(pageSize)
                .setLinkID(linkId)
                .build();
        mOperationTask = new OperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
        mOperationTask.execute(OperationTaskDefineValue.ActionCode.GET_DETAIL_LIST);
    }

    private void onItemClick(final int position) {
        // The position is checked against both mFileList and the visible view's item count,
        // because the two can differ for a moment while the list is being replaced.
        if (position < 0 || mFileList == null || mFileList.size() < 1 || position >= mFileList.size()) {
            return;
        }

        if (mGridView.getVisibility() == View.VISIBLE) {
            if (mGridView.getAdapter() != null && position >= mGridView.getAdapter().getItemCount()) {
                return;
            }
        } else {
            if (mThumbListAdapter != null && position >= mThumbListAdapter.getCount()) {
                return;
            }
        }
        QCL_AudioEntry audioFileItem = mFileList.get(position);
        if (audioFileItem == null) {
            return;
        }
        // Resetting the page here also changes the page sent by the favorite and recently-added
        // requests, which read the same field.
        mCurrentPage = 1;
        mSpecificDetailFileItem = audioFileItem;
        // list type mode: 0 = all, 1 = artist, 2 = album
        int listTypeMode = 0;
        String fileType = audioFileItem.getFileType();
        if (fileType != null) {
            // The file type is compared without regard to case. For example, "Album" gives mode 2,
            // "artist" gives mode 1, and any other type or a null type keeps mode 0.
            if (fileType.equalsIgnoreCase("album")) {
                listTypeMode = 2;
            } else if (fileType.equalsIgnoreCase("artist")) {
                listTypeMode = 1;
            }
        }
        doGetMusicDetailListOperation(listTypeMode, mCurrentPage, mPageSize);
    }

    private void playbackFileList(ArrayList<QCL_AudioEntry> fileList) {
        // The now-playing list is built starting from index 0, and playback also starts at index
        // 0.
        final ArrayList<QCL_AudioEntry> finalNowPlayingSongList = CommonResource.getFileListToNowPlaying(fileList, 0);

        // Playback is deferred until the permission checks finish. The callback ignores its flag
        // and plays in every case; the checks only decide whether auto-download stays switched on.
        checkPermissionStatusBeforePlay(new PermissionCallback() {
            @Override
            public void checkPermissionStatus(boolean isPermissionOK) {
                mPlayerManager.playbackFileList(mActivity, finalNowPlayingSongList, 0, null, true);
            }
        });

        // The mini player is shown as soon as the list is non-empty, even while playback is still
        // waiting on a permission result.
        if (finalNowPlayingSongList != null && finalNowPlayingSongList.size() > 0) {
            mPlayerManager.setMiniPlayerVisibility(mActivity, View.VISIBLE);
        }
    }

    private void checkPermissionStatusBeforePlay(final PermissionCallback callback) {
        if (SystemConfig.AUTO_DOWNLOAD) {
            PermissionCallback checkPermissionCallback = new PermissionCallback() {
                @Override
                public void checkPermissionStatus(boolean isPermissionOK) {
                    // A denied storage permission turns auto-download off but still plays. When
                    // the permission is granted but the download folder is not yet usable, the
                    // callback is parked and this call stops until the folder chooser or
                    // onActivityResult resumes it.
                    if (!isPermissionOK) {
                        CommonResource.resetAutoDownload(mActivity);
                    } else if (!CommonResource.hasDownloadFolderPermission(SpotlightFragment.this, mActivity, mChooseFolderCallback)) {
                        mPlayPermissionCallback = callback;
                        return;
                    }
                    if (callback != null) {
                        callback.checkPermissionStatus(true);
                    }
                }
            };
            CommonResource.checkStoragePermission(mActivity, checkPermissionCallback);
        } else {
            // This path calls the callback without a null check, so callers must pass one;
            // playbackFileList always does.
            callback.checkPermissionStatus(true);
        }
    }

    private void showSingleSelectMode() {
        // Any exception while looking up or configuring the views is logged and swallowed, so a
        // failure here leaves the views as they were instead of crashing the screen.
        try {
            if (mGridView == null) {
                mGridView = (QBU_FolderView) mRootView.findViewById(R.id.MediaCenterGridView);
            }
            if (mSlideThumbnailGallery == null) {
                mSlideThumbnailGallery = (SlideThumbnailGallery) mRootView.findViewById(R.id.include_SlideThumbnail);
            }
            if (!QCL_AndroidDevice.isTablet(mActivity)) {
                mGridView.setVisibility(View.GONE);
                mSlideThumbnailGallery.setVisibility(View.VISIBLE);
            }
            else { // QCL_AndroidDevice.isTablet == true
                mGridView.setVisibility(View.VISIBLE);
                mSlideThumbnailGallery.setVisibility(View.GONE);
            }

            if (mGridView.getVisibility() == View.VISIBLE) {
                mGridView.setLongClickable(false);
            }

            if (mSlideThumbnailGallery.getVisibility() == View.VISIBLE) {
                mSlideThumbnailGallery.setLongClickable(false);
                mSlideThumbnailGallery.setOnItemClickListener(slideSingleEvent);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    private void checkVersionForSearchInMenu(Menu menu) {
        // The advanced text search item is only made visible here when the server API supports it;
        // otherwise it stays as the menu resource defines it.
        if(CommonResource.getMusicStationAPI().canAdvTextSearch()) {
            MenuItem item = menu.findItem(R.id.action_advance_text_search);
            if(item != null) {
                item.setVisible(true);
            }
        }
        // fall back to the plain search when the version is not supported
        if (CommonResource.checkAPPVersionSupport(getContext() , 12) != 1) {
            MenuItem item = menu.findItem(R.id.action_advance_search);
            MenuItem item2 = menu.findItem(R.id.action_search);
            if (item != null)
                item.setVisible(false);
            if (item2 != null)
                item2.setVisible(true);
        }
    }

    // if is load more data set getMoreData = true
    private void setFileList(ArrayList<QCL_AudioEntry> fileList, int totalCount, boolean getMoreData) {
        if (!isAdded()) {
            return;
        }
        // The total is stored even on paths that return early below the main-thread check, so the
        // redraw path in init(ViewGroup) can reuse it.
        mFileCount = totalCount;
        // When not appending, the field takes the caller's list object itself, so mFileList and
        // the task result's list are the same instance. The failure path in onCompleted passes
        // mFileList back in, which just reassigns it.
        if (getMoreData && mFileList != null) {
            mFileList.addAll(fileList);
        } else {
            mFileList = fileList;
        }

        // View work runs only on the main thread, and from any other thread only the stored fields
        // change. The list-or-notice choice follows the incoming page, not the merged list.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            mActivity.invalidateOptionsMenu();
            mGridView.setLongClickable(false);
            if (fileList != null && fileList.size() > 0) {
                initListView();
            } else {
                initNoFileNoticeView();
            }
        }
        updateFileListLayout();
    }

    private void updateFileListLayout() {
        if (!isAdded()) {
            return;
        }
        // This repeats the main-thread check because setFileList calls it from any thread. A null
        // list leaves the current views untouched.
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            if (mFileList == null) {
                return;
            }

            if (mGridView.getVisibility() == View.VISIBLE) { // QCL_AndroidDevice.isTablet == true
                // The tablet grid is rebuilt in full on every update, so an appended page redraws
                // every item and not only the new ones. A null title becomes an empty label here,
                // while the item keeps the entry itself for binding.
                mGridView.dropItemList();
                for (int i = 0; i < mFileList.size(); i++) {
                    QCL_AudioEntry fileItem = mFileList.get(i);
                    String strTitle = fileItem.getTitle();
                    if (strTitle == null) {
                        strTitle = "";
                    }
                    mGridView.addItem(1, strTitle, false, false, fileItem, false);
                }
                mGridView.notifyDataSetChanged();
            }

            if (mSlideThumbnailGallery.getVisibility() == View.VISIBLE) { // QCL_AndroidDevice.isTablet == false
                // The gallery adapter is created once and then only given new data, so the adapter
                // keeps its selected position across updates.
                if (mThumbListAdapter == null) {
                    mThumbListAdapter = new SpotlightThumbnailListAdapter(mActivity, mFileList, null, mBackgroundImageView);
                    mSlideThumbnailGallery.setAdapter(mActivity, mThumbListAdapter);
                    mSlideThumbnailGallery.setTextViewSlaveItemVisibility(View.VISIBLE);
                } else {
                    mThumbListAdapter.setMainLayoutBgImageView(mBackgroundImageView);
                    mThumbListAdapter.setArrayListData(mFileList);
                }
                // The header above the gallery shows the selected entry, and a selection outside
                // the current list, for example after the list shrinks, leaves the header as it
                // was.
                int selectedPosition = mThumbListAdapter.getItemSelectedPostion();
                if (mFileList != null && selectedPosition >= 0 && selectedPosition < mFileList.size()) {
                    QCL_AudioEntry fileItem = mFileList.get(selectedPosition);
                    if (fileItem != null) {
                        mSlideThumbnailGallery.setMainItemName(fileItem.getTitle());
                        mSlideThumbnailGallery.setSlaveItemName(fileItem);
                    }
                }

            }
        }
    }

    /**
     * After a rotation the gallery widget is new, so the existing adapter, with its data and
     * selection, is attached to it again.
     */
    private void refreshListAdapter() {
        if (mGridView == null) {
            mGridView = (QBU_FolderView) mRootView.findViewById(R.id.MediaCenterGridView);
        }
        if (mSlideThumbnailGallery == null) {
            mSlideThumbnailGallery = (SlideThumbnailGallery) mRootView.findViewById(R.id.include_SlideThumbnail);
        }

        if (mSlideThumbnailGallery.getVisibility() == View.VISIBLE) { // QCL_AndroidDevice.isTablet == false
            mSlideThumbnailGallery.setAdapter(mActivity, mThumbListAdapter);
        }
    }

    protected void initListView() {
        if (!isAdded()) {
            return;
        }
        if (mListViewLayout != null) {
            mListViewLayout.setVisibility(View.VISIBLE);
        }
        if (mNoticeTextViewLayout != null) {
            // INVISIBLE rather than GONE keeps the notice's layout space while hiding it.
            mNoticeTextViewLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void initNoFileNoticeView() {
        if (!isAdded()) {
            return;
        }
        // The layouts are looked up again so the notice works even if this runs before initUI has
        // bound them.
        mListViewLayout = (LinearLayout) mRootView.findViewById(R.id.MediaCenterListLayout);
        mNoticeTextViewLayout = (RelativeLayout) mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);
        TextView textViewObject = (TextView) mRootView.findViewById(R.id.NoSuchTypeofFileTextView);
        textViewObject.setText(R.string.no_files_in_this_folder);
        if (mListViewLayout != null) {
            mListViewLayout.setVisibility(View.INVISIBLE);
        }
        if (mNoticeTextViewLayout != null) {
            mNoticeTextViewLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds one tablet grid cell to a QCL_AudioEntry handed over as the item's extra data;
     * anything that is not an entry leaves the cell unchanged.
     */
    public static class GridExtraDataHolder extends QBU_FolderView.FileHolder
    {
        private TextView mTitle;

        public GridExtraDataHolder(View itemView)
        {
            super(itemView);

            mTitle = (TextView) itemView.findViewById(R.id.ItemTitle);
        }

        @Override
        public void extraDataBind(Object extraData)
        {
            if (extraData instanceof QCL_AudioEntry) {
                QCL_AudioEntry item = (QCL_AudioEntry) extraData;
                // An empty title falls back to the entry's name, and the result is then passed
                // through StringUtil.cvtEmptyString in case it is still empty.
                String audioTitle = item.getTitle().equals("") ? item.getName() : item.getTitle();
                audioTitle = StringUtil.cvtEmptyString(itemView.getContext(), audioTitle);
                if (mTitle != null) {
                    mTitle.setText(audioTitle);
                }

                // Extra padding goes on the parent of the inherited mItemGraph view for every cell
                // on a tablet, or for artist entries. Artist matching here is case-sensitive,
                // unlike onItemClick.
                if (QCL_AndroidDevice.isTablet(itemView.getContext())
                        || item.getFileType().equals("artist")) {
                    int spaceValue = (int) itemView.getContext().getResources().getDimension(R.dimen.qbu_recycle_view_layout_space);
                    View parent = (View) mItemGraph.getParent();
                    parent.setPadding(spaceValue, spaceValue, spaceValue, spaceValue);
                }
            }
        }
    }

    /**
     * Satisfies SpotlightGridViewAdapter.OnFileInfoClickListener; file-info clicks reported
     * through it are ignored.
     */
    @Override
    public void onFileInfoClick(View v, boolean isChecked, int position, QCL_AudioEntry file, Drawable selector, QCL_Server server, QCL_Session session) {

    }
}
