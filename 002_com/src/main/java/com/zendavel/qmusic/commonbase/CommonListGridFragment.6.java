package com.zendavel.qmusic.commonbase;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.commonbase.OperationTaskDefineValue.ActionCode;
import com.zendavel.qmusic.folders.FolderInfo;
import com.zendavel.qmusic.folders.FoldersUtil;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderView;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Base for list/grid screens that load paged music data through OperationAsyncTask and keep a
 * folder breadcrumb of up to four visible levels.
 */
public abstract class CommonListGridFragment extends QBU_BaseFragment
{
    /**
     * 1-based page index of the last requested page.
     */
    protected int mCurrentPage = 1;
    /**
     * Items per request. doSortingFileOperation also uses it to tell whether the whole list is
     * already loaded.
     */
    protected int mPageSize = 250;
    protected QBU_FolderView mFileListGridView = null;
    protected boolean mGetMoreData = false;
    protected OperationAsyncTask mOperationTask = null;
    protected OperationTaskInitInfo mTaskInitInfo = null;
    protected QCL_AudioEntry mSpecificDetailFileItem = null;

    /**
     * Folder path entries, root first. The breadcrumb reads from the tail.
     */
    private LinkedList<String> mLinkedCurrentFolderPath = new LinkedList<>();
    /**
     * Saved state per entered folder: page, item, total, list and scroll position. It is popped on
     * return.
     */
    private LinkedList<FolderInfo> mLinkedCurrentFolderInfoList = new LinkedList<>();

    protected Activity mActivity = null;
    protected View mRootView = null;
    protected ArrayList<QCL_AudioEntry> mFileList = null;
    protected CommonDefineValue.FragmentCase mFragmentPageCase = CommonDefineValue.FragmentCase.NONE;
    protected QtsMusicStationDefineValue.MusicSortingType mSortType = QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
    protected QtsMusicStationDefineValue.SortingDirection mSortDirection = QtsMusicStationDefineValue.SortingDirection.ASC;
    protected CommonDefineValue.FragmentCase mPreviousFragmentCase = CommonDefineValue.FragmentCase.NONE;
    protected int mFileCount = 0;
    protected String mAdvancedTextSearchKeyword = "";

    private void setPath()
    {
        final int mFolder_tv_ids[] = {R.id.CurrentPath, R.id.CurrentPath2, R.id.CurrentPath3, R.id.CurrentPath4};
        final int root_folder_br_ids[] = {R.id.CurrentPathArrow, R.id.CurrentPath2Arrow, R.id.CurrentPath3Arrow, R.id.CurrentPath4Arrow};

        int forTag;
        boolean recordLast = false;
        for(forTag = 0; forTag < 4; forTag++)
        {
            TextView tv_folder = (TextView)mRootView.findViewById(mFolder_tv_ids[forTag]);

            // Slot 0 is always filled. Slots 1 to 3 are filled only when the path has at least
            // that many entries.
            if(forTag == 0 || (mLinkedCurrentFolderPath.size() > 0 && forTag < mLinkedCurrentFolderPath.size()))
            {
                tv_folder.setVisibility(View.VISIBLE);
                if(4 <= mLinkedCurrentFolderInfoList.size())
                {
                    // deep path: show only the last four folders
                    tv_folder.setText(mLinkedCurrentFolderPath.get(mLinkedCurrentFolderPath.size() - (4-forTag)).replaceFirst("/", ""));

                    if(forTag == 0)
                    {
                        tv_folder.setVisibility(View.VISIBLE);
                        mRootView.findViewById(R.id.RootPath).setVisibility(View.GONE);
                    }
                }
                else
                {
                    if(forTag == 0)
                    {
                        tv_folder.setText("/");
                        // Slot 0 is hidden with GONE here, so the second loop treats it as absent
                        // and hides its arrow. The separate RootPath view stands in for it.
                        tv_folder.setVisibility(View.GONE);
                        mRootView.findViewById(R.id.RootPath).setVisibility(View.VISIBLE);
                        mRootView.findViewById(R.id.RootPath).setOnClickListener(pathEvent);
                    }
                    else
                    {
                        if(mLinkedCurrentFolderPath.get(forTag).equalsIgnoreCase(".Qsync"))
                        {
                            String qsync_tag = "Qsync";
                            tv_folder.setText(qsync_tag);
                        }
                        else
                        {
                            tv_folder.setText(mLinkedCurrentFolderPath.get(forTag).replaceFirst("/", ""));
                        }
                    }
                }

                tv_folder.setOnClickListener(pathEvent);
            }
            else
            {
                // Unused slots are INVISIBLE rather than GONE, so they keep their layout space but
                // count as hidden in the loop below.
                tv_folder.setVisibility(View.INVISIBLE);
            }
        }

        // Walks the slots from deepest to shallowest, so the first visible slot found is the
        // current folder. It gets bold general text color and the rest get the normal title color.
        // Each arrow shows or hides with its slot's text.
        for(forTag = 3; forTag >= 0; forTag--)
        {
            TextView tv_folder = (TextView)mRootView.findViewById(mFolder_tv_ids[forTag]);
            ImageView iv_folder = (ImageView)mRootView.findViewById(root_folder_br_ids[forTag]);
            if(tv_folder.getVisibility() == View.VISIBLE)
            {
                if(!recordLast)
                {
                    tv_folder.setTextColor(mActivity.getResources().getColor(R.color.general_text_color));
                    tv_folder.setTypeface(tv_folder.getTypeface(), Typeface.BOLD);
                    recordLast = true;
                }
                else
                {
                    tv_folder.setTextColor(mActivity.getResources().getColor(R.color.specific_song_list_title_primary_text_color));
                    tv_folder.setTypeface(tv_folder.getTypeface(), Typeface.NORMAL);
                }

                iv_folder.setVisibility(View.VISIBLE);
            }
            else
            {
                iv_folder.setVisibility(View.GONE);
            }
        }

        TextView tv_folder = (TextView) mRootView.findViewById(R.id.RootPath);
        // The root label is bold only when no slot was visible, meaning the user is at the root
        // itself.
        if(tv_folder.getVisibility() == View.VISIBLE)
        {
            if(recordLast)
            {
                tv_folder.setTextColor(mActivity.getResources().getColor(R.color.specific_song_list_title_primary_text_color));
                tv_folder.setTypeface(tv_folder.getTypeface(), Typeface.NORMAL);
            }
            else
            {
                tv_folder.setTextColor(mActivity.getResources().getColor(R.color.general_text_color));
                tv_folder.setTypeface(tv_folder.getTypeface(), Typeface.BOLD);
            }
        }
    }

    private void setFolderListResumeInfo()
    {
        FoldersUtil.setCurrentFolderPath(mLinkedCurrentFolderPath);
        try
        {
            FolderInfo prevFolder = mLinkedCurrentFolderInfoList.getLast();
            mCurrentPage = prevFolder.getCurrentPage();
            mSpecificDetailFileItem = prevFolder.getCurrentFolderItem();
            mFileCount = prevFolder.getTotalSize();
            // The restored level is popped before the list and path views are rebuilt. An empty
            // info list makes getLast throw, which ends in the catch with no detail item.
            mLinkedCurrentFolderInfoList.removeLast();

            setFileList(prevFolder.getFileList(), mFileCount, false);
            initPathViewComponents();
            // Must run after setFileList so the adapter count reflects the restored list. A stale
            // resume position then falls back to the top.
            setAdapterViewSelection(prevFolder.getResumePosition(), mFileListGridView.getAdapter().getItemCount());
            FoldersUtil.setCurrentFolderItem(mSpecificDetailFileItem);
        }
        catch (Exception e)
        {
            DebugLog.log(e);
            mSpecificDetailFileItem = null;
        }
    }

    // 0: folder view type, 1: file view type
    private int changeFileTypeToViewType(String fileType)
    {
        // Only an exact, case-sensitive "folder" maps to 0. Any other string maps to 1.
        return fileType.equals("folder") ? 0 : 1;
    }

    private void setAdapterViewSelection(int position, int listSize)
    {
        // -1 or an index past the end resets to the first item.
        if(position == -1 || position >= listSize)
        {
            position = 0;
        }

        if(mFileListGridView != null)
        {
            mFileListGridView.setFirstVisibleItemPosition(position);
        }
    }

    private boolean getPlaylistDetailItemOperationPermission()
    {
        boolean result = false;
        try
        {
            // Rights need an item with a non-empty owner. Any other case, or an exception, yields
            // false.
            if(mSpecificDetailFileItem == null)
            {
                return false;
            }

            String userId = CommonResource.getUserID();
            String userName = CommonResource.getUserName();
            String owner = mSpecificDetailFileItem.getOwner();
            if (owner == null || owner.equals(""))
            {
                return result;
            }

            // The owner, matched to the user ID case-insensitively, or the user named "admin" may
            // always operate. Other users may do so only when editbyo is exactly "0".
            if(owner.equalsIgnoreCase(userId) || (userName != null && userName.equals("admin")))
            {
                result = true;
            } else {
                String editByO = mSpecificDetailFileItem.getEditbyo();
                if (editByO == null) {
                    return result;
                }

                if(editByO.equals("0"))
                {
                    result = true;
                }
            }
        }
        catch (Exception e)
        {
            DebugLog.log(e);
        }

        return result;
    }

    protected void doGetOperationTask(boolean getMoreData)
    {
        // A new request is ignored while one is still running. This keeps a scroll-triggered load
        // from advancing mCurrentPage twice or replacing the live task.
        if(mOperationTask != null && mOperationTask.getStatus() == AsyncTask.Status.RUNNING)
        {
            return;
        }

        DebugLog.log("doGetOperationTask getMoreData = " + getMoreData);
        mGetMoreData = getMoreData;
        // A fresh load restarts at page 1. A "more data" load asks for the next page. The page
        // changes even for cases that ignore paging or start no task.
        if(!getMoreData)
        {
            mCurrentPage = 1;
        }
        else
        {
            mCurrentPage++;
        }

        // list type mode for the music list task, used when doGetMusicListTask is set
        int listTypeMode = 0;
        boolean doGetMusicListTask = false;
        switch (mFragmentPageCase)
        {
            case MY_FAVORITE:
                listTypeMode = 7;
                doGetMusicListTask = true;
                break;
            case HOME_SONGS:
                listTypeMode = 4;
                doGetMusicListTask = true;
                break;
            case HOME_ALBUM:
                listTypeMode = 2;
                doGetMusicListTask = true;
                break;
            case HOME_ARTIST:
                listTypeMode = 1;
                doGetMusicListTask = true;
                break;
            case HOME_GENRE:
                listTypeMode = 3;
                doGetMusicListTask = true;
                break;
            case HOME_ALBUM_SPECIFIC_DETAIL:
                if( TextUtils.isEmpty(mAdvancedTextSearchKeyword)) {
                    doGetMusicDetailListOperation(mSpecificDetailFileItem, 2, mCurrentPage, mPageSize, mSortType, mSortDirection);
                } else {
                    doGetAdvancedTextSearchMoreListOperation(mSpecificDetailFileItem, QtsMusicStationDefineValue.AdvancedTextSearchType.ALBUM_DETAIL, mAdvancedTextSearchKeyword, mCurrentPage, mPageSize, mSortType, mSortDirection);
                }
                break;
            case HOME_ARTIST_SPECIFIC_DETAIL:
                doGetMusicDetailListOperation(mSpecificDetailFileItem, 1, mCurrentPage, mPageSize, mSortType, mSortDirection);
                break;
            case HOME_ARTIST_SPECIFIC_ALBUM:
                if( TextUtils.isEmpty(mAdvancedTextSearchKeyword)) {
                    // The trailing 1 is the child list type. All other detail requests pass 0.
                    doGetMusicDetailListOperation(mSpecificDetailFileItem, 1, mCurrentPage, mPageSize, mSortType, mSortDirection, 1);
                } else {
                    doGetAdvancedTextSearchMoreListOperation(mSpecificDetailFileItem, QtsMusicStationDefineValue.AdvancedTextSearchType.ARTIST_DETAIL, mAdvancedTextSearchKeyword, mCurrentPage, mPageSize, mSortType, mSortDirection);
                }
                break;
            case HOME_GENRE_SPECIFIC_DETAIL:
                doGetMusicDetailListOperation(mSpecificDetailFileItem, 3, mCurrentPage, mPageSize, mSortType, mSortDirection);
                break;
            case PLAYLIST:
            case SMART_PLAYLIST:
                // Both playlist cases share one request. The smart playlist mode is chosen inside.
                doGetPlaylistOperation(mFragmentPageCase, mCurrentPage, mPageSize, mSortType, mSortDirection);
                break;
            case PLAYLIST_SPECIFIC_DETAIL:
            case SMART_PLAYLIST_SPECIFIC_DETAIL:
                doGetPlaylistSpecificDetailOperation(mSpecificDetailFileItem, mCurrentPage, mPageSize, mSortType, mSortDirection);
                break;
            case RECENTLY_ADDED:
                listTypeMode = 6;
                doGetMusicListTask = true;
                break;
            case FREQUENTELY_PLAY:
                listTypeMode = 12;
                doGetMusicListTask = true;
                break;
            case NOW_PLAYING:
                // This request carries no page, size or sort parameters.
                doGetNowPlayingListOperation();
                break;
            case PRIVATE_COLLECTION:
                listTypeMode = 14;
                doGetMusicListTask = true;
                break;
            case QSYNC:
                listTypeMode = 15;
                doGetMusicListTask = true;
                break;

            case TRASH_CAN:
                listTypeMode = 13;
                doGetMusicListTask = true;
                break;
            case FOLDER:
                // With no saved folder info this is the folder root. Deeper levels pick a mode by
                // the item's link ID, and a null link ID would throw here.
                if(mLinkedCurrentFolderInfoList.size() == 0)
                {
                    listTypeMode = 5;
                    doGetMusicListTask = true;
                }
                else
                {
                    // These two link IDs have their own list modes and use the list request
                    // without a link ID. Every other folder is fetched by link ID through the
                    // detail request.
                    if(mSpecificDetailFileItem != null && mSpecificDetailFileItem.getLinkID().equals("link_qsync"))
                    {
                        listTypeMode = 16;
                        doGetMusicListTask = true;
                    }
                    else if(mSpecificDetailFileItem != null && mSpecificDetailFileItem.getLinkID().equals("link_private_collection"))
                    {
                        listTypeMode = 17;
                        doGetMusicListTask = true;
                    }
                    else
                    {
                        doGetMusicDetailListOperation(mSpecificDetailFileItem, 5, mCurrentPage, mPageSize, mSortType, mSortDirection);
                    }
                }
                break;
            case ADVANCED_TEXT_SEARCH_MORE_SONGS:
            case ADVANCED_TEXT_SEARCH_MORE_ALBUM:
            case ADVANCED_TEXT_SEARCH_MORE_ARTIST:

                QtsMusicStationDefineValue.AdvancedTextSearchType advancedTextSearchType = QtsMusicStationDefineValue.AdvancedTextSearchType.SONGS;
                // Any case outside the three falls back to SONGS. The request carries no detail
                // item, only the keyword.
                if(mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_MORE_SONGS) {
                    advancedTextSearchType = QtsMusicStationDefineValue.AdvancedTextSearchType.SONGS;
                } else if(mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_MORE_ALBUM) {
                    advancedTextSearchType = QtsMusicStationDefineValue.AdvancedTextSearchType.ALBUM;
                } else if(mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_MORE_ARTIST) {
                    advancedTextSearchType = QtsMusicStationDefineValue.AdvancedTextSearchType.ARTIST;
                }
                doGetAdvancedTextSearchMoreListOperation(null, advancedTextSearchType, mAdvancedTextSearchKeyword, mCurrentPage, mPageSize, mSortType, mSortDirection);
                break;
        }

        // Cases that only set a mode reach the shared list request here. Cases that started their
        // own request leave the flag false.
        if(doGetMusicListTask)
        {
            doGetMusicListOperation(listTypeMode, mCurrentPage, mPageSize, mSortType, mSortDirection);
        }
    }

    private void doGetMusicDetailListOperation(QCL_AudioEntry detailItem, int listTypeMode, int currentPage, int pageSize, QtsMusicStationDefineValue.MusicSortingType sortingType, QtsMusicStationDefineValue.SortingDirection sortingDirection)
    {
        // Child list type 0 is the default for every detail request except an artist's album.
        doGetMusicDetailListOperation(detailItem, listTypeMode, currentPage, pageSize, sortingType, sortingDirection, 0);
    }

    private void doGetMusicDetailListOperation(QCL_AudioEntry detailItem, int listTypeMode, int currentPage, int pageSize, QtsMusicStationDefineValue.MusicSortingType sortingType, QtsMusicStationDefineValue.SortingDirection sortingDirection, int childListType)
    {
        ActionCode executeActionCode = ActionCode.GET_DETAIL_LIST;

        String linkID = "";
        // Without a detail item the link ID stays empty instead of null.
        if(detailItem != null)
        {
            linkID = detailItem.getLinkID();
        }

        OperationTaskParam operationTaskParam = new OperationTaskParam.Builder()
                .setListTypeMode(listTypeMode)
                .setCurrentPage(currentPage)
                .setPageSize(pageSize)
                .setLinkID(linkID)
                .setSortingType(sortingType)
                .setSortingDirection(sortingDirection)
                .setChildListType(childListType)
                .build();
        // Every request replaces mOperationTask, so the running check in doGetOperationTask always
        // sees the latest task.
        mOperationTask = new OperationAsyncTask(mTaskInitInfo, operationTaskParam, mOperationTaskCallback);
        mOperationTask.execute(new ActionCode[]{executeActionCode});
    }

    private void doGetMusicListOperation(int listTypeMode, int currentPage, int pageSize, QtsMusicStationDefineValue.MusicSortingType sortingType, QtsMusicStationDefineValue.SortingDirection sortingDirection)
    {
        ActionCode executeActionCode = ActionCode.GET_MUSIC_LIST;
        OperationTaskParam operationTaskParam = new OperationTaskParam.Builder()
                .setListTypeMode(listTypeMode)
                .setCurrentPage(currentPage)
                .setPageSize(pageSize)
                .setSortingType(sortingType)
                .setSortingDirection(sortingDirection)
                .build();
        mOperationTask = new OperationAsyncTask(mTaskInitInfo, operationTaskParam, mOperationTaskCallback);
        mOperationTask.execute(new ActionCode[]{executeActionCode});
    }

    private void doGetNowPlayingListOperation()
    {
        ActionCode executeActionCode = ActionCode.GET_NOW_PLAYING_LIST;
        OperationTaskParam operationTaskParam = new OperationTaskParam.Builder()
                .build();
        mOperationTask = new OperationAsyncTask(mTaskInitInfo, operationTaskParam, mOperationTaskCallback);
        mOperationTask.execute(new ActionCode[]{executeActionCode});
    }

    private void doGetPlaylistOperation(CommonDefineValue.FragmentCase fragmentCase, int currentPage, int pageSize, QtsMusicStationDefineValue.MusicSortingType sortingType, QtsMusicStationDefineValue.SortingDirection sortingDirection)
    {
        // 10: playlist, 11: smart playlist
        int listTypeMode = 10;

        if(fragmentCase == CommonDefineValue.FragmentCase.SMART_PLAYLIST)
        {
            listTypeMode = 11;
        }

        ActionCode executeActionCode = ActionCode.GET_PLAYLIST;
        OperationTaskParam operationTaskParam = new OperationTaskParam.Builder()
                .setListTypeMode(listTypeMode)
                .setCurrentPage(currentPage)
                .setPageSize(pageSize)
                .setSortingType(sortingType)
                .setSortingDirection(sortingDirection)
                .build();
        mOperationTask = new OperationAsyncTask(mTaskInitInfo, operationTaskParam, mOperationTaskCallback);
        mOperationTask.execute(new ActionCode[]{executeActionCode});
    }

    private void doGetPlaylistSpecificDetailOperation(QCL_AudioEntry detailItem, int currentPage, int pageSize, QtsMusicStationDefineValue.MusicSortingType sortingType, QtsMusicStationDefineValue.SortingDirection sortingDirection)
    {
        int listTypeMode = 10;
        ActionCode executeActionCode = ActionCode.GET_PLAYLIST_DETAIL;
        String linkID = "";

        if(detailItem != null)
        {
            linkID = detailItem.getLinkID();

            // older station versions use the shared / published playlist modes
            if(CommonResource.checkAPPVersionSupport(mActivity, 0) != 1)
            {
                if(detailItem.getPublicValue().equals("1"))
                {
                    listTypeMode = 9;
                }
                else
                {
                    listTypeMode = 8;
                }
            }
        }

        OperationTaskParam operationTaskParam = new OperationTaskParam.Builder()
                .setListTypeMode(listTypeMode)
                .setCurrentPage(currentPage)
                .setPageSize(pageSize)
                .setLinkID(linkID)
                .setSortingType(sortingType)
                .setSortingDirection(sortingDirection)
                .build();
        mOperationTask = new OperationAsyncTask(mTaskInitInfo, operationTaskParam, mOperationTaskCallback);
        mOperationTask.execute(new ActionCode[]{executeActionCode});
    }

    private void doSetPlaylistSpecificDetailNewOrderOperation(QCL_AudioEntry detailItem, ArrayList<QCL_AudioEntry> fileList)
    {
        ActionCode executeActionCode = ActionCode.SET_PLAYLIST_DETAIL_NEW_ORDER;
        OperationTaskParam operationTaskParam = new OperationTaskParam.Builder()
                .setLinkID(detailItem.getLinkID())
                .setFileItemList(fileList)
                .build();
        mOperationTask = new OperationAsyncTask(mTaskInitInfo, operationTaskParam, mOperationTaskCallback);
        mOperationTask.execute(new ActionCode[]{executeActionCode});
    }

    private void doSearchFileListOperation(String keyword, String searchMode, int currentPage, int pageSize)
    {
        ActionCode executeActionCode = ActionCode.SEARCH_FILE_LIST;
        OperationTaskParam operationTaskParam = new OperationTaskParam.Builder()
                .setCurrentPage(currentPage)
                .setPageSize(pageSize)
                .setQueryKeyword(keyword)
                .setQueryType(searchMode)
                .setSearchingFragmentCase(mPreviousFragmentCase)
                .build();
        mOperationTask = new OperationAsyncTask(mTaskInitInfo, operationTaskParam, mOperationTaskCallback);
        mOperationTask.execute(new ActionCode[]{executeActionCode});
    }

    private void doSortingFileOperation()
    {
        // Nothing is loaded yet, so there is nothing to sort or reload.
        if (mFileList == null) {
            return;
        }

        // a complete list is sorted locally, a partly loaded one is reloaded from the server
        if (mFileList.size() < mPageSize || mFileList.size() == mFileCount) {
            internalSorting();
        } else {
            doGetOperationTask(false);
        }
    }
}
