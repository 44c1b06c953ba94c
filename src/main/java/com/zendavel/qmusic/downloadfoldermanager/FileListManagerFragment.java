/*
 * Browses the download folder as a grid or list of folders and audio files. The user can open
 * folders, play files, check several for playback or deletion, and rename or delete one entry from
 * its detail panel. Navigation keeps a stack of path segments in mLinkedCurrentFolderPath and
 * mirrors it into FileListManagerUtil. Each move cancels the tracked BackgroundOperationTask
 * before starting a new one, which lists the folder off the main thread and hands the sorted
 * result to setFileList. Multi-selection lives in the inherited mIsSelected map plus mSelectCount
 * and matters only while an ActionMode is open. Deletions run in RecursiveDeleteTask, which also
 * drops matching database rows.
 */
package com.zendavel.qmusic.downloadfoldermanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.audioplayer.AudioPlayerService;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.common.PermissionCallback;
import com.zendavel.qmusic.commonbase.BaseActionBarActivity;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.FragmentCallback;
import com.zendavel.qmusic.detailinfo.DetailFragment;
import com.zendavel.qmusic.transferstatus.DownloadStatusManager;
import com.zendavel.qmusic.transferstatus.TaskResult;
import com.lanmetro.base.ui.activity.drawertoolbar.QBU_MainFrameWithSlideMenu;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderView;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderViewListener;
import com.lanmetro.base.ui.widget.recycleview.viewholder.QBU_BaseViewHolder;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.util.QCL_AndroidDevice;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.openintent.filemanager.util.MimeTypes;

public class FileListManagerFragment extends BaseFileListFragment {

    /**
     * Page size put back into showCount whenever a folder is entered or the list is refreshed.
     */
    private final static int DEFAULT_SHOW_ITEM_COUNT = 500;
    /**
     * These paging counters are static, so every instance of this fragment shares them. Entering a
     * folder or refreshing resets showStart to 0 and showCount to 500, and setFileList reads them
     * to decide whether the count label shows totals or the text "more".
     */
    public static int showStart = 0, showCount = DEFAULT_SHOW_ITEM_COUNT, totalItem = 0, cacheCount = 0;
    private MimeTypes mMimeTypes;

    protected FragmentCallback mFragmentCallback=null;

    private LinearLayout listViewLayout = null;
    private RelativeLayout noticeTextViewLayout = null;
    private TextView numberofFiles = null;

    /**
     * Path stack. The first entry is a full root path (the download folder or the default browse
     * folder), and each later entry is "/" plus a folder name. Joining them in order yields the
     * current folder, e.g. "/x/dl" + "/a" + "/b" gives "/x/dl/a/b".
     */
    private LinkedList<String> mLinkedCurrentFolderPath = new LinkedList<String>();

    /**
     * Listing task started most recently. Each BackgroundOperationTask constructor stores itself
     * here, so callers cancel the old task first and the field then points at the new one.
     */
    private BackgroundOperationTask mBackgroundTask = null;

    private View mRootView = null;
    /**
     * Set at the end of a successful initUI, so the first onResume skips a second listing because
     * init already started one.
     */
    private boolean mIsOnCreateCalled = false;
    /**
     * False until the first init(); later init(ViewGroup) calls only rebind views and go back to
     * the root folder.
     */
    private boolean mInit = false;
    private boolean mOpenFileByOtherApp=false;

    /**
     * Number of entries from the last applied listing; doPrepareOptionsMenu uses it to decide
     * which menu items to show.
     */
    private int mFileCount = 0;
    /**
     * Count of checked non-folder entries, kept in step with mIsSelected and reset to 0 by
     * initSelectedMap.
     */
    private int mSelectCount = 0;
    /**
     * Root of the browsable tree, stored without a trailing slash by initUI.
     */
    private String mDownloadFolderPath = null;
    /**
     * Joined form of the path stack, rebuilt by initViewComponents and read by setPath and
     * pathEvent to build the breadcrumb.
     */
    private String mCurrentPath = "";
    private ActionMode mActionMode = null;
    private AudioPlayerManager mPlayerManager = null;
    private String mDefaultBrowseFolder = null;

    /**
     * Entry whose info button was pressed last. The detail panel's actions and the rename dialog
     * all act on it.
     */
    private QCL_AudioEntry mDetailSelectedFileItem = null;
    private ImageLoader mImageLoader;
    /**
     * Copies of the entries passed to the latest delete. refreshNowPlayingList uses them to drop
     * those entries from the now-playing list after RecursiveDeleteTask succeeds.
     */
    private ArrayList<QCL_AudioEntry> deletingFileList = null;

    /**
     * Context-menu ids, mapped to command types in onContextItemSelected.
     */
    private static final int MENU_OPEN = 2;
    private static final int MENU_SEND = 3;
    private static final int MENU_DELETE = 4;
    private static final int MENU_RENAME = 5;

    /**
     * Breadcrumb click handler: it rebuilds the path stack up to the tapped label and lists that
     * folder. The labels show at most the last four segments of the current path, with the root
     * replaced by the download-folder title.
     */
    private View.OnClickListener pathEvent = new View.OnClickListener(){
        public void onClick(View v) {
            int id = v.getId();
            if(mActionMode!=null){
                mActionMode.finish();
            }

            String rootPath = mDownloadFolderPath;
            // Example: root "/x/dl", current path "/x/dl/a/b" and title "Download" give
            // "/Download/a/b", which splits into ["", "Download", "a", "b"].
            String tempCurrentPath = mCurrentPath.replace(rootPath, "/" + mActivity.getString(R.string.qbu_download_folder));
            String[] path = tempCurrentPath.split("/");
            int pathId[] = {R.id.CurrentPath, R.id.CurrentPath2, R.id.CurrentPath3, R.id.CurrentPath4 };
            int i = 0;

            // i ends as the index of the tapped label, or 4 when the id matches none of them.
            for(i = 0; i < pathId.length; i++) {
                if(id == pathId[i])
                    break;
            }

            // index is the 1-based label number. Tapping the fourth label, or an unknown view,
            // returns without navigating, because the fourth label, when visible, always shows the
            // current folder.
            int index=i+1;
            if(index>=pathId.length)
                return;

            String newPath = "";
            // Short path (at most four segments after the leading empty string): labels map
            // straight to path[1..4]. With ["", "Download", "a", "b"], tapping label 2 gives
            // "/Download/a", while tapping label 3, the current folder "b", returns early.
            if(pathId.length >= path.length-1) {
                if(index==path.length-1)
                    return;
                for(int j = 0; j <= i; j++) {
                    newPath += ("/" + path[j+1]);
                }
            } else {
                // Long path: the labels show the last four segments, so the offset path.length-1-4
                // shifts the copy. With ["", "Download", "a", "b", "c", "d"] the labels read a, b,
                // c, d, and tapping label 1 (i = 0) copies j = 0..1, giving "/Download/a".
                for(int j = 0; j <= path.length-1-pathId.length+i; j++) {
                    newPath += ("/" + path[j+1]);
                }
            }

            // newPath splits to ["", "Download", ...], where index 1 is the title standing for the
            // root. The stack therefore restarts with the real download root and takes segments
            // from index 2 on, so "/Download/a" becomes [root, "/a"].
            String[] paths = newPath.split("/");
            mLinkedCurrentFolderPath.clear();
            mLinkedCurrentFolderPath.add(mDownloadFolderPath);

            for(i = 2; i < paths.length; i++){
                mLinkedCurrentFolderPath.add("/"+paths[i]);
            }
            FileListManagerUtil.setCurrentFolderPath(mLinkedCurrentFolderPath);

            if(mBackgroundTask!=null){
                mBackgroundTask.cancel(true);
                mBackgroundTask = null;
            }
            new BackgroundOperationTask(FileListManagerUtil.getCurrentFolderPath(), null)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "doListItemsInCurrentPath");
        }
    };

    /**
     * Tap handler. A folder is pushed onto the path stack and listed with fresh paging values. A
     * file is played only in the two output modes checked below; otherwise
     * actionInhibitToastMessage shows a toast. The bounds checks ignore taps whose position lies
     * outside the adapter or mFileList.
     */
    private QBU_FolderViewListener.OnItemClickListener singleEvent = (position, item) -> {
        if(position>=0&&
                (mFileListGridView.getAdapter()!=null)&&
                position<mFileListGridView.getAdapter().getItemCount()&&
                mFileList!=null&&
                mFileList.size()>=1&&
                position<mFileList.size()){
            QCL_AudioEntry fileItem = mFileList.get(position);
            if(fileItem==null){
                return 0;
            }
            DebugLog.log("fileItem.getName(): " + fileItem.getName());
            if(fileItem.getType().equals("Folder")){
                mLinkedCurrentFolderPath.add("/"+fileItem.getName());
                FileListManagerUtil.setCurrentFolderPath(mLinkedCurrentFolderPath);

                showStart=0;
                showCount=DEFAULT_SHOW_ITEM_COUNT;
                if(mBackgroundTask!=null){
                    mBackgroundTask.cancel(true);
                    mBackgroundTask = null;
                }
                String mPath = FileListManagerUtil.getCurrentFolderPath();
                new BackgroundOperationTask(mPath, null)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "doListItemsInCurrentPath");
            } else {
                if (mPlayerManager.getOutputMode() == AudioPlayerService.OUTPUTMODE_STREAMING
                        || mPlayerManager.getOutputMode() == AudioPlayerService.OUTPUTMODE_CHROMECAST) {
                    if(mOpenFileByOtherApp){
                        openFile(new QCL_File(mActivity.getApplicationContext(), fileItem.getPath(), fileItem.getName()));
                    }else {
                        // The whole shown list, folders included, is copied so that position still
                        // points at the tapped file in the list handed to the player.
                        ArrayList<QCL_AudioEntry> fileListToNowPlayList = getFileListToNowPlaying(mFileList, position);
                        mPlayerManager.playbackFileList(mActivity, fileListToNowPlayList, position, null, true);
                        mPlayerManager.setMiniPlayerVisibility(mActivity, View.VISIBLE);
                    }
                } else {
                    actionInhibitToastMessage();
                }
            }


        }
        return 0;
    };

    /**
     * Long press, and also the edit menu item (with position -1 and a null item), opens the
     * multi-select ActionMode. A long press on a folder does nothing, and position -1 opens the
     * mode with nothing checked. initSelectedMap runs first, so any earlier selection is dropped
     * and the count restarts at 0.
     */
    protected QBU_FolderViewListener.OnItemLongClickListener pickModeEvent = (position, item) -> {
        initSelectedMap();
        QCL_AudioEntry fileItem = (QCL_AudioEntry)item;
        if(fileItem!=null) {
            if (fileItem.getType().equals("Folder"))
                return;
        }
        if(position>=0){
            mIsSelected.put(position, true);
            ++mSelectCount;
        }
        mFileListGridView.setActionMode(true);
        mActionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(this.mActionModeCallback);
        selectCountChanged(mSelectCount);

    };

    /**
     * Row holder for the list layout registered in initUI. Besides the title, it fills an extra
     * line with the size and time for files and hides that line for folders; both texts are
     * ellipsized at the end.
     */
    public static class FileExtraDataHolder extends QBU_FolderView.FileHolder {
        TextView fileExtraData = null;
        MusicStationAPI musicStationAPI = null;
        public FileExtraDataHolder( View itemView) {
            super(itemView);

            fileExtraData = (TextView)itemView.findViewById(R.id.qbu_base_item_media_extra_info);
            if(fileExtraData!=null) {
                fileExtraData.setEllipsize(TextUtils.TruncateAt.END);
            }
            if(mTittle!=null){
                mTittle.setEllipsize(TextUtils.TruncateAt.END);
            }
            musicStationAPI = CommonResource.getMusicStationAPI();

        }


        @Override
        public QBU_BaseViewHolder createNewHolder(View itemView) {
            return new FileExtraDataHolder(itemView);
        }

        /**
         * The size text comes from parsing getSize() as a long. When parsing or conversion throws,
         * the "0KB " default stays, so a bad size never stops the row from binding; if getSize()
         * is "abc", the line reads "0KB " followed by the time.
         */
        @Override
        public void extraDataBind(Object data) {
            if(data instanceof QCL_AudioEntry) {
                QCL_AudioEntry fileItem = (QCL_AudioEntry)data;
                if(fileExtraData!=null) {
                    if (fileItem.getType().equals("Folder") || fileItem.getType().equals("QSyncFolder")) {
                        fileExtraData.setVisibility(View.GONE);
                    } else {
                        String sSize = "0KB ";
                        try {
                            sSize = QCL_FileSizeConvert.convertToStringRepresentation(itemView.getContext(), Long.parseLong(fileItem.getSize())) + " ";
                        }catch(Exception e){DebugLog.log(e);}
                        String extraDataText = sSize + fileItem.getTime() + "\n";
                        fileExtraData.setText(extraDataText);
                    }
                }
            }
        }
    }

    /**
     * Callbacks for the multi-select bar. onPrepareActionMode hides play, add and delete while
     * nothing is checked, and selectCountChanged invalidates the mode so this check runs again on
     * every count change.
     */
    private ActionMode.Callback mActionModeCallback= new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.filelist_manager_multi_select_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            for(int i=0; i<menu.size();++i){
                MenuItem item = menu.getItem(i);
                switch(item.getItemId()){
                    case R.id.action_add_to_now_playing_list:
                    case R.id.action_playing_now:
                    case R.id.action_delete:
                        item.setVisible(mSelectCount > 0);
                        break;
                }
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean result = true;
            switch (item.getItemId()){
                case R.id.action_add_to_now_playing_list:
                    addToNowPlayingListMultiFile();
                    break;
                case R.id.action_delete:
                    showDeleteMultiFileDialog();
                    break;
                case R.id.action_playing_now:
                    playingNowMultiFile();
                    break;
                case R.id.action_select_all:
                    onSelectAllButtonClcik();
                    break;
                // Returning false marks the item as not handled by this callback.
                default:
                    result = false;
                    break;
            }
            return result;
        }

        // A mode that is no longer the tracked one is ignored, so finishing an old mode cannot
        // wipe the selection of a newer one. Otherwise the selection and count are reset and the
        // grid leaves selection mode.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            if(mActionMode!=mode){
                return;
            }
            initSelectedMap();
            mFileListGridView.setActionMode(false);
            mActionMode = null;
        }
    };
    /**
     * Handles the buttons that the info-click listener adds to the detail panel; the view tag
     * carries the button code. Tag 0 plays the entry alone and 1 appends it to the now-playing
     * list, both only in the two allowed output modes. Tag 7 opens the rename dialog and 8 the
     * delete confirmation, each for mDetailSelectedFileItem.
     */
    protected View.OnClickListener onDetailClickListener = (View view)->{
        int action = (int) view.getTag();
        switch(action) {
            case 0:
                if (mPlayerManager.getOutputMode() == AudioPlayerService.OUTPUTMODE_STREAMING
                        || mPlayerManager.getOutputMode() == AudioPlayerService.OUTPUTMODE_CHROMECAST) {
                    ArrayList<QCL_AudioEntry> tempList = new ArrayList<>();
                    tempList.add(new QCL_AudioEntry(mDetailSelectedFileItem));
                    mPlayerManager.playbackFileList(mActivity, tempList, 0, null, true);
                    mPlayerManager.setMiniPlayerVisibility(mActivity, View.VISIBLE);
                } else {
                    actionInhibitToastMessage();
                }
                break;
            case 1:
                if (mPlayerManager.getOutputMode() == AudioPlayerService.OUTPUTMODE_STREAMING
                        || mPlayerManager.getOutputMode() == AudioPlayerService.OUTPUTMODE_CHROMECAST) {
                    ArrayList<QCL_AudioEntry> tempList = new ArrayList<>();
                    tempList.add(new QCL_AudioEntry(mDetailSelectedFileItem));
                    mPlayerManager.addToNowPlayingList(mActivity, tempList, null, true);
                    mPlayerManager.setMiniPlayerVisibility(mActivity, View.VISIBLE);
                } else {
                    actionInhibitToastMessage();
                }
                break;
            case 7:
                showRenameFileDialog(new QCL_File(mActivity.getApplicationContext(), mDetailSelectedFileItem.getPath(), mDetailSelectedFileItem.getName()));
                break;
            case 8:
                showDeleteFileDialog(mDetailSelectedFileItem);
                break;
        }
    };
    /**
     * Reloads the current folder from the first page; used by the refresh menu item, after a
     * successful delete and after a rename. The tracked task is cancelled first, so its late
     * result is skipped by its onPostExecute.
     */
    private View.OnClickListener enterRefreshEvent = (View view)->{
        showStart = 0;
        showCount = DEFAULT_SHOW_ITEM_COUNT;
        cacheCount = 0;

        if(mBackgroundTask!=null){
            mBackgroundTask.cancel(true);
            mBackgroundTask = null;
        }
        new BackgroundOperationTask(FileListManagerUtil.getCurrentFolderPath(), null)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "doListItemsInCurrentPath");
    };
    /**
     * Receives messages from the now-playing list update started by refreshNowPlayingList. Built
     * without an explicit Looper, it uses the looper of the thread that creates the fragment, and
     * it shows toasts only when running on the main looper. Code 26 shows the selection-error text
     * and 27 the wifi-only text; other codes are consumed silently, since the callback always
     * returns true.
     */
    private Handler resultHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                switch (msg.what) {
                    case 26:
                        CommonResource.toastMessage(mActivity, mActivity.getString(R.string.str_error_selection), Toast.LENGTH_SHORT);
                        break;
                    case 27:
                        CommonResource.toastMessage(mActivity, mActivity.getString(R.string.str_you_have_set_to_wifi_only), Toast.LENGTH_SHORT);
                        break;
                }
            }
            return true;
        }
    });

    public void onAttach(Activity activity) { //for fragment, you should pass activity which has implement callback interface to the fragment
        super.onAttach(activity);
        try {
            // A host that does not implement FragmentCallback fails here with a ClassCastException
            // whose message names the activity.
            mFragmentCallback = (FragmentCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FragmentCallback");
        }
    }

    /**
     * Restores the grid or list mode (0 by default) from the private
     * "filelist_manager_preferences" store, gets the audio player manager and loads the image
     * loader used for row thumbnails.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = mActivity.getSharedPreferences("filelist_manager_preferences", Context.MODE_PRIVATE);
        mDisplayMode = preferences.getInt("is_list_view_in_folder_view", 0);

        mPlayerManager = AudioPlayerManager.initialize(mActivity, null);
        setHasOptionsMenu(true);
        if(this.mActivity!=null) {
            mImageLoader = CommonResource.getImageLoaderInstance(this.mActivity);
        }
    }

    /**
     * The first call runs the full init, and later calls, made when the view is recreated, rebind
     * views and listeners. initUI appends a root to the stack again, but onDownloadFolderClicked
     * then clears it and keeps only the download root, so repeated calls do not grow the stack.
     */
    @Override
    protected boolean init(ViewGroup rootView) {
        mRootView = rootView;
        if(!mInit) {
            init();
        }else{
            initUI();
            initListener();
            onDownloadFolderClicked();
        }
        return false;
    }
    /**
     * Closing the action mode here triggers onDestroyActionMode, which resets the selection.
     */
    @Override
    protected void deinit() {
        if(mActionMode!=null){
            mActionMode.finish();
        }
    }
    @Override
    public String getActionBarTitleString() {
        return mActivity.getString(R.string.qbu_download_folder);
    }

    @Override
    public String getActionBarSubtitleString() {
        return "";
    }
    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_file_list_manager;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    /**
     * Recomputes the column count for the new orientation, since landscape may lose columns to a
     * fixed slide menu.
     */
    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
        // Checks the orientation of the screen
        if (mFileListGridView!= null){
            mFileListGridView.setColumnCount(getFolderViewColumns(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE));
        }
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.filelist_manager_menu,menu);
    }

    /**
     * Item visibility is adjusted only outside multi-select mode. Sorting needs at least two
     * entries, edit and view need a non-empty list, refresh keeps its visibility, and every other
     * item follows the same non-empty rule.
     */
    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
        if(mActivity==null){
            return;
        }
        if(mActionMode==null){
            boolean hasFileList = mFileList!=null&&mFileCount>0;
            for(int i=0; i<menu.size();++i){
                MenuItem item = menu.getItem(i);
                switch(item.getItemId()){
                    case R.id.action_sorting:
                        item.setVisible(mFileCount>1);
                        break;

                    case R.id.action_edit:
                        item.setVisible(hasFileList);
                        break;
                    case R.id.action_view:
                        item.setVisible(hasFileList);
                        // Display mode 1 gets the module icon and mode 0 the list icon.
                        if(mDisplayMode==1){
                            item.setIcon(R.drawable.qbu_ic_actionbar_view_module);
                        }else{
                            item.setIcon(R.drawable.qbu_ic_actionbar_view_list);
                        }
                        break;
                    case R.id.action_refresh:
                        break;
                    default:
                        item.setVisible(hasFileList);
                        break;

                }
            }
        }
    }

    /**
     * Every item, handled or not, is reported as consumed.
     */
    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.action_view:
                // Toggles between display modes 0 and 1: (0+1)%2 = 1 and (1+1)%2 = 0.
                viewTypeChanged((mDisplayMode+1)%2);
                break;
            case R.id.action_sorting:
                showSortingOptionMenu();
                break;

            case R.id.action_refresh:
                // The refresh runs only once storage permission is granted; a denial leaves the
                // list as it is.
                CommonResource.checkStoragePermission(mActivity, new PermissionCallback() {
                            @Override
                            public void checkPermissionStatus(boolean granted) {
                                if (granted) {
                                    enterRefreshEvent.onClick(null);
                                }
                            }
                        }
                );
                break;
            case R.id.action_edit:
                if(mActionMode==null){
                    // Opens multi-select with nothing checked, through the same path as a long
                    // press.
                    pickModeEvent.onItemLongClick(-1, null);
                }
                break;
        }
        return true;
    }
    /**
     * Back pops one folder from the stack, lists its parent and returns true. At the bottom of the
     * stack it finishes the activity when FileListManagerUtil allows it and the host is
     * DownloadFolderManagerActivity; otherwise it returns false, so the caller handles back
     * itself.
     */
    @Override
    public boolean processBackPressed() {
        // A pending listing is cancelled in every case, even when back leaves this screen.
        if(mBackgroundTask!=null){
            mBackgroundTask.cancel(true);
            mBackgroundTask = null;
        }
        if(mLinkedCurrentFolderPath.size()>1) {
            mLinkedCurrentFolderPath.removeLast();

            FileListManagerUtil.setCurrentFolderPath(mLinkedCurrentFolderPath);
            String mPath = FileListManagerUtil.getCurrentFolderPath();

            if (mBackgroundTask != null) {
                mBackgroundTask.cancel(true);
                mBackgroundTask = null;
            }

            new BackgroundOperationTask(mPath, null)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "doListItemsInCurrentPath");
            return true;
        }
        else if (FileListManagerUtil.SUPPORT_ACTION_HOME_KEY_TO_FINISH&&mActivity instanceof DownloadFolderManagerActivity){
            mActivity.finish();
            return true;
        }
        return false;
    }
    /**
     * Asks for storage permission each time the fragment starts, with no callback, so listing here
     * does not wait on the answer.
     */
    @Override
    public void onStart() {
        super.onStart();
        CommonResource.checkStoragePermission(mActivity, null);
    }
    /**
     * On resumes after the first, the current folder is listed again in silent mode, with no
     * progress dialog and without cancelling a running task. Each resume also hides the mini
     * player when the now-playing list is empty.
     */
    @Override
    public void onResume() {
        super.onResume();
        DebugLog.log("onResume");
        try {
            // On the first pass init has already started a listing, so the flag is consumed
            // instead of listing twice. When initUI returned early, the flag stays false and the
            // first resume lists as well.
            if(!mIsOnCreateCalled){
                BackgroundOperationTask task = new BackgroundOperationTask (FileListManagerUtil.getCurrentFolderPath(), null);
                task.mSilentMode = true;
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "doListItemsInCurrentPath");
            }else{
                mIsOnCreateCalled = false;
            }

            if (mPlayerManager != null) {
                ArrayList<QCL_AudioEntry> tempList = mPlayerManager.getNowPlayingList();
                if (tempList.size() <= 0) {
                    mPlayerManager.setMiniPlayerVisibility(mActivity, View.GONE);
                }
            }
        }catch(NullPointerException ex){
            DebugLog.log(ex);
        }catch(Exception ex){
            DebugLog.log(ex);
        }
    }

    /**
     * initUI has to run before the task is built, because the task reads the current folder path
     * that initUI stores. The menu is invalidated at the end so its items reflect the new state.
     */
    private void init(){
        mInit = true;
        initUI();
        new BackgroundOperationTask(FileListManagerUtil.getCurrentFolderPath(), null)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "doListItemsInCurrentPath");

        initListener();
        try {

            FileExtraDataHolder.class.getDeclaredConstructor(View.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        getActivity().supportInvalidateOptionsMenu();
    }
    /**
     * Gives every position of mFileList an explicit false entry and zeroes the count. Later code
     * unboxes mIsSelected.get(i) for positions 0..size-1, which works because of these entries;
     * with a null list the map is left empty.
     */
    private void initSelectedMap(){
        mIsSelected.clear();
        if(mFileList==null){
            return;
        }
        for(int i = 0; i < mFileList.size(); ++i){
            mIsSelected.put(i, false);
        }
        mSelectCount=0;
    }
    /**
     * Finds the views, applies the display mode and prepares the path stack. The trailing slash is
     * stripped, e.g. "/x/dl/" becomes "/x/dl", so the path matches the stack join and the
     * breadcrumb replace. The method returns early, leaving the stack empty and mIsOnCreateCalled
     * false, when the path is empty or the folder neither exists nor can be created.
     */
    private void initUI(){
        mFileListGridView = (QBU_FolderView) mRootView.findViewById(R.id.qbu_flgv_recyclerview);
        mFileListGridView.setColumnCount(getFolderViewColumns(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE));
        numberofFiles = (TextView)mRootView.findViewById(R.id.FileNumbers);

        listViewLayout = (LinearLayout)mRootView.findViewById(R.id.MediaCenterListLayout);
        noticeTextViewLayout = (RelativeLayout)mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);
        viewTypeChanged(mDisplayMode);
        mFileListGridView.registerCustomViewType(1, 1, R.layout.common_list_file_item, FileExtraDataHolder.class);

        mMimeTypes = FileListManagerUtil.getMimeTypes(this.mActivity);
        mDownloadFolderPath = FileListManagerUtil.getDownloadPath(this.mActivity);
        if (mDownloadFolderPath.length()>0 && mDownloadFolderPath.charAt(mDownloadFolderPath.length() - 1) == '/') {
            mDownloadFolderPath = mDownloadFolderPath.substring(0, mDownloadFolderPath.length() - 1);
        }

        if(TextUtils.isEmpty(mDownloadFolderPath)){
            return;
        }

        QCL_File downloadFile =new QCL_File(mActivity.getApplicationContext(), mDownloadFolderPath);
        boolean hasExternalStorage = downloadFile.exists() || downloadFile.mkdirs();
        if(!hasExternalStorage&&!downloadFile.isDirectory()) {
            String appName = mActivity.getString(mActivity.getApplicationInfo().labelRes);
            CommonResource.toastMessage(mActivity, mActivity.getString(R.string.no_available_storage, appName), Toast.LENGTH_SHORT);
            return;
        }

        // A default folder becomes the bottom of the stack only when it lies under the download
        // root; otherwise browsing starts at the root. Back cannot go above that bottom entry.
        if(mDefaultBrowseFolder != null && mDefaultBrowseFolder.startsWith(mDownloadFolderPath)) {
            mLinkedCurrentFolderPath.add(mDefaultBrowseFolder);
        }
        else {
            mLinkedCurrentFolderPath.add(mDownloadFolderPath);
        }
        FileListManagerUtil.setCurrentFolderPath(mLinkedCurrentFolderPath);
        initViewComponents();
        DebugLog.log("CommonResource.getCurrentFolderPath(): " + FileListManagerUtil.getCurrentFolderPath());
        DebugLog.log("start refreshing list: new BackgroundOperationTask().execute(\"doListItemsInCurrentPath\")");
        mIsOnCreateCalled = true;
    }

    /**
     * Wires the grid callbacks: tap, long press, thumbnail loading, per-item check toggling and
     * the info button.
     */
    private void initListener() {
        mFileListGridView.setOnItemClickListener(singleEvent);
        mFileListGridView.setOnItemLongClickListener(pickModeEvent);
        mFileListGridView.setOnImageLoadingListener((position,imageView,item)->{
            QCL_AudioEntry audioEntryItem = (QCL_AudioEntry)item;
            CommonResource.imageLoaderDisplayImage(mActivity, mImageLoader, new QCL_AudioEntry(audioEntryItem), imageView, false, 4);
        });
        // Checking a folder is refused with a toast. The count changes only when the stored state
        // flips, so repeated events with the same state do not count twice.
        mFileListGridView.setOnItemSelectListener((position, select, item)->{
            if (((QCL_AudioEntry)item).getType().equals("Folder")) {
                CommonResource.toastMessage(this.getContext(), this.getContext().getString(R.string.cannot_select_folder), Toast.LENGTH_SHORT);
                return;
            }
            if(mIsSelected.get(position)&&!select){
                --mSelectCount;
            }else if(!mIsSelected.get(position)&&select){
                ++mSelectCount;
            }

            mIsSelected.put(position, select);
            selectCountChanged(mSelectCount);

        });
        mFileListGridView.setOnItemInfoClickListener((position, anchorView, item)->{
            // The server for the detail panel comes from the intent's "server" extra, or else from
            // the host activity when it is DownloadFolderManagerActivity; otherwise it stays null.
            QCL_Server server = null;
            if(mActivity.getIntent().hasExtra("server")){
                server = mActivity.getIntent().getParcelableExtra("server");
            }else if(mActivity instanceof DownloadFolderManagerActivity){
                BaseActionBarActivity activity = (BaseActionBarActivity)mActivity;
                server = activity.getServer();

            }
            if(mFragmentCallback!=null) {
                mDetailSelectedFileItem = (QCL_AudioEntry) item;
                DetailFragment df = new DetailFragment(server, CommonDefineValue.FragmentCase.DOWNLOAD_FOLDER, new QCL_AudioEntry(mDetailSelectedFileItem), onDetailClickListener);
                // The play and add buttons (codes 0 and 1) are offered only for non-folders, while
                // rename (7) and delete (8) are always offered. onDetailClickListener handles
                // these codes.
                if (!mDetailSelectedFileItem.getType().equals("Folder")) {
                    df.addButton(0);
                    df.addButton(1);
                }
                df.addButton(7);
                df.addButton(8);
                mFragmentCallback.onDetailClicked(df);
            }
        });
    }

    /**
     * The position comes from the adapter context-menu info, and each menu id maps to a command
     * type passed to doFileDetailCommand: open 0, send 2, delete 8, rename 5. Unknown ids return
     * false without running a command.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        int position = menuInfo.position;
        boolean isDir = mFileList.get(position).getType().equals("Folder");

        int type = 0;
        boolean result=true;
        switch (item.getItemId()) {
            case MENU_OPEN:
                type = 0;
                break;
            case MENU_SEND:
                type = 2;
                break;
            case MENU_DELETE:
                type = 8;
                break;
            case MENU_RENAME:
                type = 5;
                break;
            default:
                result = false;
                break;
        }

        if(result){
            doFileDetailCommand(isDir, position, type);
        }
        return result;
    }

    /**
     * Select-all acts as a toggle. When every entry is either checked or a folder, all are
     * unchecked and the count stays 0; otherwise every non-folder is checked and counted. Example:
     * a folder, one checked file and one unchecked file do not count as "all", so both files end
     * up checked and the count becomes 2.
     */
    private void onSelectAllButtonClcik(){

        if(mFileList == null || mFileList.size()<=0) return;

        int len = mFileList.size();
        mSelectCount=0;
        boolean allIsChecked=true;
        for(int i=0; i<len; i++) {
            QCL_AudioEntry fileItem = mFileList.get(i);
            if(!(mIsSelected.get(i)||fileItem.getType().equals("Folder"))){
                allIsChecked = false;
            }
        }
        if(allIsChecked){
            mFileListGridView.selectAll(false);
            for(int i=0; i<len; i++){
                mIsSelected.put(i, false);
            }
        }else{
            mFileListGridView.selectAll(true);
            for(int i=0; i<len; i++) {
                if(!mFileList.get(i).getType().equals("Folder")){
                    mIsSelected.put(i, true);
                    ++mSelectCount;
                }
            }

        }
        selectCountChanged(mSelectCount);
    }

    /**
     * Counts checked positions to pick the confirmation text: none returns without a dialog, one
     * names the file, and more shows the count. checkedItems is the live mIsSelected map, so the
     * confirmed delete uses the selection as it stands when the button is pressed.
     */
    private void showDeleteMultiFileDialog(){
        final Map<Integer, Boolean> checkedItems = mIsSelected;
        int count=0;
        for(int i=0;i<checkedItems.size();++i){
            if(checkedItems.get(i)){
                ++count;
            }
        }
        String message = null;
        if(count==0){
            return;
        }else if(count==1){
            for(int i=0;i<checkedItems.size();++i){
                if(checkedItems.get(i)) {
                    QCL_AudioEntry fileItem = mFileList.get(i);
                    message = mActivity.getString(R.string.really_delete, fileItem.getName());
                    break;
                }
            }
        }else{
            message = mActivity.getString(R.string.really_delete_multiselect, count);
        }
        String buttonTitle = getString(R.string.delete);

        QBU_DialogManagerV2.showAlertDialog3(mActivity, buttonTitle, message, android.R.drawable.ic_dialog_alert, true,
                (DialogInterface dialogInterface, int i)->{
                    // The delete collects its files before the action mode closes, because
                    // finishing the mode clears mIsSelected.
                    deleteMultiFile(checkedItems, mFileList);
                    if(mActionMode!=null) {
                        mActionMode.finish();
                    }
                }, null, null, true, true);
    }

    /**
     * Turns checked positions into files and starts one RecursiveDeleteTask for all of them,
     * keeping copies in deletingFileList for the later now-playing update. Positions index into
     * source, so the map and the list must come from the same listing.
     */
    private void deleteMultiFile(Map<Integer, Boolean> checkedItems, ArrayList<QCL_AudioEntry> source) {
        if(checkedItems == null || checkedItems.size()<=0 || source == null || source.size()<=0) return;
        deletingFileList = new ArrayList<>();
        List<QCL_File> deleteQCL_FileList = new LinkedList<QCL_File>();
        for(int i=0;i<checkedItems.size();++i){
            if(checkedItems.get(i)){
                QCL_AudioEntry fileItem = source.get(i);
                deleteQCL_FileList.add(FileListManagerUtil.getFile(mActivity.getApplicationContext(), fileItem.getPath(), fileItem.getName()));
                deletingFileList.add(new QCL_AudioEntry(fileItem));
            }
        }
        if(deleteQCL_FileList.size()<=0){
            return;
        }
        new RecursiveDeleteTask().execute(deleteQCL_FileList);
    }

    /**
     * Starts playback of the checked entries from index 0. With nothing checked it returns and the
     * mode stays open; the mode closes only after playback is requested.
     */
    private void playingNowMultiFile(){
        if((mPlayerManager.getOutputMode() == AudioPlayerService.OUTPUTMODE_STREAMING)||mPlayerManager.getOutputMode() == AudioPlayerService.OUTPUTMODE_CHROMECAST){
            ArrayList<QCL_AudioEntry> playingNowList = getCheckedItemList();
            ArrayList<QCL_AudioEntry> playList = new ArrayList<>();
            for(int i=0;i<playingNowList.size();++i){
                QCL_AudioEntry fileItem = playingNowList.get(i);
                playList.add(new QCL_AudioEntry(fileItem));
            }
            if(playList.size()<=0){
                return;
            }
            mPlayerManager.playbackFileList(mActivity, playList, 0, null, true);
            mPlayerManager.setMiniPlayerVisibility(mActivity, View.VISIBLE);
            if(mActionMode!=null){
                mActionMode.finish();
            }
        } else {
            actionInhibitToastMessage();
        }
    }

    /**
     * Same flow as playingNowMultiFile, but appends the new entries to the now-playing list
     * instead of starting playback.
     */
    private void addToNowPlayingListMultiFile() {
        if ((mPlayerManager.getOutputMode() == AudioPlayerService.OUTPUTMODE_STREAMING) || mPlayerManager.getOutputMode() == AudioPlayerService.OUTPUTMODE_CHROMECAST) {
            ArrayList<QCL_AudioEntry> addList = getCheckedItemList();
            ArrayList<QCL_AudioEntry> playList = new ArrayList<>();
            for (int i = 0; i < addList.size(); ++i) {
                QCL_AudioEntry fileItem = addList.get(i);
                playList.add(new QCL_AudioEntry(fileItem));
            }
            if (playList.size() <= 0) {
                return;
            }
            mPlayerManager.addToNowPlayingList(mActivity, playList, null, true);
            mPlayerManager.setMiniPlayerVisibility(mActivity, View.VISIBLE);
            if (mActionMode != null) {
                mActionMode.finish();
            }
        } else {
            actionInhibitToastMessage();
        }
    }

    /**
     * Runs after a successful delete. It removes the deleted entries from the now-playing list and
     * passes resultHandler for the messages that update sends.
     */
    private void refreshNowPlayingList(){
        if(deletingFileList != null && !deletingFileList.isEmpty()) {
            if(mPlayerManager != null) {
                mPlayerManager.deleteNowPlayingListItems(deletingFileList, resultHandler);
            }
        }
    }

    /**
     * Walks positions 0..size-1 in order, so the result keeps list order. It relies on
     * initSelectedMap having filled every position.
     */
    private ArrayList<QCL_AudioEntry> getCheckedItemList(){
        ArrayList<QCL_AudioEntry> resultList = new ArrayList<>();
        for(int i=0;i<mIsSelected.size();++i){
            if(mIsSelected.get(i)){
                resultList.add(mFileList.get(i));
            }
        }
        return resultList;
    }

    /**
     * Runs one named operation off the main thread and returns the entries it produced. The name
     * passed to execute picks a doBackgroundOperation from mOperationMap, and
     * "doListItemsInCurrentPath" is the one that fills mTaskFileList. Non-silent tasks reset the
     * path views and show a progress dialog before running.
     */
    private class BackgroundOperationTask extends AsyncTask<String, Integer, ArrayList<QCL_AudioEntry>>{
        /**
         * True for the reloads started from onResume. It is set before execution and read by every
         * callback.
         */
        private boolean mSilentMode = false;
        public  static final int SUCCESS=0, PERMISSION_DENIED = 1;
        private String mPath = "";
        private HashMap<String, doBackgroundOperation> mOperationMap = new HashMap<String, doBackgroundOperation>();
        private ArrayList<QCL_AudioEntry> mTaskFileList = null;

        public BackgroundOperationTask(String path, Bundle filterParam) {
            // Registers itself as the tracked task at construction, so a new task replaces the old
            // one in mBackgroundTask even before it runs.
            mBackgroundTask = this;
            mPath = path;
            mOperationMap.put("doListItemsInCurrentPath", new doListItemsInCurrentPath());
            mOperationMap.put("doDeletePath", new doDeletePath());
            mOperationMap.put("doRenamePath", new doRenamePath());
            mOperationMap.put("doMultipleDeletion", new doMultipleDeletion());
        }

        @Override
        protected void onPreExecute() {
            DebugLog.log("onPreExecute() called");
            super.onPreExecute();
            try{
                if(!mSilentMode){
                    initViewComponents();
                    QBU_DialogManagerV2.showColorfulProgressDialog(mActivity, null);
                }
            } catch(Exception ex) {
                DebugLog.log(ex);
                this.cancel(true);
            }
            DebugLog.log("onPreExecute() left");
        }

        @Override
        protected ArrayList<QCL_AudioEntry> doInBackground(String... currentOperation) {
            DebugLog.log("doInBackground(String... currentOperation) called");
            try{
                // A missing or unknown name ends in a logged exception and a null result rather
                // than a crash.
                if(currentOperation[0]!=null){
                    DebugLog.log("currentOperation: " + currentOperation[0]);
                    mOperationMap.get(currentOperation[0]).invoke();
                }else{
                    DebugLog.log("Shall not happen! currentOperation[0] is null!");
                }
            }catch(Exception ex){
                DebugLog.log(ex);
            }
            if(mTaskFileList != null)
                DebugLog.log("BackgroundOperationTask.this.mTaskFileList.size(): " + mTaskFileList.size());
            return mTaskFileList;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Only a non-silent task that is still the tracked one, or that runs when none is tracked,
         * touches the UI. A task cancelled because a newer one replaced it sees mBackgroundTask
         * pointing at the newer task, so it leaves that task's progress dialog open. When its
         * folder is still current and it had entries, the list is emptied and the cancelled notice
         * shown.
         */
        @Override
        protected void onCancelled() {
            DebugLog.log("onCancelled() called");
            if(!mSilentMode && (mBackgroundTask == null || mBackgroundTask == this)){
                if(mPath.equals(FileListManagerUtil.getCurrentFolderPath())) {
                    if(this.mTaskFileList!=null && this.mTaskFileList.size()>0){
                        this.mTaskFileList.clear();
                        if(mFileList!=null){
                            DebugLog.log("Calling mFileList.clear()");
                            mFileList.clear();
                        }
                        initCancelledNoticeView();
                    }
                }
                QBU_DialogMgr.getInstance().closeDialog();
            }
            super.onCancelled();
        }

        /**
         * Applies a finished listing. The result is always stored in FileListManagerUtil, but the
         * screen changes only when the task's folder is still the current one, so a slow listing
         * of a folder the user has left cannot replace the newer list. Silent tasks reset the path
         * views here, since they skipped that step in onPreExecute.
         */
        @Override
        protected void onPostExecute(ArrayList<QCL_AudioEntry> result) {
            DebugLog.log("onPostExecute() called");
            super.onPostExecute(result);

            if(!this.isCancelled()) {
                FileListManagerUtil.setFileList(result);

                if(result != null)
                    DebugLog.log("fileList.size(): " + result.size());
                if (mPath.equals(FileListManagerUtil.getCurrentFolderPath())) {
                    if(mSilentMode){
                        initViewComponents();
                    }
                    // size() >= 0 is always true, so every non-null result, even an empty one,
                    // goes to setFileList, which shows the no-files notice for an empty list.
                    if (result != null && result.size() >= 0) {
                        FileListManagerUtil.sortingFile(mActivity, result);
                        setFileList(result, 0);
                    } else {
                        initNoFileNoticeView();
                    }
                    // The file count, and with it the options menu, is updated only outside
                    // multi-select mode.
                    if(mActionMode==null) {
                        mFileCount = (result!=null)?result.size():0;
                        mActivity.invalidateOptionsMenu();
                    }
                }
                if (!mSilentMode) {
                    QBU_DialogMgr.getInstance().closeDialog();
                }
            }
        }
        /**
         * Lists mPath, showing hidden entries unless the "show_hidden_files" preference holds a
         * value other than 1. The default is 1, so hidden entries show when the key is absent.
         */
        private class doListItemsInCurrentPath implements doBackgroundOperation{
            @Override
            public void invoke() {
                boolean showHiddenFile=true;
                if(mActivity!=null) {
                    SharedPreferences sp = mActivity.getSharedPreferences("filelist_manager_preferences", Context.MODE_PRIVATE);
                    if (sp != null) {
                        showHiddenFile = (sp.getInt("show_hidden_files", 1) == 1);
                    }
                }
                mTaskFileList = FileListManagerUtil.getFileListInFolder(mPath, mActivity, null, showHiddenFile);
            }
        }

        private class doDeletePath implements doBackgroundOperation{
            @Override
            public void invoke() {
            }
        }



        private class doRenamePath implements doBackgroundOperation{
            @Override
            public void invoke() {
            }
        }

        private class doMultipleDeletion implements doBackgroundOperation{
            @Override
            public void invoke() {
            }
        }

    }

    /**
     * Deletes files or folders on a worker thread and reports the first failure. The argument is
     * either one QCL_File or a List of them; list items are deleted in order, and the first
     * failure stops the rest while earlier deletions stay done.
     */
    private class RecursiveDeleteTask extends AsyncTask<Object, Void, Integer>{
        private static final int success = 0;
        private static final int err_deleting_folder = 1;
        private static final int err_deleting_child_file = 2;
        private static final int err_deleting_file = 3;
        // The file or folder that could not be deleted.
        private QCL_File errorFile;
        private DownloadedAudioDatabaseManager downloadedAudioManager = null;

        public RecursiveDeleteTask() {
            downloadedAudioManager = new DownloadedAudioDatabaseManager(getContext());
        }

        /**
         * Depth-first delete: children first, then the item itself, with database rows removed for
         * each item right after it is deleted. It returns success (0) or an error code and records
         * errorFile. Example: for a folder holding a.mp3 and b.mp3 where b.mp3 cannot be deleted,
         * it returns err_deleting_child_file with errorFile b.mp3; a.mp3 and its rows are already
         * gone and the folder stays.
         */
        private int recursiveDelete(QCL_File file){
            if (file.isDirectory()) {
                if(file.listFiles()!=null) {
                    for (File child : file.listFiles()) {
                        // This loop handles only children that are QCL_File instances.
                        if(child instanceof QCL_File) {
                            QCL_File childQCL_File = (QCL_File) child;
                            if (child.isDirectory()) {
                                int result = recursiveDelete(childQCL_File);
                                if(result > 0) {
                                    return result;
                                }
                            } else {
                                if (!child.delete()) {
                                    errorFile = childQCL_File;
                                    return err_deleting_child_file;
                                }
                                else {
                                    deleteDbData(childQCL_File);
                                }
                            }
                        }
                    }
                }
            }
            if(!file.delete()) {
                errorFile = file;
                // The error code depends on whether the remaining item is a regular file.
                return file.isFile() ? err_deleting_file : err_deleting_folder;
            }
            else {
                deleteDbData(file);
            }
            return success;
        }
        /**
         * Runs on the worker thread. It looks up the entries stored for this file name under the
         * download root, deletes the rows by name, and then reports each found entry to
         * DownloadStatusManager as canceled with transfer status 11. The lookup must come first,
         * because the rows are gone afterwards.
         */
        private void deleteDbData(QCL_File file){
            if(downloadedAudioManager!=null) {
                ArrayList<QCL_AudioEntry> songList = downloadedAudioManager.getSongByFileName(mDownloadFolderPath, file.getName());
                downloadedAudioManager.deleteSongByFileName(file.getName());
                if(songList!=null){
                    for(QCL_AudioEntry item:songList){
                        item.setTransferStatus(11);
                        TaskResult result = new TaskResult();
                        result.setError(TaskResult.ReturnCode.CANCELED);
                        DownloadStatusManager.getInstance().onDownloadStatusUpdated(null, result, item);
                    }
                }
            }
        }

        @Override
        protected void onPreExecute(){
            CommonResource.toastMessage(mActivity, mActivity.getString(R.string.deleting_files), Toast.LENGTH_SHORT);
        }
        /**
         * paths[0] is the whole argument: a List from deleteMultiFile or a single QCL_File from
         * deleteFileOrFolder.
         */
        @Override
        protected Integer doInBackground(Object... paths) {
            Object object = paths[0];
            int result = success;
            if (object instanceof List<?>) {
                List<QCL_File> pathList = (List<QCL_File>)object;
                for (QCL_File path : pathList) {
                    result = recursiveDelete(path);
                    if(result != success) {
                        break;
                    }
                }
            } else {
                result = recursiveDelete((QCL_File)object);
            }
            return result;
        }

        /**
         * Success reloads the folder, removes the deleted entries from the now-playing list and
         * shows a toast. Each error shows its own toast, and the child-file and folder errors
         * include errorFile's path.
         */
        @Override
        protected void onPostExecute(Integer result) {
            switch (result) {
                case success:
                    enterRefreshEvent.onClick(null);
                    refreshNowPlayingList();
                    CommonResource.toastMessage(mActivity, mActivity.getString(R.string.deleteDone), Toast.LENGTH_SHORT);
                    break;

                case err_deleting_child_file:
                    CommonResource.toastMessage(mActivity, mActivity.getString(R.string.error_deleting_child_file
                            , errorFile.getAbsolutePath()), Toast.LENGTH_SHORT);
                    break;

                case err_deleting_folder:
                    CommonResource.toastMessage(mActivity, mActivity.getString(R.string.error_deleting_folder
                            , errorFile.getAbsolutePath()), Toast.LENGTH_LONG);
                    break;

                case err_deleting_file:
                    CommonResource.toastMessage(mActivity, mActivity.getString(R.string.error_deleting_file), Toast.LENGTH_LONG);
                    break;
            }
        }
    }

    /**
     * Joins the path stack into mCurrentPath ("/" when the stack is empty), shows the list layout
     * and redraws the breadcrumb.
     */
    private void initViewComponents(){
        String tmpString="";
        for(String folderName:mLinkedCurrentFolderPath){
            tmpString+=folderName;
        }
        mCurrentPath=(tmpString.equals(""))?"/":tmpString;
        initListView();
        setPath();
    }
    private void initListView() {
		DebugLog.log("show listview");
        if (listViewLayout != null) {
            listViewLayout.setVisibility(View.VISIBLE);
        }
        if (noticeTextViewLayout != null) {
            noticeTextViewLayout.setVisibility(View.INVISIBLE);
        }
	}
    /**
     * Fills up to four breadcrumb labels from mCurrentPath, with the root replaced by the
     * download-folder title. Short paths map labels 1..4 to segments 1..4, and longer ones show
     * the last four. Example: "/Download/a" splits into ["", "Download", "a"], so labels 1 and 2
     * show Download and a, and labels 3 and 4 are hidden. Each visible label sends taps to
     * pathEvent.
     */
    private void setPath() {
        int pathId[] = {R.id.CurrentPath, R.id.CurrentPath2, R.id.CurrentPath3, R.id.CurrentPath4 };
        String rootPath = mDownloadFolderPath;
        String tempCurrentPath = mCurrentPath.replace(rootPath, "/" + mActivity.getString(R.string.qbu_download_folder));
        DebugLog.log("tempCurrentPath = " + tempCurrentPath);
        String[] path = tempCurrentPath.split("/");
        for(int i = 1; i <= pathId.length; i++) {
            TextView textView = (TextView) mRootView.findViewById(pathId[i-1]);
            if(path.length>1&&i<path.length) {
                textView.setVisibility(View.VISIBLE);
                if(pathId.length >= path.length-1)
                    textView.setText(path[i]);
                else {
                    textView.setText(path[path.length-pathId.length+i-1]);
                }
                textView.setOnClickListener(pathEvent);
            }
            else {
                textView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Starts from the span-count resource and, in landscape with a host that keeps its slide menu
     * fixed, subtracts a second resource; values of 4 and 1 give 3 columns.
     */
    private int getFolderViewColumns(boolean isLandscape){
        int columns = getResources().getInteger(R.integer.qbu_folder_view_grid_span_count);
        if(getActivity() instanceof QBU_MainFrameWithSlideMenu && isLandscape) {
            QBU_MainFrameWithSlideMenu mainFrame = (QBU_MainFrameWithSlideMenu)getActivity();
            if(mainFrame.willFixSlideMenuDisplayOnLandscapeMode()){
                columns = columns-getResources().getInteger(R.integer.qbu_fix_slide_menu_existing_substraction_span_count);

            }
        }
        return columns;
    }

    /**
     * Builds a new entry from each item of the list, in order, so the player receives its own list
     * object rather than mFileList.
     */
    private ArrayList<QCL_AudioEntry> getFileListToNowPlaying(ArrayList<QCL_AudioEntry> mFileList, int index){
        ArrayList<QCL_AudioEntry> fileListTemp = new ArrayList<>();
        for (int i = 0; i < mFileList.size(); i++) {
            fileListTemp.add(new QCL_AudioEntry(mFileList.get(i)));
        }
        return fileListTemp;
    }

    private void openFile(QCL_File file){

        if (!file.exists()) {
            CommonResource.toastMessage(mActivity, mActivity.getString(R.string.error_file_does_not_exists), Toast.LENGTH_SHORT);
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = FileListManagerUtil.getUri(file);
            String mimtType = "*/*";
            if(this.mMimeTypes!=null)
                mimtType=this.mMimeTypes.getMimeType(file.getName());
            intent.setDataAndType(uri, mimtType);
            startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            CommonResource.toastMessage(mActivity, mActivity.getString(R.string.application_not_available), Toast.LENGTH_SHORT);
        }
        catch (Exception e) {
            DebugLog.log(e);
        }
    }
    /**
     * Shows the cancel text in the notice area in place of the list.
     */
    private void initCancelledNoticeView() {
        TextView cancelledNoticeTextView = (TextView)mRootView.findViewById(R.id.NoSuchTypeofFileTextView);
        cancelledNoticeTextView.setText(R.string.cancel);
        listViewLayout.setVisibility(View.INVISIBLE);
        noticeTextViewLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Ignored outside multi-select mode. The title shows the count, or nothing at 0, and
     * invalidating the mode reruns onPrepareActionMode so the play, add and delete items track the
     * count.
     */
    private void selectCountChanged(int selectCount){
        if(mActionMode==null){
            return;
        }
        mSelectCount=selectCount;
        mActionMode.setTitle((selectCount<=0)?null:String.valueOf(selectCount));
        mActionMode.invalidate();
    }

    /**
     * Looks the layouts up again instead of relying on the fields, then shows the no-files notice
     * in place of the list.
     */
    private void initNoFileNoticeView(){
        DebugLog.log("show no file notice");
        listViewLayout = (LinearLayout)mRootView.findViewById(R.id.MediaCenterListLayout);
        noticeTextViewLayout = (RelativeLayout)mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);
        TextView noFileNoticeTextView = (TextView)mRootView.findViewById(R.id.NoSuchTypeofFileTextView);

        noFileNoticeTextView.setText(R.string.no_files_in_this_folder);
        if (listViewLayout != null) {
            listViewLayout.setVisibility(View.INVISIBLE);
        }
        if (noticeTextViewLayout != null) {
            noticeTextViewLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Takes a fresh listing as the shown list, filters it, writes the count label and pushes the
     * list to the grid. baseCount is added only to the folder count.
     */
    private void setFileList(ArrayList<QCL_AudioEntry> fileList, int baseCount) {
        mFileList = fileList;
        DebugLog.log("fileList.size() :" + fileList.size());
        if (fileList != null) {
            // Only entries whose type is exactly "audio" or "Folder" survive this loop. The first
            // branch drops dot-prefixed folders and the second drops every other entry that is
            // neither audio nor a folder. mFileList is the same list object, so positions used
            // elsewhere refer to the filtered list.
            for (Iterator<QCL_AudioEntry> iter = fileList.iterator(); iter.hasNext(); ) {
                QCL_AudioEntry fileItem = iter.next();
                if(fileItem.getType().equals("Folder")&&fileItem.getName().substring(0, 1).equals(".")){
                    iter.remove();
                    continue;
                }else if(!fileItem.getType().equals("audio")&&!fileItem.getType().equals("Folder")){
                    iter.remove();
                    continue;
                }
            }

            // count = folder
            int i = 0;
            int j = 0;
            for (QCL_AudioEntry item : fileList) {
                if (item.getType().equals("Folder")||
                        item.getType().equals("QSyncFolder")) {
                    i++;
                } else {
                    j++;
                }
            }

            // Label example with baseCount 0: two folders and one file give "2 folders, 1 file"
            // from the string resources, and one file alone gives "1 file". A list with no entries
            // leaves the label blank.
            String tempStr="";
            if (i > 0) {
                tempStr=(baseCount+i) +((i>1)?" "+mActivity.getString(R.string.folders): " "+mActivity.getString(R.string.folder));
                if(j > 0){
                    tempStr+=", ";
                    tempStr+=j + ((j>1)?" "+mActivity.getString(R.string.files):" "+ mActivity.getString(R.string.file));
                }
            } else if(j > 0){
                tempStr=j + ((j>1)?" "+mActivity.getString(R.string.files):" "+ mActivity.getString(R.string.file));
            }

            // && binds tighter than ||, so this reads (cacheCount != totalItem && showCount <=
            // totalItem) || cacheCount == 0. With the values this file sets (cacheCount 0,
            // totalItem 0, showCount 500), the first branch runs and, since 0 <= 500, the counts
            // are shown rather than "more".
            if(cacheCount!=totalItem&&showCount<=totalItem||cacheCount==0) {
                if(totalItem<=showCount) {
                    numberofFiles.setText(tempStr);
                    numberofFiles.setOnClickListener(null);
                }
                else
                    numberofFiles.setText("more");
            }
            else {
                numberofFiles.setText(tempStr);
                numberofFiles.setOnClickListener(null);
            }
            numberofFiles.setPadding(0, 10, 0, 0);
            if (mFileList != null && mFileList.size() > 0) {
                initListView();
                // Selection entries are rebuilt only outside multi-select mode, so an open mode
                // keeps its checks across a reload.
                if(mActionMode==null) {
                    initSelectedMap();
                }
            } else {
                initNoFileNoticeView();
            }
            DebugLog.log("files: " + tempStr);
            updateFileListGridViewDate(mFileList);
        }
    }
    /**
     * Asks for confirmation before deleting one entry from the detail panel; a null entry does
     * nothing.
     */
    private void showDeleteFileDialog(QCL_AudioEntry fileItem) {
        if (fileItem == null)  return;
        String message = mActivity.getString(R.string.really_delete, fileItem.getName());
        String buttonTitle = getString(R.string.delete);

        QBU_DialogManagerV2.showAlertDialog3(mActivity, buttonTitle, message, android.R.drawable.ic_dialog_alert, true,
                (DialogInterface dialogInterface, int i)-> deleteFile(fileItem),
                null, null, true, true);
    }

    /**
     * Stores a one-entry deletingFileList, so a successful delete also removes this entry from the
     * now-playing list, then starts the recursive delete.
     */
    private void deleteFile(QCL_AudioEntry fileItem) {
        if (fileItem == null)
            return;
        ArrayList<QCL_AudioEntry> tempList = new ArrayList<>();
        tempList.add(new QCL_AudioEntry(fileItem));
        deletingFileList = tempList;
        QCL_File file = FileListManagerUtil.getFile(mActivity.getApplicationContext(), fileItem.getPath(), fileItem.getName());
        deleteFileOrFolder(file);
    }

    private void deleteFileOrFolder(QCL_File file){
        new RecursiveDeleteTask().execute(file);
    }

    /**
     * Rename dialog for the detail panel's entry. The edit box starts with the name minus "." and
     * the extension, e.g. "song.mp3" with extension "mp3" shows "song", and the extension is added
     * back on confirm.
     */
    private void showRenameFileDialog(final QCL_File file) {
        View view = LayoutInflater.from(mActivity).inflate(R.layout.qbu_rename_dialog, null);
        TextView tv = ((TextView) view.findViewById(R.id.folderFileNameText));
        if (!file.isDirectory())
            tv.setText(R.string.str_file_name);
        else
            tv.setText(R.string.str_folder_name);

        String ext = "." + mDetailSelectedFileItem.getExtention();
        String name = file.getName();
        name = name.substring(0, name.length() - ext.length());
        final EditText et = ((EditText) view.findViewById(R.id.folderFileNameEdit));
        et.setText(name);

        final AlertDialog alertDialog = new AlertDialog.Builder(mActivity, QCL_AndroidDevice.isSupportUiRounded()? R.style.qbu_round_corners_dialog:0)
                .setTitle(R.string.str_rename)
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // The OK handler is set on the button after the dialog is shown, so validation failures
        // return without dismissing it. The dialog closes only on an unchanged name or after the
        // rename.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {
                Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View clickView) {
                        String value = et.getText().toString();
                        if (value.isEmpty()) {
                            String message = mActivity.getString(R.string.filename_can_not_be_empty);
                            CommonResource.toastMessage(mActivity, message, Toast.LENGTH_LONG);
                            return;
                        }
                        String oldName = mDetailSelectedFileItem.getName();
                        String ext = mDetailSelectedFileItem.getExtention();
                        String newName = value + "." + ext;
                        if (oldName.equals(newName)) {
                            dialog.dismiss();
                            return;
                        }
                        // The new file goes in the same folder as the old one. A name that already
                        // exists is refused with a toast, and the dialog stays open.
                        String path =file.getAbsolutePath();
                        path=path.substring(0, path.lastIndexOf('/'));
                        QCL_File f = FileListManagerUtil.getFile(clickView.getContext(), path, newName);


                        if (f != null && f.exists()) {
                            String message = mActivity.getString(R.string.str_file_exists);
                            CommonResource.toastMessage(mActivity, message, Toast.LENGTH_LONG);
                            return;
                        }
                        renameFileOrFolder(file, newName);
                        dialog.dismiss();
                    }
                });

            }
        });
        alertDialog.show();
    }

    /**
     * Appends the old extension when newName has no dot, then renames within the same parent
     * folder.
     */
    private void renameFileOrFolder(final QCL_File file, String newName){
        if(newName != null && newName.length() > 0 && newName.lastIndexOf('.') < 0) {
            newName += FileListManagerUtil.getExtension(file.getName());
        }
        String path = file.getAbsolutePath();
        path=path.substring(0, path.lastIndexOf('/'));
        QCL_File newFile = FileListManagerUtil.getFile(this.mActivity.getApplicationContext(), path, newName);
        rename(file, newFile);
    }

    /**
     * On success the database rows are renamed too, keyed by the parent folder and the old name,
     * and the folder is reloaded. On failure the message depends on whether the source is a
     * folder. Either way, one toast reports the outcome.
     */
    private void rename(QCL_File file, QCL_File newFile) {
        int message = 0;
        if (file.renameTo(newFile)) {
            DownloadedAudioDatabaseManager downloadedAudioManager = new DownloadedAudioDatabaseManager(getContext());
            String path=file.getAbsolutePath();
            path=path.substring(0, path.lastIndexOf('/'));
            downloadedAudioManager.renameAudioFile(path, file.getName(), newFile.getName());
            message = R.string.str_rename_successful;
            enterRefreshEvent.onClick(null);
        } else {
            if (file.isDirectory())
                message = R.string.error_renaming_folder;
            else
                message = R.string.error_renaming_file;
        }
        CommonResource.toastMessage(mActivity, mActivity.getString(message), Toast.LENGTH_SHORT);
    }
    /**
     * Shows the same fixed toast, saying download-folder files cannot be played in the current
     * output mode, whatever mode is set.
     */
    private void actionInhibitToastMessage() {
        String title = "";
        switch (mPlayerManager.getOutputMode()) {
            case 2:
            case 3:
                title = mActivity.getString(R.string.dlna_airplay);
                break;
            case 5:
                title = mActivity.getString(R.string.bluetooth);
                break;
            case 1:
                title = mActivity.getString(R.string.nas_audio_output);
                break;
        }
        title = "";
        CommonResource.toastMessage(mActivity, mActivity.getString(R.string.music_files_in_the_download_foler_cannot_be_played_using_multizone), Toast.LENGTH_SHORT);
    }

    /**
     * Returns browsing to the download root: the stack is reset to that single entry, the tracked
     * task is cancelled and the root is listed. Any default browse folder is ignored here.
     */
    public void onDownloadFolderClicked(){
        mLinkedCurrentFolderPath.clear();
        mLinkedCurrentFolderPath.add(mDownloadFolderPath);

        FileListManagerUtil.setCurrentFolderPath(mLinkedCurrentFolderPath);
        if(mBackgroundTask!=null){
            mBackgroundTask.cancel(true);
            mBackgroundTask = null;
        }
        new BackgroundOperationTask(FileListManagerUtil.getCurrentFolderPath(), null)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "doListItemsInCurrentPath");
    }

    /**
     * Takes effect only when set before the first initUI, and only for a path under the download
     * root.
     */
    public void setDefaultBrowseFolder(String path) {
        mDefaultBrowseFolder = path;
    }

    /**
     * One operation run by BackgroundOperationTask.doInBackground on a worker thread. It reports
     * results through the task's fields instead of a return value.
     */
    public interface doBackgroundOperation{
        public void invoke();
    }
}
