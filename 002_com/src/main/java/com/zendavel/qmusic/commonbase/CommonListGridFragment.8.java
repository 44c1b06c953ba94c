package com.zendavel.qmusic.commonbase;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import androidx.appcompat.view.ActionMode;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.SortValueConverter;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.activity.fragment.bottomsheet.QBU_BottomSheetViewHolder;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderView;
import com.lanmetro.base.ui.widget.listener.QBU_SortingDialogOnClickListener;
import com.lanmetro.base.ui.widget.recycleview.viewholder.QBU_BaseViewHolder;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class CommonListGridFragment extends QBU_BaseFragment {


    private int                  mSelectCount                = 0;
    /**
     * Keyed by position in mFileList. Loops walk keys 0..size-1 and unbox each value, so every
     * index below the map's size must hold a non-null entry.
     */
    private Map<Integer, Boolean> mIsSelected                = new HashMap<>();

  
    /**
     * Static, so every instance shares one mode, and the static FolderHolder can read it without a
     * fragment reference. A value of 0 picks the compact branch in FolderHolder.extraDataBind; any
     * other value picks the taller one.
     */
    protected static int                      mDisplayMode                = 0;


    protected QBU_FolderView                  mFileListGridView           = null;
    protected OperationAsyncTask              mOperationTask              = null;
    protected OperationTaskInitInfo           mTaskInitInfo               = null;
    protected QCL_AudioEntry                  mSpecificDetailFileItem     = null;
    protected ActionMode                      mActionMode                 = null;
    protected Activity                        mActivity                   = null;
    protected ArrayList<QCL_AudioEntry> mFileList                   = null; //The file list of current location
    protected CommonDefineValue.FragmentCase mFragmentPageCase           = CommonDefineValue.FragmentCase.NONE;
    protected QtsMusicStationDefineValue.MusicSortingType mSortType = QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
    protected QtsMusicStationDefineValue.SortingDirection mSortDirection= QtsMusicStationDefineValue.SortingDirection.ASC;

    protected String                          mAdvancedTextSearchKeyword = "";


    private void showDeleteMultiFileDialog() {
        String deleteItem                    = null;
        String deleteMultiItem               = "";
        String deleteTitle                   = "";
        boolean isAllowedDeleteOperate       = true;
        int selectedCount                    = 0;
        String unPermissionFileId            = "";
        // This is the same map as mIsSelected, not a copy, so the confirm callback sees any
        // selection change made while the dialog is open.
        Map<Integer, Boolean> tmpSelected    = mIsSelected;

        for (int i = 0; i < tmpSelected.size(); i++) {
            if(tmpSelected.get(i)) {
                selectedCount ++;

                if(mFragmentPageCase == CommonDefineValue.FragmentCase.PLAYLIST || mFragmentPageCase == CommonDefineValue.FragmentCase.SMART_PLAYLIST) {
                    String myID = CommonResource.getUserID();
                    String userName = CommonResource.getUserName();
                    QCL_AudioEntry folderItem = mFileList.get(i);
                    String folderOwnerID = folderItem.getOwner();
                    // Deletion is blocked only when the entry has a non-empty owner that differs
                    // from the current user ID (ignoring case), and the user name is not exactly
                    // "admin".
                    if (folderOwnerID != null && !folderOwnerID.equals("") && !folderOwnerID.equalsIgnoreCase(myID) && !(userName != null && userName.equals("admin"))) {
                        isAllowedDeleteOperate = false;
                        // The first name gets a leading space and later ones get ", ". For names a
                        // and b the dialog shows "\n( a, b )".
                        if (unPermissionFileId.equals("")) {
                            unPermissionFileId += " " + folderItem.getFileName();
                        } else {
                            unPermissionFileId += ", " + folderItem.getFileName();
                        }
                    }
                }
            }
        }

        // Order matters. No selection returns silently, and a permission failure on any item stops
        // everything before the confirm dialog appears. Nothing is deleted in either case.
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

        // Deletion happens only from the positive button. Dismissing the dialog leaves the
        // selection and the list untouched.
        QBU_DialogManagerV2.showAlertDialog3(mActivity, deleteTitle, deleteMultiItem, android.R.drawable.ic_dialog_alert, true, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteMultiFile(tmpSelected, mFileList);
            }}, null, null, true, true);
    }

    private void deleteMultiFile(Map<Integer, Boolean> tmpSelected , ArrayList<QCL_AudioEntry> tmpFileList) {
        // The map is only checked for emptiness here. The actual targets come from
        // getCheckedItemList when the user confirms.
        if (tmpSelected==null || tmpSelected.size()<=0 ||tmpFileList==null ||tmpFileList.size()<=0){
            return;
        }

        ArrayList<QCL_AudioEntry> targetFileList = getCheckedItemList();
        int targetCount = targetFileList.size();
        if(targetCount<=0){
            return;
        }

        doDeleteOperation(targetFileList);

        // Finishing the action mode after starting the operation ends multi-select mode. The other
        // multi-file actions below follow the same order.
        if(mActionMode != null){
            mActionMode.finish();
        }
    }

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
     * The owner check runs before the empty check, but with no selection the method still returns
     * before showing any dialog.
     */
    private void removePlaylistSongsMultiFile() {
        ArrayList<QCL_AudioEntry> targetFileList = getCheckedItemList();
        boolean isAllowedRemoveOperate = true;

        // only the playlist owner or admin may remove songs from a specific playlist
        if (mFragmentPageCase == CommonDefineValue.FragmentCase.PLAYLIST_SPECIFIC_DETAIL) {
            String myID = CommonResource.getUserID();
            String userName = CommonResource.getUserName();
            // In PLAYLIST_SPECIFIC_DETAIL, mSpecificDetailFileItem must be set, or getOwner
            // throws.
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

    public static class HeaderDataHolder extends QBU_BaseViewHolder {

        public HeaderDataHolder(View itemView) {
            super(itemView);

        }

        @Override
        public void extraDataBind(Object item) {
            super.extraDataBind(item);
            // The bound item must be a String; any other type throws ClassCastException.
            mTittle.setText((String) item);
        }
    }

    public static class FolderHolder extends QBU_FolderView.FolderHolder {
        public FolderHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void extraDataBind(Object item) {
            super.extraDataBind(item);
            Context context = itemView.getContext();
            // Padding values here are raw pixels, not dp, so their visual size varies with screen
            // density.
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


    public static class BottomSheetDataHolder extends  QBU_BottomSheetViewHolder{

        public BottomSheetDataHolder(View itemView) {
            super(itemView);
        }

        @Override
        public BottomSheetDataHolder createNewHolder(View itemView) {
            return new BottomSheetDataHolder(itemView);
        }

        @Override
        public void extraDataBind(Object item) {
            super.extraDataBind(item);
            MenuItem menuItem = (MenuItem)item;
            // The action icon is hidden on every row. Only the advance search row gets the
            // separator line, with a 5dp value passed to setMargins.
            getActionIconImageView().setVisibility(View.GONE);
            if(menuItem.getItemId() == R.id.action_advance_search){
                getSeparateLineTextView().setVisibility(View.VISIBLE);
                CommonResource.setMargins(getSeparateLineTextView(), ViewGroup.LayoutParams.MATCH_PARENT, CommonResource.convertDpToPx(5, itemView.getContext()),ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            }else{
                getSeparateLineTextView().setVisibility(View.GONE);
            }
        }
    }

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
     * Keeps list order. mIsSelected must not have more keys than mFileList has entries, or get(i)
     * goes out of bounds.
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
     * Advanced text search is offered only when the server API supports it and no keyword is
     * active. The advance search item is likewise hidden while a keyword is set.
     */
    protected void checkVersionForSearchInMenu(Menu menu) {
        if(CommonResource.getMusicStationAPI().canAdvTextSearch()){
            MenuItem menu_advance_text_search  = menu.findItem(R.id.action_advance_text_search);
            if (menu_advance_text_search != null) {
                menu_advance_text_search.setVisible(TextUtils.isEmpty(mAdvancedTextSearchKeyword));
            }
        }
        MenuItem menu_advance_search = menu.findItem(R.id.action_advance_search);
        // When the version check does not return 1, advance search is hidden and the plain search
        // item is shown instead.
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
     * Defaults match the fragment's initial mSortType and mSortDirection.
     */
    protected class SortSetting{
        public QtsMusicStationDefineValue.MusicSortingType type = QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
        public QtsMusicStationDefineValue.SortingDirection direction = QtsMusicStationDefineValue.SortingDirection.ASC;

        public SortSetting() {}
    }


    protected int mFileCount = 0;
    private void showMusicSortingOptionMenu(){
        String[] items;
        int [] values;
        // The name and value arrays picked for a page case must have the same length and order,
        // since the dialog index maps one onto the other. MY_FAVORITE falls through to default and
        // gets its own _2 arrays.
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
        // The int form of a sort type depends on the page case, so the same enum can map to
        // different dialog values on different pages.
        int sortingType = SortValueConverter.cvtMusicSortingTypeToInt(mSortType, mFragmentPageCase);
        int sortingDirection = SortValueConverter.cvtSortDirectionToInt(mSortDirection);

        QBU_DialogManagerV2.showSortingDialog(mActivity, items, sortingType, sortingDirection, new QBU_SortingDialogOnClickListener() {
            @Override
            public void onDirectionButtonClick(String itemName, int itemValue, int direction) {
                // The current values are read at click time, not captured when the dialog opens,
                // so the comparison reflects the latest state.
                int oldType = SortValueConverter.cvtMusicSortingTypeToInt(mSortType, mFragmentPageCase);
                int oldDirection = SortValueConverter.cvtSortDirectionToInt(mSortDirection);

                musicSortingTypeChanged(oldType, oldDirection, itemValue, direction);
            }
        }, !isEnableDragDrop() );
    }

    private void musicSortingTypeChanged(int oldType, int oldDirection, int newType, int newDirection) {
        // An unchanged choice skips both the preference write and the re-sort.
        if (oldType == newType && oldDirection == newDirection) {
            return;
        }

        mSortType = SortValueConverter.cvtSortTypeIntToMusicSortingType(mActivity,newType, mFragmentPageCase);
        mSortDirection = SortValueConverter.cvtSortDirectionIntToEmunValue(newDirection);
        // The choice is stored only when drag-and-drop is off. Keys are per page case, with the
        // case's string form appended to the prefix. commit() writes synchronously.
        if(!isEnableDragDrop()){
            SharedPreferences sharedPreferences = mActivity.getSharedPreferences("qmusic_preferences", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("SortTypePref-fragment-case:" + mFragmentPageCase, newType);
            editor.putInt("SortOrderPref-fragment-case:" + mFragmentPageCase, newDirection);
            editor.commit();
        }

        // The new settings are kept even when no list is loaded; only the re-sort is skipped.
        if (mFileList != null) {
            doSortingFileOperation();
        }
    }

    private void internalSorting() {
        OperationTaskDefineValue.ActionCode code = OperationTaskDefineValue.ActionCode.INTERNAL_SORTING_FILE;
        OperationTaskParam param = new OperationTaskParam.Builder()
                .setSortingType(mSortType)
                .setSortingDirection(mSortDirection)
                .setFileItemList(mFileList)
                .setFileListCounts(mFileCount)
                .build();
        // Sorting runs in a background task over the current list and mFileCount. Results arrive
        // through mOperationTaskCallback.
        mOperationTask = new OperationAsyncTask(mTaskInitInfo, param, mOperationTaskCallback);
        mOperationTask.execute(code);

    }


    /**
     * Toggles selection. If every entry is already selected or is a folder, everything is cleared.
     * Otherwise all non-folder entries are selected. With a folder, a selected file and an
     * unselected file, both files end up selected and the count is 2.
     */
    private void onSelectAllButtonClcik() {

        if (mFileList == null || mFileList.size() <= 0) {
            return;
        }
        int fileEntryCount = mFileList.size();
        // The count is rebuilt from zero, and only non-folder entries add to it.
        mSelectCount = 0;
        QCL_AudioEntry fileEntry = null;
        boolean allFolder = true;

        // check whether every non-folder entry is already selected
        for (int i = 0; i < fileEntryCount; i++) {
            fileEntry = mFileList.get(i);
            // getFileType must not return null for any entry.
            if (!(mIsSelected.get(i) || fileEntry.getFileType().equals("folder"))) {
                allFolder = false;
            }
        }

        // A list made only of folders always takes this branch and ends with nothing selected.
        if (allFolder) {
            mFileListGridView.selectAll(false);
            for (int i = 0; i < fileEntryCount; i++) {
                mIsSelected.put(i, false);
            }
        } else {
            // Folders are not marked in mIsSelected here and keep their previous value, even
            // though the grid view is told to select all.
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

    protected abstract void createDetailFragment(QCL_Server server, QCL_AudioEntry audioEntry);

}
