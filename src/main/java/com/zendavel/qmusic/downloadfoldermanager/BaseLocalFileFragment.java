/*
 * Shows downloaded audio entries in a list or grid and lets the user play, queue, add to
 * playlists, rename and delete them. init wires the folder view and calls updateMediaList, whose
 * UpdateMediaListTask runs the subclass loader off the UI thread and hands the result to
 * setFileList, which fills mFileList and redraws the view. mFileList, the index-keyed mIsSelected
 * map and mSelectCount are shared by the click, long-click, select and drag listeners, so
 * positions in the view must match positions in the list. A long press starts an action mode whose
 * commands collect the selected entries, check permissions and then run playback or
 * DeleteFileTask. Toolbar and action-mode items are re-sorted into a bottom sheet on every menu
 * preparation.
 */
package com.zendavel.qmusic.downloadfoldermanager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.audioplayer.AudioPlayerService;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.PermissionCallback;
import com.zendavel.qmusic.common.SortValueConverter;
import com.zendavel.qmusic.common.StringUtil;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.CommonListGridFragment;
import com.zendavel.qmusic.commonbase.FragmentCallback;
import com.zendavel.qmusic.detailinfo.DetailFragment;
import com.zendavel.qmusic.downloadfoldermanager.search.LocalSearchFragment;
import com.zendavel.qmusic.transferstatus.DownloadStatusManager;
import com.zendavel.qmusic.transferstatus.TaskResult;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.activity.fragment.bottomsheet.QBU_BottomSheetDialogFragment;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogDef;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.base.ui.widget.dialogFrag.builder.QBU_DialogBuilderBase;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderView;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderViewListener;
import com.lanmetro.base.ui.widget.listener.QBU_SortingDialogOnClickListener;
import com.lanmetro.base.ui.widget.recycleview.viewholder.QBU_BaseViewHolder;
import com.lanmetro.base.wrapper.utility.QBW_ChooseFolderWithPermission;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.util.QCL_AndroidDevice;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses supply the loader, sort resource ids, default sort type, action-mode menu, detail
 * page, single-click handling and order saving through the abstract methods. The base keeps the
 * list, the selection state and the folder view in step around them.
 */
public abstract class BaseLocalFileFragment extends QBU_BaseFragment {

    protected Activity mActivity = null;
    protected FragmentCallback mFragmentCallback = null;
    protected ImageLoader mImageLoader;

    /**
     * Key in "filelist_manager_preferences" that holds the display mode; action_view toggles it
     * between 0 and 1, and mode 0 gets the grid background colour.
     */
    protected static final String PREFERENCE_DISPLAY_MODE = "is_list_view_in_folder_view";
    /**
     * Rebuilt on every options-menu and action-mode preparation. It holds the items just hidden
     * from the bar, and action_custom_more shows it.
     */
    protected QBU_BottomSheetDialogFragment mBottomSheetDialogFragment;
    protected AudioPlayerManager mPlayerManager = null;
    protected DownloadedAudioDatabaseManager mAudioFileManager = null;
    protected ActionMode mActionMode = null;
    protected View mRootView = null;
    protected QBU_FolderView mFileListGridView = null;
    protected LinearLayout mListViewLayout = null;
    protected RelativeLayout mNoFileLayout = null;
    protected TextView mFileNumberTV = null;
    /**
     * Entries in display order. Positions here are the same indices the folder view passes to its
     * listeners and the keys of mIsSelected, and drag-drop reorders this list in place.
     */
    protected ArrayList<QCL_AudioEntry> mFileList = null;
    /**
     * Selection flag per position in mFileList. Readers unbox get(i) directly, so every visited
     * index needs an entry; initSelectedMap puts one false flag per entry.
     */
    protected Map<Integer, Boolean> mIsSelected = new HashMap<>();
    protected int mDisplayMode = 0;
    protected String mDownloadFolderPath = null;
    /**
     * Entry whose info button was tapped last; the rename dialog, doDeleteGroupList and the
     * permission-resume path act on it.
     */
    protected QCL_AudioEntry mDetailSelectedFileItem = null;
    protected int mDetailSelectedFileItemPosition = 0;
    /**
     * At most one load is kept; updateMediaList cancels the previous task before it starts a new
     * one.
     */
    protected UpdateMediaListTask mUpdateMediaListTask = null;
    /**
     * Selects the sort preference keys, the int/enum sort conversion, the fast-scroll text source
     * and the tab reported to mSearchCallback.
     */
    protected CommonDefineValue.FragmentCase mFragmentPageCase = CommonDefineValue.FragmentCase.NONE;
    protected QtsMusicStationDefineValue.MusicSortingType mSortType = QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
    protected QtsMusicStationDefineValue.SortingDirection mSortDirection = QtsMusicStationDefineValue.SortingDirection.ASC;
    /**
     * Filled by subclasses and replayed by onActivityResult once the download folder permission
     * arrives; mBtnId picks delete (8) or rename (7) there.
     */
    protected ArrayList<QCL_AudioEntry> mDeleteFileList = new ArrayList<>();
    protected int mBtnId = -1;
    protected String mSearchKeyword = null;    // not null if open search tab
    protected LocalSearchFragment.Callback mSearchCallback = null;
    /**
     * Sort values for the EXTERNAL_SONG page; convertExtSortType reads mExtSortType for the
     * fast-scroll popup.
     */
    protected int mExtSortType = 0;
    protected int mExtSortDirection = 0;

    /**
     * Keeps the one-time work in init from repeating when init runs again for a new root view.
     */
    private boolean mInit = false;
    /**
     * Number of true flags in mIsSelected. The select listener, long click and select-all keep it
     * in step; it drives the action-mode title and the visibility of selection-dependent items.
     */
    private int mSelectCount = 0;
    /**
     * Set while a multi-delete waits for the download folder permission; onActivityResult and
     * mChooseFolderCallback reset it to -1.
     */
    private int mAskDownloadPermissionAction = -1;  // 1: delete selected items
    /**
     * Selection captured when a delete has to wait for permission, so the dialog can be built from
     * it after the grant.
     */
    private ArrayList<QCL_AudioEntry> mSelGroupList = new ArrayList<>();
    private ArrayList<QCL_AudioEntry> mSelFileList = new ArrayList<>();
    /**
     * When true the sort choice is not saved, sorting is forced to DEFAULT/ASC, and the
     * custom-order item can show outside mode 0.
     */
    public boolean isSupportDragDrop = false;

    /**
     * The host must implement FragmentCallback. A failed cast is rethrown with the activity's
     * name, so a missing contract fails at attach time instead of at the first callback.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mFragmentCallback = (FragmentCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FragmentCallback");
        }
    }

    /**
     * Reads the saved display mode, creates the player and database managers and loads the sort
     * settings. initSortTypeDirection uses mFragmentPageCase and isSupportDragDrop as they stand
     * here, so subclasses must set both before onCreate runs for the right preference keys to be
     * read.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = getActivity();
        SharedPreferences sharedPref = mActivity.getSharedPreferences("filelist_manager_preferences", Context.MODE_PRIVATE);
        // get saved display mode
        mDisplayMode = sharedPref.getInt(PREFERENCE_DISPLAY_MODE, 0);

        mPlayerManager = AudioPlayerManager.initialize(mActivity, null);
        mAudioFileManager = new DownloadedAudioDatabaseManager(mActivity.getApplicationContext());
        if (mActivity != null) {
            mImageLoader = CommonResource.getImageLoaderInstance(mActivity);
        }
        initSortTypeDirection();


    }

    /**
     * Hides the mini player when the now-playing list is empty or null. Any exception is only
     * logged, so resuming always goes on.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (mPlayerManager != null) {
                ArrayList<QCL_AudioEntry> fileList = mPlayerManager.getNowPlayingList();
                if (fileList == null || fileList.size() <= 0) {
                    mPlayerManager.setMiniPlayerVisibility(mActivity, View.GONE);
                }
            }
        } catch (NullPointerException e) {
            DebugLog.log(e);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_base_local_file;
    }

    /**
     * Runs with each inflated root view: it finds views and attaches listeners every time, then
     * starts a load without a progress dialog. The result later arrives in
     * UpdateMediaListTask.onPostExecute.
     */
    @Override
    protected boolean init(ViewGroup rootView) {
        mRootView = rootView;
        initUI();
        initListener();

        if (!mInit) {
            mInit = true;
            try {
                FileListManagerFragment.FileExtraDataHolder.class.getDeclaredConstructor(View.class);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

            // Rebuilds the options menu once, so this fragment's items are prepared.
            getActivity().invalidateOptionsMenu();
        }
        updateMediaList(false);
        return false;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    /**
     * Ends any action mode and cancels the pending load. A cancelled AsyncTask delivers
     * onCancelled instead of onPostExecute, so a stale list never reaches setFileList after
     * teardown.
     */
    @Override
    protected void deinit() {
        finishActionMode();
        if (mUpdateMediaListTask != null) {
            mUpdateMediaListTask.cancel(true);
        }
        mUpdateMediaListTask = null;
    }

    /**
     * In search mode the title and the subtitle are both null; otherwise the title is the
     * download-folder label and the subtitle is empty.
     */
    @Override
    public String getActionBarTitleString() {
        if (mSearchKeyword != null) {
            return null;
        }
        return mActivity.getString(R.string.qbu_download_folder);
    }

    @Override
    public String getActionBarSubtitleString() {
        if (mSearchKeyword != null) {
            return null;
        }
        return "";
    }

    /**
     * The column count comes from a resource integer that can differ per configuration, so it is
     * read again on every configuration change.
     */
    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
        if (mFileListGridView != null){
            mFileListGridView.setColumnCount(getResources().getInteger(  R.integer.qbu_folder_view_grid_span_count));

        }
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.filelist_manager_menu, menu);
    }

    /**
     * In drag-sort mode every item is hidden. Otherwise items are shown by entry count: the view
     * toggle needs at least one entry, sorting and custom order need two, refresh is left as it
     * is, and the rest need one. Each visible item other than cast route, output device, search
     * and more then moves into the bottom sheet and is hidden from the bar.
     */
    @Override
    protected void doPrepareOptionsMenu(Menu menu) {

        if (mActivity == null) {
            return;
        }


        // update menu options
        if (mActionMode == null) {
            // drag mode don't show toolbar buttons(more,order.etc)
            if (mFileListGridView != null && mFileListGridView.isInDragSortMode()) {
                if (menu != null && menu.size() > 0) {
                    for (int i = 0; i < menu.size(); i++) {
                        MenuItem item = menu.getItem(i);
                        item.setVisible(false);
                    }
                }
            } else {
                // A null list counts as zero entries, so with nothing loaded only refresh keeps
                // its state and the items outside the switch stay visible.
                int itemCount = mFileList == null ? 0 : mFileList.size();
                boolean hasItem = mFileList != null && itemCount > 0;
                ArrayList<QBU_BottomSheetDialogFragment.QBU_BottomSheetItem> menuItems = new ArrayList<>();
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    switch (item.getItemId()) {
                        case R.id.action_view:
                            item.setVisible(hasItem);
                            // Mode 1 shows the module icon; any other mode shows the list icon.
                            item.setIcon(mDisplayMode == 1 ? R.drawable.qbu_ic_actionbar_view_module : R.drawable.qbu_ic_actionbar_view_list);
                            break;
                        case R.id.action_sorting:
                            item.setVisible(itemCount > 1);
                            break;
                        case R.id.action_custom_order:
                            // Custom order is offered only when drag-drop is supported and the
                            // view is not in mode 0, and then only for two or more entries.
                            if (isSupportDragDrop && mDisplayMode != 0) {
                                item.setVisible(itemCount > 1);
                            } else {
                                item.setVisible(false);
                            }
                            break;
                        case R.id.action_refresh:
                            break;
                        default:
                            item.setVisible(hasItem);
                            break;
                    }

                    // Example with three entries in mode 1: view and sorting pass this test and
                    // move to the sheet, while search and more stay on the bar.
                    if (item.isVisible() && item.getItemId() != R.id.media_route_menu_item && item.getItemId() != R.id.action_select_output_device && item.getItemId() != R.id.action_search && item.getItemId() != R.id.action_custom_more) {
                        QBU_BottomSheetDialogFragment.QBU_BottomSheetItem mQBU_BottomSheetItem = new QBU_BottomSheetDialogFragment.QBU_BottomSheetItem(item.getTitle().toString(), item.getIcon(), item);
                        menuItems.add(mQBU_BottomSheetItem);

                        if (item.getItemId() != R.id.action_custom_more) {
                            item.setVisible(false);
                        }
                    }
                }
                // Rebuilt here so the sheet always matches the visibility just computed;
                // action_custom_more shows it.
                mBottomSheetDialogFragment = QBU_BottomSheetDialogFragment.newInstance(menuItems, mBottomSheetOnItemClickListener, 0, CommonListGridFragment.BottomSheetDataHolder.class);
            }
        }
    }

    /**
     * A sheet tap re-enters doOptionsItemSelected with the original MenuItem. The base method
     * returns true for every item, so the activity fallback is reached only when an override
     * returns false.
     */
    private final QBU_BottomSheetDialogFragment.OnItemClickListener mBottomSheetOnItemClickListener = new QBU_BottomSheetDialogFragment.OnItemClickListener() {
        @Override
        public void onItemClickListener(int viewType, Drawable viewDrawable, View view, int position, Object data) {
            MenuItem item = (MenuItem) data;
            if (!doOptionsItemSelected(item)) {
                // Owner not handle, pass to parent activity to handle.
                mActivity.onOptionsItemSelected(item);
            }
        }
    };

    /**
     * Handles toolbar and sheet items. It returns true for every id, matched or not.
     */
    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_search:
                if (mActivity instanceof DownloadFolderManagerActivity) {
                    LocalSearchFragment searchFragment = new LocalSearchFragment();
                    ((DownloadFolderManagerActivity) mActivity).addFragmentToMainContainer(searchFragment, true);
                }
                break;
            case R.id.action_view:
                // Toggles the mode: 0 gives (0+1)%2 = 1, and 1 gives (1+1)%2 = 0.
                int displayMode = (mDisplayMode + 1) % 2;
                viewTypeChanged(displayMode);
                break;
            case R.id.action_refresh:
                // The callback reloads with a progress dialog whatever hasPermission says.
                CommonResource.checkStoragePermission(mActivity, new PermissionCallback() {
                    @Override
                    public void checkPermissionStatus(boolean hasPermission) {
                        updateMediaList(true);
                    }
                });
                break;
            case R.id.action_custom_order:
                // Flips the current drag-sort state; enableDragDragMode then rebuilds the menu.
                boolean inDragSortMode = !mFileListGridView.isInDragSortMode();
                enableDragDragMode(inDragSortMode);
                break;
            case R.id.action_edit:
                if (mActionMode != null) {
                    break;
                }

                // go to edit mode
                mItemLongClickEvent.onItemLongClick(-1, null);

                break;
            case R.id.action_sorting:
                showSortingOptionMenu();
                break;

            case R.id.action_custom_more:

                // getFragmentManager can be null while detached, so the sheet is shown only when
                // both exist.
                if (mBottomSheetDialogFragment != null && getFragmentManager() != null) {
                    mBottomSheetDialogFragment.show(getFragmentManager(), "");
                }

                break;
        }

        return true;
    }

    /**
     * Handles only request code 102. CommonResource processes the result and calls back with the
     * new permission string. A non-empty string resumes the pending work: the stored multi-delete
     * when the action is 1, otherwise a delete or rename chosen by page case and mBtnId. The
     * pending action is cleared afterwards in every case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 102) {
            CommonResource.downloadFolderPermissionActivityResult(getContext(), getActivity(), new DownloadFolderPermissionListener() {
                @Override
                public void afterGetDownloadPermission(String newDownloadFolderPermission) {
                    if (newDownloadFolderPermission != null && !newDownloadFolderPermission.isEmpty()) {
                        if (mAskDownloadPermissionAction == 1) {
                            showDeleteFileDialog(mSelGroupList, mSelFileList);
                        } else {
                            switch (mFragmentPageCase) {
                                case LOCAL_SONG:
                                case EXTERNAL_SONG:
                                    // Song pages: mBtnId 8 opens the delete dialog for
                                    // mDeleteFileList, and 7 opens rename with the database update
                                    // turned on.
                                    if (mBtnId == 8) {
                                        showDeleteFileDialog(mDeleteFileList);
                                    } else if (mBtnId == 7) {
                                        showRenameFileDialog(true);
                                    }

                                    break;
                                case LOCAL_GENRE:
                                case LOCAL_ARTIST:
                                case LOCAL_ALBUM:
                                    if (mBtnId == 8) {
                                        // Group pages delete mDeleteFileList with the detail entry
                                        // as the group named in the message.
                                        doDeleteGroupList(mDeleteFileList);
                                    }
                                    break;
                            }
                        }
                    }
                    mAskDownloadPermissionAction = -1;
                }
            }, requestCode, resultCode, data);
        }
    }


    /**
     * Fast scroll is hidden while dragging, and the menu is rebuilt so doPrepareOptionsMenu hides
     * or restores the bar items. Errors are only printed.
     */
    public void enableDragDragMode(boolean isEnable) {
        try {
            if (mFileListGridView != null) {
                mFileListGridView.setInDragSortMode(isEnable);
                mFileListGridView.setHideFastScroll(isEnable);
            }

            mActivity.invalidateOptionsMenu();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A back press first leaves drag-sort mode and is consumed. Otherwise the pending load is
     * cancelled and false lets the back press go on.
     */
    @Override
    public boolean processBackPressed() {
        if (mFileListGridView != null && mFileListGridView.isInDragSortMode()) {
            enableDragDragMode(false);
            return true;
        }

        // cancel task
        if (mUpdateMediaListTask != null) {
            mUpdateMediaListTask.cancel(true);
            mUpdateMediaListTask = null;
        }
        return false;
    }

    /**
     * Picks up a display mode that another screen saved to the shared preference, and re-renders
     * only when it differs from the current one.
     */
    public void updateViewType() {
        if (mActivity == null) {
            return;
        }

        SharedPreferences sharedPref = mActivity.getSharedPreferences("filelist_manager_preferences", Context.MODE_PRIVATE);
        int displayMode = sharedPref.getInt(PREFERENCE_DISPLAY_MODE, 0);
        if (displayMode != mDisplayMode) {
            viewTypeChanged(displayMode);
        }
    }

    public void finishActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    public void setSearchKeyword(String keyword) {
        mSearchKeyword = keyword;
    }

    public void setSearchCallback(LocalSearchFragment.Callback callback) {
        mSearchCallback = callback;
    }

    /**
     * Drives the multi-select mode started by mItemLongClickEvent; onPrepareActionMode runs again
     * on every selectCountChanged.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(getActionModeMenuId(), menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            ArrayList<QBU_BottomSheetDialogFragment.QBU_BottomSheetItem> menuItems = new ArrayList<>();
            int itemIndex = 0;
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                switch (item.getItemId()) {
                    case R.id.action_delete:
                    case R.id.action_playing_now:
                    case R.id.action_add_to_playlist:
                    case R.id.action_remove_from_the_playlist:
                    case R.id.action_add_to_now_playing_list:
                    case R.id.action_custom_more:
                        item.setVisible(mSelectCount > 0);
                        break;
                }

                // Counted before the test, so the first item gets 1 and never passes itemIndex >=
                // 2.
                itemIndex++;

                if (itemIndex >= 2 && item.isVisible() && item.getItemId() != R.id.action_custom_more) {
                    QBU_BottomSheetDialogFragment.QBU_BottomSheetItem mQBU_BottomSheetItem = new QBU_BottomSheetDialogFragment.QBU_BottomSheetItem(item.getTitle().toString(), item.getIcon(), item);
                    menuItems.add(mQBU_BottomSheetItem);

                    if (item.getItemId() != R.id.action_custom_more) {
                        item.setVisible(false);
                    }

                }
            }


            // A new sheet on each prepare keeps it in step with the selection count.
            mBottomSheetDialogFragment = QBU_BottomSheetDialogFragment.newInstance(menuItems, mBottomSheetActionModeOnItemClickListener, 0, CommonListGridFragment.BottomSheetDataHolder.class);

            return true;
        }

        // Sheet taps go through the same handler as bar taps, with the current mActionMode as the
        // mode.
        private final QBU_BottomSheetDialogFragment.OnItemClickListener mBottomSheetActionModeOnItemClickListener = new QBU_BottomSheetDialogFragment.OnItemClickListener() {
            @Override
            public void onItemClickListener(int viewType, Drawable viewDrawable, View view, int position, Object data) {
                MenuItem item = (MenuItem) data;
                onActionModeItemClicked(mActionMode, item);
            }
        };

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return onActionModeItemClicked(mode, item);
        }

        // Ignores a mode other than the current one. It clears the selection, leaves the view's
        // selection mode, shows the toolbar hidden by the long press and rebuilds the menu; the
        // cast means the host must be a QBU_Toolbar.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            if (mActionMode != mode) {
                return;
            }
            initSelectedMap();
            mFileListGridView.setActionMode(false);
            mActionMode = null;
            ((QBU_Toolbar) mActivity).getToolbar().setVisibility(View.VISIBLE);
            mActivity.invalidateOptionsMenu();
        }
    };

    /**
     * Both lists are created per tap and filled inside the permission callbacks, which capture
     * them. Handled ids return true, and any other id returns false.
     */
    protected boolean onActionModeItemClicked(ActionMode mode, MenuItem item) {
        ArrayList<QCL_AudioEntry> selGroupList = new ArrayList<>();
        ArrayList<QCL_AudioEntry> selFileList = new ArrayList<>();
        switch (item.getItemId()) {
            case R.id.action_select_all:
                onSelectAllButtonClcik();
                return true;
            case R.id.action_delete:
                CommonResource.checkStoragePermission(mActivity, new PermissionCallback() {
                    @Override
                    public void checkPermissionStatus(boolean hasPermission) {
                        if (hasPermission) {
                            // Selected entries are gathered only after storage permission is
                            // granted, so the selection at grant time is used.
                            loadMultiSelectedList(selGroupList, selFileList);
                            if (CommonResource.hasDownloadFolderPermission(BaseLocalFileFragment.this, mActivity, mChooseFolderCallback)) {
                                showDeleteFileDialog(selGroupList, selFileList);
                            } else {
                                // no download folder permission yet, delete after it is granted
                                mAskDownloadPermissionAction = 1;
                                mSelGroupList = selGroupList;
                                mSelFileList = selFileList;
                            }
                        }

                    }
                });

                return true;
            case R.id.action_playing_now:
                CommonResource.checkStoragePermission(mActivity, new PermissionCallback() {
                    @Override
                    public void checkPermissionStatus(boolean hasPermission) {
                        if (hasPermission) {
                            loadMultiSelectedList(selGroupList, selFileList);
                            doPlayAudioList(selFileList);
                        }
                    }
                });

                return true;
            case R.id.action_add_to_now_playing_list:
                CommonResource.checkStoragePermission(mActivity, new PermissionCallback() {
                    @Override
                    public void checkPermissionStatus(boolean hasPermission) {
                        if (hasPermission) {
                            loadMultiSelectedList(selGroupList, selFileList);
                            doAddToNowPlaying(selFileList);
                        }
                    }
                });

                return true;
            case R.id.action_add_to_playlist:
                // Unlike delete and play, adding to a playlist does not go through the storage
                // permission check.
                loadMultiSelectedList(selGroupList, selFileList);
                openChoicePlaylistFragment(selFileList);
                return true;

            case R.id.action_custom_more:
                if (mBottomSheetDialogFragment != null && getFragmentManager() != null) {
                    mBottomSheetDialogFragment.show(getFragmentManager(), "");
                }
                return true;

        }

        return false;
    }

    /**
     * The dialog starts on the current type and direction converted to ints for this page case. On
     * confirm, sortingTypeChanged gets both the starting and the chosen values.
     */
    protected void showSortingOptionMenu() {
        String[] sortTypeNames = mActivity.getResources().getStringArray(getSortingTypeNamesId());
        int[] sortTypeValues = mActivity.getResources().getIntArray(getSortingTypeValuesId());

        if (sortTypeNames == null || sortTypeValues == null) {
            return;
        }

        int sortDirection = SortValueConverter.cvtSortDirectionToInt(mSortDirection);
        final int defaultSortDirection = sortDirection;
        final int defaultSortType = SortValueConverter.cvtMusicSortingTypeToInt(mSortType, mFragmentPageCase);
        QBU_DialogManagerV2.showSortingDialog(mActivity, sortTypeNames, defaultSortType, defaultSortDirection, new QBU_SortingDialogOnClickListener() {
            @Override
            public void onDirectionButtonClick(String sortTypeTitle, int newSortType, int newSortDirection) {
                sortingTypeChanged(defaultSortType, defaultSortDirection, newSortType, newSortDirection);
            }
        }, !isSupportDragDrop);
    }

    /**
     * Does nothing when type and direction are unchanged. Otherwise it stores the new enums and,
     * unless drag-drop is supported, saves the ints under keys built from the page case's string
     * form, the keys initSortTypeDirection reads. It then reloads with a progress dialog and
     * redraws the current list at once.
     */
    protected void sortingTypeChanged(int oldSortType, int oldSortDirection, int sortType, int sortDirection) {
        if (oldSortType == sortType && oldSortDirection == sortDirection) {
            return;
        }

        mSortType = SortValueConverter.cvtSortTypeIntToMusicSortingType(mActivity, sortType, mFragmentPageCase);
        mSortDirection = SortValueConverter.cvtSortDirectionIntToEmunValue(sortDirection);
        if (!isSupportDragDrop) {
            SharedPreferences sharedPref = mActivity.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
            sharedPrefEditor.putInt("SortTypePref-fragment-case:" + mFragmentPageCase, sortType);
            sharedPrefEditor.putInt("SortOrderPref-fragment-case:" + mFragmentPageCase, sortDirection);
            // commit writes synchronously, so a following onCreate reads the new values.
            sharedPrefEditor.commit();
        }

        if (mFileList != null) {
            updateMediaList(true);
            // Redraws the old list right away; the reload replaces it when the task finishes.
            updateFileListGridViewDate(mFileList);
        }
    }

    /**
     * Called when a drag ends, after the order strings are renumbered; the base ignores its
     * result.
     */
    protected abstract boolean changeSongOrderInBackground();

    /**
     * Clears any pending permission action when a folder choice comes back.
     */
    private QBW_ChooseFolderWithPermission.IChooseFolderCallback mChooseFolderCallback = new QBW_ChooseFolderWithPermission.IChooseFolderCallback() {
        @Override
        public void onChooseFolderResult(String chooseFolderPath, View.OnClickListener onClickListener) {
            mAskDownloadPermissionAction = -1;
        }
    };

    /**
     * Walks indices up to the smaller of the map and list sizes and copies entries whose flag is
     * true into selFileList. Example: flags {0:true, 1:false, 2:true} over three entries give
     * entries 0 and 2; selGroupList is left as it is.
     */
    protected void loadMultiSelectedList(ArrayList<QCL_AudioEntry> selGroupList, ArrayList<QCL_AudioEntry> selFileList) {
        Map<Integer, Boolean> selectList = mIsSelected;
        for (int i = 0; i < selectList.size() && i < mFileList.size(); i++) {
            if (selectList.get(i)) {
                selFileList.add(mFileList.get(i));
            }
        }
    }

    /**
     * Finds the views, applies the saved mode and registers the list and grid row holders. It then
     * checks the download folder: status 1 or 3 shows the no-storage toast with the app label, and
     * 4 shows the folder-missing toast.
     */
    private void initUI() {
        mFileListGridView = (QBU_FolderView) mRootView.findViewById(R.id.folderview_media_list);
        mFileListGridView.setColumnCount(getResources().getInteger( R.integer.qbu_folder_view_grid_span_count));
        mFileListGridView.setFastScrollMode(true, 0);
        mFileNumberTV = (TextView) mRootView.findViewById(R.id.tv_file_number);
        mListViewLayout = (LinearLayout) mRootView.findViewById(R.id.layout_media_list);
        mNoFileLayout = (RelativeLayout) mRootView.findViewById(R.id.layout_no_file);
        viewTypeChanged(mDisplayMode);
        mFileListGridView.registerCustomViewType(1,  1,   R.layout.common_list_file_item,  FileExtraDataHolder.class);
        mFileListGridView.registerCustomViewType(1,  0,   R.layout.common_grid_file_item,  GridFileExtraDataHolder.class);
        mDownloadFolderPath = FileListManagerUtil.getDownloadPath(mActivity);
        // Remove trailing '/'
        String downloadFolderPath = new String(mDownloadFolderPath);
        if (downloadFolderPath.length() > 0 && downloadFolderPath.charAt(downloadFolderPath.length() - 1) == '/') {
            downloadFolderPath = downloadFolderPath.substring(0, downloadFolderPath.length() - 1);
        }
        // An empty path returns before the storage check, so no toast is shown for it.
        if(TextUtils.isEmpty(downloadFolderPath)){
            return;
        }
        int availableStorageStatus = FileListManagerUtil.checkDownloadFolderAvailableSize(getContext(), 0L);
        ApplicationInfo appInfo = getContext().getApplicationInfo();
        int stringId = appInfo.labelRes;
        String appName = getContext().getString(stringId);
        if (availableStorageStatus == 1 ||
                availableStorageStatus == 3) {
            CommonResource.toastMessage(getContext(), getContext().getString(R.string.no_available_storage, appName), Toast.LENGTH_SHORT);
        } else if (availableStorageStatus == 4) {
            CommonResource.toastMessage(getContext(), getContext().getString(R.string.folder_does_not_exist), Toast.LENGTH_SHORT);
        }

    }

    private void initListener() {
        mFileListGridView.setOnItemClickListener(mItemClickEvent);
        mFileListGridView.setOnItemLongClickListener(mItemLongClickEvent);
        mFileListGridView.setOnImageLoadingListener(mImageLoadingEvent);
        mFileListGridView.setOnItemSelectListener(mItemSelectEvent);
        mFileListGridView.setOnItemInfoClickListener(mItemInfoClickEvent);
        // When a drag ends, each entry's order becomes its position as a string (0, 1, 2, ...).
        // The subclass saves the order, and the sort switches to DEFAULT/ASC so the custom order
        // is what shows.
        mFileListGridView.setOnDragDropListener(new QBU_FolderViewListener.OnDragDropListener() {
            @Override
            public void OnDragDropFinish() {
                if (mFileList != null) {
                    int idx = 0;
                    for (QCL_AudioEntry item: mFileList) {
                        item.setOrder(Integer.toString(idx));
                        idx++;
                    }
                }
                changeSongOrderInBackground();
                mSortType = QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
                mSortDirection = QtsMusicStationDefineValue.SortingDirection.ASC;
            }

            @Override
            public void OnDragDropSwapIdx(int fromIdx, int toIdx) {
                if (fromIdx < toIdx) {
                    for (int i=fromIdx; i < toIdx; i++) {
                        Collections.swap(mFileList, i,i+1) ;
                    }
                } else {
                    for (int i=fromIdx; i > toIdx; i--) {
                        Collections.swap(mFileList, i,i-1) ;
                    }
                }
            }
        });

        mFileListGridView.setOnFastScrollPopupTextListener(new QBU_FolderViewListener.OnFastScrollPopupTextListener() {
            @Override
            public String OnPopupText(int idx, Object data) {
                // The external-song page takes its popup text from its own sort int; other pages
                // use mSortType.
                QtsMusicStationDefineValue.MusicSortingType sortingType = mFragmentPageCase.equals(CommonDefineValue.FragmentCase.EXTERNAL_SONG)? convertExtSortType(): mSortType;
                return CommonResource.getFastScrollPopupText((QCL_AudioEntry)data, sortingType);
            }
        });

    }

    /**
     * Puts one false flag per entry and zeroes the count. A null list leaves the map empty.
     */
    private void initSelectedMap() {
        mIsSelected.clear();
        if (mFileList == null) {
            return;
        }

        for (int i = 0; i < mFileList.size(); i++) {
            mIsSelected.put(i, false);
        }

        mSelectCount = 0;
    }

    /**
     * 0 maps to FILE_NAME, 3 to FILE_TYPE, and any other value to TITLE.
     */
    private QtsMusicStationDefineValue.MusicSortingType convertExtSortType() {
        QtsMusicStationDefineValue.MusicSortingType ret = QtsMusicStationDefineValue.MusicSortingType.TITLE;
        switch (mExtSortType) {
            case 0:
                ret = QtsMusicStationDefineValue.MusicSortingType.FILE_NAME;
                break;
            case 3:
                ret = QtsMusicStationDefineValue.MusicSortingType.FILE_TYPE;
        }
        return ret;
    }
    /// sorting begin
    protected void initSortTypeDirection() {
        SharedPreferences sharedPref = mActivity.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
        int saved_sort_direction = SortValueConverter.cvtSortDirectionToInt(QtsMusicStationDefineValue.SortingDirection.ASC);
        int saved_sort_type = SortValueConverter.cvtMusicSortingTypeToInt(getDefaultSortingType(), mFragmentPageCase);
        saved_sort_type = saved_sort_type >= 0 ? saved_sort_type : 0;
        saved_sort_direction = sharedPref.getInt("SortOrderPref-fragment-case:" + mFragmentPageCase, saved_sort_direction);
        saved_sort_type = sharedPref.getInt("SortTypePref-fragment-case:" + mFragmentPageCase, saved_sort_type);
        mSortDirection = SortValueConverter.cvtSortDirectionIntToEmunValue(saved_sort_direction);
        mSortType = SortValueConverter.cvtSortTypeIntToMusicSortingType(mActivity, saved_sort_type, mFragmentPageCase);
        // In Drag Drop mode, Always use SortingType: DEFAULT with direction: ASC
        if (isSupportDragDrop) {
            mSortType = QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
            mSortDirection = QtsMusicStationDefineValue.SortingDirection.ASC;
        }
    }
    protected abstract QtsMusicStationDefineValue.MusicSortingType getDefaultSortingType();
    protected abstract int getSortingTypeNamesId();
    protected abstract int getSortingTypeValuesId();

    /**
     * Cancels the running task first, so only the newest request updates the view. The download
     * path is read again on every call.
     */
    public void updateMediaList(boolean showProgress) {
        if (mUpdateMediaListTask != null) {
            mUpdateMediaListTask.cancel(true);
        }
        mUpdateMediaListTask = new BaseLocalFileFragment.UpdateMediaListTask(FileListManagerUtil.getDownloadPath(mActivity));
        mUpdateMediaListTask.enableLoadingDialog(showProgress);
        mUpdateMediaListTask.execute();
    }

    protected abstract ArrayList<QCL_AudioEntry> loadDataInBackground(String currentPath);

    protected abstract int getActionModeMenuId();

    /**
     * Saves the mode with a synchronous commit, then renders it.
     */
    protected void viewTypeChanged(int displayMode) {
        mDisplayMode = displayMode;
        SharedPreferences sharedPref = mActivity.getSharedPreferences("filelist_manager_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        sharedPrefEditor.putInt(PREFERENCE_DISPLAY_MODE, displayMode);
        sharedPrefEditor.commit();
        displayFilesByViewType(displayMode);
    }

    /**
     * Mode 0 paints the grid background and any other mode the general background; the menu is
     * rebuilt for the new icon.
     */
    protected void displayFilesByViewType(int displayMode) {
        mFileListGridView.setDisPlayMode(displayMode);
        if (mRootView != null) {
            if (displayMode == 0) {
                mRootView.setBackgroundColor(getResources().getColor(R.color.grid_mode_background_color));
            } else {
                mRootView.setBackgroundColor(getResources().getColor(R.color.general_background_color));
            }
        }
        mActivity.invalidateOptionsMenu();
    }

    /**
     * Rebuilds the view's items from scratch. Folder entries are added with first argument 0 and
     * button entries with 1, both unselectable. Every other entry gets its display name and its
     * selection flag by position, so a selection survives a redraw.
     */
    protected void updateFileListGridViewDate(ArrayList<QCL_AudioEntry> fileList) {
        if (fileList == null) {
            return;
        }
        String displayName;
        mFileListGridView.dropItemList();

        for (int i = 0; i < mFileList.size(); i++) {
            QCL_AudioEntry audioEntry = mFileList.get(i);
            switch (audioEntry.getType()) {
                case "folder":
                    mFileListGridView.addItem(0, audioEntry.getName(), false, false, audioEntry);
                    break;
                case "button":
                    mFileListGridView.addItem(1, audioEntry.getName(), false, false, audioEntry);
                    break;
                default:
                    displayName = StringUtil.cvtEmptyString(mActivity, audioEntry.getName(), mFragmentPageCase);
                    boolean isSelected = false;
                    if (mIsSelected != null && mIsSelected.containsKey(i)) {
                        isSelected = mIsSelected.get(i);
                    }
                    mFileListGridView.addItem(1, displayName, true, true, audioEntry, isSelected);
                    break;
            }
        }

        mFileListGridView.notifyDataSetChanged();
    }

    protected abstract void onSingleItemClicked(QCL_AudioEntry clickedEntry, int position);

    /**
     * Shown when playback is asked for while the output mode is neither streaming nor Chromecast.
     */
    protected void actionInhibitToastMessage() {
        String text = String.format(mActivity.getString(R.string.music_files_in_the_download_foler_cannot_be_played_using_multizone));
        CommonResource.toastMessage(mActivity, text, Toast.LENGTH_SHORT);
    }

    /**
     * Builds a new list of new QCL_AudioEntry objects, each constructed from the matching entry.
     */
    protected ArrayList<QCL_AudioEntry> createNowPlayingList(ArrayList<QCL_AudioEntry> fileList) {
        ArrayList<QCL_AudioEntry> nowPlayingList = new ArrayList<>();
        for (int i = 0; i < fileList.size(); i++) {
            nowPlayingList.add(new QCL_AudioEntry(fileList.get(i)));
        }
        return nowPlayingList;
    }

    /**
     * A null or empty list is stored and returns early without touching views; onPostExecute then
     * shows the empty notice. The count label leaves out "button" entries: five entries with one
     * button show "4" followed by the items string. Selection is reset only outside action mode,
     * so an active selection survives a reload.
     */
    protected void setFileList(ArrayList<QCL_AudioEntry> fileList) {
        mFileList = fileList;
        DebugLog.log("fileList.size() :" + (mFileList == null ? 0 : mFileList.size()));
        if (mFileList == null || mFileList.size() <= 0) {
            return;
        }

        int length = fileList.size();
        for (QCL_AudioEntry m : fileList) {
            if (m.getType().equals("button")) {
                length--;
            }
        }
        String filesAndFolder = length + mActivity.getString(R.string.items);
        mFileNumberTV.setText(filesAndFolder);
        mFileNumberTV.setPadding(0, 10, 0, 0);
        if (mFileList != null && mFileList.size() > 0) {
            showListView();
            if (mActionMode == null) {
                initSelectedMap();
            }
        } else {
            showNoFileView();
        }
        DebugLog.log("files: " + filesAndFolder);
        updateFileListGridViewDate(mFileList);
    }

    /**
     * The notice text depends on search mode. The list layout becomes INVISIBLE, and the empty
     * layout is shown.
     */
    protected void showNoFileView() {
        TextView noFileTV;
        DebugLog.log("show no file notice");
        noFileTV = (TextView) mRootView.findViewById(R.id.tv_no_file);
        noFileTV.setText((mSearchKeyword != null) ? R.string.no_results_found : R.string.no_files_in_this_folder);
        if (mListViewLayout != null) {
            mListViewLayout.setVisibility(View.INVISIBLE);
        }
        if (mNoFileLayout != null) {
            mNoFileLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Plays from index 0 only in streaming or Chromecast output, then shows the mini player and
     * ends selection; any other mode only shows a toast. A null or empty list does nothing.
     */
    protected void doPlayAudioList(ArrayList<QCL_AudioEntry> selFileList) {
        if (selFileList == null || selFileList.isEmpty()) {
            return;
        }
        if (mPlayerManager.getOutputMode() == AudioPlayerService.OUTPUTMODE_STREAMING ||
                mPlayerManager.getOutputMode() == AudioPlayerService.OUTPUTMODE_CHROMECAST) {
            mPlayerManager.playbackFileList(mActivity, selFileList, 0, null, true);
            mPlayerManager.setMiniPlayerVisibility(mActivity, View.VISIBLE);
            finishActionMode();
        } else {
            actionInhibitToastMessage();
            return;
        }


    }

    /**
     * Same output-mode rule as doPlayAudioList, but appends to the now-playing list.
     */
    protected void doAddToNowPlaying(ArrayList<QCL_AudioEntry> selFileList) {
        if (selFileList == null || selFileList.isEmpty()) {
            return;
        }

        if (mPlayerManager.getOutputMode() == AudioPlayerService.OUTPUTMODE_STREAMING ||
                mPlayerManager.getOutputMode() == AudioPlayerService.OUTPUTMODE_CHROMECAST) {

            mPlayerManager.addToNowPlayingList(mActivity, selFileList, null, true);
            mPlayerManager.setMiniPlayerVisibility(mActivity, View.VISIBLE);
            finishActionMode();
        } else {
            actionInhibitToastMessage();
            return;
        }

    }

    /**
     * Wraps the detail entry as the single group, so the delete message names that group.
     */
    protected void doDeleteGroupList(ArrayList<QCL_AudioEntry> selFileList) {
        ArrayList<QCL_AudioEntry> selGroupList = new ArrayList<>();
        selGroupList.add(mDetailSelectedFileItem);
        showDeleteFileDialog(selGroupList, selFileList);
    }

    protected void openChoicePlaylistFragment(ArrayList<QCL_AudioEntry> selFileList) {

        if (selFileList == null || selFileList.isEmpty()) {
            return;
        }

        if (mActivity instanceof DownloadFolderManagerActivity) {
            ChoiceLocalPlaylistFragmnet choiceLocalPlaylistFragmnet = new ChoiceLocalPlaylistFragmnet();
            choiceLocalPlaylistFragmnet.setSaveList(selFileList);
            ((DownloadFolderManagerActivity) mActivity).addFragmentToMainContainer(choiceLocalPlaylistFragmnet, true);
        }
        finishActionMode();
    }

    protected void showDeleteFileDialog(ArrayList<QCL_AudioEntry> delFileList) {
        showDeleteFileDialog(null, delFileList);
    }

    /**
     * The group list only shapes the message: one group is named by title, several are counted.
     * Without groups, files are named or counted. Confirming deletes only delFileList, so one
     * album holding 12 songs shows the album's title and deletes 12 files. A null or empty file
     * list shows nothing.
     */
    protected void showDeleteFileDialog(ArrayList<QCL_AudioEntry> delGroupList, final ArrayList<QCL_AudioEntry> delFileList) {
        if (delFileList == null || delFileList.isEmpty()) {
            return;
        }
        String message = "";
        String title = mActivity.getString(R.string.delete);
        if (delGroupList != null && !delGroupList.isEmpty()) {
            if (delGroupList.size() == 1) {
                message = mActivity.getString(R.string.really_delete, StringUtil.cvtEmptyString(mActivity, delGroupList.get(0).getTitle()));
            } else {
                message = mActivity.getString(R.string.really_delete_multiselect, delGroupList.size());
            }
        } else {
            if (delFileList.size() == 1) {
                message = mActivity.getString(R.string.really_delete, StringUtil.cvtEmptyString(mActivity, delFileList.get(0).getName()));
            } else {
                message = mActivity.getString(R.string.really_delete_multiselect, delFileList.size());
            }
        }

        QBU_DialogManagerV2.showAlertDialog3(mActivity, title, message, android.R.drawable.ic_dialog_alert,
                true, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteMultiFile(delFileList);
                        finishActionMode();
                    }
                }, null, null, true, true);
    }

    /**
     * Opens an edit dialog pre-filled with the detail entry's name without its extension. The OK
     * listener is attached after showing, so failed checks keep the dialog open. An empty name, an
     * unchanged name and an existing target are rejected; otherwise the file is renamed, its
     * database row is updated when hasDbData is true, and the list reloads.
     */
    protected void showRenameFileDialog(boolean hasDbData) {
        String title = mActivity.getString(R.string.rename);

        final EditText fileNameEt = new EditText(mActivity);
        fileNameEt.setHint(R.string.title);
        fileNameEt.setHintTextColor(getResources().getColor(R.color.color_text_secondary_effect));
        fileNameEt.setInputType(InputType.TYPE_CLASS_TEXT);
        fileNameEt.setImeOptions(EditorInfo.IME_ACTION_DONE);

        fileNameEt.setTextColor(getResources().getColor(R.color.general_text_color));
        CommonResource.setCursorColor(fileNameEt, mActivity.getResources().getColor(R.color.general_text_color));
        fileNameEt.getBackground().setColorFilter(getResources().getColor(R.color.general_text_color), PorterDuff.Mode.SRC_ATOP);

        String extension = "." + mDetailSelectedFileItem.getExtention();
        String fileName = mDetailSelectedFileItem.getName();
        // Example: "song.mp3" with extension "mp3" gives ".mp3", length 4, so the field shows
        // "song".
        final String fileNameWithoutExtension = fileName.substring(0, fileName.length() - extension.length());
        if (fileNameWithoutExtension != null) {
            fileNameEt.setText(fileNameWithoutExtension);
            fileNameEt.setSelection(fileNameWithoutExtension.length());
        }

        try {

            QBU_DialogMgr qbuDialogMgr = QBU_DialogMgr.getInstance();
            qbuDialogMgr.createDialog(mActivity, QBU_DialogDef.MessageDialog)
                    .setTitle(title)
                    .setCustomView(fileNameEt)
                    .setCancelable(false)
                    .setPositiveBtnStringResId(R.string.ok)
                    .setPositiveBtnClickListener(null)
                    .setNegativeBtnStringResId(R.string.cancel)
                    .setShowPositiveBtn(true)
                    .setShowNegativeBtn(true)
                    .showAndGetDialog(new QBU_DialogBuilderBase.OnDialogInstCallback() {
                        @Override
                        public void onShowDialog(final Dialog dialog) {
                            final AlertDialog alertDialog = (AlertDialog) dialog;
                            // Replaces the positive button's click handler so dismissal happens
                            // only on success or when the name is unchanged.
                            final Button okBt = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                            okBt.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    final String fileName = fileNameEt.getText().toString();
                                    if (fileName.isEmpty()) {
                                        // Check: String can be empty or not.
                                        String message = mActivity.getString(R.string.filename_can_not_be_empty);
                                        CommonResource.toastMessage(mActivity, message, Toast.LENGTH_LONG);
                                        return;
                                    }

                                    final String oldName = mDetailSelectedFileItem.getName();
                                    // The original extension is appended again, so the user edits
                                    // only the base name.
                                    final String newName = fileName + "." + mDetailSelectedFileItem.getExtention();

                                    if (oldName.equals(newName)) {
                                        dialog.dismiss();
                                        return;
                                    }

                                    final String path = mDetailSelectedFileItem.getPath();
                                    QCL_File newFile = FileListManagerUtil.getFile(view.getContext(), path, newName);

                                    if (newFile != null && newFile.exists()) {
                                        String message = mActivity.getString(R.string.str_file_exists);
                                        CommonResource.toastMessage(mActivity, message, Toast.LENGTH_LONG);
                                        return;
                                    }
                                    QCL_File oldFile = new QCL_File(mActivity.getApplicationContext(), path, mDetailSelectedFileItem.getName());
                                    // renameTo runs only when the old file exists; a missing
                                    // source counts as a failure.
                                    boolean hasRenameFileWorked = oldFile.exists() && oldFile.renameTo(newFile);

                                    if (hasRenameFileWorked && hasDbData) {
                                        // The database result replaces the file result, so a
                                        // failed row update reports an error even though the file
                                        // was renamed.
                                        hasRenameFileWorked = mAudioFileManager.renameAudioFile(path, oldName, newName);
                                    }
                                    if (hasRenameFileWorked) {

                                        updateMediaList(false);
                                        dialog.dismiss();
                                        CommonResource.toastMessage(mActivity, mActivity.getString(R.string.str_rename_successful), Toast.LENGTH_SHORT);
                                    } else {
                                        CommonResource.toastMessage(mActivity, mActivity.getString(R.string.error_renaming_file), Toast.LENGTH_SHORT);
                                    }
                                }
                            });

                            // open key pad
                            fileNameEt.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    final InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    inputMethodManager.showSoftInput(fileNameEt, 0);
                                }
                            }, 200);

                            // Done on the keyboard runs the same checks as the OK button.
                            fileNameEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                @Override
                                public boolean onEditorAction(TextView textView, int actionID, KeyEvent keyEvent) {
                                    if (actionID == EditorInfo.IME_ACTION_DONE) {
                                        if (okBt != null) {
                                            okBt.performClick();
                                        }
                                        return true;
                                    }
                                    return false;
                                }
                            });
                        }
                    });

        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    protected void deleteMultiFile(ArrayList<QCL_AudioEntry> delFileList) {
        if (delFileList != null && delFileList.size() > 0) {
            DeleteFileTask deleteFileTask = new DeleteFileTask(delFileList);
            deleteFileTask.execute();
        }
    }

    private void showListView() {
        DebugLog.log("show listview");
        if (mListViewLayout != null) {
            mListViewLayout.setVisibility(View.VISIBLE);
        }
        if (mNoFileLayout != null) {
            mNoFileLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Ignores indices outside both the adapter and mFileList, and null entries. Valid taps go to
     * the subclass; the return value is always 0.
     */
    private QBU_FolderViewListener.OnItemClickListener mItemClickEvent = new QBU_FolderViewListener.OnItemClickListener() {
        @Override
        public int onItemClick(int index, Object data) {
            if (index < 0 ||
                    (mFileListGridView.getAdapter() == null || index >= mFileListGridView.getAdapter().getItemCount()) ||
                    (mFileList == null || mFileList.size() < 1) ||
                    index >= mFileList.size()) {
                return 0;
            }

            QCL_AudioEntry clickedEntry = mFileList.get(index);

            if (clickedEntry == null) {
                return 0;
            }

            onSingleItemClicked(clickedEntry,index);
            return 0;
        }
    };

    private QBU_FolderViewListener.OnImageLoadingListener mImageLoadingEvent = new QBU_FolderViewListener.OnImageLoadingListener() {
        @Override
        public void onImageLoadingRequest(int index, ImageView imageView, Object data) {
            QCL_AudioEntry item = (QCL_AudioEntry) data;
            // Loads artwork into the row's image from a new entry constructed from the bound one.
            CommonResource.imageLoaderDisplayImage(mActivity, mImageLoader, new QCL_AudioEntry(item), imageView, false, 4);

        }
    };


    /**
     * Clears the old selection, then returns without action mode for folder or button entries.
     * Otherwise it marks the pressed index, starts action mode and hides the toolbar, which
     * onDestroyActionMode shows again. selectCountChanged follows startSupportActionMode because
     * it returns early while mActionMode is null.
     */
    private QBU_FolderViewListener.OnItemLongClickListener mItemLongClickEvent = new QBU_FolderViewListener.OnItemLongClickListener() {

        @Override
        public void onItemLongClick(int index, Object data) {
            initSelectedMap(); // clean selected

            QCL_AudioEntry clickedEntry = (QCL_AudioEntry) data;
            if (clickedEntry != null) {
                String itemType = clickedEntry.getFileType();
                if (itemType.equals("folder") || itemType.equals("button")) {
                    return;
                }
            }

            if (index >= 0) {
                mIsSelected.put(index, true);
                mSelectCount++;
            }

            mFileListGridView.setActionMode(true);
            mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeCallback);
            selectCountChanged(mSelectCount);
            ((QBU_Toolbar)mActivity).getToolbar().setVisibility(View.GONE);
        }
    };

    /**
     * Folders are refused with a toast. The count changes only on a real flip: re-selecting an
     * already selected index leaves it as it is.
     */
    private QBU_FolderViewListener.OnItemSelectListener mItemSelectEvent = new QBU_FolderViewListener.OnItemSelectListener() {
        @Override
        public void onItemSelect(int index, boolean isSelected, Object data) {
            QCL_AudioEntry clickedEntry = (QCL_AudioEntry) data;
            if (clickedEntry.getType().equals("folder")) {
                String text = mActivity.getString(R.string.cannot_select_folder);
                CommonResource.toastMessage(mActivity, text, Toast.LENGTH_SHORT);
                return;
            }

            if (mIsSelected.get(index) && !isSelected) {
                mSelectCount--;
            } else if (!mIsSelected.get(index) && isSelected) {
                mSelectCount++;
            }

            mIsSelected.put(index, isSelected);
            selectCountChanged(mSelectCount);
        }
    };

    /**
     * Records the tapped entry and position for later rename or delete, and opens the subclass
     * detail page through the host.
     */
    private QBU_FolderViewListener.OnItemInfoClickListener mItemInfoClickEvent = new QBU_FolderViewListener.OnItemInfoClickListener() {
        @Override
        public void OnItemInfoClick(int index, View view, Object data) {
            if (mFragmentCallback != null) {
                mDetailSelectedFileItem = (QCL_AudioEntry) data;
                mDetailSelectedFileItemPosition = index;
                DetailFragment fragment = BaseLocalFileFragment.this.createDetailFragment(mDetailSelectedFileItem);
                mFragmentCallback.onDetailClicked(fragment);
            }
        }

    };

    protected abstract DetailFragment createDetailFragment(QCL_AudioEntry audioEntry);

    /**
     * A zero count clears the title instead of showing "0". invalidate runs onPrepareActionMode
     * again, so the items follow the new count.
     */
    private void selectCountChanged(int selectCount) {
        if (mActionMode == null) {
            return;
        }
        mSelectCount = selectCount;
        String title = selectCount > 0 ? String.valueOf(selectCount) : null;
        mActionMode.setTitle(title);
        mActionMode.invalidate();
    }

    /**
     * Acts as a toggle. If every non-folder, non-button entry is already selected, all flags
     * clear; otherwise each such entry is selected. Example: three songs and one folder with two
     * songs selected give a count of 3; pressing again clears them all and gives 0.
     */
    private void onSelectAllButtonClcik() {
        if (mFileList == null || mFileList.size() <= 0) {
            return;
        }
        int totalCount = mFileList.size();
        boolean isAlreadySelectedAllFiles = true;
        mSelectCount = 0;
        for (int i = 0; i < totalCount; i++) {
            QCL_AudioEntry clickedEntry = mFileList.get(i);
            if (!mIsSelected.get(i) && !clickedEntry.getType().equals("folder") && !clickedEntry.getType().equals("button")) {
                isAlreadySelectedAllFiles = false;
            }
        }

        if (isAlreadySelectedAllFiles) {
            mFileListGridView.selectAll(false);
            for (int i = 0; i < totalCount; i++) {
                mIsSelected.put(i, false);
            }
        } else {
            mFileListGridView.selectAll(true);
            for (int i = 0; i < totalCount; i++) {
                QCL_AudioEntry clickedEntry = mFileList.get(i);
                if (!clickedEntry.getFileType().equals("folder") && !clickedEntry.getFileType().equals("button")) {
                    mIsSelected.put(i, true);
                    mSelectCount++;
                }
            }
        }

        selectCountChanged(mSelectCount);
    }

    /**
     * Removes only the given entries from the now-playing list; null, empty or no player does
     * nothing.
     */
    private void refreshNowPlayingList(ArrayList<QCL_AudioEntry> delFileList) {
        if (delFileList != null && !delFileList.isEmpty() && mPlayerManager != null) {
            mPlayerManager.deleteNowPlayingListItems(delFileList, null);
        }
    }

    /**
     * Loads entries for a fixed path on a worker thread and applies them on the UI thread,
     * optionally behind a progress dialog.
     */
    private class UpdateMediaListTask extends AsyncTask<String, Integer, ArrayList<QCL_AudioEntry>> {
        public static final int SUCCESS = 0;
        private String path = "";
        private boolean isShowLoadingDialog = false;

        private ArrayList<QCL_AudioEntry> taskFileList = null;

        public UpdateMediaListTask(String path) {
            super();
            this.path = path;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isShowLoadingDialog) {
                QBU_DialogManagerV2.showColorfulProgressDialog(mActivity, null);
            }
        }

        @Override
        protected ArrayList<QCL_AudioEntry> doInBackground(String... params) {
            // Runs off the UI thread with the path captured at construction, not a path read
            // later.
            taskFileList = loadDataInBackground(path);
            return taskFileList;
        }

        @Override
        protected void onPostExecute(ArrayList<QCL_AudioEntry> fileList) {
            super.onPostExecute(fileList);

            // Only a task that is not cancelled applies its list, updates the search tab and
            // rebuilds the menu.
            if (!isCancelled()) {
                setFileList(fileList);
                int length;
                // setFileList returns early on an empty list, so the empty notice is shown here.
                if (fileList == null || fileList.isEmpty()) {
                    length = 0;
                    showNoFileView();
                } else {
                    length = fileList.size();
                }

                if (mSearchCallback != null) {
                    // The tab count is the raw size, so button entries count here even though the
                    // label in setFileList leaves them out.
                    mSearchCallback.updateTabTitle(mFragmentPageCase, length);
                }

                if (mActionMode == null) {
                    // During action mode the menu is left alone, so the selection items are not
                    // rebuilt from the options menu.
                    mActivity.invalidateOptionsMenu();
                }
            }

            // The progress dialog is closed on the cancelled path too, so it never stays open.
            if (isShowLoadingDialog) {
                QBU_DialogMgr.getInstance().closeDialog();
            }
        }

        @Override
        protected void onCancelled(ArrayList<QCL_AudioEntry> fileList) {
            super.onCancelled(fileList);

            if (isShowLoadingDialog) {
                QBU_DialogMgr.getInstance().closeDialog();
            }

        }

        public void enableLoadingDialog(boolean enable) {
            isShowLoadingDialog = enable;
        }
    }

    /**
     * Deletes the given entries' files off the UI thread, removes their database rows and reports
     * the result with a toast.
     */
    private class DeleteFileTask extends AsyncTask<Void, Void, Integer> {
        private final int SUCCESS = 0;
        private final int ERR_DELETING_FOLDER = 1;
        private final int ERR_DELETING_CHILD_FILE = 2;
        private final int ERR_DELETING_FILE = 3;

        private QCL_File errorFile;
        private ArrayList<QCL_AudioEntry> deleteList = null;

        public DeleteFileTask(ArrayList<QCL_AudioEntry> delFileList) {
            super();
            deleteList = delFileList;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // A null list reports a file-deletion error without touching anything.
            if (deleteList == null) return ERR_DELETING_FILE;
            ArrayList<QCL_AudioEntry> successDeleteFilePathList = new ArrayList<>();
            int ret = SUCCESS;
            // Each entry is tried on its own, and a failure does not stop the loop. ret ends as
            // the code of the last failure, or SUCCESS when none failed.
            for (QCL_AudioEntry m : deleteList) {
                QCL_File file = FileListManagerUtil.getFile(mActivity.getApplicationContext(), m.getPath(), m.getName());
                int rc = deleteFile(file);
                if (rc == SUCCESS) {
                    // collect the list of files successfully removed, and go on
                    successDeleteFilePathList.add(m);
                } else {
                    ret = rc;
                }
                // send the DOWNLOAD CANCELED message
                m.setTransferStatus(11);
                TaskResult result = new TaskResult();
                result.setError(TaskResult.ReturnCode.CANCELED);
                DownloadStatusManager.getInstance().onDownloadStatusUpdated(null, result, m);
            }

            // remove the database records of the files that were deleted
            if (!successDeleteFilePathList.isEmpty() && mAudioFileManager != null) {
                mAudioFileManager.deleteSongByIds(successDeleteFilePathList);
                mAudioFileManager.removePlaylistItemsByIds(successDeleteFilePathList);
            }

            // Only the entries actually deleted leave the list and the now-playing list.
            deleteList = successDeleteFilePathList;
            return ret;
        }

        /**
         * A null file counts as success. When delete fails, a non-file reports the folder error
         * and a file reports the file error, and errorFile keeps the last failure for the message.
         * An exception reports the file error without setting errorFile.
         */
        private int deleteFile(QCL_File file) {
            if (file != null) {
                try {
                    if (!file.delete()) {
                        errorFile = file;
                        if (!file.isFile()) {
                            return ERR_DELETING_FOLDER;
                        }
                        return ERR_DELETING_FILE;
                    }
                } catch (Exception e) {
                    DebugLog.log(e.toString());
                    return ERR_DELETING_FILE;
                }
            }
            return SUCCESS;
        }

        @Override
        protected void onPreExecute() {
            String message = mActivity.getString(R.string.deleting_files);
            CommonResource.toastMessage(mActivity, message, Toast.LENGTH_SHORT);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // ExternalSongFragment reloads itself with a progress dialog; other pages ask the host
            // to refresh the visible fragment.
            if (BaseLocalFileFragment.this instanceof ExternalSongFragment) {
                updateMediaList(true);
            } else {
                if (mFragmentCallback != null) {
                    mFragmentCallback.refreshVisiableFrament();
                }
            }

            // Only successfully deleted entries leave the now-playing list, since doInBackground
            // replaced deleteList with them.
            refreshNowPlayingList(deleteList);
            switch (result.intValue()) {
                case SUCCESS:
                    String text = mActivity.getString(R.string.deleteDone);
                    CommonResource.toastMessage(mActivity, text, Toast.LENGTH_SHORT);
                    break;
                case ERR_DELETING_FOLDER:
                    // errorFile is set on every path that returns the folder error, so the path
                    // can be shown.
                    String errorMsg = mActivity.getString(R.string.error_deleting_folder, errorFile.getAbsolutePath());
                    CommonResource.toastMessage(mActivity, errorMsg, Toast.LENGTH_LONG);
                    break;
                case ERR_DELETING_CHILD_FILE:
                    String errorChileFile = mActivity.getString(R.string.error_deleting_child_file, errorFile.getAbsolutePath());
                    CommonResource.toastMessage(mActivity, errorChileFile, Toast.LENGTH_SHORT);
                    break;
                case ERR_DELETING_FILE:
                    String errorFileMsg = mActivity.getString(R.string.error_deleting_file);
                    CommonResource.toastMessage(mActivity, errorFileMsg, Toast.LENGTH_LONG);
                    break;
            }
        }
    }

    /**
     * Row holder for list mode. It finds the optional extra-info, image and description views,
     * ellipsizes long text, and shows the image area while keeping the description flush left.
     */
    public static class FileExtraDataHolder extends QBU_FolderView.FileHolder {

        TextView fileExtraData = null;
        QCL_AudioEntry fileItem = null;

        private View mImageLayout = null;
        private View mDescriptionLayout = null;

        public FileExtraDataHolder(View itemView) {
            super(itemView);
            fileExtraData = (TextView) itemView.findViewById(R.id.qbu_base_item_media_extra_info);
            mImageLayout = itemView.findViewById(R.id.qbu_base_file_item_img_layout);
            mDescriptionLayout = itemView.findViewById(R.id.qbu_base_file_item_description_layout);

            if (fileExtraData != null) {
                fileExtraData.setEllipsize(TextUtils.TruncateAt.END);
            }

            if (mTittle != null) {
                mTittle.setEllipsize(TextUtils.TruncateAt.END);
            }

            if (mImageLayout != null && mDescriptionLayout != null) {
                mImageLayout.setVisibility((View.VISIBLE));
                // Zeroes only the left padding; the top, right and bottom values stay.
                mDescriptionLayout.setPadding(0, mDescriptionLayout.getPaddingTop(), mDescriptionLayout.getPaddingRight(), mDescriptionLayout.getPaddingBottom());
            }
        }

        @Override
        public QBU_BaseViewHolder createNewHolder(View itemView) {
            return new FileExtraDataHolder(itemView);
        }

        /**
         * Sets the title from the entry's title. The second line shows player info for music or
         * audio, the album artist (or the unknown-artist text when empty) for albums, and is
         * hidden for other types.
         */
        @Override
        public void extraDataBind(Object data) {
            if (data instanceof QCL_AudioEntry) {
                fileItem = (QCL_AudioEntry) data;
                String title;
                if (mTittle != null) {
                    title = fileItem.getTitle();
                    title = StringUtil.cvtEmptyString(mTittle.getContext(), title, fileItem.getFileType());
                    mTittle.setText(title);
                }
                String text;
                if (fileExtraData != null) {
                    // handle album description
                    if (fileItem.getType().equals("music") ||
                            fileItem.getType().equals("audio")) {
                        fileExtraData.setVisibility(View.VISIBLE);
                        text = CommonResource.getSlaveInfo(itemView.getContext(), fileItem);
                        fileExtraData.setText(text);

                    } else if (fileItem.getType().equals("album")) {
                        fileExtraData.setText(fileItem.getAlbumArtist() != null && !fileItem.getAlbumArtist().equals("") ?
                                fileItem.getAlbumArtist() : itemView.getResources().getString(R.string.unknown_artist));
                        fileExtraData.setVisibility(View.VISIBLE);
                    } else {
                        fileExtraData.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Grid variant that adds the list binding and, on tablets or for artist entries, pads the
     * image's parent evenly.
     */
    public static class GridFileExtraDataHolder extends FileExtraDataHolder {

        public GridFileExtraDataHolder(View itemView) {
            super(itemView);
        }

        @Override
        public QBU_BaseViewHolder createNewHolder(View itemView) {
            return new CommonListGridFragment.GridFileExtraDataHolder(itemView);
        }

        @Override
        public void extraDataBind(Object data) {
            super.extraDataBind(data);
            if (data instanceof QCL_AudioEntry) {
                QCL_AudioEntry item = (QCL_AudioEntry) data;
                boolean isTab = QCL_AndroidDevice.isTablet(itemView.getContext());
                if (isTab || item.getFileType().equals("artist")) {
                    // One dimension resource is used for all four sides, so the image sits in an
                    // even frame.
                    int padding = (int) itemView.getContext().getResources().getDimension(R.dimen.qbu_recycle_view_layout_space);
                    ((View)mItemGraph.getParent()).setPadding(padding, padding, padding, padding);
                }
            }
        }
    }



}
