package com.zendavel.qmusic.commonbase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.SortValueConverter;
import com.zendavel.qmusic.detailinfo.DetailFragment;
import com.zendavel.qmusic.folders.FolderInfo;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderView;
import com.lanmetro.base.ui.widget.recycleview.QBU_DisplayConfig;
import com.lanmetro.base.ui.widget.recycleview.gridlsitview.QBU_HeaderGridListViewV2;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_AndroidVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public abstract class CommonListGridFragment extends QBU_BaseFragment
{
    /**
     * This field is static, so a view type chosen in one fragment applies to every instance. The
     * comment in displayFilesByViewType treats 0 as grid mode.
     */
    protected static int mDisplayMode;
    private int mAlbumGroupId;
    private int mArtistGroupId;
    private int mSongGroupId;
    private TextView mNumberofFiles = null;
    private LinearLayout mListViewLayout = null;
    private RelativeLayout mNoticeTextViewLayout = null;
    protected QBU_FolderView mFileListGridView = null;
    protected QBU_HeaderGridListViewV2 mFileHeaderGridListView = null;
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
    private LinkedList<String> mLinkedCurrentFolderPath = new LinkedList<>();
    private LinkedList<FolderInfo> mLinkedCurrentFolderInfoList = new LinkedList<>();
    protected Activity mActivity = null;
    protected View mRootView = null;
    protected FragmentCallback mFragmentCallback = null;
    protected ArrayList<QCL_AudioEntry> mFileList = null;
    protected CommonDefineValue.FragmentCase mFragmentPageCase = CommonDefineValue.FragmentCase.NONE;
    protected int mFileCount = 0;
    private int mAdvTextSearchSongCount = 0;
    private int mAdvTextSearchAlbumCount = 0;
    private QBU_DisplayConfig mFileConfig = new QBU_DisplayConfig(true, false);
    private Map<String, Integer> mAdvTextSearchResultUiMap = new HashMap<>();
    protected String mAdvancedTextSearchKeyword = "";
    /**
     * The error flag is cleared before refetching. forceRefreshUI calls this with a null view, so
     * v must not be used here.
     */
    protected View.OnClickListener enterRefreshEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mGetMoreEncounterError = false;
            doGetOperationTask(false);
            setAdapterViewSelection(-1, -1);
        }
    };

    protected class SortSetting{
        public QtsMusicStationDefineValue.MusicSortingType type;
        public QtsMusicStationDefineValue.SortingDirection direction;
        public SortSetting(){
            type = QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
            direction = QtsMusicStationDefineValue.SortingDirection.ASC;
        }
    }

    protected SortSetting getSortSettingByPage(CommonDefineValue.FragmentCase fragmentPageCase){
        SortSetting sortSetting = new SortSetting();

        SharedPreferences sharedPreferences=mActivity.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
        int defaultOrder = SortValueConverter.cvtSortDirectionToInt(QtsMusicStationDefineValue.SortingDirection.ASC);
        int defaultType = SortValueConverter.cvtMusicSortingTypeToInt(getDefaultSortingType(), fragmentPageCase);
        // A negative converter result is clamped to 0, so the default type used with getInt is
        // never negative.
        if(defaultType < 0){
            defaultType = 0;
        }

        // The key contains the enum constant's name, so renaming a FragmentCase constant drops
        // back to the defaults for that page.
        int sortOrder = sharedPreferences.getInt("SortOrderPref-fragment-case:"+fragmentPageCase, defaultOrder);
        int sortType = sharedPreferences.getInt("SortTypePref-fragment-case:"+fragmentPageCase, defaultType);

        sortSetting.direction = SortValueConverter.cvtSortDirectionIntToEmunValue(sortOrder);
        sortSetting.type = SortValueConverter.cvtSortTypeIntToMusicSortingType(mActivity, sortType, fragmentPageCase);

        // On the playlist detail pages, any saved preference is ignored and DEFAULT ascending is
        // always used.
        if(isEnableDragDrop()){
            sortSetting.type = QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
            sortSetting.direction = QtsMusicStationDefineValue.SortingDirection.ASC;
        }
        return sortSetting;
    }

    private boolean isEnableDragDrop(){
        if(mFragmentPageCase == CommonDefineValue.FragmentCase.PLAYLIST_SPECIFIC_DETAIL ||
           mFragmentPageCase == CommonDefineValue.FragmentCase.SMART_PLAYLIST_SPECIFIC_DETAIL)
        {
            return true;
        }
        return false;
    }

    protected QtsMusicStationDefineValue.MusicSortingType getDefaultSortingType(){
        return QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
    }

    protected void doSearchFileList(String queryKeyword, String type) {
        mlastQueryKeyword = queryKeyword;
        mlastQueryType = type;
        // The keyword and type are remembered before the search runs, and it runs with the current
        // page and page size.
        doSearchFileListOperation(queryKeyword, type, mCurrentPage, mPageSize);
    }

    protected void viewTypeChanged(int viewType){
        mDisplayMode = viewType;
        SharedPreferences fileListViewTypeSetting = mActivity.getSharedPreferences("filelist_manager_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor fileListViewTypeSettingEditor = fileListViewTypeSetting.edit();
        fileListViewTypeSettingEditor.putInt("is_list_view_in_folder_view", mDisplayMode);
        // commit() writes synchronously, so the choice is stored before the view changes.
        fileListViewTypeSettingEditor.commit();
        displayFilesByViewType(viewType);
    }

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
     * Same as the full overload, with ifInitSelected set to true.
     */
    private void setFileList(ArrayList<QCL_AudioEntry> files, int totalCount, boolean ifAppendtoOldList) {
        setFileList(files, totalCount, ifAppendtoOldList, true);
    }

    /**
     * The advanced text search page and a detached fragment are skipped entirely. A null files
     * list updates only the UI state, not the rows.
     */
    private void setFileList(ArrayList<QCL_AudioEntry> files, int totalCount, boolean ifAppendtoOldList, boolean ifInitSelected) {
        if(mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH){
            //advanced text search page doesn't need to continue the following actions
            return;
        }
        if ( !this.isAdded() ){
            return;
        }
        int uiIndex = 1;
        mFileCount = totalCount;
        // When appending, files are added to the existing list. Otherwise, or when no list exists
        // yet, files itself becomes mFileList.
        if (ifAppendtoOldList && mFileList != null) {
            mFileList.addAll(files);
        }
        else {
            mFileList = files;
        }

        // The count text, the action bar and the empty or list views are updated only on the main
        // thread. The rows below are rebuilt on any thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            int itemCount = 0;
            if(mFileList != null) itemCount = mFileList.size();
            // A total smaller than the loaded item count is raised to it. For example, 250 loaded
            // with a reported total of 200 shows "250/250".
            if( itemCount > mFileCount){
                mFileCount = itemCount;
            }
            setNumberOfFilesText(itemCount, mFileCount, false);

            if (mActionMode == null) {
                updateActionbarIcon();
            }
            // The choice between the empty notice and the list uses only this call's batch, not
            // the accumulated list.
            if ( files == null || files.size() <= 0) {
                initNoFileNoticeView();
            } else {
                initListView();
                if( ifInitSelected || ifAppendtoOldList) {
                    initSelectedMap(ifAppendtoOldList);
                }
            }
        }

        if (files == null) return;

        if(mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_RESULT){
            // song rows follow the first header; album and artist rows each follow their own header
            int albumUiIndex = uiIndex + Math.min(mAdvTextSearchSongCount, 3) + 1;
            int artistUiIndex = albumUiIndex + Math.min(mAdvTextSearchAlbumCount, 3) + 1;

            // The link ID to row position map is rebuilt on every call. Entries whose file type is
            // not music, album or artist get no row and no mapping.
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
            // Every row is dropped and rebuilt from the whole list, including on an append.
            mFileListGridView.dropItemList();
            for (int i = 0; i < mFileList.size(); i++) {
                QCL_AudioEntry fileItem = mFileList.get(i);
                int type = changeFileTypeToViewType(fileItem.getType());

                // view type 0 is a folder
                if (type == 0) {
                    mFileListGridView.addItem(type, fileItem.getFileName(), false, false, false, fileItem);
                } else {
                    String title = (fileItem.getTitle() == null) ? "" : fileItem.getTitle();
                    // The check ignores case, so ".QSYNC" is also shown as "Qsync".
                    if (title.equalsIgnoreCase(".Qsync")) {
                        title = "Qsync";
                    }
                    // Pages not listed here keep an empty title.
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

                    boolean checkState = false;
                    // Check state is keyed by list position, so it follows the index rather than
                    // the entry.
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
     * This only applies to the FOLDER page. Segments are joined with no separator, so each one
     * must carry its own slashes. An empty result becomes "/".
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

    protected void init(CommonDefineValue.FragmentCase currentFragmentcase) {
        mFragmentPageCase = currentFragmentcase;
    }

    protected void initListView()
    {
        if ( !this.isAdded() )
            return;
        if (mListViewLayout != null)
            mListViewLayout.setVisibility(View.VISIBLE);
        if (mNoticeTextViewLayout != null)
            mNoticeTextViewLayout.setVisibility(View.INVISIBLE);
    }

    protected DetailFragment createDefaultFileInfoFragment(QCL_Server script, QCL_AudioEntry fileInfoItem) {
        DetailFragment detailFragment = new DetailFragment(script, mFragmentPageCase, fileInfoItem, onDetailClickListener);
        // Button 11 is added only when no advanced text search keyword is set. mFragmentCallback
        // must be set before this is called.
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
     * This does nothing without an action mode. The title update is posted to the main thread, and
     * a count of zero or less clears the title.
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

    private void initNoFileNoticeView() {
        if ( !this.isAdded() )
            return;
        // The layout fields are found again here. initListView later relies on them to swap
        // visibility.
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

    private void removeNowPlayingListMultiFile() {
        // The checked list is captured before the action mode is finished. An empty selection does
        // nothing.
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

    private void updateActionbarIcon() {
        // The fallback casts the activity, so pre-Honeycomb hosts must be an AppCompatActivity.
        if (QCL_AndroidVersion.isHoneycombOrLater())
            mActivity.invalidateOptionsMenu();
        else
            ((AppCompatActivity) mActivity).supportInvalidateOptionsMenu();
    }

    /**
     * Returns silently when detached, off the main thread, or before any list is set.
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

    public void updateTargetItem(QCL_AudioEntry item){
        if ( !this.isAdded() )
            return;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return;
        }
        if (mFileList == null) {
            return;
        }
        // indexOf relies on QCL_AudioEntry equality and updates only the first match. An entry
        // that is not found changes nothing.
        int targetPosition = mFileList.indexOf(item);
        if(targetPosition >= 0 && mFileListGridView!=null) {
            mFileListGridView.setItemTitle(targetPosition, item.getTitle());
            mFileListGridView.notifyItemChanged(targetPosition);
        }
    }

    public void forceRefreshUI(){
        enterRefreshEvent.onClick(null);
    }

    private void setNumberOfFilesText(int curSize, int totalFileSize, boolean isIncomplete) {
        // The default form is loaded/total, for example "12/40 items". The advanced search result
        // shows only the total, "40 items". Text search pages leave the text unchanged.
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

        // The loading form always uses loaded/total, even on the advanced search result page.
        if( isIncomplete ) {
            viewText = curSize + "/" + totalFileSize + " " + getListName() + " " + mActivity.getResources().getString(R.string.str_loading);
        }
        mNumberofFiles.setText(viewText);
    }

    private String getListName(){
        String listName = mActivity.getResources().getString(R.string.items);
        return listName;
    }
}
