package com.zendavel.qmusic.commonbase;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import androidx.appcompat.view.ActionMode;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.PermissionCallback;
import com.zendavel.qmusic.downloadfoldermanager.DownloadFolderPermissionListener;
import com.zendavel.qmusic.folders.FolderInfo;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;
import com.zendavel.qmusic.transferstatus.DownloadStatusManager;
import com.zendavel.qmusic.transferstatus.DownloadTask;
import com.zendavel.qmusic.transferstatus.TaskResult;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.activity.fragment.bottomsheet.QBU_BottomSheetDialogFragment;
import com.lanmetro.base.ui.activity.fragment.bottomsheet.QBU_BottomSheetViewHolder;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderView;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public abstract class CommonListGridFragment extends QBU_BaseFragment {
    /**
     * Static, so the list or grid choice is shared by every fragment of this type. Only 0 and 1
     * are used: the view action toggles between them, icon choice tests for 1, and custom order is
     * offered only when this is not 0.
     */
    protected static int mDisplayMode = 0;
    private ImageLoader mImageLoader;

    protected QBU_FolderView mFileListGridView = null;
    private boolean mInit = false;
    protected QCL_Server mServer = null;
    protected AudioPlayerManager mPlayerManager = null;
    protected OperationAsyncTask mOperationTask = null;
    protected OperationTaskInitInfo mTaskInitInfo = null;
    protected ActionMode mActionMode = null;
    private LinkedList<String> mLinkedCurrentFolderPath = new LinkedList<>();
    private LinkedList<FolderInfo> mLinkedCurrentFolderInfoList = new LinkedList<>();

    protected Activity mActivity = null;
    protected View mRootView = null;
    protected int mDetailSelectedFileItemPosition = 0;
    protected QCL_AudioEntry mDetailSelectedFileItem = null;
    protected ArrayList<QCL_AudioEntry> mFileList = null;
    protected CommonDefineValue.FragmentCase mFragmentPageCase = CommonDefineValue.FragmentCase.NONE;
    protected QtsMusicStationDefineValue.MusicSortingType mSortType = QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
    protected QtsMusicStationDefineValue.SortingDirection mSortDirection = QtsMusicStationDefineValue.SortingDirection.ASC;
    protected int mFileCount = 0;
    protected ArrayList<QCL_AudioEntry> mDownloadFileList = new ArrayList<>();
    private Map<String, Integer> mAdvTextSearchResultUiMap = new HashMap<>();
    private int mAskDownloadPermissionAction = -1;
    private PermissionCallback mPlayPermissionCallback = null;
    protected String mAdvancedTextSearchKeyword = "";
    protected class SortSetting {
        public QtsMusicStationDefineValue.MusicSortingType type = QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
        public QtsMusicStationDefineValue.SortingDirection direction = QtsMusicStationDefineValue.SortingDirection.ASC;

        public SortSetting() {}
    }

    public static class BottomSheetDataHolder extends QBU_BottomSheetViewHolder {

        public BottomSheetDataHolder(View itemView) {
            super(itemView);
        }

        @Override
        public BottomSheetDataHolder createNewHolder(View rootView) {
            return new BottomSheetDataHolder(rootView);
        }

        @Override
        public void extraDataBind(Object data) {
            super.extraDataBind(data);

            // Rows in this sheet never show the action icon.
            getActionIconImageView().setVisibility(View.GONE);

            // Only the advanced search entry gets a separator line, with a 5dp top margin.
            if(((MenuItem)data).getItemId() == R.id.action_advance_search)
            {
                getSeparateLineTextView().setVisibility(View.VISIBLE);
                CommonResource.setMargins(getSeparateLineTextView(),-1, CommonResource.convertDpToPx(5,itemView.getContext()),-1,-1);
            }else {
                getSeparateLineTextView().setVisibility(View.GONE);
            }
        }
    }
    /**
     * Also called with a null view from onStart and the refresh menu item, so it must not use the
     * view.
     */
    protected View.OnClickListener enterRefreshEvent = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mGetMoreEncounterError = false;
            doGetOperationTask(false);
            setAdapterViewSelection(-1, -1);
        }
    };



    protected View.OnClickListener onDetailClickListener  = new View.OnClickListener()
    {

        @Override
        public void onClick(View v) {
            // The tag must be an Integer action code, or the cast throws.
            int event = (int) v.getTag();

            // Defaults to allowed. Only playlist detail pages check permission, and only removing
            // songs (case 13) uses the result.
            boolean isResponse = true;
            if(mFragmentPageCase == CommonDefineValue.FragmentCase.PLAYLIST_SPECIFIC_DETAIL ||  mFragmentPageCase == CommonDefineValue.FragmentCase.SMART_PLAYLIST_SPECIFIC_DETAIL) {
                isResponse = getPlaylistDetailItemOperationPermission();
            }
            // Single-item actions get the selected entry wrapped in a one-element list.
            ArrayList<QCL_AudioEntry> audioFiles = new ArrayList<>();
            audioFiles.add(mDetailSelectedFileItem);
            switch(event)
            {
                case 0:
                    if(mFragmentPageCase == CommonDefineValue.FragmentCase.NOW_PLAYING){
                        mPlayerManager.playbackFileFromNowPlayingList(mDetailSelectedFileItem, null);
                    }else{
                        ArrayList<QCL_AudioEntry> fileList;
                        // Home songs builds a limited now-playing list. Either list is built from
                        // the selected position, and playback starts at index 0 of it.
                        if(mFragmentPageCase == CommonDefineValue.FragmentCase.HOME_SONGS)
                            fileList = CommonResource.getLimitFileListToNowPlaying(mFileList,mDetailSelectedFileItemPosition);
                        else
                            fileList = CommonResource.getFileListToNowPlaying(mFileList,mDetailSelectedFileItemPosition);
                        doPlayingNow(fileList,0);
                    }
                    break;
                case 1:
                    doAddToNowPlayingList(audioFiles);
                    break;
                case 4:
                    doSaveToPlaylist(audioFiles);
                    break;
                case 3:
                    doDownload(audioFiles);
                    break;
                case 8:
                    showDeleteFileDialog(mDetailSelectedFileItem);
                    break;
                case 9:
                    doDeleteOperation(audioFiles);
                    break;
                case 10:
                    doMoveToPublicAreaOperation(audioFiles);
                    break;
                case 11:
                    doMoveToPrivateCollectionOperation(audioFiles);
                    break;
                case 12:
                    doRecoveryFileOperation(audioFiles);
                    break;
                case 13:
                {
                    if(isResponse){
                        doRemovePlaylistSongsOperation(audioFiles);
                    }else{
                        String warning_title = mActivity.getResources().getString(R.string.warning);
                        String message = mActivity.getResources().getString(R.string.you_do_not_have_permission_to_perform_this_action);
                        QBU_DialogManagerV2.showAlertDialog3(mActivity,
                                warning_title,
                                message,
                                android.R.drawable.ic_dialog_alert,
                                true,
                                null,
                                null,
                                null,
                                true,
                                false);
                    }
                }
                    break;

            }
        }
    };

    protected QBU_BottomSheetDialogFragment mBottomSheetDialogFragment;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        // A "server" extra on the intent takes priority over the drawer activity's server.
        if(mActivity.getIntent().hasExtra("server")){
            mServer = mActivity.getIntent().getParcelableExtra("server");
        }else if(mActivity instanceof MainNavigationDrawerActivity){
            mServer = ((MainNavigationDrawerActivity) mActivity).getServer();
        }

        mTaskInitInfo = new OperationTaskInitInfo(mActivity, mServer);
        mPlayerManager = AudioPlayerManager.initialize(mActivity, mServer);

        // The path stack always keeps a root entry of "". processBackPressed pops only while more
        // than one entry remains, so the root is never removed.
        if(mLinkedCurrentFolderPath.size() == 0)
            mLinkedCurrentFolderPath.add("");
        if(mActivity!=null)
        mImageLoader = CommonResource.getImageLoaderInstance(mActivity);

        // Reads mFragmentPageCase, so a subclass must set the page case before onCreate runs or
        // the NONE sort settings are used.
        SortSetting settings = getSortSettingByPage(mFragmentPageCase);
        mSortDirection = settings.direction;
        mSortType = settings.type;
        DebugLog.log("onCreate mSortType: " + mSortType);
        DebugLog.log("onCreate mSortDirection: " + mSortDirection);
    }


    @Override
    public void onResume(){
        super.onResume();
        updateHolderHighlight();
        refreshSpecificDetailUI();
    }

    private void updateHolderHighlight(){
        // The highlight keyword is set on the holder classes, so it is shared. Other pages clear
        // it so an earlier search keyword is not highlighted here.
        if (mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_MORE_SONGS ||
                mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_MORE_ALBUM ||
                mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_MORE_ARTIST) {


            FileExtraDataHolder.setHighlight(mAdvancedTextSearchKeyword);
            GridFileExtraDataHolder.setHighlight(mAdvancedTextSearchKeyword);
        } else {
            FileExtraDataHolder.setHighlight("");
            GridFileExtraDataHolder.setHighlight("");
        }

    }
    @Override
    public void onStart()
    {
        super.onStart();
        // Reloads on start only when this page's refresh flag is set.
        if(CommonResource.getPageRefreshFlag(mFragmentPageCase, true))
            enterRefreshEvent.onClick(null);
    }


    @Override
    protected boolean init(ViewGroup rootView)
    {
        if(rootView == null)
            return false;

        mRootView = rootView;
        // hide path view
        View pathView = rootView.findViewById(R.id.view_Path);
        if (pathView != null) {
            pathView.setVisibility(View.GONE);
        }
        // The first call does full setup. Later calls, such as after the view is recreated,
        // rebuild the UI from the held mFileList and mFileCount.
        if(!mInit)
            init();
        else
        {
            initUI();
            setFileList(mFileList, mFileCount, false);
            initListener();
        }

        initSelectedMap(false);

        // Registered on every init and removed in deinit, so the callback is active only while the
        // view exists.
        initDownloadStatusCallback();

        return true;
    }



    @Override
    protected void deinit(){
        // Stops pending work and closes selection mode so no callbacks reach a torn-down view.
        if(mOperationTask != null)
        {
            mOperationTask.cancel(true);
        }
        if(mActionMode != null)
        {
            mActionMode.finish();
        }
        DownloadStatusManager.getInstance().removeCallback(mDownloadStatusCallback);

    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig)
    {
        // Column count follows the new orientation.
        if(mFileListGridView != null)
            mFileListGridView.setColumnCount(CommonResource.getFolderViewColumns(mActivity, (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)));

        initSpecificDetailHeaderUI();
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu)
    {
        if(mActivity == null) {
            return;
        }
        // Assumes the host is MainNavigationDrawerActivity; any other host throws here.
        if(((MainNavigationDrawerActivity) mActivity).isDrawersOpen())
        {
            ((MainNavigationDrawerActivity) mActivity).hideAllMenuItems(menu);
        }
        else if(mActionMode == null)
        {
            // In drag sort mode, the toolbar shows no actions.
            if(mFileListGridView != null && mFileListGridView.isInDragSortMode())
            {
                ((MainNavigationDrawerActivity) mActivity).hideAllMenuItems(menu);
                return;
            }
            boolean bFileExist = (mFileList != null && mFileCount > 0);
            ArrayList<QBU_BottomSheetDialogFragment.QBU_BottomSheetItem> mlist = new ArrayList<>();

            for(int index = 0; index < menu.size(); index++)
            {
                MenuItem item = menu.getItem(index);
                switch (item.getItemId()){
                    case R.id.action_download:
                    case R.id.action_play_now:
                    case R.id.action_add_to_now_playing_playlist:
                    case R.id.action_edit:
                        item.setVisible(bFileExist);
                        break;
                    case R.id.action_custom_order:
                        boolean showDragableIcon = false;
                        if(mFileListGridView!=null)
                            showDragableIcon = mFileListGridView.isInDragSortMode();
                        // Custom order needs at least two songs, no drag already in progress, a
                        // display mode other than 0, and is never offered on smart playlists.
                        item.setVisible(mFileCount > 1 && !showDragableIcon && mDisplayMode!=0 && mFragmentPageCase != CommonDefineValue.FragmentCase.SMART_PLAYLIST_SPECIFIC_DETAIL);
                        break;
                    case R.id.action_sorting:
                        item.setVisible(mFileCount > 1);
                        break;
                    case R.id.action_view:
                        if(mFragmentPageCase == CommonDefineValue.FragmentCase.HOME_ALBUM_SPECIFIC_DETAIL) {
                            item.setVisible(false);
                        } else {
                            item.setVisible(bFileExist);
                            item.setIcon(mDisplayMode == 1 ? R.drawable.qbu_ic_actionbar_view_module : R.drawable.qbu_ic_actionbar_view_list);
                        }
                        break;
                }

                // Cast, output device, text search and the more entry stay in the toolbar. Every
                // other visible item is moved into the bottom sheet and hidden from the toolbar.
                if(!item.isVisible() || item.getItemId() == R.id.media_route_menu_item || item.getItemId() == R.id.action_select_output_device || item.getItemId()==R.id.action_advance_text_search || item.getItemId() == R.id.action_custom_more)
                    continue;
                mlist.add(new QBU_BottomSheetDialogFragment.QBU_BottomSheetItem(item.getTitle().toString(),item.getIcon(),item));
                if(item.getItemId()!=R.id.action_custom_more)
                    item.setVisible(false);
            }
            // Rebuilt on every menu preparation so the sheet matches the visibility just computed.
            mBottomSheetDialogFragment = QBU_BottomSheetDialogFragment.newInstance(mlist, mBottomSheetOnItemClickListener,0,BottomSheetDataHolder.class);

        }
    }


    @Override
    protected boolean doOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()){
            case R.id.action_play_now:
                doPlayingNow(CommonResource.getFileListToNowPlaying(mFileList,0),0);
                break;
            case R.id.action_download:
                doDownload(mFileList);
                break;
            case R.id.action_add_to_now_playing_playlist:
                ArrayList<QCL_AudioEntry> files = new ArrayList<>();
                doAddToNowPlayingList(CommonResource.getFileListToNowPlaying(mFileList,0));
                break;
            case R.id.action_custom_more:
                // The sheet exists only after doPrepareOptionsMenu has built it outside selection
                // mode and with drawers closed.
                if(mBottomSheetDialogFragment!=null && getFragmentManager()!=null)
                    mBottomSheetDialogFragment.show(getFragmentManager(), "");
                break;
            case R.id.action_sorting:
                showMusicSortingOptionMenu();
                break;
            case R.id.action_view:
                // Toggles 0 and 1: 0 becomes 1 and 1 becomes 0.
                viewTypeChanged((mDisplayMode+1)%2);
                break;
            case R.id.action_edit:
                if(mActionMode != null)
                    break;
                // Position -1 enters selection mode without picking an item.
                pickModeEvent.onItemLongClick(-1,null);
                break;
            case R.id.action_refresh:
                enterRefreshEvent.onClick(null);
                break;
            case R.id.action_custom_order:
                enableDragDragMode(!mFileListGridView.isInDragSortMode());
                break;
            default:
                return false;
        }
        return true;
    }

    protected DialogInterface.OnKeyListener mOnLoadingDialogKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Back on the loading dialog follows the same path as the fragment's back handling,
            // and the key is consumed.
            if(keyCode == KeyEvent.KEYCODE_BACK)
            {
                processBackPressed();
                return true;
            }
            else
                return false;
        }
    };

    protected DownloadStatusManager.Callback mDownloadStatusCallback = new DownloadStatusManager.Callback() {
        @Override
        public void onDownloadStatusUpdated(DownloadTask task, TaskResult result, QCL_AudioEntry entry) {
            try {
                int position = -1;
                if(mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_RESULT)
                {
                    // In search results, positions come from the link ID map and not from
                    // mFileList. An unmapped ID yields null, which throws when unboxed and is
                    // swallowed by the catch, so nothing is refreshed.
                    position = mAdvTextSearchResultUiMap.get(entry.getLinkID());
                }
                else if(mFileList != null)
                {
                    for(int index = 0; index < mFileList.size(); index++)
                    {
                        // Only the first entry with a matching link ID is updated and refreshed.
                        if(mFileList.get(index).getLinkID().equals(entry.getLinkID()))
                        {
                            mFileList.get(index).setTransferStatus(entry.getTransferStatus());
                            position = index;
                            break;
                        }
                    }
                }
                if(position != -1)
                {
                    // refresh the item at this position
                    Message msg = new Message();
                    msg.what = 3;
                    msg.arg1 = position;
                    mHandler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAllDownloadStatusUpdated() {
            if(mFileList != null)
            {
                if(mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_RESULT)
                    HeaderFileDataHolder.updateDownloadPath(mActivity);
                else
                    FileExtraDataHolder.updateDownloadPath(mActivity);
                // Changing the download path makes every stored transfer status stale, so all are
                // cleared to 0 before the full list is redrawn.
                for(QCL_AudioEntry entry : mFileList)
                    entry.setTransferStatus(0);
                // refresh the whole list
                mHandler.sendEmptyMessage(4);
            }
        }
    };


    /**
     * Fast scroll is hidden while dragging and restored afterwards. Action bar icons are updated
     * to match the mode.
     */
    public void enableDragDragMode(boolean enable){
        if(mFileListGridView!=null) {
            mFileListGridView.setInDragSortMode(enable);
            mFileListGridView.setHideFastScroll(enable);
        }
        updateActionbarIcon();
    }

    /**
     * Back is consumed in priority order: close selection mode, then leave drag sort, then go up
     * one folder. The running task is cancelled before the folder pops so it cannot deliver
     * results for the folder being left. Returns false at the root so the activity handles back.
     */
    @Override
    public boolean processBackPressed()
    {
        if(mActionMode != null)
        {
            mActionMode.finish();
            return true;
        }

        if(mFileListGridView != null && mFileListGridView.isInDragSortMode()){
            enableDragDragMode(false);
            return true;
        }
        if(mOperationTask != null)
        {
            mOperationTask.cancel(true);
            mOperationTask = null;
        }
        if(mLinkedCurrentFolderPath.size() > 1)
        {
            mLinkedCurrentFolderPath.removeLast();
            // Folder info can be one entry shorter than the path stack, so it is trimmed only when
            // it would outlive its path.
            if(mLinkedCurrentFolderInfoList.size() > mLinkedCurrentFolderPath.size())
                mLinkedCurrentFolderInfoList.removeLast();

            setFolderListResumeInfo();
            return true;
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 102)
            CommonResource.downloadFolderPermissionActivityResult(getContext(), this.getActivity(), new DownloadFolderPermissionListener() {
                @Override
                public void afterGetDownloadPermission(String requestCodePath) {
                    // Action 0 means the permission was asked for playback. An empty or missing
                    // path turns auto download off, and the play callback is still told to
                    // continue. Any other action retries the download of mDownloadFileList, but
                    // only when a path was granted.
                    if(mAskDownloadPermissionAction == 0){
                        if(requestCodePath==null || requestCodePath.isEmpty())
                           CommonResource.resetAutoDownload(mActivity);
                        if(mPlayPermissionCallback!=null)
                            mPlayPermissionCallback.checkPermissionStatus(true);
                    }else if(requestCodePath!=null && !requestCodePath.isEmpty()) {
                        doDownload(mDownloadFileList);
                    }
                    // Reset so a later result is not treated as the same request.
                    mAskDownloadPermissionAction = -1;
                }
            },requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        CommonResource.downloadFolderPermissionUiOnConfigChange(mActivity,this,newConfig);
    }

}
