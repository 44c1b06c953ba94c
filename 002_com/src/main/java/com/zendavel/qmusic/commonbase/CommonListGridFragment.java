package com.zendavel.qmusic.commonbase;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.view.ActionMode;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.PermissionCallback;
import com.zendavel.qmusic.folders.FolderInfo;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.activity.fragment.bottomsheet.QBU_BottomSheetDialogFragment;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderView;
import com.lanmetro.base.ui.widget.recycleview.QBU_DisplayConfig;
import com.lanmetro.base.ui.widget.recycleview.QBU_RecycleView;
import com.lanmetro.base.ui.widget.recycleview.gridlsitview.QBU_HeaderGridListViewV2;
import com.lanmetro.base.wrapper.utility.QBW_ChooseFolderWithPermission;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/*
 * Base fragment for the list and grid views. Holds the shared state and the
 * listeners and handlers for refresh, more, path navigation, item clicks,
 * message handling and folder choosing.
 */
public abstract class CommonListGridFragment extends QBU_BaseFragment {
    private static final String PREFERENCE_DISPLAY_MODE = "is_list_view_in_folder_view";
    protected static final int REFRESH = 1;
    protected static final int REFRESH_ALL = 2;
    protected static final int REFRESH_SINGLE = 3;
    protected static final int NOTIFY_DATASET_CHANGED = 4;
    /**
     * Static, so every instance of any subclass shares one display mode.
     */
    protected static int mDisplayMode;

    protected QBU_BottomSheetDialogFragment mBottomSheetDialogFragment;
    /**
     * Breadcrumb stack, root first. The folder info list is kept no longer than this list, and may
     * be shorter.
     */
    private LinkedList<String> mLinkedCurrentFolderPath = new LinkedList<>();
    private LinkedList<FolderInfo> mLinkedCurrentFolderInfoList = new LinkedList<>();
    protected QCL_Server mServer = null;
    protected AudioPlayerManager mPlayerManager = null;
    private boolean mInit = false;
    protected boolean mGetMoreData = false;
    private boolean mGetMoreEncounterError = false;
    protected OperationAsyncTask mOperationTask = null;
    protected OperationTaskInitInfo mTaskInitInfo = null;
    protected OperationTaskCallback mFragmentOperationTaskCallback = null;
    protected QCL_AudioEntry mSpecificDetailFileItem = null;
    protected ActionMode mActionMode = null;

    protected int mCurrentPage = 1;
    protected int mPageSize = 250;
    private int mSelectCount = 0;
    private String mCurrentPath = "";
    private String mlastQueryKeyword = "";
    private String mlastQueryType = "";

    private ActionMode.Callback mFragmentActionModeCallback = null;
    private Map<Integer, Boolean> mIsSelected = new HashMap<>();
    private TextView mNumberofFiles = null;
    protected Activity mActivity = null;
    protected View mRootView = null;

    protected FragmentCallback mFragmentCallback = null;
    protected int mDetailSelectedFileItemPosition = 0;
    protected QCL_AudioEntry mDetailSelectedFileItem = null;
    protected ArrayList<QCL_AudioEntry> mFileList = null;
    private LinearLayout mListViewLayout = null;
    private RelativeLayout mNoticeTextViewLayout = null;
    protected QBU_FolderView mFileListGridView = null;
    protected QBU_HeaderGridListViewV2 mFileHeaderGridListView = null;
    protected CommonDefineValue.FragmentCase mFragmentPageCase = CommonDefineValue.FragmentCase.NONE;
    protected QtsMusicStationDefineValue.MusicSortingType mSortType = QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
    protected QtsMusicStationDefineValue.SortingDirection mSortDirection = QtsMusicStationDefineValue.SortingDirection.ASC;

    protected CommonDefineValue.FragmentCase mPreviousFragmentCase = CommonDefineValue.FragmentCase.NONE;
    protected int mFileCount = 0;
    protected ArrayList<QCL_AudioEntry> mDownloadFileList = new ArrayList<>();
    private int mAdvTextSearchSongCount = 0;
    private int mAdvTextSearchAlbumCount = 0;
    private int mAdvTextSearchArtistCount = 0;

    private QBU_DisplayConfig mHeaderConfig = new QBU_DisplayConfig(false, false);
    private QBU_DisplayConfig mFileConfig = new QBU_DisplayConfig(true, false);
    private Map<String, Integer> mAdvTextSearchResultUiMap = new HashMap<>();
    /**
     * -1 means no folder-choose request is pending. The choose-folder result clears it back to -1.
     */
    private int mAskDownloadPermissionAction = -1;
    private PermissionCallback mPlayPermissionCallback = null;
    protected String mAdvancedTextSearchKeyword = "";
    private ImageLoader mImageLoader;

    private int mSongGroupId = 0;
    private int mAlbumGroupId = 0;
    private int mArtistGroupId = 0;
    protected boolean mAfterDragDrop = false;

    /**
     * Menu items chosen in the bottom sheet go to the fragment first. Only those it does not
     * handle are passed on to the activity.
     */
    private final QBU_BottomSheetDialogFragment.OnItemClickListener mBottomSheetOnItemClickListener = new QBU_BottomSheetDialogFragment.OnItemClickListener() {
        @Override
        public void onItemClickListener(int position, Drawable drawable, View view, int titleId, Object targetItem) {
            MenuItem item = (MenuItem) targetItem;
            if (!doOptionsItemSelected(item)) {
                mActivity.onOptionsItemSelected(item);
            }
        }
    };
    /**
     * Reloads the list from the start, since false asks for a fresh load rather than the next
     * page. It also clears a previous get-more error so paging can resume, and resets the
     * selection.
     */
    protected View.OnClickListener enterRefreshEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mGetMoreEncounterError = false;
            doGetOperationTask(false);
            setAdapterViewSelection(-1, -1);

        }
    };

    /**
     * Codes 26 and 27 each show a toast. All other codes are consumed and ignored. Messages
     * handled off the main looper are dropped, so no Toast is ever raised from a background
     * thread.
     */
    private Handler resultHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                switch (msg.what) {
                    case 26:
                        CommonResource.toastMessage(mActivity, mActivity.getString(R.string.str_error_selection), 0);
                        break;
                    case 27:
                        CommonResource.toastMessage(mActivity, mActivity.getString(R.string.str_you_have_set_to_wifi_only), 0);
                        break;
                    default:
                        break;
                }
            }
            return true;
        }
    });

    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Views are touched only on the main thread. A message handled on any other looper is
            // swallowed without effect.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                switch (msg.what) {
                    case NOTIFY_DATASET_CHANGED:
                        // The advanced text search result page draws through the header grid view.
                        // Every other page draws through the folder view, so both notify branches
                        // must stay in step.
                        if (mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_RESULT) {
                            mFileHeaderGridListView.notifyDataSetChanged();
                        } else {
                            mFileListGridView.notifyDataSetChanged();
                        }
                        break;
                    case REFRESH_SINGLE:
                        int position = msg.arg1;
                        // An arg1 of -1 means no item position, and nothing is redrawn.
                        if (position != -1) {
                            if (mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_RESULT) {
                                mFileHeaderGridListView.notifyItemChanged(position);
                            } else {
                                mFileListGridView.notifyItemChanged(position);
                            }
                        }
                        break;
                    case REFRESH_ALL:
                        // Search results have no plain reload, so the last keyword and type are
                        // queried again.
                        if (mFragmentPageCase == CommonDefineValue.FragmentCase.SEARCH) {
                            doSearchFileList(mlastQueryKeyword, mlastQueryType);
                        } else {
                            enterRefreshEvent.onClick(null);
                        }
                        // After a change, every listed page is marked stale. This page's own flag
                        // is then cleared, because it has just reloaded itself. Keep that clearing
                        // line last.
                        CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.PRIVATE_COLLECTION, true);
                        CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.QSYNC, true);
                        CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.HOME_SONGS, true);
                        CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.FREQUENTELY_PLAY, true);
                        CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.HOME_ARTIST, true);
                        CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.HOME_ALBUM, true);
                        CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.HOME_ARTIST_SPECIFIC_ALBUM, true);
                        CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.HOME_GENRE, true);
                        CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.FOLDER, true);
                        CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.MY_FAVORITE, true);
                        CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.RECENTLY_ADDED, true);
                        CommonResource.setPageRefreshFlag(mFragmentPageCase, false);
                        break;
                    case REFRESH:
                        enterRefreshEvent.onClick(null);
                        break;
                    default:
                        break;
                }
            }
            return true;
        }
    });

    private View.OnClickListener moreEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int fileListCount = 0;
            if (mFileList != null) {
                fileListCount = mFileList.size();
            }
            // The count text is updated before the next page is requested. The true argument marks
            // that more data is being loaded.
            setNumberOfFilesText(fileListCount, mFileCount, true);
            doGetOperationTask(true);
        }
    };

    private View.OnClickListener pathEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // The root crumb behaves the same as the first path slot, at index 0.
            if (id == R.id.RootPath) {
                id = R.id.CurrentPath;
            }

            // Any selection mode is closed before the folder stack changes.
            if (mActionMode != null) {
                mActionMode.finish();
            }

            // Only four crumbs are shown, so a tapped slot maps to a stack position only when the
            // depth is four or less.
            int pathId[] = {R.id.CurrentPath, R.id.CurrentPath2, R.id.CurrentPath3, R.id.CurrentPath4};
            int index = 0;
            for (index = 0; index < pathId.length; index++) {
                if (id == pathId[index]) {
                    break;
                }
            }
            if (index >= pathId.length) {
                return;
            }

            int size = mLinkedCurrentFolderPath.size();
            // With depth at most four, slot index maps straight to stack position. Example: depth
            // 3, tap slot 0, and two entries are popped, leaving 1. Tapping the current (last)
            // crumb does nothing.
            if (pathId.length >= size) {
                if ((index + 1) == mLinkedCurrentFolderPath.size()) {
                    return;
                } else {
                    for (int i = index + 1; i < size; i++) {
                        try {
                            mLinkedCurrentFolderPath.removeLast();
                            // The info list is popped only while it is longer than the path list,
                            // keeping the two aligned.
                            if (mLinkedCurrentFolderInfoList.size() > mLinkedCurrentFolderPath.size()) {
                                mLinkedCurrentFolderInfoList.removeLast();
                            }
                        } catch (java.util.NoSuchElementException e) {
                            break;
                        }
                    }
                }
            } else {
                // With depth over four, the slots show the last four levels, and 3 - index entries
                // are popped. Example: depth 6, tap slot 1, and two entries are popped, leaving 4.
                // The last slot is the current folder, so the reload is skipped.
                int i = pathId.length;
                while (i > (index + 1)) {
                    i--;
                    try {
                        mLinkedCurrentFolderPath.removeLast();
                        if (mLinkedCurrentFolderInfoList.size() > mLinkedCurrentFolderPath.size()) {
                            mLinkedCurrentFolderInfoList.removeLast();
                        }
                    } catch (java.util.NoSuchElementException e) {
                        break;
                    }
                }
                if ((index + 1) == pathId.length) {
                    return;
                }
            }

            setFolderListResumeInfo();
        }
    };

    private QBU_RecycleView.OnItemClickListener recycleViewItemClickEvent = new QBU_RecycleView.OnItemClickListener() {
        @Override
        public void onItemClick(int position, Object object) {

            if (object instanceof QCL_AudioEntry) {
                QCL_AudioEntry obj = (QCL_AudioEntry) object;
                if (obj.getFileType().equals("music")) {
                    // The now-playing queue is cut from the tapped position. Playback starts at
                    // index 0 of that queue.
                    final ArrayList<QCL_AudioEntry> finalNowPlayingSongList = CommonResource.getLimitFileListToNowPlaying(mFileList, position);
                    checkPermissionStatusBeforePlay(new PermissionCallback() {
                        @Override
                        public void checkPermissionStatus(boolean isActive) {
                            // Playback runs whatever isActive reports.
                            mPlayerManager.playbackFileList(mActivity, finalNowPlayingSongList, 0, null, true);
                        }
                    });
                    // The mini player is shown at once, without waiting for the permission
                    // callback.
                    if (finalNowPlayingSongList != null && finalNowPlayingSongList.size() > 0) {
                        mPlayerManager.setMiniPlayerVisibility(mActivity, View.VISIBLE);
                    }
                } else if (obj.getFileType().equals("album") ||
                        obj.getFileType().equals("artist")) {
                    if (mFragmentCallback != null) {
                        mFragmentCallback.onFileItemClicked(obj, mFragmentPageCase, mAdvancedTextSearchKeyword);
                    }
                }
            }
        }
    };

    private QBW_ChooseFolderWithPermission.IChooseFolderCallback mChooseFolderCallback = new QBW_ChooseFolderWithPermission.IChooseFolderCallback() {
        @Override
        public void onChooseFolderResult(String path, View.OnClickListener onclick) {
            // An empty or null path for request 0 means no folder was chosen. Auto download is
            // then reset and the pending play continues as permitted.
            if ((path == null || path.isEmpty()) && mAskDownloadPermissionAction == 0) {
                CommonResource.resetAutoDownload(mActivity);
                if(mPlayPermissionCallback!=null) mPlayPermissionCallback.checkPermissionStatus(true);
            }
            mAskDownloadPermissionAction = -1;
        }
    };

}
