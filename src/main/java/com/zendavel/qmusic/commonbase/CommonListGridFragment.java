/*
 * Drives the app's music list and grid pages. A subclass picks its page through init(case) before
 * onCreate runs, and that FragmentCase decides the sort preferences that are read, the server
 * request doGetOperationTask starts, the views initUI binds, what a click plays or opens, and
 * which bulk actions the action mode offers. Every load runs as an OperationAsyncTask whose result
 * comes back in mOperationTaskCallback, which pages it into mFileList through setFileList and
 * redraws either the QBU_FolderView or the header grid. Folder browsing keeps two parallel
 * LinkedLists, path strings and saved FolderInfo snapshots, so Back and breadcrumb taps restore an
 * earlier folder without a new request. Selection is kept in mIsSelected, keyed by list index, and
 * is rebuilt whenever mFileList is replaced or reordered. View work goes through main-looper
 * Handlers or checks the Looper first.
 */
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
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.zendavel.qmusic.folders.FoldersUtil;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderViewListener;
import com.lanmetro.common.library.datastruct.QCL_AudioListInfo;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewGroup;
import com.zendavel.qmusic.downloadfoldermanager.DownloadFolderPermissionListener;
import com.zendavel.qmusic.transferstatus.DownloadStatusManager;
import com.zendavel.qmusic.transferstatus.DownloadTask;
import com.zendavel.qmusic.transferstatus.TaskResult;
import com.lanmetro.base.ui.activity.fragment.bottomsheet.QBU_BottomSheetViewHolder;
import com.lanmetro.debugtools.DebugLog;
import android.widget.ImageView;
import com.zendavel.qmusic.common.StringUtil;
import com.lanmetro.base.ui.widget.recycleview.viewholder.QBU_BaseViewHolder;
import com.lanmetro.common.library.util.QCL_AndroidDevice;
import java.util.Collections;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import com.zendavel.qmusic.common.SortValueConverter;
import com.zendavel.qmusic.detailinfo.DetailFragment;
import com.lanmetro.common.library.util.QCL_AndroidVersion;
import java.util.Iterator;
import android.graphics.Typeface;
import android.os.AsyncTask;
import com.zendavel.qmusic.commonbase.OperationTaskDefineValue.ActionCode;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import androidx.appcompat.app.AlertDialog;
import com.zendavel.qmusic.downloadfoldermanager.DownloadedAudioDatabaseManager;
import com.zendavel.qmusic.downloadfoldermanager.FileListManagerUtil;
import com.zendavel.qmusic.setting.SystemConfig;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogDef;
import com.lanmetro.base.ui.widget.dialogFrag.builder.DialogMessageDataBuilder;
import com.lanmetro.base.ui.widget.dialogFrag.builder.QBU_DialogBuilderBase;
import com.lanmetro.common.library.util.QCL_ScreenUtil;
import com.lanmetro.base.ui.widget.listener.QBU_SortingDialogOnClickListener;
import android.view.MenuInflater;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.transferstatus.TransferStatusUtil;
import com.lanmetro.base.ui.activity.fragment.bottomsheet.QBU_BottomSheetDialogFragment.QBU_BottomSheetItem;
import com.lanmetro.base.ui.widget.recycleview.viewholder.QBU_GraphViewHolder;

/**
 * Base fragment for the list and grid views. Holds the shared state and the
 * listeners and handlers for refresh, more, path navigation, item clicks,
 * message handling and folder choosing.
 *
 * Base for list and grid pages. It holds the paging state, the sort state, and a folder navigation
 * stack for the FOLDER case. It also turns item clicks into playback or navigation and applies
 * operation task results to the list.
 *
 * Base for list/grid screens that load paged music data through OperationAsyncTask and keep a
 * folder breadcrumb of up to four visible levels.
 *
 * Abstract base for list and grid pages. It sends the user's actions (download, play, queue, save
 * to playlist, delete, move) either to mPlayerManager or to an OperationAsyncTask built from
 * mTaskInitInfo, and results come back through resultHandler or mOperationTaskCallback.
 */
public abstract class CommonListGridFragment extends QBU_BaseFragment {
    /**
     * Holds the same key string that initUI and viewTypeChanged pass as a literal to the
     * "filelist_manager_preferences" file, where the list or grid choice is stored.
     */
    private static final String PREFERENCE_DISPLAY_MODE = "is_list_view_in_folder_view";
    /**
     * Message codes for mHandler. Other methods send them as bare numbers: sendEmptyMessage(1) is
     * REFRESH, sendEmptyMessage(2) is REFRESH_ALL, a Message with what 3 and a row position in
     * arg1 is REFRESH_SINGLE, and sendEmptyMessage(4) is NOTIFY_DATASET_CHANGED. Renumbering these
     * constants would break those senders without a compile error.
     */
    protected static final int REFRESH = 1;
    protected static final int REFRESH_ALL = 2;
    protected static final int REFRESH_SINGLE = 3;
    protected static final int NOTIFY_DATASET_CHANGED = 4;
    /**
     * Static, so every instance of any subclass shares one display mode.
     *
     * Static, so the list or grid choice is shared by every fragment of this type. Only 0 and 1
     * are used: the view action toggles between them, icon choice tests for 1, and custom order is
     * offered only when this is not 0.
     *
     * Static, so it is shared by every instance of this class and its subclasses. The last initUI
     * to run overwrites it for all of them.
     *
     * This field is static, so a view type chosen in one fragment applies to every instance. The
     * comment in displayFilesByViewType treats 0 as grid mode.
     *
     * Static, so every instance shares one mode, and the static FolderHolder can read it without a
     * fragment reference. A value of 0 picks the compact branch in FolderHolder.extraDataBind; any
     * other value picks the taller one.
     */
    protected static int mDisplayMode = 0;

    /**
     * Rebuilt on every doPrepareOptionsMenu and every onPrepareActionMode. It holds the menu items
     * that were moved out of the toolbar, and the action_custom_more item opens it. It is null
     * until the first menu preparation, so the show calls check it first.
     */
    protected QBU_BottomSheetDialogFragment mBottomSheetDialogFragment;
    /**
     * Breadcrumb stack, root first. The folder info list is kept no longer than this list, and may
     * be shorter.
     *
     * Folder path entries, root first. The breadcrumb reads from the tail.
     */
    private LinkedList<String> mLinkedCurrentFolderPath = new LinkedList<>();
    /**
     * One FolderInfo snapshot for each folder the user has stepped out of on the way down.
     * Entering a folder appends a snapshot of the folder being left, and setFolderListResumeInfo
     * pops the last one to go back. At any depth it normally holds one entry fewer than
     * mLinkedCurrentFolderPath.
     */
    private LinkedList<FolderInfo> mLinkedCurrentFolderInfoList = new LinkedList<>();
    /**
     * Taken from the activity intent's "server" extra, or else from MainNavigationDrawerActivity.
     * It can stay null. In that case addDefaultFolders returns the list unchanged and the action
     * mode applies none of its server-based hiding rules.
     */
    protected QCL_Server mServer = null;
    protected AudioPlayerManager mPlayerManager = null;
    /**
     * False until the first init(ViewGroup). That first call runs the full init, including the
     * first load. Later calls, made when the view is rebuilt, only rebind the UI and show the
     * cached mFileList again.
     */
    private boolean mInit = false;
    /**
     * Written by doGetOperationTask for each load. True means the running request is for the next
     * page, so onCompleted may append its rows, and onPreparing shows no progress dialog.
     */
    protected boolean mGetMoreData = false;
    /**
     * Set when a next-page request comes back with no rows. While it is set, the scroll-position
     * listener stops asking for more pages. Only enterRefreshEvent clears it.
     */
    private boolean mGetMoreEncounterError = false;
    /**
     * Holds only the most recent task. doGetOperationTask does nothing while this task is RUNNING.
     * deinit and processBackPressed cancel it.
     */
    protected OperationAsyncTask mOperationTask = null;
    protected OperationTaskInitInfo mTaskInitInfo = null;
    /**
     * Optional subclass hook. Each method of mOperationTaskCallback calls it last, after the base
     * handling has already updated the list and the dialogs.
     */
    protected OperationTaskCallback mFragmentOperationTaskCallback = null;
    /**
     * The album, artist, genre, playlist or folder entry whose contents the page shows. Its link
     * ID goes into the detail, playlist and reorder requests. In the FOLDER case it is the folder
     * entered last, and it is restored from the snapshot on the way back.
     */
    protected QCL_AudioEntry mSpecificDetailFileItem = null;
    protected ActionMode mActionMode = null;
    /**
     * A page number that starts at 1. A fresh load resets it to 1 and a more-load adds one. If a
     * more-load returns nothing, onCompleted steps it back so the same page can be asked for
     * again.
     */
    protected int mCurrentPage = 1;
 //only use for specific detail
    protected int mPageSize = 250;
    /**
     * Kept in step with mIsSelected by the item-select listener and by select-all.
     * initSelectedMap(false) resets it, and selectCountChanged shows it as the action-mode title.
     */
    private int mSelectCount = 0;
    /**
     * All path entries joined together. For example "" + "/Music" + "/Rock" gives "/Music/Rock",
     * and the root gives "/".
     */
    private String mCurrentPath = "";
    /**
     * Saved by doSearchFileList so that a REFRESH_ALL message on a SEARCH page runs the same query
     * again.
     */
    private String mlastQueryKeyword = "";
    private String mlastQueryType = "";

    /**
     * Set by subclasses through setFragmentActionModeCallback. When it is null, each long-press
     * starts the action mode with a new ActionModeCallback.
     */
    private ActionMode.Callback mFragmentActionModeCallback = null;
    /**
     * Keyed by position in mFileList. Loops walk keys 0..size-1 and unbox each value, so every
     * index below the map's size must hold a non-null entry.
     *
     * Selection state. Any true value makes the applicable actions visible.
     */
    private Map<Integer, Boolean> mIsSelected = new HashMap<>();
    /**
     * Shows the "loaded/total items" text. It is looked up only in the non-header branch of
     * initUI, and setNumberOfFilesText returns early for both header-style cases before it touches
     * this view.
     */
    private TextView mNumberofFiles = null;
    protected Activity mActivity = null;
    protected View mRootView = null;

    protected FragmentCallback mFragmentCallback = null;
    protected int mDetailSelectedFileItemPosition = 0;
    protected QCL_AudioEntry mDetailSelectedFileItem = null;
    /**
     * The rows on screen, in server order or in the local order after a drag or a local sort. It
     * is null before the first load and after an empty result. A more-load appends to the same
     * list object, while a fresh load replaces the reference, so a FolderInfo snapshot keeps the
     * list that was current when its folder was left.
     */
    protected ArrayList<QCL_AudioEntry> mFileList = null;
    private LinearLayout mListViewLayout = null;
    private RelativeLayout mNoticeTextViewLayout = null;
    /**
     * Only one of these two views is set. mFileHeaderGridListView is used on the
     * ADVANCED_TEXT_SEARCH_RESULT page and mFileListGridView on every other page, so code that
     * reaches either one checks the case first.
     */
    protected QBU_FolderView mFileListGridView = null;
    protected QBU_HeaderGridListViewV2 mFileHeaderGridListView = null;
 //The file list of current location
    protected CommonDefineValue.FragmentCase mFragmentPageCase = CommonDefineValue.FragmentCase.NONE;
    /**
     * Loaded from preferences in onCreate and changed by the sort dialog. A finished drag reorder
     * resets it to DEFAULT/ASC without saving that. It goes into every list request and chooses
     * the fast-scroll popup text.
     */
    protected QtsMusicStationDefineValue.MusicSortingType mSortType = QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
    protected QtsMusicStationDefineValue.SortingDirection mSortDirection = QtsMusicStationDefineValue.SortingDirection.ASC;

    /**
     * Passed as the searching fragment case with each search request, so the server search is
     * scoped to the page the search came from.
     */
    protected CommonDefineValue.FragmentCase mPreviousFragmentCase = CommonDefineValue.FragmentCase.NONE;
    /**
     * The total row count the server reported. setFileList raises it to the loaded count when more
     * rows are on screen than this. It decides whether more pages are fetched and which menu items
     * are shown.
     */
    protected int mFileCount = 0;
    /**
     * Holds the files to download while the download-folder permission is requested.
     * onActivityResult downloads them once a folder path comes back.
     */
    protected ArrayList<QCL_AudioEntry> mDownloadFileList = new ArrayList<>();
    /**
     * Group sizes from an advanced text search result. setFileList uses them to work out where the
     * album and artist rows begin in the header grid.
     */
    private int mAdvTextSearchSongCount = 0;
    private int mAdvTextSearchAlbumCount = 0;
    private int mAdvTextSearchArtistCount = 0;

    /**
     * The display config used for group headers. mFileConfig is the one used for result rows.
     */
    private QBU_DisplayConfig mHeaderConfig = new QBU_DisplayConfig(false, false);
    private QBU_DisplayConfig mFileConfig = new QBU_DisplayConfig(true, false);
    /**
     * Maps a result's link ID to its adapter position in the header grid. The download-status
     * callback uses it to refresh a single row on the ADVANCED_TEXT_SEARCH_RESULT page.
     */
    private Map<String, Integer> mAdvTextSearchResultUiMap = new HashMap<>();
    /**
     * -1 means no folder-choose request is pending. The choose-folder result clears it back to -1.
     *
     * -1 means no pending request; 0 is set when playback waits for download folder permission.
     */
    private int mAskDownloadPermissionAction = -1;
 //uninit
    private PermissionCallback mPlayPermissionCallback = null;
    /**
     * When not empty, the page was opened from an advanced text search. The keyword then chooses
     * the search-more requests, highlights matching text in rows, hides the search menu items and
     * leaves out detail button 11.
     */
    protected String mAdvancedTextSearchKeyword = "";
    /**
     * Shared image loader from CommonResource, used for row thumbnails and the detail header
     * cover.
     */
    private ImageLoader mImageLoader;
 // total music files count
    private int mSongGroupId = 0;
    /**
     * Group IDs returned by addHeaderGroup. setFileList passes them to addItem so each result
     * lands under its songs, album or artist header.
     */
    private int mAlbumGroupId = 0;
    private int mArtistGroupId = 0;
    /**
     * Set when a drag reorder finishes, just before the reorder task starts, so that task's
     * onPreparing shows no progress dialog. onPreparing clears it again.
     */
    protected boolean mAfterDragDrop = false;

    /**
     * Routes a bottom-sheet tap to this fragment's own menu handling first, and only if that
     * returns false to the activity's onOptionsItemSelected.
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
     *
     * Also called with a null view from onStart and the refresh menu item, so it must not use the
     * view.
     *
     * The error flag is cleared before refetching. forceRefreshUI calls this with a null view, so
     * v must not be used here.
     */
    protected View.OnClickListener enterRefreshEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mGetMoreEncounterError = false;
            doGetOperationTask(false);
            // Passing -1 makes setAdapterViewSelection fall back to position 0, so the view
            // scrolls back to the first row.
            setAdapterViewSelection(-1, -1);

        }
    };

    /**
     * Given to the player manager for downloads, playlist adds and now-playing deletes. Only what
     * 26 (selection error) and what 27 (Wi-Fi-only setting) show a toast. It is built without a
     * Looper, so it runs on the thread that creates the fragment, and the main-looper check guards
     * the toasts.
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

    /**
     * Every list redraw and reload that other code asks for arrives here as one of the message
     * constants. The Looper check means view calls happen only when the handler runs on the main
     * thread.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                switch (msg.what) {
                    case NOTIFY_DATASET_CHANGED:
                        // The header grid exists only on the advanced-text-search result page, so
                        // the redraw is sent to whichever view that page uses.
                        if (mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_RESULT) {
                            mFileHeaderGridListView.notifyDataSetChanged();
                        } else {
                            mFileListGridView.notifyDataSetChanged();
                        }
                        break;
                    case REFRESH_SINGLE:
                        int position = msg.arg1;
                        // -1 means the download callback found no matching row, so nothing is
                        // redrawn.
                        if (position != -1) {
                            if (mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_RESULT) {
                                mFileHeaderGridListView.notifyItemChanged(position);
                            } else {
                                mFileListGridView.notifyItemChanged(position);
                            }
                        }
                        break;
                    case REFRESH_ALL:
                        // doGetOperationTask has no SEARCH branch, so a search page runs its last
                        // query again instead of calling the generic refresh.
                        if (mFragmentPageCase == CommonDefineValue.FragmentCase.SEARCH) {
                            doSearchFileList(mlastQueryKeyword, mlastQueryType);
                        } else {
                            enterRefreshEvent.onClick(null);
                        }
                        // Marks the other list pages as stale after a file operation, so each one
                        // reloads when its onStart next checks the flag.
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
                        // Runs last so that this page, which has just reloaded, clears its own
                        // flag even if it is one of the cases set to true above.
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

    /**
     * Handles a next-page request. It first shows the count with the loading suffix, for example
     * 250 of 600 loaded, then asks doGetOperationTask for the next page.
     */
    private View.OnClickListener moreEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int fileListCount = 0;
            if (mFileList != null) {
                fileListCount = mFileList.size();
            }
            setNumberOfFilesText(fileListCount, mFileCount, true);
            doGetOperationTask(true);
        }
    };

    /**
     * Handles a breadcrumb tap. It trims both stacks back to the tapped folder and restores that
     * folder from its saved snapshot.
     */
    private View.OnClickListener pathEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // The root label stands in for the first slot, so both lead to index 0, which keeps
            // only the root path entry.
            if (id == R.id.RootPath) {
                id = R.id.CurrentPath;
            }

            // Selection indices belong to the list on screen, so an open action mode is closed
            // before the list is swapped.
            if (mActionMode != null) {
                mActionMode.finish();
            }

            int pathId[] = {R.id.CurrentPath, R.id.CurrentPath2, R.id.CurrentPath3, R.id.CurrentPath4};
            int index = 0;
            for (index = 0; index < pathId.length; index++) {
                if (id == pathId[index]) {
                    break;
                }
            }
            // A tap from a view that is not one of the four slots is ignored.
            if (index >= pathId.length) {
                return;
            }

            // With four or fewer path entries, slot k shows path entry k. Taps trim the path to
            // k+1 entries.
            int size = mLinkedCurrentFolderPath.size();
            if (pathId.length >= size) {
                // Tapping the slot of the folder already shown does nothing.
                if ((index + 1) == mLinkedCurrentFolderPath.size()) {
                    return;
                } else {
                    // Removes entries until k+1 remain. For example, with path ["", "/A", "/B"]
                    // and snapshots [root, A], tapping "/A" removes "/B". Both stacks now hold two
                    // entries, so no snapshot is dropped, and setFolderListResumeInfo then
                    // restores and pops the A snapshot.
                    for (int i = index + 1; i < size; i++) {
                        try {
                            mLinkedCurrentFolderPath.removeLast();
                            if (mLinkedCurrentFolderInfoList.size() > mLinkedCurrentFolderPath.size()) {
                                mLinkedCurrentFolderInfoList.removeLast();
                            }
                        } catch (java.util.NoSuchElementException e) {
                            break;
                        }
                    }
                }
            } else {
                // On a deeper path the four slots show the last four entries, so tapping slot k
                // removes 3-k entries. For example, with six entries, tapping slot 1 removes two,
                // leaving entries 0 to 3.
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
                // The last slot is the current folder, so tapping it leaves everything as it is.
                if ((index + 1) == pathId.length) {
                    return;
                }
            }

            // Shows the tapped folder's saved list and scroll position and pops its snapshot.
            setFolderListResumeInfo();
        }
    };

    /**
     * Handles taps on the advanced-text-search result grid. A song starts playback of a limited
     * list built from the tapped position. An album or artist is passed to the activity callback
     * with the search keyword.
     */
    private QBU_RecycleView.OnItemClickListener recycleViewItemClickEvent = new QBU_RecycleView.OnItemClickListener() {
        @Override
        public void onItemClick(int position, Object object) {

            if (object instanceof QCL_AudioEntry) {
                QCL_AudioEntry obj = (QCL_AudioEntry) object;
                if (obj.getFileType().equals("music")) {
                    final ArrayList<QCL_AudioEntry> finalNowPlayingSongList = CommonResource.getLimitFileListToNowPlaying(mFileList, position);
                    checkPermissionStatusBeforePlay(new PermissionCallback() {
                        @Override
                        public void checkPermissionStatus(boolean isActive) {
                            mPlayerManager.playbackFileList(mActivity, finalNowPlayingSongList, 0, null, true);
                        }
                    });
                    // The mini player is shown right away, while playback itself may still be
                    // waiting for the download-folder permission flow.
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

    /**
     * Receives the folder chooser started by checkPermissionStatusBeforePlay. Only when no path
     * comes back while a playback is pending does it turn auto-download off and run the held
     * playback. The pending marker is cleared in every case.
     */
    private QBW_ChooseFolderWithPermission.IChooseFolderCallback mChooseFolderCallback = new QBW_ChooseFolderWithPermission.IChooseFolderCallback() {
        @Override
        public void onChooseFolderResult(String path, View.OnClickListener onclick) {
            if ((path == null || path.isEmpty()) && mAskDownloadPermissionAction == 0) {
                CommonResource.resetAutoDownload(mActivity);
                if(mPlayPermissionCallback!=null) mPlayPermissionCallback.checkPermissionStatus(true);
            }
            mAskDownloadPermissionAction = -1;
        }
    };
    /**
     * Handles a tap on a row of the folder view. The guard requires the position to fit both the
     * adapter and mFileList, because the two can differ while a new list is being built. The
     * return value is always 0.
     */
    private QBU_FolderViewListener.OnItemClickListener singleEvent = new QBU_FolderViewListener.OnItemClickListener() {
        @Override
        public int onItemClick(int listPosition, Object object) {
            if (listPosition >= 0 && mFileListGridView.getAdapter() != null && listPosition < mFileListGridView.getAdapter().getItemCount() &&
                    mFileList != null && mFileList.size() >= 1 && listPosition < mFileList.size()) {
                final QCL_AudioEntry fileItem = mFileList.get(listPosition);
                if (fileItem == null)
                    return 0;
                // Any drag-sort mode is left before the tap is acted on.
                enableDragDragMode(false);
                ArrayList<QCL_AudioEntry> nowPlayingList = null;
                boolean showMiniPlayer = false;
                switch (mFragmentPageCase){
                    case FOLDER:
                        // In the FOLDER case a non-folder entry plays from this folder. A folder
                        // entry is entered instead.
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
                            // Drops a stale snapshot left by an earlier path change, so the stacks
                            // stay one entry apart before the new snapshot is added.
                            if(mLinkedCurrentFolderInfoList.size() > mLinkedCurrentFolderPath.size())
                                mLinkedCurrentFolderInfoList.removeLast();
                            // Snapshots the folder being left: its name, folder item, page, sort,
                            // total, the reference to its list and the first visible row. Back or
                            // a breadcrumb tap can then restore it without a request.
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

                            // The entered folder starts from page 1 as a fresh load, and its name
                            // becomes a new "/name" path entry.
                            mCurrentPage = 1;
                            mGetMoreData = false;
                            mLinkedCurrentFolderPath.add("/" + fileItem.getName());
                            FoldersUtil.setCurrentFolderPath(mLinkedCurrentFolderPath);
                            FoldersUtil.setCurrentFolderItem(new QCL_AudioEntry(fileItem));
                            mSpecificDetailFileItem = fileItem;
                            // The two synthetic folders made by addDefaultFolders are loaded
                            // through doGetOperationTask's FOLDER branch, which picks a list mode
                            // from their link IDs. A real folder is fetched as a detail list of
                            // mode 5 keyed by its link ID.
                            if(fileItem.getLinkID().equals("link_qsync") || fileItem.getLinkID().equals("link_private_collection")) {
                                doGetOperationTask(false);
                            }
                            else
                                doGetMusicDetailListOperation(mSpecificDetailFileItem, 5, mCurrentPage, mPageSize, mSortType, mSortDirection);
                        }
                        break;
                    // Pages that list collections open the tapped entry through the activity
                    // callback rather than playing it.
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
                    // Song pages build the playback list starting at the tapped row and play it
                    // from index 0.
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
                    // Plays the tapped entry inside the existing queue without rebuilding it.
                    // nowPlayingList stays null here, so the mini-player call at the end does not
                    // run for this case.
                    case NOW_PLAYING:
                        checkPermissionStatusBeforePlay(new PermissionCallback() {
                            @Override
                            public void checkPermissionStatus(boolean isGranted) {
                                mPlayerManager.playbackFileFromNowPlayingList(fileItem, null);
                            }
                        });
                        showMiniPlayer = true;
                        break;
                    // Song pages use the limited list builder from CommonResource.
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
                // Shown only when a playback list with rows was built. Like in the other click
                // handler, this happens before any permission prompt finishes.
                if (showMiniPlayer && nowPlayingList != null && nowPlayingList.size() > 0)
                    mPlayerManager.setMiniPlayerVisibility(mActivity, View.VISIBLE);
            }
            return 0;
        }
    };
    /**
     * Starts multi-select on a long-press. The edit menu item calls it with -1 and null, and a
     * null object passes the folder check. The selection is cleared first, and the toolbar is
     * hidden until onDestroyActionMode shows it again.
     */
    protected QBU_FolderViewListener.OnItemLongClickListener pickModeEvent = new QBU_FolderViewListener.OnItemLongClickListener() {
        @Override
        public void onItemLongClick(int listPosition, Object object) {
            initSelectedMap(false);
            QCL_AudioEntry fileItem = (QCL_AudioEntry)object;
            if(fileItem != null && fileItem.getFileType().equals("folder")){
                CommonResource.toastMessage(mActivity, mActivity.getResources().getString(R.string.cannot_select_folder), Toast.LENGTH_SHORT);
                return;
            }

            mFileListGridView.setActionMode(true);

            ActionMode.Callback callback = mFragmentActionModeCallback != null ?
                    mFragmentActionModeCallback : new ActionModeCallback();
            mActionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(callback);

            ((QBU_Toolbar)mActivity).getToolbar().setVisibility(View.GONE);
        }
    };
    /**
     * Opens the full result page for a tapped group header. The tag is cast to String and passed
     * with the search keyword, and only a MainNavigationDrawerActivity host can open that page.
     */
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
            // No progress dialog is shown for a next-page load, or for the reorder task started
            // after a drag.
            if(!mGetMoreData && !mAfterDragDrop)
                QBU_DialogManagerV2.showColorfulProgressDialog(mActivity,null);
            mAfterDragDrop = false;
            if(mFragmentOperationTaskCallback != null)
                mFragmentOperationTaskCallback.onPreparing();
        }

        @Override
        public void onCompleted(OperationTaskResult result) {
            // If the fragment is already detached, only the dialog is closed. The list and views
            // are left alone.
            if(!isAdded()){
                QBU_DialogMgr.getInstance().closeDialog();
                return;
            }

            // A result code of 0 takes the success path. Any other code clears the list and marks
            // the page stale so it reloads on its next onStart.
            if(result.getActionResult() == 0){
                boolean refreshList = false;
                // These four actions change data without returning a list. They leave mFileList
                // alone and cause a reload through mHandler further below.
                if(result.getActionCode() == OperationTaskDefineValue.ActionCode.DELETE_PLAYLIST)
                    refreshList = false;
                else if(result.getActionCode() == OperationTaskDefineValue.ActionCode.FILE_OPERATION)
                    refreshList = false;
                else if(result.getActionCode() == OperationTaskDefineValue.ActionCode.REMOVE_PLAYLIST_SONGS)
                    refreshList = false;
                else if(result.getActionCode() == OperationTaskDefineValue.ActionCode.SET_PLAYLIST_DETAIL_NEW_ORDER)
                    refreshList = false;
                else
                    refreshList = true;
                if(refreshList) {
                    int currentPage = 0;
                    QCL_AudioListInfo audioListInfo = result.getAudioListInfo();
                    if(audioListInfo != null) {
                        currentPage = audioListInfo.getCurPage();
                        if (currentPage > 0 && audioListInfo.getPageSize() > 0) {
                            // Appends only when this was a more-load and the returned page is the
                            // one asked for. For example, mCurrentPage 3 with result page 3
                            // appends, while any other pairing replaces the list.
                            final boolean finalGetMoreData = mGetMoreData && mCurrentPage == currentPage;
                            boolean isPlaying;
                            boolean needAddFolder = false;
                            // isPlaying is passed as setFileList's ifInitSelected, so a
                            // now-playing reload keeps the selection map as it was unless rows are
                            // appended.
                            switch (result.getActionCode()){
                                case GET_NOW_PLAYING_LIST:
                                    isPlaying = false;
                                    break;
                                default:
                                    isPlaying = true;
                            }
                            // Default folders are added only to a music list shown at the folder
                            // root, where the path list holds one entry, and not to appended pages.
                            if(result.getActionCode() == OperationTaskDefineValue.ActionCode.GET_MUSIC_LIST && mFragmentPageCase == CommonDefineValue.FragmentCase.FOLDER && mLinkedCurrentFolderPath.size() == 1 && !finalGetMoreData)
                                needAddFolder = true;

                            if(needAddFolder){
                                ArrayList<QCL_AudioEntry> privateCollectionDetailList = addDefaultFolders(audioListInfo.getAudioEntryList());
                                final int totalCount = (audioListInfo.getTotalCounts() + privateCollectionDetailList.size() - audioListInfo.getAudioEntryList().size());
                                setFileList(privateCollectionDetailList, totalCount, finalGetMoreData, isPlaying);
                            }
                            else{
                                // The page is used only if it has rows and a positive total. An
                                // empty later page moves the page number back, flags the paging
                                // error and shows the old list again. An empty first page shows
                                // the notice view.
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
                            // The only branch that copies the advanced-text-search group counts.
                            // It must run before setFileList, which uses those counts to place the
                            // album and artist rows.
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
                // Follow-up work that depends on the action. Detail loads refresh the header name
                // and count. A file operation sends REFRESH_ALL. Playlist song removal and
                // playlist deletion send REFRESH.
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
                CommonResource.setPageRefreshFlag(mFragmentPageCase, true);
            }

            // The subclass hook always runs last, so it sees the list and dialogs already updated.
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
            // With no server there is nothing to check the home and Qsync settings against, so the
            // list comes back as given.
            if(mServer == null)
                return audioEntries;
            ArrayList<QCL_AudioEntry> result = new ArrayList<>(audioEntries);
            boolean containsPrivateFolder = false;
            boolean containsQsyncFolder = false;
            for(final QCL_AudioEntry item : result){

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

    /**
     * A sort type and direction pair, returned by getSortSettingByPage. Its defaults are DEFAULT
     * and ASC.
     */
    protected class SortSetting {
        public QtsMusicStationDefineValue.MusicSortingType type = QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
        public QtsMusicStationDefineValue.SortingDirection direction = QtsMusicStationDefineValue.SortingDirection.ASC;

        public SortSetting() {}
    }

    /**
     * The row holder for both bottom sheets. It hides the action icon and shows a separator line,
     * with a 5dp top margin, only above the advance-search item.
     */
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

            getActionIconImageView().setVisibility(View.GONE);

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
     * Handles the buttons of the detail page. The tag integers are the ones
     * createDefaultFileInfoFragment adds, and each action works on a one-entry list holding
     * mDetailSelectedFileItem.
     */
    protected View.OnClickListener onDetailClickListener  = new View.OnClickListener()
    {

        @Override
        public void onClick(View v) {
            int event = (int) v.getTag();

            boolean isResponse = true;
            // The permission is checked only on the two playlist detail pages. Elsewhere
            // isResponse stays true, and it is read only by the remove-from-playlist button.
            if(mFragmentPageCase == CommonDefineValue.FragmentCase.PLAYLIST_SPECIFIC_DETAIL ||  mFragmentPageCase == CommonDefineValue.FragmentCase.SMART_PLAYLIST_SPECIFIC_DETAIL) {
                isResponse = getPlaylistDetailItemOperationPermission();
            }
            ArrayList<QCL_AudioEntry> audioFiles = new ArrayList<>();
            audioFiles.add(mDetailSelectedFileItem);
            switch(event)
            {
                case 0:
                    // Now Playing plays the entry inside its current queue. Other pages build a
                    // playback list starting at the entry's position and play it from index 0.
                    if(mFragmentPageCase == CommonDefineValue.FragmentCase.NOW_PLAYING){
                        mPlayerManager.playbackFileFromNowPlayingList(mDetailSelectedFileItem, null);
                    }else{
                        ArrayList<QCL_AudioEntry> fileList;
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
                    // One of the two delete actions asks for confirmation first. The other deletes
                    // right away.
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


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The server comes from the intent extra if there is one, otherwise from the drawer
        // activity. The task settings and the player manager are both built with that server,
        // which may be null.
        mActivity = getActivity();
        if(mActivity.getIntent().hasExtra("server")){
            mServer = mActivity.getIntent().getParcelableExtra("server");
        }else if(mActivity instanceof MainNavigationDrawerActivity){
            mServer = ((MainNavigationDrawerActivity) mActivity).getServer();
        }

        mTaskInitInfo = new OperationTaskInitInfo(mActivity, mServer);
        mPlayerManager = AudioPlayerManager.initialize(mActivity, mServer);

        // Seeds the root entry "" so the path holds one entry at the root. The default-folder
        // check and processBackPressed both rely on that size.
        if(mLinkedCurrentFolderPath.size() == 0)
            mLinkedCurrentFolderPath.add("");
        if(mActivity!=null)
        mImageLoader = CommonResource.getImageLoaderInstance(mActivity);

        // Reads the sort settings stored for mFragmentPageCase, so a subclass must call init(case)
        // before this runs. Otherwise the NONE case's settings are used.
        SortSetting settings = getSortSettingByPage(mFragmentPageCase);
        mSortDirection = settings.direction;
        mSortType = settings.type;
        DebugLog.log("onCreate mSortType: " + mSortType);
        DebugLog.log("onCreate mSortDirection: " + mSortDirection);
    }


    @Override
    public void onResume(){
        // Highlight strings are static and shared with other pages, so they are set again on
        // resume, and the detail header is refreshed from current data.
        super.onResume();
        updateHolderHighlight();
        refreshSpecificDetailUI();
    }

    /**
     * Turns on keyword highlighting only on the three search-more pages and clears it everywhere
     * else. This matters because every holder of these classes shares the highlight value.
     */
    private void updateHolderHighlight(){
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
    /**
     * Reloads the page if another page or an earlier failure marked it stale.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        if(CommonResource.getPageRefreshFlag(mFragmentPageCase, true))
            enterRefreshEvent.onClick(null);
    }


    /**
     * Called with the page's root view. It returns false for a null root, hides the path bar, runs
     * the full init on first use or rebinds the cached list afterwards, then resets the selection
     * and registers for download updates.
     */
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
        if(!mInit)
            init();
        else
        {
            initUI();
            setFileList(mFileList, mFileCount, false);
            initListener();
        }

        initSelectedMap(false);

        initDownloadStatusCallback();

        return true;
    }



    /**
     * Cancels the running load, closes any action mode and unregisters the download callback added
     * by init.
     */
    @Override
    protected void deinit(){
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

    /**
     * Sets the column count again for the new orientation and rebuilds the detail header, which
     * has separate portrait and landscape layouts.
     */
    @Override
    protected void doConfigurationChanged(Configuration newConfig)
    {
        if(mFileListGridView != null)
            mFileListGridView.setColumnCount(CommonResource.getFolderViewColumns(mActivity, (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)));

        initSpecificDetailHeaderUI();
    }

    /**
     * Prepares the toolbar menu. An open drawer or drag-sort mode hides every item. While an
     * action mode is open, nothing is changed. Otherwise visibility rules are applied, and each
     * visible item other than cast, output-device, advanced-text-search and more is moved into a
     * new bottom sheet and hidden in the toolbar.
     */
    @Override
    protected void doPrepareOptionsMenu(Menu menu)
    {
        if(mActivity == null) {
            return;
        }
        if(((MainNavigationDrawerActivity) mActivity).isDrawersOpen())
        {
            ((MainNavigationDrawerActivity) mActivity).hideAllMenuItems(menu);
        }
        else if(mActionMode == null)
        {
            if(mFileListGridView != null && mFileListGridView.isInDragSortMode())
            {
                ((MainNavigationDrawerActivity) mActivity).hideAllMenuItems(menu);
                return;
            }
            // Bulk actions need rows that are loaded and a positive total.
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
                        // Custom order is offered only for two or more files, when not already
                        // dragging, when mDisplayMode is not 0, and never on smart playlist detail
                        // pages.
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
                            // Shows the module icon while in mode 1 and the list icon otherwise.
                            // Album detail pages have no view toggle.
                            item.setIcon(mDisplayMode == 1 ? R.drawable.qbu_ic_actionbar_view_module : R.drawable.qbu_ic_actionbar_view_list);
                        }
                        break;
                }

                if(!item.isVisible() || item.getItemId() == R.id.media_route_menu_item || item.getItemId() == R.id.action_select_output_device || item.getItemId()==R.id.action_advance_text_search || item.getItemId() == R.id.action_custom_more)
                    continue;
                mlist.add(new QBU_BottomSheetDialogFragment.QBU_BottomSheetItem(item.getTitle().toString(),item.getIcon(),item));
                if(item.getItemId()!=R.id.action_custom_more)
                    item.setVisible(false);
            }
            // Rebuilt each time from the items moved out above. The more item shows it.
            mBottomSheetDialogFragment = QBU_BottomSheetDialogFragment.newInstance(mlist, mBottomSheetOnItemClickListener,0,BottomSheetDataHolder.class);

        }
    }


    /**
     * Returns true when the item was handled here. The view action switches 0 to 1 and 1 to 0
     * through (mode + 1) % 2. Edit starts multi-select the same way a long-press does, and custom
     * order toggles drag-sort mode.
     */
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
                if(mBottomSheetDialogFragment!=null && getFragmentManager()!=null)
                    mBottomSheetDialogFragment.show(getFragmentManager(), "");
                break;
            case R.id.action_sorting:
                showMusicSortingOptionMenu();
                break;
            case R.id.action_view:
                viewTypeChanged((mDisplayMode+1)%2);
                break;
            case R.id.action_edit:
                if(mActionMode != null)
                    break;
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

    /**
     * Back pressed on the loading dialog goes to processBackPressed, which cancels the load or
     * steps up a folder, and the key is consumed.
     */
    protected DialogInterface.OnKeyListener mOnLoadingDialogKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if(keyCode == KeyEvent.KEYCODE_BACK)
            {
                processBackPressed();
                return true;
            }
            else
                return false;
        }
    };

    /**
     * Updates one row when its download state changes. The matching row's transfer status is
     * copied onto the list entry, and a REFRESH_SINGLE message (what 3) redraws just that
     * position. If anything in the lookup fails, the catch only skips the refresh.
     */
    protected DownloadStatusManager.Callback mDownloadStatusCallback = new DownloadStatusManager.Callback() {
        @Override
        public void onDownloadStatusUpdated(DownloadTask task, TaskResult result, QCL_AudioEntry entry) {
            try {
                int position = -1;
                if(mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_RESULT)
                {
                    // On the header page the position comes from the link-ID map that setFileList
                    // built, because that grid's positions include header rows.
                    position = mAdvTextSearchResultUiMap.get(entry.getLinkID());
                }
                else if(mFileList != null)
                {
                    for(int index = 0; index < mFileList.size(); index++)
                    {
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

        // Reloads the static download path and availability for the holder class in use, sets
        // every entry's transfer status to 0, and redraws the whole list with
        // NOTIFY_DATASET_CHANGED (what 4).
        @Override
        public void onAllDownloadStatusUpdated() {
            if(mFileList != null)
            {
                if(mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_RESULT)
                    HeaderFileDataHolder.updateDownloadPath(mActivity);
                else
                    FileExtraDataHolder.updateDownloadPath(mActivity);
                for(QCL_AudioEntry entry : mFileList)
                    entry.setTransferStatus(0);
                // refresh the whole list
                mHandler.sendEmptyMessage(4);
            }
        }
    };


    /**
     * Turns drag-sort mode on or off, hides fast scroll while dragging, and rebuilds the menu so
     * the custom-order item and the others match the new state.
     */
    public void enableDragDragMode(boolean enable){
        if(mFileListGridView!=null) {
            mFileListGridView.setInDragSortMode(enable);
            mFileListGridView.setHideFastScroll(enable);
        }
        updateActionbarIcon();
    }

    /**
     * Handles Back in order of priority. It closes the action mode, then leaves drag mode, then
     * cancels a running load and steps up one folder. It returns false at the root, so the host
     * can handle Back.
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
        // More than the root entry means a folder is open. Its path entry is popped, the stacks
        // are kept one apart, and the parent's snapshot is restored.
        if(mLinkedCurrentFolderPath.size() > 1)
        {
            mLinkedCurrentFolderPath.removeLast();
            if(mLinkedCurrentFolderInfoList.size() > mLinkedCurrentFolderPath.size())
                mLinkedCurrentFolderInfoList.removeLast();

            setFolderListResumeInfo();
            return true;
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 102 is handled, through CommonResource's download-folder result
        // handling. A pending playback (action 0) turns auto-download off when no path came back
        // and then plays either way. Otherwise a returned path starts the held download of
        // mDownloadFileList. The pending marker is then reset.
        if(requestCode == 102)
            CommonResource.downloadFolderPermissionActivityResult(getContext(), this.getActivity(), new DownloadFolderPermissionListener() {
                @Override
                public void afterGetDownloadPermission(String requestCodePath) {
                    if(mAskDownloadPermissionAction == 0){
                        if(requestCodePath==null || requestCodePath.isEmpty())
                           CommonResource.resetAutoDownload(mActivity);
                        if(mPlayPermissionCallback!=null)
                            mPlayPermissionCallback.checkPermissionStatus(true);
                    }else if(requestCodePath!=null && !requestCodePath.isEmpty()) {
                        doDownload(mDownloadFileList);
                    }
                    mAskDownloadPermissionAction = -1;
                }
            },requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The download-folder permission UI is laid out again for the new configuration.
        CommonResource.downloadFolderPermissionUiOnConfigChange(mActivity,this,newConfig);
    }

    /**
     * A group header row in the advanced-text-search grid. Its bound data is the header's title
     * string.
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

    /**
     * Runs once. It builds the UI before starting the first load, so the views exist when the
     * result arrives, then wires the activity callback and the listeners and rebuilds the options
     * menu.
     */
    private void init()
    {
        mInit = true;
        initUI();
        doGetOperationTask(false);
        if (getActivity() instanceof FragmentCallback) {
            mFragmentCallback = (FragmentCallback) getActivity();
        }
        initListener();
        // make sure the holder class offers the (View) constructor the folder view instantiates by reflection
        try {
            // Looks up FileExtraDataHolder's (View) constructor by reflection. A failure is only
            // logged.
            FileExtraDataHolder.class.getDeclaredConstructor(View.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Sets up listeners for whichever view the page uses. The header grid gets header, item, image
     * and info listeners. The folder view gets the full set. The ADVANCED_TEXT_SEARCH page gets
     * none.
     */
    private void initListener()
    {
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
                    if (mFragmentCallback != null) {
                        createDetailFragment(mServer, mDetailSelectedFileItem);
                    }
                }
            });
        } else if (mFragmentPageCase != CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH) {
            // Hands the folder view half the page size, 125 for a page of 250.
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
                    // Folders cannot be selected. The toast returns before mIsSelected or the
                    // count change.
                    if (((QCL_AudioEntry) associatedData).getType().equals("folder")) {
                        CommonResource.toastMessage(mActivity,
                                mActivity.getResources().getString(R.string.cannot_select_folder), 0);
                        return;
                    }
                    // Counts only real changes, so a repeated event for the same state does not
                    // change mSelectCount twice. The unboxing needs every index present, which
                    // initSelectedMap ensures.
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
                    // For example, with 250 of 600 rows loaded another page is requested, with 600
                    // of 600 none is, and after a failed page none is until the page is refreshed.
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
                    // Set before the task starts so its onPreparing skips the progress dialog.
                    mAfterDragDrop = true;
                    DebugLog.log("0324 doSetPlaylistSpecificDetailNewOrderOperation");
                    // Only a playlist's page sends its new order; the Now playing rows are the
                    // player's queue itself, already moved by the swaps above.
                    if (mSpecificDetailFileItem != null) {
                        doSetPlaylistSpecificDetailNewOrderOperation(mSpecificDetailFileItem, mFileList);
                    }
                    // Once rows are moved by hand, the list is in custom order, so the sort state
                    // is reset to DEFAULT/ASC here. The stored preference is not changed.
                    mSortType = QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
                    mSortDirection = QtsMusicStationDefineValue.SortingDirection.ASC;
                }

                @Override
                public void OnDragDropSwapIdx(int fromIndex, int toIndex) {
                    // move the dragged item step by step to its new position
                    if (fromIndex < toIndex) {
                        // Moves the dragged entry by adjacent swaps. For example, moving index 1
                        // to 3 in [a, b, c, d] swaps (1,2) then (2,3), giving [a, c, d, b].
                        for (int index = fromIndex; index < toIndex; index++) {
                            Collections.swap(mFileList, index, index + 1);
                        }
                    } else {
                        for (int index = fromIndex; index > toIndex; index--) {
                            Collections.swap(mFileList, index, index - 1);
                        }
                    }
                    // Indices have shifted, so the selection is rebuilt from scratch.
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
                    // The popup text depends on the active sort type.
                    return CommonResource.getFastScrollPopupText((QCL_AudioEntry) associatedData, mSortType);
                }
            });
        }
    }

    /**
     * Rebuilds mIsSelected with one key for each index of mFileList. With keepSelection, indices
     * that already existed keep their value and new ones start false. For example, after appending
     * a page, rows 0 to 249 keep their state and rows 250 to 499 are false. Without it, the count
     * is also reset. A null list leaves the map empty.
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
     * Registers for download updates except on the four album, artist, genre and playlist pages.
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

    /**
     * Binds the page's views. The header page registers file and header layouts and adds the
     * songs, album and artist groups in that order, which the index map in setFileList depends on.
     * Other pages read the stored view mode and register the list, grid and folder row types as
     * pairs of view type and display mode.
     */
    protected void initUI()
    {
        LinearLayout fileNumbersLayout = (LinearLayout) mRootView.findViewById(R.id.fileNumbersLayout);
        if (mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_RESULT) {
            QBU_HeaderGridListViewV2 headerGridListView = (QBU_HeaderGridListViewV2) mRootView.findViewById(R.id.qbu_flgv_recyclerview);
            mFileHeaderGridListView = headerGridListView;
            if (headerGridListView != null) {
                headerGridListView.prepare();
                int fileLayoutPair = mFileHeaderGridListView.registerLayoutPair(HeaderFileDataHolder.class,
                        R.layout.common_list_file_item);
                int headerLayoutPair = mFileHeaderGridListView.registerLayoutPair(HeaderDataHolder.class,
                        R.layout.widget_header_item);
                int headerViewMode = mFileHeaderGridListView.registerViewModeLayoutMapping(headerLayoutPair,
                        headerLayoutPair);
                int fileViewMode = mFileHeaderGridListView.registerViewModeLayoutMapping(fileLayoutPair,
                        fileLayoutPair);
                HeaderFileDataHolder.setHighlight(mAdvancedTextSearchKeyword);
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
            if (fileNumbersLayout != null) {
                fileNumbersLayout.setVisibility(View.GONE);
            }
        } else {
            if (fileNumbersLayout != null) {
                if (mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_SEARCH_RESULT) {
                    fileNumbersLayout.setVisibility(View.VISIBLE);
                } else {
                    fileNumbersLayout.setVisibility(View.GONE);
                }
            }
            mFileListGridView = (QBU_FolderView) mRootView.findViewById(R.id.qbu_flgv_recyclerview);
            if (mFragmentPageCase != CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH) {
                mFileListGridView.setFastScrollMode(true, 0);
            }
            mFileListGridView.setColumnCount(CommonResource.getFolderViewColumns(mActivity,
                    getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE));
            mNumberofFiles = (TextView) mRootView.findViewById(R.id.FileNumbers);
            mListViewLayout = (LinearLayout) mRootView.findViewById(R.id.MediaCenterListLayout);
            mNoticeTextViewLayout = (RelativeLayout) mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);
            mDisplayMode = mActivity.getSharedPreferences("filelist_manager_preferences", Context.MODE_PRIVATE)
                    .getInt("is_list_view_in_folder_view", 0);
            if (mFragmentPageCase == CommonDefineValue.FragmentCase.HOME_ALBUM_SPECIFIC_DETAIL) {
                // Album detail always uses mode 1 and does not save it, so the stored choice of
                // other pages stays as it was.
                displayFilesByViewType(1);
            } else {
                viewTypeChanged(mDisplayMode);
            }
            // Row types are registered as (view type, display mode): (1,1) is a list file, (1,0) a
            // grid file, and (0,0) a folder, which only FOLDER pages register.
            mFileListGridView.registerCustomViewType(1, 1, R.layout.common_list_file_item, FileExtraDataHolder.class);
            mFileListGridView.registerCustomViewType(1, 0, R.layout.common_grid_file_item,
                    GridFileExtraDataHolder.class);
            if (mFragmentPageCase == CommonDefineValue.FragmentCase.FOLDER) {
                mFileListGridView.registerCustomViewType(0, 0, R.layout.common_grid_folder_item, FolderHolder.class);
            }
            FileExtraDataHolder.setFragmentCase(mFragmentPageCase);
            updateHolderHighlight();
            initSpecificDetailHeaderUI();
            initPathViewComponents();
        }
    }

    /**
     * Fills the detail header for the item being shown, in both the portrait and landscape views.
     * It sets the type label for the case, the title or else the name, the cover, and mFileCount
     * followed by the tracks string. Phones in portrait force the portrait block. It returns early
     * when no detail item is set.
     */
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
            String name = mSpecificDetailFileItem.getTitle().equals("") ? mSpecificDetailFileItem.getName()
                    : mSpecificDetailFileItem.getTitle();
            String displayName = StringUtil.cvtEmptyString(mActivity, name);
            nameText.setText(displayName);
            nameTextLandscape.setText(displayName);
            ArrayList<QCL_AudioEntry> fileList = this.mFileList;
            // Shows "--" only while mFileList is null.
            String trackInfo = (fileList != null && fileList.size() >= 0 ? Integer.toString(mFileCount) : "--") + " "
                    + mActivity.getResources().getString(R.string.tracks);
            infoText.setText(trackInfo);
            infoTextLandscape.setText(trackInfo);
            if (!QCL_AndroidDevice.isTablet(mActivity)
                    && mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                detailLayout.setVisibility(View.VISIBLE);
                detailLayoutLandscape.setVisibility(View.GONE);
            }
            // Album detail rows have no thumbnail, so the header's left padding is widened to line
            // up with them.
            if (detailLayout != null && mFragmentPageCase == CommonDefineValue.FragmentCase.HOME_ALBUM_SPECIFIC_DETAIL) {
                detailLayout.setPadding((int) CommonResource.convertDpToPixel(getResources()
                        .getDimension(R.dimen.preference_item_padding_side), getContext()), detailLayout.getPaddingTop(),
                        detailLayout.getPaddingRight(), detailLayout.getPaddingBottom());
            }
        }
    }

    /**
     * Refreshes only the name, track count and cover of the five detail pages after their list
     * loads or on resume. Other cases return. The Looper check keeps it from touching views off
     * the main thread.
     */
    private void refreshSpecificDetailUI()
    {
        // views may only be touched on the main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (mSpecificDetailFileItem == null) {
                return;
            }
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

    /**
     * Reads the stored sort settings for a page. The keys are built from
     * "SortTypePref-fragment-case:" and "SortOrderPref-fragment-case:" plus the case's string
     * form, so each page has its own pair. It falls back to ASC and the page's default type,
     * clamped to 0 when the converter returns a negative value. The playlist detail pages always
     * get DEFAULT/ASC so drag order is kept.
     */
    protected SortSetting getSortSettingByPage(CommonDefineValue.FragmentCase fragmentPageCase){
        SortSetting sortSetting = new SortSetting();

        SharedPreferences sharedPreferences=mActivity.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
        int defaultOrder = SortValueConverter.cvtSortDirectionToInt(QtsMusicStationDefineValue.SortingDirection.ASC);
        int defaultType = SortValueConverter.cvtMusicSortingTypeToInt(getDefaultSortingType(), fragmentPageCase);
        if(defaultType < 0){
            defaultType = 0;
        }

        int sortOrder = sharedPreferences.getInt("SortOrderPref-fragment-case:"+fragmentPageCase, defaultOrder);
        int sortType = sharedPreferences.getInt("SortTypePref-fragment-case:"+fragmentPageCase, defaultType);

        sortSetting.direction = SortValueConverter.cvtSortDirectionIntToEmunValue(sortOrder);
        sortSetting.type = SortValueConverter.cvtSortTypeIntToMusicSortingType(mActivity, sortType, fragmentPageCase);

        if(isEnableDragDrop()){
            sortSetting.type = QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
            sortSetting.direction = QtsMusicStationDefineValue.SortingDirection.ASC;
        }
        return sortSetting;
    }

    /**
     * True only on the playlist and smart playlist detail pages.
     */
    private boolean isEnableDragDrop(){
        if(mFragmentPageCase == CommonDefineValue.FragmentCase.PLAYLIST_SPECIFIC_DETAIL ||
           mFragmentPageCase == CommonDefineValue.FragmentCase.SMART_PLAYLIST_SPECIFIC_DETAIL)
        {
            return true;
        }
        return false;
    }

    /**
     * Subclasses override this to choose the default sort type used when nothing is stored.
     */
    protected QtsMusicStationDefineValue.MusicSortingType getDefaultSortingType(){
        return QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
    }

    /**
     * Saves the query for REFRESH_ALL and requests the current page, which this method does not
     * reset.
     */
    protected void doSearchFileList(String queryKeyword, String type) {
        mlastQueryKeyword = queryKeyword;
        mlastQueryType = type;
        doSearchFileListOperation(queryKeyword, type, mCurrentPage, mPageSize);
    }

    /**
     * Sets the shared mode, writes it with commit so the write finishes before this returns, then
     * applies it to the view.
     */
    protected void viewTypeChanged(int viewType){
        mDisplayMode = viewType;
        SharedPreferences fileListViewTypeSetting = mActivity.getSharedPreferences("filelist_manager_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor fileListViewTypeSettingEditor = fileListViewTypeSetting.edit();
        fileListViewTypeSettingEditor.putInt("is_list_view_in_folder_view", mDisplayMode);
        fileListViewTypeSettingEditor.commit();
        displayFilesByViewType(viewType);
    }

    /**
     * Applies a display mode to the folder view, sets the background color for grid or list, and
     * rebuilds the menu so the view icon follows.
     */
    protected void displayFilesByViewType(int viewType){
        mFileListGridView.setDisPlayMode(viewType);
        if(mRootView != null) {
            // display mode 0 is the grid mode
            if (viewType == 0) {
                mRootView.setBackgroundColor(getResources().getColor(R.color.grid_mode_background_color));
            } else {
                mRootView.setBackgroundColor(getResources().getColor(R.color.general_background_color));
            }
        }
        mActivity.invalidateOptionsMenu();
    }

    protected void setFragmentActionModeCallback(ActionMode.Callback callback) {
        mFragmentActionModeCallback = callback;
    }

    /**
     * The usual form of setFileList, which always rebuilds the selection map.
     */
    private void setFileList(ArrayList<QCL_AudioEntry> files, int totalCount, boolean ifAppendtoOldList) {
        setFileList(files, totalCount, ifAppendtoOldList, true);
    }

    /**
     * Installs a new list or appends a page, then redraws. The count and list fields are set even
     * off the main thread, but the views are touched only on it. A detached fragment returns
     * before anything changes.
     */
    private void setFileList(ArrayList<QCL_AudioEntry> files, int totalCount, boolean ifAppendtoOldList, boolean ifInitSelected) {
        if(mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH){
            //advanced text search page doesn't need to continue the following actions
            return;
        }
        if ( !this.isAdded() ){
            return;
        }
        // Row positions in the header grid start at 1 because position 0 is the songs header.
        int uiIndex = 1;
        mFileCount = totalCount;
        if (ifAppendtoOldList && mFileList != null) {
            mFileList.addAll(files);
        }
        else {
            mFileList = files;
        }

        if (Looper.myLooper() == Looper.getMainLooper()) {
            int itemCount = 0;
            if(mFileList != null) itemCount = mFileList.size();
            // For example, if the server reported 10 but 12 rows are on screen after default
            // folders were added, the total becomes 12.
            if( itemCount > mFileCount){
                mFileCount = itemCount;
            }
            setNumberOfFilesText(itemCount, mFileCount, false);

            // The menu is rebuilt only outside the action mode, whose own menu is rebuilt through
            // invalidate instead.
            if (mActionMode == null) {
                updateActionbarIcon();
            }
            // Null or empty input shows the notice view.
            if ( files == null || files.size() <= 0) {
                initNoFileNoticeView();
            } else {
                initListView();
                // A fresh list rebuilds the map without keeping anything. An append keeps the
                // existing rows' selection.
                if( ifInitSelected || ifAppendtoOldList) {
                    initSelectedMap(ifAppendtoOldList);
                }
            }
        }

        // With null input the method stops before the rows are rebuilt, so the adapter keeps its
        // old rows behind the notice view.
        if (files == null) return;

        if(mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_RESULT){
            // song rows follow the first header; album and artist rows each follow their own header
            int albumUiIndex = uiIndex + Math.min(mAdvTextSearchSongCount, 3) + 1;
            int artistUiIndex = albumUiIndex + Math.min(mAdvTextSearchAlbumCount, 3) + 1;

            mAdvTextSearchResultUiMap.clear();
            for(int i=0; i < mFileList.size(); i++){
                QCL_AudioEntry info = mFileList.get(i);
                String title = (info.getTitle() == null)?"":info.getTitle();
                if(info.getFileType().equals("music")){
                    mFileHeaderGridListView.addItem(title, false, info, mFileConfig, mSongGroupId);
                    mAdvTextSearchResultUiMap.put(info.getLinkID(), uiIndex++);
                }else if(info.getFileType().equals("album")){
                    mFileHeaderGridListView.addItem(title, false, info, mFileConfig, mAlbumGroupId);
                    mAdvTextSearchResultUiMap.put(info.getLinkID(), albumUiIndex++);
                }else if(info.getFileType().equals("artist")) {
                    mFileHeaderGridListView.addItem(title, false, info, mFileConfig, mArtistGroupId);
                    mAdvTextSearchResultUiMap.put(info.getLinkID(), artistUiIndex++);
                }
            }
            mFileHeaderGridListView.notifyDataSetChanged();
        } else {
            // Every call drops all rows and adds the whole list again, appends included.
            mFileListGridView.dropItemList();
            for (int i = 0; i < mFileList.size(); i++) {
                QCL_AudioEntry fileItem = mFileList.get(i);
                int type = changeFileTypeToViewType(fileItem.getType());

                // view type 0 is a folder
                if (type == 0) {
                    // Folder rows show the file name and have no check state.
                    mFileListGridView.addItem(type, fileItem.getFileName(), false, false, false, fileItem);
                } else {
                    String title = (fileItem.getTitle() == null) ? "" : fileItem.getTitle();
                    if (title.equalsIgnoreCase(".Qsync")) {
                        title = "Qsync";
                    }
                    // An empty title falls back to an "unknown" label chosen by the page. Pages
                    // not listed keep the empty title.
                    if (title.isEmpty()) {
                        if (mFragmentPageCase == CommonDefineValue.FragmentCase.HOME_ALBUM
                                || mFragmentPageCase == CommonDefineValue.FragmentCase.HOME_ALBUM_SPECIFIC_DETAIL
                                || mFragmentPageCase == CommonDefineValue.FragmentCase.HOME_ARTIST_SPECIFIC_ALBUM
                                || mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_MORE_ALBUM) {
                            title = mActivity.getResources().getString(R.string.unknown_album);
                        } else if (mFragmentPageCase == CommonDefineValue.FragmentCase.HOME_ARTIST
                                || mFragmentPageCase == CommonDefineValue.FragmentCase.HOME_ARTIST_SPECIFIC_DETAIL
                                || mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_MORE_ARTIST) {
                            title = mActivity.getResources().getString(R.string.unknown_artist);
                        } else if (mFragmentPageCase == CommonDefineValue.FragmentCase.HOME_GENRE) {
                            title = mActivity.getResources().getString(R.string.unknown_genre);
                        }
                    }

                    // A missing map key, such as when the map was not rebuilt for this list, shows
                    // the row unchecked.
                    boolean checkState = false;
                    if (mIsSelected != null && mIsSelected.containsKey(i)) {
                        checkState = mIsSelected.get(i);
                    }
                    mFileListGridView.addItem(type, title, true, true, fileItem, checkState);

                }
            }
            mFileListGridView.notifyDataSetChanged();
        }
    }

    /**
     * Works only on FOLDER pages. It builds mCurrentPath from the path entries and redraws the
     * breadcrumb.
     */
    private void initPathViewComponents() {
        if(mFragmentPageCase != CommonDefineValue.FragmentCase.FOLDER) return;
        Iterator<String> pathItr = mLinkedCurrentFolderPath.iterator();
        String path = "";

        while (pathItr.hasNext()) {
            path += (String) pathItr.next();
        }
        if (path.equals("")) {
            path = "/";
        }
        mCurrentPath = path;

        Iterator<FolderInfo> itr = mLinkedCurrentFolderInfoList.iterator();

        String displayTitle = "";

        while (itr.hasNext()) {
            FolderInfo folderInfo = (FolderInfo) itr.next();
            displayTitle += folderInfo.getCurrentFolderName();
        }

        if (displayTitle.equals("")) {
        }

        setPath();
    }

    /**
     * Sets the page case. This must be called before onCreate, which reads the case to load the
     * sort settings.
     */
    protected void init(CommonDefineValue.FragmentCase currentFragmentcase) {
        mFragmentPageCase = currentFragmentcase;
    }

    /**
     * Shows the list and hides the notice. INVISIBLE keeps the notice's layout space.
     */
    protected void initListView()
    {
        if ( !this.isAdded() )
            return;
        if (mListViewLayout != null)
            mListViewLayout.setVisibility(View.VISIBLE);
        if (mNoticeTextViewLayout != null)
            mNoticeTextViewLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds the standard detail page for an entry. It uses the same button integers that
     * onDetailClickListener switches on, adds 11 only outside advanced text search, and passes the
     * page to the activity callback, which therefore must be set.
     */
    protected DetailFragment createDefaultFileInfoFragment(QCL_Server script, QCL_AudioEntry fileInfoItem) {
        DetailFragment detailFragment = new DetailFragment(script, mFragmentPageCase, fileInfoItem, onDetailClickListener);
        detailFragment.addButton(0, true);
        detailFragment.addButton(1, true);
        detailFragment.addButton(3, true);
        detailFragment.addButton(4, true);
        detailFragment.addButton(6, false);
        detailFragment.addButton(7, false);
        detailFragment.addButton(8, true);
        if(TextUtils.isEmpty(mAdvancedTextSearchKeyword)){
            detailFragment.addButton(11, true);
        }
        mFragmentCallback.onDetailClicked(detailFragment);
        return detailFragment;
    }

    /**
     * Does nothing without an action mode. It posts to the main looper, sets the title to the
     * count or clears it at 0, and calls invalidate so onPrepareActionMode recomputes the visible
     * actions.
     */
    protected void selectCountChanged(final int selectCount) {
        if (mActionMode == null) {
            return;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mSelectCount = selectCount;
                if (mSelectCount <= 0) {
                    mActionMode.setTitle(null);
                } else {
                    mActionMode.setTitle(String.valueOf(mSelectCount));
                }
                mActionMode.invalidate();
            }
        });
    }

    public CommonDefineValue.FragmentCase getFragmentPageCase() {
        return mFragmentPageCase;
    }

    public void setSpecificDetailFileItem(QCL_AudioEntry item){
        mSpecificDetailFileItem = item;
    }

    /**
     * Shows the empty-list notice with a message chosen by the page's ordinal, or the empty-folder
     * message by default. The layouts are looked up again here rather than reused.
     */
    private void initNoFileNoticeView() {
        if ( !this.isAdded() )
            return;
        mListViewLayout = (LinearLayout) mRootView.findViewById(R.id.MediaCenterListLayout);
        mNoticeTextViewLayout = (RelativeLayout) mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);
        TextView noticeTextView = (TextView) mRootView.findViewById(R.id.NoSuchTypeofFileTextView);
        // cases are FragmentCase ordinals
        switch (mFragmentPageCase.ordinal()) {
            case 10:
                noticeTextView.setText(R.string.there_is_no_music_in_now_playing);
                break;
            case 11:
                noticeTextView.setText(R.string.your_private_collection_does_not_contain_any_music);
                break;
            case 12:
                noticeTextView.setText(R.string.your_qsync_does_not_contain_any_music);
                break;
            case 13:
            case 14:
                noticeTextView.setText(R.string.no_playlist_available);
                break;
            case 15:
            case 16:
                noticeTextView.setText(R.string.there_is_no_music_in_this_playlist);
                break;
            case 17:
                noticeTextView.setText(R.string.you_can_add_your_favorite_music_to_my_favorites_by_clicking_the_rating_star_of_the_song_in_the_detailed_mode);
                break;
            case 20:
                noticeTextView.setText(R.string.all_the_deleted_items_will_be_moved_here);
                break;
            case 24:
            case 33:
                noticeTextView.setText(R.string.no_results_found);
                break;
            default:
                noticeTextView.setText(R.string.no_files_in_this_folder);
                break;
        }
        if(mListViewLayout != null) {
            mListViewLayout.setVisibility(View.INVISIBLE);
        }
        if(mNoticeTextViewLayout != null) {
            mNoticeTextViewLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes the selected entries from Now Playing. The selected list is collected before the
     * action mode closes, because closing it clears mIsSelected through onDestroyActionMode.
     */
    private void removeNowPlayingListMultiFile() {
        final ArrayList<QCL_AudioEntry> deletingList = getCheckedItemList();
        if (deletingList.size() <= 0) return;
        if (mActionMode != null) {
            mActionMode.finish();
        }
        doDeleteOperation(deletingList);
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    /**
     * Rebuilds the toolbar menu, using the platform call on Honeycomb and later and the support
     * call before that.
     */
    private void updateActionbarIcon() {
        if (QCL_AndroidVersion.isHoneycombOrLater())
            mActivity.invalidateOptionsMenu();
        else
            ((AppCompatActivity) mActivity).supportInvalidateOptionsMenu();
    }

    /**
     * Redraws the folder view. It silently does nothing when the fragment is detached, off the
     * main thread, or before a list is loaded.
     */
    public void updateFileListLayout() {
        if ( !this.isAdded() )
            return;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return;
        }
        if (mFileList == null) {
            return;
        }

        if(mFileListGridView!=null) {
            mFileListGridView.notifyDataSetChanged();
        }
    }

    /**
     * Finds the entry by equals in mFileList and updates that row's title in the folder view. An
     * entry not found changes nothing.
     */
    public void updateTargetItem(QCL_AudioEntry item){
        if ( !this.isAdded() )
            return;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return;
        }
        if (mFileList == null) {
            return;
        }
        int targetPosition = mFileList.indexOf(item);
        if(targetPosition >= 0 && mFileListGridView!=null) {
            mFileListGridView.setItemTitle(targetPosition, item.getTitle());
            mFileListGridView.notifyItemChanged(targetPosition);
        }
    }

    /**
     * Public way to reload the page from page 1, the same as the refresh action.
     */
    public void forceRefreshUI(){
        enterRefreshEvent.onClick(null);
    }

    /**
     * Builds the count text as loaded/total followed by the items string, for example "250/600".
     * Advanced search results show only the total. With isIncomplete the loading string is added.
     * Both header-style pages return without touching the view.
     */
    private void setNumberOfFilesText(int curSize, int totalFileSize, boolean isIncomplete) {
        String viewText = curSize + "/" + totalFileSize + " " + getListName();
        switch (mFragmentPageCase) {
            case ADVANCED_TEXT_SEARCH_RESULT:
            case ADVANCED_TEXT_SEARCH:
                return;
            case ADVANCED_SEARCH_RESULT:
                viewText = totalFileSize + " " + getListName();
                break;
            default:
                break;
        }

        if( isIncomplete ) {
            viewText = curSize + "/" + totalFileSize + " " + getListName() + " " + mActivity.getResources().getString(R.string.str_loading);
        }
        mNumberofFiles.setText(viewText);
    }

    private String getListName(){
        return mActivity.getResources().getString(R.string.items);
    }

    /**
     * Draws the four breadcrumb slots. The first loop sets each slot's text and visibility. The
     * second loop bolds the deepest visible slot and shows arrows next to visible slots. The root
     * label is bold only when no slot was marked.
     */
    private void setPath()
    {
        final int mFolder_tv_ids[] = {R.id.CurrentPath, R.id.CurrentPath2, R.id.CurrentPath3, R.id.CurrentPath4};
        final int root_folder_br_ids[] = {R.id.CurrentPathArrow, R.id.CurrentPath2Arrow, R.id.CurrentPath3Arrow, R.id.CurrentPath4Arrow};

        int forTag;
        boolean recordLast = false;
        for(forTag = 0; forTag < 4; forTag++)
        {
            TextView tv_folder = (TextView)mRootView.findViewById(mFolder_tv_ids[forTag]);

            if(forTag == 0 || (mLinkedCurrentFolderPath.size() > 0 && forTag < mLinkedCurrentFolderPath.size()))
            {
                tv_folder.setVisibility(View.VISIBLE);
                // With four or more snapshots the path has at least five entries, so the slots
                // show the last four with their leading "/" removed. For example, ["", "/A", "/B",
                // "/C", "/D", "/E"] shows B, C, D, E, and the root label is hidden.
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
                    // On a short path the first slot hides and the root label takes its place.
                    // Slot k shows entry k, with ".Qsync" shown as "Qsync".
                    if(forTag == 0)
                    {
                        tv_folder.setText("/");
                        tv_folder.setVisibility(View.GONE);
                        mRootView.findViewById(R.id.RootPath).setVisibility(View.VISIBLE);
                        mRootView.findViewById(R.id.RootPath).setOnClickListener(pathEvent);
                    }
                    else
                    {
                        if(mLinkedCurrentFolderPath.get(forTag).replaceFirst("/", "").equalsIgnoreCase(".Qsync"))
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
                tv_folder.setVisibility(View.INVISIBLE);
            }
        }

        // Walks from the deepest slot. At the root, no slot is visible, so the root label is the
        // one in bold.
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

    /**
     * Steps back into the folder described by the last snapshot. It publishes the path, restores
     * that folder's page, item, total, rows and scroll position, then pops the snapshot. With no
     * snapshot, the exception leaves the detail item cleared.
     */
    private void setFolderListResumeInfo()
    {
        FoldersUtil.setCurrentFolderPath(mLinkedCurrentFolderPath);
        try
        {
            FolderInfo prevFolder = mLinkedCurrentFolderInfoList.getLast();
            mCurrentPage = prevFolder.getCurrentPage();
            mSpecificDetailFileItem = prevFolder.getCurrentFolderItem();
            mFileCount = prevFolder.getTotalSize();
            mLinkedCurrentFolderInfoList.removeLast();

            setFileList(prevFolder.getFileList(), mFileCount, false);
            initPathViewComponents();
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
        return fileType.equals("folder") ? 0 : 1;
    }

    /**
     * Scrolls to a saved position. Positions -1 or past the end of the list become 0.
     */
    private void setAdapterViewSelection(int position, int listSize)
    {
        if(position == -1 || position >= listSize)
        {
            position = 0;
        }

        if(mFileListGridView != null)
        {
            mFileListGridView.setFirstVisibleItemPosition(position);
        }
    }

    /**
     * Decides whether the user may change the open playlist. It returns false without an item or
     * owner. It returns true when the owner matches the user ID ignoring case, or the user name is
     * "admin", and otherwise only when editbyo is "0". An exception is logged and gives false.
     */
    private boolean getPlaylistDetailItemOperationPermission()
    {
        boolean result = false;
        try
        {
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

    /**
     * Starts the page's load. It does nothing while a load is RUNNING, before any page change. A
     * fresh load starts at page 1 and a more-load goes to the next page. Most cases set a list
     * mode for the shared music-list request, others start their own request, and a case with no
     * branch here, such as SEARCH, changes the page number but starts nothing.
     */
    protected void doGetOperationTask(boolean getMoreData)
    {
        if(mOperationTask != null && mOperationTask.getStatus() == AsyncTask.Status.RUNNING)
        {
            return;
        }

        DebugLog.log("doGetOperationTask getMoreData = " + getMoreData);
        mGetMoreData = getMoreData;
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
                // The folder root is list mode 5. Inside Qsync or the private collection, modes 16
                // and 17 are chosen by link ID. Any other folder is a detail list keyed by its
                // link ID.
                if(mLinkedCurrentFolderInfoList.size() == 0)
                {
                    listTypeMode = 5;
                    doGetMusicListTask = true;
                }
                else
                {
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
                if(mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_MORE_SONGS) {
                    advancedTextSearchType = QtsMusicStationDefineValue.AdvancedTextSearchType.SONGS;
                } else if(mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_MORE_ALBUM) {
                    advancedTextSearchType = QtsMusicStationDefineValue.AdvancedTextSearchType.ALBUM;
                } else if(mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_MORE_ARTIST) {
                    advancedTextSearchType = QtsMusicStationDefineValue.AdvancedTextSearchType.ARTIST;
                }
                // Search-more lists are not tied to an album or artist, so no item is passed.
                doGetAdvancedTextSearchMoreListOperation(null, advancedTextSearchType, mAdvancedTextSearchKeyword, mCurrentPage, mPageSize, mSortType, mSortDirection);
                break;
        }

        if(doGetMusicListTask)
        {
            doGetMusicListOperation(listTypeMode, mCurrentPage, mPageSize, mSortType, mSortDirection);
        }
    }

    /**
     * The standard detail request, with child list type 0. Artist album pages pass 1 through the
     * longer form.
     */
    private void doGetMusicDetailListOperation(QCL_AudioEntry detailItem, int listTypeMode, int currentPage, int pageSize, QtsMusicStationDefineValue.MusicSortingType sortingType, QtsMusicStationDefineValue.SortingDirection sortingDirection)
    {
        doGetMusicDetailListOperation(detailItem, listTypeMode, currentPage, pageSize, sortingType, sortingDirection, 0);
    }

    /**
     * Starts a GET_DETAIL_LIST task for the item's link ID, or an empty ID when the item is null,
     * with paging and sort settings.
     */
    private void doGetMusicDetailListOperation(QCL_AudioEntry detailItem, int listTypeMode, int currentPage, int pageSize, QtsMusicStationDefineValue.MusicSortingType sortingType, QtsMusicStationDefineValue.SortingDirection sortingDirection, int childListType)
    {
        ActionCode executeActionCode = ActionCode.GET_DETAIL_LIST;

        String linkID = "";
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

    /**
     * Now Playing needs no parameters, so an empty param set is sent.
     */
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
        // Stays empty when there is no detail item.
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

    /**
     * Sends the playlist's new order taken from mFileList. onCompleted does not reload the list
     * for this action, so the local order stays on screen.
     */
    private void doSetPlaylistSpecificDetailNewOrderOperation(QCL_AudioEntry detailItem, ArrayList<QCL_AudioEntry> fileList)
    {
        ActionCode executeActionCode = ActionCode.SET_PLAYLIST_DETAIL_NEW_ORDER;
        OperationTaskParam operationTaskParam = new OperationTaskParam.Builder()
                .setLinkID(detailItem.getLinkID())
                .setFileItemList(fileList)
                .build();
        // Not kept in mOperationTask, which leaving the page cancels: the new order still reaches
        // the server, and the next load of the playlist queues behind it on the same executor.
        new OperationAsyncTask(mTaskInitInfo, operationTaskParam, mOperationTaskCallback).execute(new ActionCode[]{executeActionCode});
    }

    /**
     * Starts a search for one page, scoped by mPreviousFragmentCase.
     */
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


        /**
         * Downloads a list of entries. An empty or null list does nothing. Without download-folder
         * permission, the list is held for onActivityResult. The pending marker stays -1 here, so
         * the download branch runs there. With storage permission granted, entries are copied into
         * a new list before local files are filtered out, so the caller's list is not trimmed.
         */
        protected void doDownload(final ArrayList<QCL_AudioEntry> fileList) {
        if ( fileList == null || fileList.size() == 0) {
            return;
        }

        if ( !CommonResource.hasDownloadFolderPermission(this, mActivity) ) {
            mDownloadFileList = fileList;
            return;
        }
        FileListManagerUtil.ensureDownloadFolderExist(getContext()); //must ensure download music folder exist before downloading

        CommonResource.checkStoragePermission(mActivity, new PermissionCallback() {
            @Override
            public void checkPermissionStatus(boolean isGranted) {
                if ( isGranted && (mPlayerManager != null) ) {
                    final ArrayList<QCL_AudioEntry> downloadList = new ArrayList<>(fileList);
                    // When this returns true, a warning is shown. If nothing is left, only the
                    // warning appears. Otherwise confirming it queues the rest.
                    if ( CommonResource.checkAndRemoveLocalFile(downloadList) ) {
                        String title = mActivity.getString(R.string.warning);
                        String msg;
                        if ( downloadList.isEmpty() ) {
                            msg = mActivity.getString(R.string.all_downloading_music_are_download_files);
                            QBU_DialogManagerV2.showAlertDialog3(mActivity,
                                    title,
                                    msg,
                                    android.R.drawable.ic_dialog_alert,
                                    true,
                                    null,
                                    null,
                                    null,
                                    true,
                                    false);
                        } else {
                            msg = mActivity.getString(R.string.str_skip_the_music_which_located_at_the_local_folder);
                            QBU_DialogManagerV2.showAlertDialog3(mActivity,
                                    title,
                                    msg,
                                    android.R.drawable.ic_dialog_alert,
                                    true,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if(downloadList !=null && downloadList.size()>0)
                                                mPlayerManager.addToDownload(mActivity, downloadList, resultHandler, true);
                                        }
                                    },
                                    null,
                                    null,
                                    true,
                                    false);
                        }
                    } else {
                        if(downloadList.size()>0)
                            mPlayerManager.addToDownload(mActivity, downloadList, resultHandler, true);
                    }
                }
            }
        });
    }

    /**
     * Runs a playback callback once storage and download-folder checks allow it, always passing
     * true. Without auto-download it runs at once. A denied storage permission turns auto-download
     * off and still plays. A missing folder permission holds the callback with action 0 until
     * mChooseFolderCallback or onActivityResult resumes it.
     */
    protected void checkPermissionStatusBeforePlay(final PermissionCallback callback){
        if ( SystemConfig.AUTO_DOWNLOAD ) {
            CommonResource.checkStoragePermission(mActivity, new PermissionCallback() {
                @Override
                public void checkPermissionStatus(boolean isGranted) {
                    if (!isGranted) {
                        CommonResource.resetAutoDownload(mActivity);
                    } else if ( !CommonResource.hasDownloadFolderPermission(CommonListGridFragment.this, mActivity, mChooseFolderCallback) ) {
                        mPlayPermissionCallback = callback;
                        mAskDownloadPermissionAction = 0;
                        return;
                    }

                    if(callback != null) {
                        callback.checkPermissionStatus(true);
                    }
                }
            });
        }else{
            if(callback != null)
                callback.checkPermissionStatus(true);
        }
    }

    /**
     * Plays a list from the given index through the permission check. Shows the mini player right
     * away when the list is not empty.
     */
    private void doPlayingNow(final ArrayList<QCL_AudioEntry> fileList, final int playSequence) {

        if (mPlayerManager == null) {
            return;
        }

        checkPermissionStatusBeforePlay(new PermissionCallback() {
            @Override
            public void checkPermissionStatus(boolean isGranted) {
                mPlayerManager.playbackFileList(mActivity, fileList, playSequence, null, true);
            }
        });

        if ((fileList != null) && (fileList.size() > 0)) {
            mPlayerManager.setMiniPlayerVisibility(mActivity, View.VISIBLE);
        }
    }



    /**
     * Wraps each entry in a new QCL_AudioEntry built from it and adds them to the queue. Shows the
     * mini player when anything was added.
     */
    private void doAddToNowPlayingList(ArrayList<QCL_AudioEntry> fileList) {
        if (mPlayerManager == null) {
            return;
        }

        ArrayList<QCL_AudioEntry> newFileList = new ArrayList<>();
        for (int index = 0; index < fileList.size(); index++) {
            newFileList.add(new QCL_AudioEntry(fileList.get(index)));
        }
        mPlayerManager.addToNowPlayingList(mActivity, newFileList, null, true);

        if (newFileList.size() > 0) {
            mPlayerManager.setMiniPlayerVisibility(mActivity, View.VISIBLE);
        }
    }



    /**
     * Like doDownload but for adding to a playlist. It has no permission checks, and it works on a
     * copy so local files can be left out without changing the caller's list.
     */
    private void doSaveToPlaylist(ArrayList<QCL_AudioEntry> fileList) {

        if ( (fileList == null) || (fileList.size() == 0) ) {
            return;
        }

        if (mPlayerManager == null) {
            return;
        }

        final ArrayList<QCL_AudioEntry> saveList = new ArrayList<>(fileList);
        if ( CommonResource.checkAndRemoveLocalFile(saveList) ) {
            String title = mActivity.getString(R.string.warning);
            String msg;
            if ( saveList.isEmpty() ) {
                msg = mActivity.getString(R.string.all_music_add_to_playlist_are_download_files);
                QBU_DialogManagerV2.showAlertDialog3(mActivity,
                        title,
                        msg,
                        android.R.drawable.ic_dialog_alert,
                        true,
                        null,
                        null,
                        null,
                        true,
                        false);
            } else {
                msg = mActivity.getString(R.string.str_skip_the_music_which_located_at_the_local_folder);
                QBU_DialogManagerV2.showAlertDialog3(mActivity,
                        title,
                        msg,
                        android.R.drawable.ic_dialog_alert,
                        true,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(saveList != null && saveList.size()>0)
                                    mPlayerManager.addToPlaylist(mActivity, saveList, resultHandler, true);
                            }
                        },
                        null,
                        null,
                        true,
                        false);
            }
        } else {
            if(saveList.size()>0)
                mPlayerManager.addToPlaylist(mActivity, saveList, resultHandler, true);
        }
    }



    /**
     * File operation mode 2. Completion of a FILE_OPERATION sends REFRESH_ALL, which reloads this
     * page and marks the others stale.
     */
    private void doRecoveryFileOperation(ArrayList<QCL_AudioEntry> fileList) {
        OperationTaskDefineValue.ActionCode actionCode = OperationTaskDefineValue.ActionCode.FILE_OPERATION;

        OperationTaskParam taskParam = new OperationTaskParam.Builder().
                setFileOperationMode(2).
                setFileItemList(fileList).
                build();

        mOperationTask = new OperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
        mOperationTask.execute(actionCode);
    }



    /**
     * Marks the private collection page stale before starting file operation mode 4.
     */
    private void doMoveToPrivateCollectionOperation(ArrayList<QCL_AudioEntry> fileList) {
        CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.PRIVATE_COLLECTION, true);

        OperationTaskDefineValue.ActionCode actionCode = OperationTaskDefineValue.ActionCode.FILE_OPERATION;

        OperationTaskParam taskParam = new OperationTaskParam.Builder().
                setFileOperationMode(4).
                setFileItemList(fileList).
                build();

        mOperationTask = new OperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
        mOperationTask.execute(actionCode);
    }



    /**
     * Marks the songs page stale before starting file operation mode 5.
     */
    private void doMoveToPublicAreaOperation(ArrayList<QCL_AudioEntry> fileList) {
        CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.HOME_SONGS, true);

        OperationTaskDefineValue.ActionCode actionCode = OperationTaskDefineValue.ActionCode.FILE_OPERATION;

        OperationTaskParam taskParam = new OperationTaskParam.Builder().
                setFileOperationMode(5).
                setFileItemList(fileList).
                build();

        mOperationTask = new OperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
        mOperationTask.execute(actionCode);
    }



    /**
     * Removes songs from the open playlist, by its link ID or an empty ID when no playlist item is
     * set. Completion sends REFRESH.
     */
    private void doRemovePlaylistSongsOperation(ArrayList<QCL_AudioEntry> fileList) {
        OperationTaskDefineValue.ActionCode actionCode = OperationTaskDefineValue.ActionCode.REMOVE_PLAYLIST_SONGS;
        String playlistLinkID = (mSpecificDetailFileItem != null) ? mSpecificDetailFileItem.getLinkID() : "";

        OperationTaskParam taskParam = new OperationTaskParam.Builder().
                setLinkID(playlistLinkID).
                setFileItemList(fileList).
                build();

        mOperationTask = new OperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
        mOperationTask.execute(actionCode);
    }



    /**
     * Chooses the delete request by the page's ordinal. One group of pages deletes with operation
     * type 1 and marks the trash page stale. One page deletes with operation type 3. Two pages
     * delete playlists with mode 10, or mode 8 or 9 from the first entry's public value on older
     * station versions. One page removes queue entries locally, or clears the queue for a null
     * list, and reloads it. Any other page does nothing.
     */
    private void doDeleteOperation(ArrayList<QCL_AudioEntry> fileList) {
        OperationTaskDefineValue.ActionCode actionCode;
        int fileOperationType;
        int fileDeleteMode;

        // cases are ordinals of CommonDefineValue.FragmentCase
        switch (mFragmentPageCase.ordinal()) {
            case 1:
            case 5:
            case 6:
            case 8:
            case 9:
            case 11:
            case 12:
            case 17:
            case 18:
            case 19:
            case 21:
            case 24:
            case 33:
            case 34:
                actionCode = OperationTaskDefineValue.ActionCode.FILE_OPERATION;
                CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.TRASH_CAN, true);
                fileOperationType = 1;
                fileDeleteMode = 0;
                break;

            case 20:
                actionCode = OperationTaskDefineValue.ActionCode.FILE_OPERATION;
                fileOperationType = 3;
                fileDeleteMode = 0;
                break;

            case 13:
                actionCode = OperationTaskDefineValue.ActionCode.DELETE_PLAYLIST;
                fileDeleteMode = 10;
                if ( (CommonResource.checkAPPVersionSupport(mActivity, 0) != 1) && (fileList.size() > 0) ) {
                    fileDeleteMode = fileList.get(0).getPublicValue().equals("1") ? 9 : 8;
                }
                fileOperationType = 0;
                break;

            case 14:
                actionCode = OperationTaskDefineValue.ActionCode.DELETE_PLAYLIST;
                fileDeleteMode = 10;
                fileOperationType = 0;
                break;

            case 10:
                if (mPlayerManager == null) {
                    return;
                }

                if ( fileList != null ) {
                    mPlayerManager.deleteNowPlayingListItems(fileList, resultHandler);
                } else {
                    mPlayerManager.clearNowPlayingList();
                }
                doGetNowPlayingListOperation();
                return;

            default:
                return;
        }

        OperationTaskParam taskParam = new OperationTaskParam.Builder().
                setListTypeMode(fileDeleteMode).
                setFileOperationMode(fileOperationType).
                setFileItemList(fileList).
                build();

        mOperationTask = new OperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
        mOperationTask.execute(actionCode);
    }

    /**
     * Requests a page of search-more results. The item's link ID is sent as the album ID only for
     * ALBUM_DETAIL and as the artist ID only for ARTIST_DETAIL, and both are empty otherwise.
     */
    private void doGetAdvancedTextSearchMoreListOperation(QCL_AudioEntry phoneticItem,
                                                          QtsMusicStationDefineValue.AdvancedTextSearchType advancedTextSearchType,
                                                          String queryKeyword, int currentPage, int pageSize,
                                                          QtsMusicStationDefineValue.MusicSortingType sortType,
                                                          QtsMusicStationDefineValue.SortingDirection sortMode) {
        String albumID = "";
        String artistID = "";
        if(phoneticItem != null) {
            if(advancedTextSearchType == QtsMusicStationDefineValue.AdvancedTextSearchType.ALBUM_DETAIL)
                albumID = phoneticItem.getLinkID();
            else if(advancedTextSearchType == QtsMusicStationDefineValue.AdvancedTextSearchType.ARTIST_DETAIL)
                artistID =phoneticItem.getLinkID();
        }

        OperationTaskParam taskParam = new OperationTaskParam.Builder().
                setCurrentPage(currentPage).
                setArtistID(artistID).
                setAlbumID(albumID).
                setPageSize(pageSize).
                setSortingType(sortType).
                setSortingDirection(sortMode).
                setQueryKeyword(queryKeyword).
                setAdvancedTextSearchType(advancedTextSearchType).
                build();

        mOperationTask = new OperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
        mOperationTask.execute(OperationTaskDefineValue.ActionCode.ADVANCED_TEXT_SEARCH_MORE_FILE_LIST);
    }

    // Region: Download Start
    protected void showDuplicateLocalPlaylistDialog(final ArrayList<QCL_AudioEntry> audioEntryList, final String oriTitle) {
        // Shows the dialog for when a local playlist already exists. The user picks append or
        // create-new, and the rename field is shown only for create-new. The dialog cannot be
        // cancelled. Positive with append downloads into the existing playlist. Create-new checks
        // the name first. Negative downloads without a playlist.
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.widget_duplicate_local_playlist, null);
        final EditText renameEt = (EditText) dialogLayout.findViewById(R.id.et_local_playlist_rename);

        RadioGroup radioGroup = (RadioGroup) dialogLayout.findViewById(R.id.radio_group_duplicate_local_playlist);
        if(radioGroup != null) {
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    switch (checkedId) {
                        case R.id.radio_local_playlist_create:
                            renameEt.setVisibility(View.VISIBLE);
                            renameEt.requestFocus();
                            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(renameEt, 0);
                            break;
                        case R.id.radio_local_playlist_append:
                            QCL_ScreenUtil.hideSoftInput(mActivity, renameEt.getWindowToken());
                            renameEt.setVisibility(View.INVISIBLE);
                            break;
                    }
                }
            });
        }


        DialogMessageDataBuilder dialogBuilder = (DialogMessageDataBuilder) (QBU_DialogMgr.getInstance().createDialog(mActivity, QBU_DialogDef.MessageDialog));
        dialogBuilder.setTitle(mActivity.getString(R.string.local_playlist_exist))
                .setMessage(mActivity.getString(R.string.local_playlist_exist_message, StringUtil.cvtEmptyString(mActivity, oriTitle)))
                .setCustomView(dialogLayout)
                .setPositiveBtnStringResId(R.string.ok)
                .setNegativeBtnStringResId(R.string.cancel)
                .setShowPositiveBtn(true)
                .setShowNegativeBtn(true)
                .setCancelable(false)
                .showAndGetDialog(new QBU_DialogBuilderBase.OnDialogInstCallback() {
                    @Override
                    public void onShowDialog(final Dialog dialog) {
                        AlertDialog alertDialog = (AlertDialog) dialog;
                        Button positiveBtn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        Button negativeBtn = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        final Button finalPositiveBtn = positiveBtn;

                        positiveBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // With neither radio button checked, the positive button does
                                // nothing and the dialog stays open.
                                int radioBtnId = radioGroup.getCheckedRadioButtonId();
                                switch (radioBtnId) {
                                    case R.id.radio_local_playlist_append:
                                        mPlayerManager.addToDownload(mActivity, audioEntryList, null, true, true, oriTitle);
                                        dialog.dismiss();
                                    break;
                                    case R.id.radio_local_playlist_create:
                                        String newPlaylistName = renameEt.getText().toString();
                                        DownloadedAudioDatabaseManager databaseManager = new DownloadedAudioDatabaseManager(mActivity);
                                        String mediaPath  = FileListManagerUtil.getDownloadPath(mActivity);
                                        FileListManagerUtil.ensureDownloadFolderExist(mActivity); //must ensure download music folder exist before downloading
                                        // An empty or already used name shows a toast and leaves
                                        // the dialog open for another try.
                                        if(newPlaylistName.isEmpty()) {
                                            CommonResource.toastMessage(mActivity, mActivity.getString(R.string.str_playlist_is_empty), Toast.LENGTH_SHORT);
                                            break;
                                        }
                                        if(databaseManager.hasPlaylistItem(mediaPath, newPlaylistName)) {
                                            CommonResource.toastMessage(mActivity, mActivity.getString(R.string.local_playlist_exist), Toast.LENGTH_LONG);
                                            break;
                                        }
                                        // The download is queued only when the playlist row was
                                        // created. Only a reported success closes the dialog.
                                        boolean isSuccess = databaseManager.createPlaylistItems(mediaPath, newPlaylistName, -1);
                                        if(isSuccess) {
                                            mPlayerManager.addToDownload(mActivity, audioEntryList, null, true, true, newPlaylistName);
                                            dialog.dismiss();
                                        }
                                        break;
                                }
                            }
                        });
                        negativeBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                FileListManagerUtil.ensureDownloadFolderExist(mActivity); //must ensure download music folder exist before downloading
                                mPlayerManager.addToDownload(mActivity, audioEntryList, null, true);
                                dialog.dismiss();

                            }
                        });

                        // The keyboard's Done action clicks the positive button, so entering a
                        // name and pressing Done follows the same path.
                        renameEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                                if(actionId == EditorInfo.IME_ACTION_DONE) {
                                    if(finalPositiveBtn != null) {
                                        finalPositiveBtn.performClick();
                                    }
                                    return true;
                                }
                                return false;
                            }
                        });
                    }
                });
    }

    /**
     * Asks for confirmation using the entry's name, then deletes that single entry.
     */
    private void showDeleteFileDialog(final QCL_AudioEntry fileItem) {
        String title = getString(R.string.delete);
        String msg = getString(R.string.really_delete, fileItem.getName());
        QBU_DialogManagerV2.showAlertDialog3(mActivity,
                title,
                msg,
                android.R.drawable.ic_dialog_alert,
                true,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ArrayList<QCL_AudioEntry> fileList = new ArrayList<>();
                        fileList.add(fileItem);
                        doDeleteOperation(fileList);
                    }
                },
                null,
                null,
                true,
                true);
    }


    /**
     * Counts the selected rows. On playlist lists, a row whose owner is set, is not the user and
     * the user is not admin blocks the delete and is named in the warning. For example, " A" then
     * ", B" gives "\n( A, B )". One row gets a named prompt and more get a count prompt.
     * tmpSelected is the same map object as mIsSelected, not a copy.
     */
    private void showDeleteMultiFileDialog() {
        String deleteItem                    = null;
        String deleteMultiItem               = "";
        String deleteTitle                   = "";
        boolean isAllowedDeleteOperate       = true;
        int selectedCount                    = 0;
        String unPermissionFileId            = "";
        Map<Integer, Boolean> tmpSelected    = mIsSelected;

        for (int i = 0; i < tmpSelected.size(); i++) {
            if(tmpSelected.get(i)) {
                selectedCount ++;

                if(mFragmentPageCase == CommonDefineValue.FragmentCase.PLAYLIST || mFragmentPageCase == CommonDefineValue.FragmentCase.SMART_PLAYLIST) {
                    String myID = CommonResource.getUserID();
                    String userName = CommonResource.getUserName();
                    QCL_AudioEntry folderItem = mFileList.get(i);
                    String folderOwnerID = folderItem.getOwner();
                    if (folderOwnerID != null && !folderOwnerID.equals("") && !folderOwnerID.equalsIgnoreCase(myID) && !(userName != null && userName.equals("admin"))) {
                        isAllowedDeleteOperate = false;
                        if (unPermissionFileId.equals("")) {
                            unPermissionFileId += " " + folderItem.getFileName();
                        } else {
                            unPermissionFileId += ", " + folderItem.getFileName();
                        }
                    }
                }
            }
        }

        if(selectedCount==0){
            return;
        }else if(!isAllowedDeleteOperate) {
            String errorTitle     = mActivity.getResources().getString(R.string.warning);
            String errorMessage   = mActivity.getResources().getString(R.string.you_do_not_have_permission_to_perform_this_action);

            if(!unPermissionFileId.equals("")){
                errorMessage += "\n(" + unPermissionFileId + " )";
            }
            QBU_DialogManagerV2.showAlertDialog3(mActivity, errorTitle, errorMessage,
                    android.R.drawable.ic_dialog_alert, true, null, null, null, true, false);
            return;
        }else if (selectedCount == 1) {
            for (int i = 0; i < tmpSelected.size(); i++) {
                if (tmpSelected.get(i)) {
                    deleteItem = mFileList.get(i).getName();
                    deleteMultiItem = getString(R.string.really_delete, deleteItem);
                    break;
                }
            }
        } else {
            deleteMultiItem = getString(R.string.really_delete_multiselect, selectedCount);
        }

        deleteTitle = getString(R.string.delete);

        QBU_DialogManagerV2.showAlertDialog3(mActivity, deleteTitle, deleteMultiItem, android.R.drawable.ic_dialog_alert, true, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteMultiFile(tmpSelected, mFileList);
            }}, null, null, true, true);
    }

    /**
     * Collects the checked entries again when the user confirms, deletes them, and only then
     * closes the action mode, since closing it clears the selection.
     */
    private void deleteMultiFile(Map<Integer, Boolean> tmpSelected , ArrayList<QCL_AudioEntry> tmpFileList) {
        if (tmpSelected==null || tmpSelected.size()<=0 ||tmpFileList==null ||tmpFileList.size()<=0){
            return;
        }

        ArrayList<QCL_AudioEntry> targetFileList = getCheckedItemList();
        int targetCount = targetFileList.size();
        if(targetCount<=0){
            return;
        }

        doDeleteOperation(targetFileList);

        if(mActionMode != null){
            mActionMode.finish();
        }
    }

    /**
     * Like every multi-select action below, it collects the checked entries first, does nothing if
     * there are none, runs the action, and then closes the action mode, which clears the
     * selection.
     */
    private void playingNowMultiFile() {
        ArrayList<QCL_AudioEntry> targetFileList = getCheckedItemList();
        int targetCount = targetFileList.size();
        if(targetCount<=0){
            return;
        }
        doPlayingNow(targetFileList,0);

        if(mActionMode != null){
            mActionMode.finish();
        }
    }

    private void addToNowPlayingListMultiFile() {

        ArrayList<QCL_AudioEntry> targetFileList =  getCheckedItemList();
        int targetCount = targetFileList.size();
        if(targetCount<=0){
            return;
        }
        doAddToNowPlayingList(targetFileList);

        if(mActionMode != null){
            mActionMode.finish();
        }
    }

    private void downloadMultiFile() {
        ArrayList<QCL_AudioEntry> targetFileList =  getCheckedItemList();
        int targetCount = targetFileList.size();
        if(targetCount<=0){
            return;
        }
        doDownload(targetFileList);

        if(mActionMode != null){
            mActionMode.finish();
        }
    }

    private void addToPlaylistMultiFile() {
        ArrayList<QCL_AudioEntry> targetFileList = getCheckedItemList();
        int targetCount = targetFileList.size();
        if(targetCount<=0){
            return;
        }
        doSaveToPlaylist(targetFileList);

        if(mActionMode != null){
            mActionMode.finish();
        }
    }

    private void recoveryMultiFile() {
        ArrayList<QCL_AudioEntry> targetFileList = getCheckedItemList();
        int targetCount = targetFileList.size();
        if(targetCount<=0){
            return;
        }
        doRecoveryFileOperation(targetFileList);
        if(mActionMode != null){
            mActionMode.finish();
        }
    }

    private void moveToPublicAreaMultiFile() {
        ArrayList<QCL_AudioEntry> targetFileList = getCheckedItemList();
        int targetCount = targetFileList.size();
        if (targetCount <= 0) {
            return;
        }
        doMoveToPublicAreaOperation(targetFileList);
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    private void moveToPrivateCollectionMultiFile() {
        ArrayList<QCL_AudioEntry> targetFileList = getCheckedItemList();
        int targetCount = targetFileList.size();
        if (targetCount <= 0) {
            return;
        }
        doMoveToPrivateCollectionOperation(targetFileList);
        if (mActionMode != null) {
            mActionMode.finish();
        }

    }

    /**
     * The ownership check applies only on normal playlist detail pages, using the same owner, user
     * ID and admin rules as the delete dialog. A denied user gets a warning and the action mode
     * stays open.
     */
    private void removePlaylistSongsMultiFile() {
        ArrayList<QCL_AudioEntry> targetFileList = getCheckedItemList();
        boolean isAllowedRemoveOperate = true;

        // only the playlist owner or admin may remove songs from a specific playlist
        if (mFragmentPageCase == CommonDefineValue.FragmentCase.PLAYLIST_SPECIFIC_DETAIL) {
            String myID = CommonResource.getUserID();
            String userName = CommonResource.getUserName();
            String playlistOwnerID = mSpecificDetailFileItem.getOwner();
            if (playlistOwnerID != null && !playlistOwnerID.equals("") && !playlistOwnerID.equalsIgnoreCase(myID) && !(userName != null && userName.equals("admin"))) {
                isAllowedRemoveOperate = false;
            }
        }

        int targetCount = targetFileList.size();
        if (targetCount <= 0) {
            return;
        }

        if (!isAllowedRemoveOperate) {
            String errorTitle     = mActivity.getResources().getString(R.string.warning);
            String errorMessage   = mActivity.getResources().getString(R.string.you_do_not_have_permission_to_perform_this_action);
            QBU_DialogManagerV2.showAlertDialog3(mActivity, errorTitle, errorMessage,
                    android.R.drawable.ic_dialog_alert, true, null, null, null, true, false);
            return;
        }

        doRemovePlaylistSongsOperation(targetFileList);
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    /**
     * Lays out folder rows for the shared display mode. Mode 0 uses the small item height, 20px
     * image padding and 10px side padding. Any other mode uses the standard height, a square image
     * the size of the small height, and side padding from dimension resources.
     */
    public static class FolderHolder extends QBU_FolderView.FolderHolder {
        public FolderHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void extraDataBind(Object item) {
            super.extraDataBind(item);
            Context context = itemView.getContext();
            if (mDisplayMode == 0) {
                itemView.setMinimumHeight((int) CommonResource.getItemHeight(context, android.R.attr.listPreferredItemHeightSmall));
                mItemGraph.setPadding(20, 20, 20, 20);

                // set item view left and right padding
                itemView.setPadding(10, itemView.getPaddingTop(), 10, itemView.getPaddingBottom());
            } else {
                itemView.setMinimumHeight((int) CommonResource.getItemHeight(itemView.getContext(), android.R.attr.listPreferredItemHeight));
                mItemGraph.getLayoutParams().height = (int) CommonResource.getItemHeight(itemView.getContext(), android.R.attr.listPreferredItemHeightSmall);
                mItemGraph.getLayoutParams().width = (int) CommonResource.getItemHeight(itemView.getContext(), android.R.attr.listPreferredItemHeightSmall);
                int paddingLeft = (int) (itemView.getContext().getResources().getDimension(R.dimen.preference_child_padding_side));
                int paddingRight = (int) (itemView.getContext().getResources().getDimension(R.dimen.qbu_recycle_view_layout_space));
                itemView.setPadding(paddingLeft, itemView.getPaddingTop(), paddingRight, itemView.getPaddingBottom());
            }
        }
    }

    /**
     * Always reports an options menu, so doPrepareOptionsMenu and doOptionsItemSelected run for
     * every page.
     */
    protected @Override
    boolean hasFragmentOptionsMenu(){
        return true;
    }

    @Override
    public String getActionBarTitleString() {
        return "FileList GridView";
    }

    @Override
    public String getActionBarSubtitleString() {
        return "";
    }

    /**
     * Walks keys 0..size-1 in order, so the result keeps list order. For example, {0:false,
     * 1:true, 2:true} gives [list[1], list[2]].
     */
    protected  ArrayList<QCL_AudioEntry> getCheckedItemList(){
        ArrayList<QCL_AudioEntry> checkedFileList = new ArrayList<QCL_AudioEntry>();
        for (int i = 0; i < mIsSelected.size(); i++) {
            if(mIsSelected.get(i)) {
                QCL_AudioEntry fileEntry = mFileList.get(i);
                checkedFileList.add(fileEntry);
            }
        }
        return checkedFileList;
    }


    /**
     * The advanced text search item is shown only when the API supports it and no keyword is
     * active. If the version check for feature 12 returns 1, the advance-search item follows the
     * same keyword rule. Otherwise it is hidden and the plain search item is shown.
     */
    protected void checkVersionForSearchInMenu(Menu menu) {
        if(CommonResource.getMusicStationAPI().canAdvTextSearch()){
            MenuItem menu_advance_text_search  = menu.findItem(R.id.action_advance_text_search);
            if (menu_advance_text_search != null) {
                menu_advance_text_search.setVisible(TextUtils.isEmpty(mAdvancedTextSearchKeyword));
            }
        }
        MenuItem menu_advance_search = menu.findItem(R.id.action_advance_search);
        if (CommonResource.checkAPPVersionSupport(this.getContext(), 12) == 1) {
            if (menu_advance_search == null) return;
            menu_advance_search.setVisible(TextUtils.isEmpty(mAdvancedTextSearchKeyword));
        } else {
            MenuItem menu_search = menu.findItem(R.id.action_search);
            if (menu_advance_search != null) {
                menu_advance_search.setVisible(false);
            }
            if (menu_search != null) {
                menu_search.setVisible(true);
            }
        }
    }
    /**
     * Opens the sort dialog with the names for this page's kind of list and the current type and
     * direction preselected. The last argument is false on the two playlist detail pages. A choice
     * is compared with the current setting and passed on only through musicSortingTypeChanged.
     */
    private void showMusicSortingOptionMenu(){
        String[] items;
        int [] values;
        switch (mFragmentPageCase){

            case HOME_ALBUM:
            case HOME_ARTIST_SPECIFIC_ALBUM:
            case ADVANCED_TEXT_SEARCH_MORE_ALBUM:
                items = mActivity.getResources().getStringArray(R.array.album_sorting_type_name_lists);
                values = mActivity.getResources().getIntArray(R.array.album_sorting_type_value_lists);
                break;
            case HOME_ARTIST:
            case ADVANCED_TEXT_SEARCH_MORE_ARTIST:
                items = mActivity.getResources().getStringArray(R.array.artist_sorting_type_name_lists);
                values = mActivity.getResources().getIntArray(R.array.artist_sorting_type_value_lists);
                break;
            case HOME_GENRE:
                items =mActivity.getResources().getStringArray(R.array.genre_sorting_type_name_lists);
                values = mActivity.getResources().getIntArray(R.array.genre_sorting_type_value_lists);
                break;
            case PLAYLIST:
            case SMART_PLAYLIST:
                items =mActivity.getResources().getStringArray(R.array.playlist_sorting_type_name_lists);
                values = mActivity.getResources().getIntArray(R.array.playlist_sorting_type_value_lists);
                break;
            default:
                if( mFragmentPageCase ==CommonDefineValue.FragmentCase.MY_FAVORITE ) {
                    items = mActivity.getResources().getStringArray(R.array.music_sorting_type_name_lists_2);
                    values = mActivity.getResources().getIntArray(R.array.music_sorting_type_value_lists_2);
                }else{
                    items = mActivity.getResources().getStringArray(R.array.music_sorting_type_name_lists);
                    values = mActivity.getResources().getIntArray(R.array.music_sorting_type_value_lists);
                }
        }


        if (items == null  || values == null) {
            return;
        }
        int sortingType = SortValueConverter.cvtMusicSortingTypeToInt(mSortType, mFragmentPageCase);
        int sortingDirection = SortValueConverter.cvtSortDirectionToInt(mSortDirection);

        QBU_DialogManagerV2.showSortingDialog(mActivity, items, sortingType, sortingDirection, new QBU_SortingDialogOnClickListener() {
            @Override
            public void onDirectionButtonClick(String itemName, int itemValue, int direction) {
                int oldType = SortValueConverter.cvtMusicSortingTypeToInt(mSortType, mFragmentPageCase);
                int oldDirection = SortValueConverter.cvtSortDirectionToInt(mSortDirection);

                musicSortingTypeChanged(oldType, oldDirection, itemValue, direction);
            }
        }, !isEnableDragDrop() );
    }

    /**
     * Does nothing when both type and direction are unchanged. Otherwise it applies them, saves
     * them except on drag-order pages (where getSortSettingByPage would ignore them anyway), and
     * sorts the loaded list.
     */
    private void musicSortingTypeChanged(int oldType, int oldDirection, int newType, int newDirection) {
        if (oldType == newType && oldDirection == newDirection) {
            return;
        }

        mSortType = SortValueConverter.cvtSortTypeIntToMusicSortingType(mActivity,newType, mFragmentPageCase);
        mSortDirection = SortValueConverter.cvtSortDirectionIntToEmunValue(newDirection);
        if(!isEnableDragDrop()){
            SharedPreferences sharedPreferences = mActivity.getSharedPreferences("qmusic_preferences", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("SortTypePref-fragment-case:" + mFragmentPageCase, newType);
            editor.putInt("SortOrderPref-fragment-case:" + mFragmentPageCase, newDirection);
            editor.commit();
        }

        if (mFileList != null) {
            doSortingFileOperation();
        }
    }

    /**
     * Sorts the loaded rows in a task. Its action code is not in onCompleted's no-refresh list, so
     * the sorted rows come back through the normal list path.
     */
    private void internalSorting() {
        OperationTaskDefineValue.ActionCode code = OperationTaskDefineValue.ActionCode.INTERNAL_SORTING_FILE;
        OperationTaskParam param = new OperationTaskParam.Builder()
                .setSortingType(mSortType)
                .setSortingDirection(mSortDirection)
                .setFileItemList(mFileList)
                .setFileListCounts(mFileCount)
                .build();
        mOperationTask = new OperationAsyncTask(mTaskInitInfo, param, mOperationTaskCallback);
        mOperationTask.execute(code);

    }


    /**
     * Works as a toggle. If every non-folder row is already selected, the variable named allFolder
     * stays true and everything is deselected. Otherwise every non-folder row is selected. For
     * example, [folder, s1 selected, s2] selects s1 and s2, giving a count of 2.
     */
    private void onSelectAllButtonClcik() {

        if (mFileList == null || mFileList.size() <= 0) {
            return;
        }
        int fileEntryCount = mFileList.size();
        mSelectCount = 0;
        QCL_AudioEntry fileEntry = null;
        boolean allFolder = true;

        // check whether every non-folder entry is already selected
        for (int i = 0; i < fileEntryCount; i++) {
            fileEntry = mFileList.get(i);
            if (!(mIsSelected.get(i) || fileEntry.getFileType().equals("folder"))) {
                allFolder = false;
            }
        }

        if (allFolder) {
            mFileListGridView.selectAll(false);
            for (int i = 0; i < fileEntryCount; i++) {
                mIsSelected.put(i, false);
            }
        } else {
            mFileListGridView.selectAll(true);
            for (int i = 0; i < fileEntryCount; i++) {
                fileEntry = mFileList.get(i);
                if (!fileEntry.getFileType().equals("folder")) {
                    mIsSelected.put(i, true);
                    mSelectCount++;
                }
            }
        }
        selectCountChanged(mSelectCount);
    }

    /**
     * Subclasses build and show the detail page for an entry. createDefaultFileInfoFragment
     * provides the standard one.
     */
    protected abstract void createDetailFragment(QCL_Server server, QCL_AudioEntry audioEntry);

    /**
     * Row holder for the advanced-text-search grid. Its download path, availability and highlight
     * are static, so all its rows share them. Each new holder reloads the download values.
     */
    public static class HeaderFileDataHolder extends QBU_GraphViewHolder {
        public TextView fileExtraData = null;
        protected static boolean isDownloadAvailable = true;
        protected static String downloadPath = "";
        protected static String highlightString = "";
        public HeaderFileDataHolder(View itemView) {
            super(itemView);
            fileExtraData = (TextView) itemView.findViewById(R.id.qbu_base_item_media_extra_info);
            if(mTittle != null){
                mTittle.setEllipsize(TextUtils.TruncateAt.END);
            }
            if(fileExtraData != null){
                fileExtraData.setEllipsize(TextUtils.TruncateAt.END);
            }
            updateDownloadPath(itemView.getContext());

        }

        @Override
        public void extraDataBind(Object obj) {
            if(obj instanceof QCL_AudioEntry){
                QCL_AudioEntry detailRowItem = (QCL_AudioEntry)obj;
                if(mTittle != null){
                    String title = detailRowItem.getTitle();
                    // Empty album and artist titles get an "unknown" label. Other types keep the
                    // empty title.
                    if(title.isEmpty()){
                        if (detailRowItem.getFileType().equals("album")) {
                            title = itemView.getResources().getString(R.string.unknown_album);
                        }else if (detailRowItem.getFileType().equals("artist")) {
                            title = itemView.getResources().getString(R.string.unknown_artist);
                        }
                    }
                    updateText(mTittle, title);
                }
                if (fileExtraData != null) {
                    // Albums show the album artist or "unknown artist". Artists hide the extra
                    // line. Anything else shows its file details with the download state.
                    switch (detailRowItem.getFileType()){
                        case "album":
                            fileExtraData.setVisibility(View.VISIBLE);
                            String albumArtist = detailRowItem.getAlbumArtist();
                            if (albumArtist != null && !albumArtist.equals("")) {
                                updateText(fileExtraData, albumArtist);
                            }else{
                                albumArtist = itemView.getResources().getString(R.string.unknown_artist);
                                updateText(fileExtraData, albumArtist);
                            }
                            break;
                        case "artist":
                            fileExtraData.setVisibility(View.GONE);
                            break;
                        default:
                            fileExtraData.setVisibility(View.VISIBLE);
                            String fileTypeInfo = CommonResource.getSlaveInfo(itemView.getContext(), detailRowItem);
                            updateText(fileExtraData, fileTypeInfo);
                            TransferStatusUtil.updateTextViewDownloadStatus(isDownloadAvailable, downloadPath, fileExtraData, detailRowItem);
                            break;
                    }
                }
            }
        }

        /**
         * Highlights every match of the keyword when both strings are non-empty. If highlighting
         * throws, the text set earlier stays.
         */
        public void updateText(TextView textView, String contant) {
            if (textView == null || contant == null) {
                return;
            }
            if (TextUtils.isEmpty(highlightString) || TextUtils.isEmpty(contant)) {
                textView.setText(contant);
            }else{
                try {
                    textView.setText(CommonResource.searchAllHighlight(itemView.getContext(), highlightString, contant));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public static void updateDownloadPath(Context context){
            downloadPath = FileListManagerUtil.getDownloadPath(context);
            isDownloadAvailable = FileListManagerUtil.checkDownloadFolderAvailable(context);
        }

        public static void setHighlight(String highlight){
            highlightString = highlight;
        }
    }

    /**
     * Grid version of the file holder. createNewHolder returns this type, so holders made through
     * it stay grid holders. Binding does not call the list version. It re-highlights the title
     * text already shown, adds padding on tablets or for artists, and shows the extra line only
     * for albums and songs.
     */
    public static class GridFileExtraDataHolder extends FileExtraDataHolder{
        public GridFileExtraDataHolder(View itemView) {
            super(itemView);
        }

        @Override
        public QBU_BaseViewHolder createNewHolder(View itemView) {
            return new GridFileExtraDataHolder(itemView);
        }

        @Override
        public void extraDataBind(Object obj) {
            if(obj instanceof QCL_AudioEntry){
                QCL_AudioEntry detailRowItem = (QCL_AudioEntry)obj;
                if(mTittle != null){
                    try {
                        if (!(TextUtils.isEmpty(highlightString) || TextUtils.isEmpty(mTittle.getText()))) {
                            String originalTitle = mTittle.getText().toString();
                            updateText(mTittle, originalTitle);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if(QCL_AndroidDevice.isTablet(itemView.getContext()) || detailRowItem.getFileType().equals("artist")){
                    int margin = (int) itemView.getContext().getResources().getDimension(R.dimen.qbu_recycle_view_layout_space);
                    ((View)mItemGraph.getParent()).setPadding(margin, margin, margin, margin);
                }
                if (fileExtraData != null) {
                    if (detailRowItem.getFileType().equals("album")){
                        fileExtraData.setVisibility(View.VISIBLE);
                        String albumArtist = detailRowItem.getAlbumArtist();
                        if (albumArtist != null && !albumArtist.equals("")) {
                            updateText(fileExtraData, albumArtist);
                        }else{
                            albumArtist = itemView.getResources().getString(R.string.unknown_artist);
                            updateText(fileExtraData, albumArtist);
                        }
                    }else if(detailRowItem.getFileType().equals("music")){
                        fileExtraData.setVisibility(View.VISIBLE);
                        String fileTypeInfo = CommonResource.getSlaveInfo(itemView.getContext(), detailRowItem);
                        updateText(fileExtraData, fileTypeInfo);
                        TransferStatusUtil.updateTextViewDownloadStatus(isDownloadAvailable, downloadPath, fileExtraData, detailRowItem);
                    } else {
                        fileExtraData.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * File row holder that hides the extra-info line and ellipsizes the title.
     */
    public static class AdvancedTextSearchExtraDataHolder extends QBU_FolderView.FileHolder{
        TextView fileExtraData = null;

        public AdvancedTextSearchExtraDataHolder(View itemView){
            super(itemView);
            fileExtraData = (TextView) itemView.findViewById(R.id.qbu_base_item_media_extra_info);
            if (fileExtraData != null ){
                fileExtraData.setVisibility(View.GONE);
            }
            if(mTittle != null){
                mTittle.setEllipsize(TextUtils.TruncateAt.END);
            }
        }
    }

    /**
     * Row holder for list and grid files. Its download values, highlight and page case are static,
     * so every row shares them. The page case is read in the constructor: album detail hides the
     * thumbnail and pads the text 30px. A holder built before setFragmentCase keeps its earlier
     * layout.
     */
    public static class FileExtraDataHolder extends QBU_FolderView.FileHolder {
        TextView fileExtraData = null;
        protected static boolean isDownloadAvailable = true;
        protected static String downloadPath = "";
        MusicStationAPI musicStationAPI = null;
        private View mImageLayout = null;
        private View mDescriptionLayout = null;
        protected static String highlightString = "";
        protected static CommonDefineValue.FragmentCase fragmentPageCase = CommonDefineValue.FragmentCase.NONE;

        public FileExtraDataHolder(View itemView) {
            super(itemView);
            fileExtraData = (TextView) itemView.findViewById(R.id.qbu_base_item_media_extra_info);
            mImageLayout = itemView.findViewById(R.id.qbu_base_file_item_img_layout);
            mDescriptionLayout = itemView.findViewById(R.id.qbu_base_file_item_description_layout);
            if(fileExtraData != null){
                fileExtraData.setEllipsize(TextUtils.TruncateAt.END);
            }
            if(mTittle != null){
                mTittle.setEllipsize(TextUtils.TruncateAt.END);
            }

            if (mImageLayout!=null && mDescriptionLayout!=null){
                if (fragmentPageCase == CommonDefineValue.FragmentCase.HOME_ALBUM_SPECIFIC_DETAIL){//album detail music
                    mImageLayout.setVisibility(View.GONE);
                    mDescriptionLayout.setPadding(30, mDescriptionLayout.getPaddingTop(), mDescriptionLayout.getPaddingRight(), mDescriptionLayout.getPaddingBottom());
                }else{
                    mImageLayout.setVisibility(View.VISIBLE);
                    mDescriptionLayout.setPadding(0, mDescriptionLayout.getPaddingTop(), mDescriptionLayout.getPaddingRight(), mDescriptionLayout.getPaddingBottom());
                }
            }
            musicStationAPI = CommonResource.getMusicStationAPI();
            updateDownloadPath(itemView.getContext());
        }

        @Override
        public QBU_BaseViewHolder createNewHolder(View itemView) {
            return new FileExtraDataHolder(itemView);
        }

        @Override
        public void extraDataBind(Object obj) {
            if(obj instanceof QCL_AudioEntry){
                QCL_AudioEntry detailRowItem = (QCL_AudioEntry)obj;
                if(mTittle != null){
                    String title;
                    // Folders show their file name. ".Qsync" is shown as "Qsync". Empty album,
                    // artist and genre titles get "unknown" labels.
                    if (detailRowItem.getFileType().equals("folder")){
                        title = detailRowItem.getFileName();
                        mTittle.setText(title);
                    }else {
                        title = detailRowItem.getTitle();
                        if(title.equalsIgnoreCase(".Qsync")){
                            title = "Qsync";
                            mTittle.setText(title);
                        }else{
                            if(title.isEmpty()){
                                if (detailRowItem.getFileType().equals("album")) {
                                    title = itemView.getResources().getString(R.string.unknown_album);
                                }else if (detailRowItem.getFileType().equals("artist")) {
                                    title = itemView.getResources().getString(R.string.unknown_artist);
                                }else if (detailRowItem.getFileType().equals("genre")){
                                    title = itemView.getResources().getString(R.string.unknown_genre);
                                }
                            }
                            updateText(mTittle, title);
                        }
                    }
                }
                if (fileExtraData != null) {
                    String detailDesc;
                    switch (detailRowItem.getFileType()){
                        case "album":
                            fileExtraData.setVisibility(View.VISIBLE);
                            detailDesc = detailRowItem.getAlbumArtist();
                            if (detailDesc != null && !detailDesc.equals("")) {
                                updateText(fileExtraData, detailDesc);
                            }else{
                                detailDesc = itemView.getResources().getString(R.string.unknown_artist);
                                updateText(fileExtraData, detailDesc);
                            }
                            break;
                        case "artist":
                        case "genre":
                        case "folder":
                            fileExtraData.setVisibility(View.GONE);
                            break;
                        // Playlists show a shared or personal label from the public value, except
                        // when the version check returns 1, which hides the line.
                        case "playlist":
                        case "smartlist":
                            if (CommonResource.checkAPPVersionSupport(0, musicStationAPI) == 1){
                                fileExtraData.setVisibility(View.GONE);
                            } else {
                                String publicValue = detailRowItem.getPublicValue();
                                int descriptionId;
                                if (publicValue.equals("1")) {
                                    descriptionId = R.string.str_shared_playlist;
                                } else {
                                    descriptionId = R.string.str_personal_playlist;
                                }
                                fileExtraData.setText(descriptionId);
                                fileExtraData.setVisibility(View.VISIBLE);
                            }
                            break;
                        case "music":
                        default:
                            fileExtraData.setVisibility(View.VISIBLE);
                            String fileTypeInfo = CommonResource.getSlaveInfo(itemView.getContext(), detailRowItem);
                            updateText(fileExtraData, fileTypeInfo);
                            TransferStatusUtil.updateTextViewDownloadStatus(isDownloadAvailable, downloadPath, fileExtraData, detailRowItem);
                            break;
                    }
                }
            }
        }

        public void updateText(TextView textView, String contant) {
            if (textView == null || contant == null) {
                return;
            }
            if (TextUtils.isEmpty(highlightString) || TextUtils.isEmpty(contant)) {
                textView.setText(contant);
            }else{
                try {
                    textView.setText(CommonResource.searchAllHighlight(itemView.getContext(), highlightString, contant));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public static void updateDownloadPath(Context context){
            downloadPath = FileListManagerUtil.getDownloadPath(context);
            isDownloadAvailable = FileListManagerUtil.checkDownloadFolderAvailable(context);
        }

        public static void setHighlight(String highlight){
            highlightString = highlight;
        }

        public static void setFragmentCase(CommonDefineValue.FragmentCase fragmentCase){
            fragmentPageCase = fragmentCase;
        }
    }

    /**
     * The default multi-select callback. It inflates the multi-select menu, decides each action's
     * visibility, moves the overflow into a bottom sheet, runs the chosen action, and resets the
     * selection when the mode ends.
     */
    protected class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.filelist_manager_multi_select_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Order matters. The first item found stays in the bar, and from the second item found
            // on, each visible item other than more is moved into the bottom sheet and hidden.
            int[] itemIdList = new int[]{
                    R.id.action_select_all,
                    R.id.action_playing_now,
                    R.id.action_add_to_now_playing_list,
                    R.id.action_download,
                    R.id.action_add_to_playlist,
                    R.id.action_delete,
                    R.id.action_remove_from_now_playing,
                    R.id.action_move_to_private_collection,
                    R.id.action_move_to_public_area,
                    R.id.action_recovery,
                    R.id.action_remove_from_the_playlist,
                    R.id.action_custom_more,
            };
            boolean hasCustomMoreItem = false;
            int actionModeItemVisibleCount = 0;
            ArrayList<QBU_BottomSheetItem> bottomSheetItemV = new ArrayList<>();
            for(int id: itemIdList){
                MenuItem menuItem = menu.findItem(id);
                if(menuItem != null){
                    if(id != R.id.action_select_all) {
                        boolean isActionButtonHide = false;
                        // Without a server none of these rules apply. Delete and recovery are
                        // hidden unless the server reports the recycle bin as enabled. Any action
                        // not hidden is shown only while at least one row is selected.
                        if (mServer != null){
                            boolean isUserHome = mServer.isUserHome();
                            boolean isRecycle = mServer.isRecycle();
                            // moving between private and public areas is only offered in the user home outside advanced search
                            if(!(isUserHome && (mFragmentPageCase != CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_MORE_SONGS))){
                                if ((id == R.id.action_move_to_private_collection) || (id == R.id.action_move_to_public_area)) {
                                    isActionButtonHide = true;
                                }
                            }
                            if((!isRecycle) && ((id == R.id.action_delete) || (id == R.id.action_recovery))){
                                isActionButtonHide = true;
                            }
                        }
                        if(isActionButtonHide){
                            menuItem.setVisible(false);
                        }else {
                            boolean anySelected = mIsSelected.containsValue(true);
                            menuItem.setVisible(anySelected);
                        }
                    }
                    if(id == R.id.action_custom_more)
                        hasCustomMoreItem = true;

                    actionModeItemVisibleCount++;
                    if(actionModeItemVisibleCount >= 2) {
                        if(menuItem.isVisible() && menuItem.getItemId() != R.id.action_custom_more) {
                            bottomSheetItemV.add(new QBU_BottomSheetItem(menuItem.getTitle().toString(), menuItem.getIcon(), menuItem));
                            if(menuItem.getItemId() != R.id.action_custom_more)
                                menuItem.setVisible(false);
                        }
                    }
                }
            }

            // With a more item, the sheet is rebuilt from the moved items. Without one, those
            // items are shown again in the bar.
            if(hasCustomMoreItem){
                mBottomSheetDialogFragment = QBU_BottomSheetDialogFragment.newInstance(bottomSheetItemV, mBottomSheetActionModeOnItemClickListener, 0, BottomSheetDataHolder.class);
            }else{
                for(QBU_BottomSheetItem item:bottomSheetItemV) {
                    MenuItem menuItem = (MenuItem)(item.attachedObj);
                    menuItem.setVisible(true);
                }
            }
            return true;
        }

        /**
         * Sends a bottom-sheet tap to onActionItemClicked with the fragment's current action mode.
         */
        private final QBU_BottomSheetDialogFragment.OnItemClickListener mBottomSheetActionModeOnItemClickListener = new QBU_BottomSheetDialogFragment.OnItemClickListener() {
            @Override
            public void onItemClickListener(int index, Drawable item1,View item2, int item3, Object item4) {
                onActionItemClicked(getOuterFragment().mActionMode, (MenuItem) item4);
            }
        };

        /**
         * Runs the multi-select action for the tapped item and returns false for unknown IDs.
         */
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_playing_now:
                    playingNowMultiFile();
                    break;
                case R.id.action_add_to_now_playing_list:
                    addToNowPlayingListMultiFile();
                    break;
                case R.id.action_download:
                    downloadMultiFile();
                    break;
                case R.id.action_add_to_playlist:
                    addToPlaylistMultiFile();
                    break;
                case R.id.action_recovery:
                    recoveryMultiFile();
                    break;
                case R.id.action_delete:
                    showDeleteMultiFileDialog();
                    break;
                case R.id.action_remove_from_now_playing:
                    removeNowPlayingListMultiFile();
                    break;
                case R.id.action_move_to_private_collection:
                    moveToPrivateCollectionMultiFile();
                    break;
                case R.id.action_move_to_public_area:
                    moveToPublicAreaMultiFile();
                    break;
                case R.id.action_remove_from_the_playlist:
                    removePlaylistSongsMultiFile();
                    break;
                case R.id.action_select_all:
                    onSelectAllButtonClcik();
                    break;
                case R.id.action_custom_more:
                    if (mBottomSheetDialogFragment != null && getFragmentManager() != null) {
                        mBottomSheetDialogFragment.show(getFragmentManager(), "");
                    }
                    break;
                default:
                    return false;
            }
            return true;
        }

        /**
         * Ignores a mode that is not the current one. Otherwise it clears the selection, leaves
         * the view's action mode, shows the toolbar that the long-press hid, and rebuilds the
         * menu.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            boolean resetData = false;
            if (mActionMode != mode) {
                return;
            }
            initSelectedMap(resetData);
            mFileListGridView.setActionMode(resetData);
            mActionMode = null;
            ((QBU_Toolbar) mActivity).getToolbar().setVisibility(View.VISIBLE);
            mActivity.invalidateOptionsMenu();
        }

        /**
         * Gives the bottom-sheet listener, an inner anonymous class, access to the fragment's
         * current action mode.
         */
        final CommonListGridFragment getOuterFragment() {
            return CommonListGridFragment.this;
        }
    }
}
