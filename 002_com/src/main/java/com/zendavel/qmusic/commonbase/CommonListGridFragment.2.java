package com.zendavel.qmusic.commonbase;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.PermissionCallback;
import com.zendavel.qmusic.folders.FolderInfo;
import com.zendavel.qmusic.folders.FoldersUtil;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderView;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderViewListener;
import com.lanmetro.base.ui.widget.recycleview.gridlsitview.QBU_HeaderGridListViewV2;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_AudioListInfo;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Base for list and grid pages. It holds the paging state, the sort state, and a folder navigation
 * stack for the FOLDER case. It also turns item clicks into playback or navigation and applies
 * operation task results to the list.
 */
public abstract class CommonListGridFragment extends QBU_BaseFragment{

    protected QBU_FolderView mFileListGridView = null;
    private boolean mGetMoreEncounterError = false;
    protected boolean mGetMoreData = false;

    protected QCL_Server mServer = null;
    protected AudioPlayerManager mPlayerManager = null;
    protected OperationTaskCallback mFragmentOperationTaskCallback = null;
    protected QCL_AudioEntry mSpecificDetailFileItem = null;
    protected ActionMode mActionMode = null;
    protected int mCurrentPage = 1;
    protected int mPageSize = 250;

    private ActionMode.Callback mFragmentActionModeCallback = null;
    private LinkedList<String> mLinkedCurrentFolderPath = new LinkedList<>();
    private LinkedList<FolderInfo> mLinkedCurrentFolderInfoList = new LinkedList<>();

    protected Activity mActivity = null;
    protected FragmentCallback mFragmentCallback = null;
    protected ArrayList<QCL_AudioEntry> mFileList = null;
    protected CommonDefineValue.FragmentCase mFragmentPageCase = CommonDefineValue.FragmentCase.NONE;
    protected QtsMusicStationDefineValue.MusicSortingType mSortType = QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
    protected QtsMusicStationDefineValue.SortingDirection mSortDirection = QtsMusicStationDefineValue.SortingDirection.ASC;
    protected int mFileCount = 0;
    private int mAdvTextSearchSongCount = 0;
    private int mAdvTextSearchAlbumCount = 0;
    private int mAdvTextSearchArtistCount = 0;
    protected String mAdvancedTextSearchKeyword = "";
    protected boolean mAfterDragDrop = false;
    private QBU_FolderViewListener.OnItemClickListener singleEvent = new QBU_FolderViewListener.OnItemClickListener() {
        @Override
        public int onItemClick(int listPosition, Object object) {
            // The position must be valid for both the adapter and mFileList, since the two can
            // differ in size. An out-of-range click does nothing and still returns 0.
            if (listPosition >= 0 && mFileListGridView.getAdapter() != null && listPosition < mFileListGridView.getAdapter().getItemCount() &&
                    mFileList != null && mFileList.size() >= 1 && listPosition < mFileList.size()) {
                final QCL_AudioEntry fileItem = mFileList.get(listPosition);
                if (fileItem == null)
                    return 0;
                // Drag mode is turned off before any playback or navigation starts.
                enableDragDragMode(false);
                ArrayList<QCL_AudioEntry> nowPlayingList = null;
                boolean showMiniPlayer = false;
                switch (mFragmentPageCase){
                    case FOLDER:
                        if(!fileItem.getFileType().equals("folder")){
                            nowPlayingList = CommonResource.getFileListToNowPlaying(mFileList, mFileList.size(), listPosition, true);
                            final ArrayList<QCL_AudioEntry> finalFolderNowPlayingList = nowPlayingList;
                            showMiniPlayer = true;
                            checkPermissionStatusBeforePlay(new PermissionCallback() {
                                @Override
                                public void checkPermissionStatus(boolean isGranted) {
                                    // Start playback at the clicked entry when the playable list differs from the folder list
                                    if(finalFolderNowPlayingList != null && mFileList != null && finalFolderNowPlayingList.size() != mFileList.size() && (listPosition < mFileList.size())) {
                                        QCL_AudioEntry entry = mFileList.get(listPosition);
                                        // If no link ID matches, playback falls back to the first
                                        // entry of the built list.
                                        int position = 0;
                                        for (int i = 0; i < finalFolderNowPlayingList.size(); i++) {
                                            if (entry.getLinkID().equals(finalFolderNowPlayingList.get(i).getLinkID())) {
                                                mPlayerManager.playbackFileList(mActivity, finalFolderNowPlayingList, i, null, true);
                                                return;
                                            }
                                        }
                                        mPlayerManager.playbackFileList(mActivity, finalFolderNowPlayingList, position, null, true);
                                    }
                                    else{
                                        mPlayerManager.playbackFileList(mActivity, finalFolderNowPlayingList, 0, null, true);
                                    }
                                }
                            });
                        }
                        else{
                            FolderInfo folderInfo;
                            // The snapshot list may run one level ahead of the path list. When it
                            // does, the stale last snapshot is dropped before pushing, so both
                            // lists grow together, one entry per level.
                            if(mLinkedCurrentFolderInfoList.size() > mLinkedCurrentFolderPath.size())
                                mLinkedCurrentFolderInfoList.removeLast();
                            // The snapshot keeps the page, sort, scroll position, list and total
                            // of the folder being left, so that level can be restored.
                            folderInfo = new FolderInfo();
                            if(mLinkedCurrentFolderPath.size() > 0)
                                folderInfo.setCurrentFolderName(mLinkedCurrentFolderPath.getLast());
                            folderInfo.setCurrentFolderItem(new QCL_AudioEntry(FoldersUtil.getCurrentFolderItem()));
                            folderInfo.setCurrentPage(mCurrentPage);
                            folderInfo.setPageSize(mPageSize);
                            folderInfo.setFileList(mFileList);
                            folderInfo.setResumePosition(mFileListGridView.getFirstVisibleItemPosition());
                            folderInfo.setSortType(mSortType);
                            folderInfo.setSortDirection(mSortDirection);
                            folderInfo.setTotalSize(mFileCount);
                            mLinkedCurrentFolderInfoList.add(folderInfo);

                            // The new folder starts at page one with no load-more pending.
                            mCurrentPage = 1;
                            mGetMoreData = false;
                            mLinkedCurrentFolderPath.add("/" + fileItem.getName());
                            FoldersUtil.setCurrentFolderPath(mLinkedCurrentFolderPath);
                            FoldersUtil.setCurrentFolderItem(new QCL_AudioEntry(fileItem));
                            mSpecificDetailFileItem = fileItem;
                            // These link IDs belong to the entries that addDefaultFolders creates
                            // at the root. They load through doGetOperationTask instead of the
                            // detail list request.
                            if(fileItem.getLinkID().equals("link_qsync") || fileItem.getLinkID().equals("link_private_collection")) {
                                doGetOperationTask(false);
                            }
                            else
                                doGetMusicDetailListOperation(mSpecificDetailFileItem, 5, mCurrentPage, mPageSize, mSortType, mSortDirection);
                        }
                        break;
                    case HOME_ALBUM:
                    case HOME_ARTIST:
                    case HOME_GENRE:
                    case PLAYLIST:
                    case SMART_PLAYLIST:
                    case HOME_ARTIST_SPECIFIC_ALBUM:
                    case ADVANCED_TEXT_SEARCH_MORE_ALBUM:
                    case ADVANCED_TEXT_SEARCH_MORE_ARTIST:
                        mFragmentCallback.onFileItemClicked(fileItem, mFragmentPageCase, mAdvancedTextSearchKeyword);
                        break;
                    case HOME_ALBUM_SPECIFIC_DETAIL:
                    case HOME_ARTIST_SPECIFIC_DETAIL:
                    case HOME_GENRE_SPECIFIC_DETAIL:
                    case PLAYLIST_SPECIFIC_DETAIL:
                    case SMART_PLAYLIST_SPECIFIC_DETAIL:
                    case PRIVATE_COLLECTION:
                    case QSYNC:
                    case MY_FAVORITE:
                    case ADVANCED_SEARCH_RESULT:
                    case RECENTLY_ADDED:
                    case FREQUENTELY_PLAY:
                    case SEARCH: {
                        nowPlayingList = CommonResource.getFileListToNowPlaying(mFileList, listPosition);
                        final ArrayList<QCL_AudioEntry> finalNowPlayingList = nowPlayingList;
                        showMiniPlayer = true;
                        checkPermissionStatusBeforePlay(new PermissionCallback() {
                            @Override
                            public void checkPermissionStatus(boolean isGranted) {
                                mPlayerManager.playbackFileList(mActivity, finalNowPlayingList, 0, null, true);
                            }
                        });
                        break;
                    }
                    case NOW_PLAYING:
                        checkPermissionStatusBeforePlay(new PermissionCallback() {
                            @Override
                            public void checkPermissionStatus(boolean isGranted) {
                                mPlayerManager.playbackFileFromNowPlayingList(fileItem, null);
                            }
                        });
                        showMiniPlayer = true;
                        break;
                    case HOME_SONGS:
                    case ADVANCED_TEXT_SEARCH_MORE_SONGS: {
                        nowPlayingList = CommonResource.getLimitFileListToNowPlaying(mFileList, listPosition);
                        final ArrayList<QCL_AudioEntry> finalNowPlayingSongList = nowPlayingList;
                        showMiniPlayer = true;
                        checkPermissionStatusBeforePlay(new PermissionCallback() {
                            @Override
                            public void checkPermissionStatus(boolean isGranted) {
                                mPlayerManager.playbackFileList(mActivity, finalNowPlayingSongList, 0, null, true);
                            }
                        });
                        break;
                    }
                    default:
                        break;
                }
                // The mini player shows only when a non-empty list was built. In the NOW_PLAYING
                // case the list stays null, so visibility is not changed here.
                if (showMiniPlayer && nowPlayingList != null && nowPlayingList.size() > 0)
                    mPlayerManager.setMiniPlayerVisibility(mActivity, View.VISIBLE);
            }
            return 0;
        }
    };
    protected QBU_FolderViewListener.OnItemLongClickListener pickModeEvent = new QBU_FolderViewListener.OnItemLongClickListener() {
        @Override
        public void onItemLongClick(int listPosition, Object object) {
            // The selection map is reset before the folder check, even when the long click is
            // refused.
            initSelectedMap(false);
            QCL_AudioEntry fileItem = (QCL_AudioEntry)object;
            // Folders cannot be selected. A toast is shown and action mode is not entered.
            if(fileItem != null && fileItem.getFileType().equals("folder")){
                CommonResource.toastMessage(mActivity, mActivity.getResources().getString(R.string.cannot_select_folder), Toast.LENGTH_SHORT);
                return;
            }

            mFileListGridView.setActionMode(true);

            // Without a fragment-specific callback, the default ActionModeCallback is used.
            ActionMode.Callback callback = mFragmentActionModeCallback != null ?
                    mFragmentActionModeCallback : new ActionModeCallback();
            mActionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(callback);

            ((QBU_Toolbar)mActivity).getToolbar().setVisibility(View.GONE);
        }
    };
    protected View.OnClickListener enterRefreshEvent = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // Clearing the load-more error lets paging retry after a manual refresh.
            mGetMoreEncounterError = false;
            doGetOperationTask(false);
            setAdapterViewSelection(-1, -1);
        }
    };
    protected QBU_HeaderGridListViewV2.OnHeaderClickListener headerClickListener = new QBU_HeaderGridListViewV2.OnHeaderClickListener() {
        @Override
        public void onHeaderClick(int resumePosition, Object headerTag) {
            String folderName = (String)headerTag;
            if(mActivity instanceof MainNavigationDrawerActivity)
                ((MainNavigationDrawerActivity)mActivity).switchTextSearchMoreFragment(folderName, mAdvancedTextSearchKeyword);
        }
    };

    protected OperationTaskCallback mOperationTaskCallback = new OperationTaskCallback() {
        @Override
        public void onPreparing() {
            // The progress dialog is skipped during a load-more and for the first load after a
            // drag and drop. The drag-drop flag is consumed here, so it applies to one load only.
            if(!mGetMoreData && !mAfterDragDrop)
                QBU_DialogManagerV2.showColorfulProgressDialog(mActivity,null);
            mAfterDragDrop = false;
            if(mFragmentOperationTaskCallback != null)
                mFragmentOperationTaskCallback.onPreparing();
        }

        @Override
        public void onCompleted(OperationTaskResult result) {
            // A detached fragment only closes the dialog. No list update runs, and the
            // fragment-level callback is not called.
            if(!isAdded()){
                QBU_DialogMgr.getInstance().closeDialog();
                return;
            }

            // A zero action result takes the success path. Any other value clears the list and
            // marks the page for refresh.
            if(result.getActionResult() == 0){
                boolean getNowPlayingList = false;
                // These four actions return no list to display. Every other successful action
                // refreshes the list from its result.
                if(result.getActionCode() == OperationTaskDefineValue.ActionCode.DELETE_PLAYLIST)
                    getNowPlayingList = false;
                else if(result.getActionCode() == OperationTaskDefineValue.ActionCode.FILE_OPERATION)
                    getNowPlayingList = false;
                else if(result.getActionCode() == OperationTaskDefineValue.ActionCode.REMOVE_PLAYLIST_SONGS)
                    getNowPlayingList = false;
                else if(result.getActionCode() == OperationTaskDefineValue.ActionCode.SET_PLAYLIST_DETAIL_NEW_ORDER)
                    getNowPlayingList = false;
                else
                    getNowPlayingList = true;
                if(getNowPlayingList) {
                    int currentPage = 0;
                    QCL_AudioListInfo audioListInfo = result.getAudioListInfo();
                    if(audioListInfo != null) {
                        currentPage = audioListInfo.getCurPage();
                        if (currentPage > 0 && audioListInfo.getPageSize() > 0) {
                            // Rows are appended only when a load-more is in progress and the
                            // server answered the page that was requested. Any other page replaces
                            // the list.
                            final boolean finalGetMoreData = mGetMoreData && mCurrentPage == currentPage;
                            boolean isPlaying;
                            boolean needAddFolder = false;
                            switch (result.getActionCode()){
                                case GET_NOW_PLAYING_LIST:
                                    // Only GET_NOW_PLAYING_LIST passes false as the isPlaying
                                    // argument.
                                    isPlaying = false;
                                    break;
                                default:
                                    isPlaying = true;
                            }
                            // Default folders are added only to a music list shown at the folder
                            // root, where the path list holds one entry.
                            if(result.getActionCode() == OperationTaskDefineValue.ActionCode.GET_MUSIC_LIST && mFragmentPageCase == CommonDefineValue.FragmentCase.FOLDER && mLinkedCurrentFolderPath.size() == 1)
                                needAddFolder = true;

                            if(needAddFolder){
                                ArrayList<QCL_AudioEntry> privateCollectionDetailList = addDefaultFolders(audioListInfo.getAudioEntryList());
                                // The total is corrected by the number of entries the default
                                // folders added. For example, with 40 total and 10 on the page,
                                // two added folders give 12 entries and a total of 42.
                                final int totalCount = (audioListInfo.getTotalCounts() + privateCollectionDetailList.size() - audioListInfo.getAudioEntryList().size());
                                setFileList(privateCollectionDetailList, totalCount, finalGetMoreData, isPlaying);
                            }
                            else{
                                // An empty page past the first rolls back the page counter. During
                                // a load-more it also sets the error flag. The list already shown
                                // is kept.
                                if(audioListInfo.getAudioEntryList().size() > 0 && audioListInfo.getTotalCounts() > 0)
                                    setFileList(audioListInfo.getAudioEntryList(), audioListInfo.getTotalCounts(), finalGetMoreData, isPlaying);
                                else if(mCurrentPage > 1) {
                                    --mCurrentPage;
                                    if (mGetMoreData)
                                        mGetMoreEncounterError = true;
                                    setFileList(mFileList, mFileCount, false);
                                }
                                else
                                    setFileList(null, 0, false);
                            }
                            initPathViewComponents();

                        }
                        else if(mCurrentPage > 1) {
                            --mCurrentPage;
                            if(mGetMoreData)
                                mGetMoreEncounterError = true;
                            setFileList(mFileList, mFileCount, false);
                        }
                        else {
                            // Page one without usable paging info still shows its entries. It also
                            // records the advanced text search counts for songs, albums and
                            // artists.
                            if(audioListInfo.getTotalCounts() > 0) {

                                mAdvTextSearchSongCount = audioListInfo.getAdvTxtKeySearchSongsTotalCounts();
                                mAdvTextSearchAlbumCount = audioListInfo.getAdvTxtKeySearchAlbumTotalCounts();
                                mAdvTextSearchArtistCount = audioListInfo.getAdvTxtKeySearchArtistTotalCounts();

                                setFileList(audioListInfo.getAudioEntryList(), audioListInfo.getTotalCounts(), false);
                            }
                            else{
                                setFileList(null, 0, false);
                                initPathViewComponents();
                            }
                        }
                    }
                }
                QBU_DialogMgr.getInstance().closeDialog();
                switch(result.getActionCode()){
                    case GET_PLAYLIST_DETAIL:
                    case GET_DETAIL_LIST:
                    case ADVANCED_TEXT_SEARCH_MORE_FILE_LIST:
                        refreshSpecificDetailUI();
                        break;
                    case FILE_OPERATION:
                        mHandler.sendEmptyMessage(2);
                        break;
                    case REMOVE_PLAYLIST_SONGS:
                    case DELETE_PLAYLIST:
                        mHandler.sendEmptyMessage(1);
                        break;
                    default:
                        break;
                }
            }
            else {
                setFileList(null, 0, false);
                QBU_DialogMgr.getInstance().closeDialog();
                // The refresh flag makes this page case reload when it is shown again.
                CommonResource.setPageRefreshFlag(mFragmentPageCase, true);
            }

            // The fragment-level callback is called after this class has applied the result, on
            // both success and failure.
            if(mFragmentOperationTaskCallback != null)
                mFragmentOperationTaskCallback.onCompleted(result);
        }

        @Override
        public void onCancelled() {
            QBU_DialogMgr.getInstance().closeDialog();
            if(mFragmentOperationTaskCallback != null)
                mFragmentOperationTaskCallback.onCancelled();
        }
        // Renames the home and Qsync folders and adds them to the root list when missing
        private ArrayList<QCL_AudioEntry> addDefaultFolders(ArrayList<QCL_AudioEntry> audioEntries){
            // Without a server, the input list is returned as is, and nothing is renamed or added.
            if(mServer == null)
                return audioEntries;
            // Copying lets entries be appended without growing the caller's list. The entry
            // objects are shared, though, so the renames below also show in the caller's list.
            ArrayList<QCL_AudioEntry> result = new ArrayList<>(audioEntries);
            boolean containsPrivateFolder = false;
            boolean containsQsyncFolder = false;
            for(final QCL_AudioEntry item : result){

                // Names are matched exactly and case-sensitively. The matching entries get
                // localized display names.
                if(item.getName().equals("home")){
                    containsPrivateFolder = true;
                    item.setName(mActivity.getString(R.string.private_collection));
                    item.setFileName(mActivity.getString(R.string.private_collection));
                }
                else if(item.getName().equals("Qsync")){
                    containsQsyncFolder = true;
                    item.setName(mActivity.getString(R.string.qsync));
                    item.setFileName(mActivity.getString(R.string.qsync));
                }

            }
            // Synthetic entries are appended at the end, and only when the server reports the
            // feature. Their link IDs route clicks to doGetOperationTask.
            if(!containsPrivateFolder && mServer.isUserHome()) {
                QCL_AudioEntry privateCollection = new QCL_AudioEntry();
                privateCollection.setName(mActivity.getString(R.string.private_collection));
                privateCollection.setType("folder");
                privateCollection.setLinkID("link_private_collection");
                result.add(privateCollection);
            }
            if(!containsQsyncFolder && mServer.isQsyncFolderEnable()) {
                QCL_AudioEntry qsyncCollection = new QCL_AudioEntry();
                qsyncCollection.setName(mActivity.getString(R.string.qsync));
                qsyncCollection.setType("folder");
                qsyncCollection.setLinkID("link_qsync");
                result.add(qsyncCollection);
            }
            return result;
        }
    };

}
