package com.zendavel.qmusic.commonbase;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.view.ActionMode;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.downloadfoldermanager.FileListManagerUtil;
import com.zendavel.qmusic.transferstatus.TransferStatusUtil;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.activity.fragment.bottomsheet.QBU_BottomSheetDialogFragment;
import com.lanmetro.base.ui.activity.fragment.bottomsheet.QBU_BottomSheetDialogFragment.QBU_BottomSheetItem;
import com.lanmetro.base.ui.activity.fragment.bottomsheet.QBU_BottomSheetViewHolder;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderView;
import com.lanmetro.base.ui.widget.recycleview.viewholder.QBU_BaseViewHolder;
import com.lanmetro.base.ui.widget.recycleview.viewholder.QBU_GraphViewHolder;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_AndroidDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class CommonListGridFragment extends QBU_BaseFragment {

    protected QBU_BottomSheetDialogFragment mBottomSheetDialogFragment;

    /**
     * Header row holder for audio entries: it shows the title and, for albums, the album artist or
     * a fallback label.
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
                    // Only album and artist get a fallback label. Other types with an empty title
                    // stay empty.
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
                            // Runs after updateText so the download status applied to
                            // fileExtraData is not replaced by the info text.
                            TransferStatusUtil.updateTextViewDownloadStatus(isDownloadAvailable, downloadPath, fileExtraData, detailRowItem);
                            break;
                    }
                }
            }
        }

        /**
         * A null text or view leaves the view unchanged. Highlighting applies only when both the
         * highlight and the text are non-empty. If highlighting throws, the view keeps its
         * previous text.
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

        /**
         * Static refresh of the download folder path and its availability, shared by all header
         * holders.
         */
        public static void updateDownloadPath(Context context){
            downloadPath = FileListManagerUtil.getDownloadPath(context);
            isDownloadAvailable = FileListManagerUtil.checkDownloadFolderAvailable(context);
        }

        /**
         * Static highlight shared by every header holder. It takes effect at the next bind.
         */
        public static void setHighlight(String highlight){
            highlightString = highlight;
        }
    }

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
                        // Re-applies the current highlight to whatever text the title already
                        // shows. The title is not rebuilt from the entry here.
                        if (!(TextUtils.isEmpty(highlightString) || TextUtils.isEmpty(mTittle.getText()))) {
                            String originalTitle = mTittle.getText().toString();
                            updateText(mTittle, originalTitle);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Tablets and artist items get an equal layout-space inset around the image's
                // parent view.
                if(QCL_AndroidDevice.isTablet(itemView.getContext()) || detailRowItem.getFileType().equals("artist")){
                    int margin = (int) itemView.getContext().getResources().getDimension(R.dimen.qbu_recycle_view_layout_space);
                    ((View)mItemGraph.getParent()).setPadding(margin, margin, margin, margin);
                }
                if (fileExtraData != null) {
                    // In the grid, only album and music entries show the extra line. Every other
                    // type hides it.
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
     * Search-result holder whose extra-info line is always hidden.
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

    public static class BottomSheetDataHolder extends QBU_BottomSheetViewHolder {
        public BottomSheetDataHolder(View itemView) {
            super(itemView);
        }

        @Override
        public BottomSheetDataHolder createNewHolder(View itemView) {
            return new BottomSheetDataHolder(itemView);
        }

        @Override
        public void extraDataBind(Object obj) {
            super.extraDataBind(obj);
            // Sheet rows never show the action icon. Only the advanced-search row shows the
            // separator line, with a 5dp margin.
            getActionIconImageView().setVisibility(View.GONE);
            // The bound object must be a MenuItem, or this cast throws.
            MenuItem menuItem = (MenuItem)obj;
            if (menuItem.getItemId() == R.id.action_advance_search) {
                getSeparateLineTextView().setVisibility(View.VISIBLE);
                CommonResource.setMargins(getSeparateLineTextView(), -1, CommonResource.convertDpToPx(5, itemView.getContext()), -1, -1);
            } else {
                getSeparateLineTextView().setVisibility(View.GONE);
            }
        }
    }

    public static class FileExtraDataHolder extends QBU_FolderView.FileHolder {
        TextView fileExtraData = null;
        /**
         * These statics are shared by every FileExtraDataHolder and GridFileExtraDataHolder.
         * HeaderFileDataHolder keeps its own separate copies, so each class must be updated on its
         * own.
         */
        protected static boolean isDownloadAvailable = true;
        protected static String downloadPath = "";
        MusicStationAPI musicStationAPI = null;
        private View mImageLayout = null;
        private View mDescriptionLayout = null;
        protected static String highlightString = "";
        /**
         * Read only in the constructor, so setFragmentCase must run before holders are created.
         * Holders that already exist keep their layout when the case changes later.
         */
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
                    // setPadding takes pixels, so this left inset of 30 does not scale with screen
                    // density. The other three sides keep their current padding.
                    mDescriptionLayout.setPadding(30, mDescriptionLayout.getPaddingTop(), mDescriptionLayout.getPaddingRight(), mDescriptionLayout.getPaddingBottom());
                }else{
                    mImageLayout.setVisibility(View.VISIBLE);
                    mDescriptionLayout.setPadding(0, mDescriptionLayout.getPaddingTop(), mDescriptionLayout.getPaddingRight(), mDescriptionLayout.getPaddingBottom());
                }
            }
            musicStationAPI = CommonResource.getMusicStationAPI();
            // Every new holder refreshes the shared download path and availability, and the new
            // values affect all holders bound after it.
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
                    // Folders show the file name without highlighting. All other types use the
                    // entry title.
                    if (detailRowItem.getFileType().equals("folder")){
                        title = detailRowItem.getFileName();
                        mTittle.setText(title);
                    }else {
                        title = detailRowItem.getTitle();
                        // The ".Qsync" title is matched in any letter case and shown as "Qsync"
                        // without highlighting.
                        if(title.equalsIgnoreCase(".Qsync")){
                            title = "Qsync";
                            mTittle.setText(title);
                        }else{
                            // Only album, artist and genre get a fallback label. Other types with
                            // an empty title stay empty.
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
                        case "playlist":
                        case "smartlist":
                            // The playlist description appears only when this version check does
                            // not return 1. Otherwise the line is hidden.
                            if (CommonResource.checkAPPVersionSupport(0, musicStationAPI) == 1){
                                fileExtraData.setVisibility(View.GONE);
                            } else {
                                String publicValue = detailRowItem.getPublicValue();
                                int descriptionId;
                                // Only the exact value "1" selects the shared label. Any other
                                // value selects the personal one.
                                if (publicValue.equals("1")) {
                                    descriptionId = R.string.str_shared_playlist;
                                } else {
                                    descriptionId = R.string.str_personal_playlist;
                                }
                                fileExtraData.setText(descriptionId);
                                fileExtraData.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Music and any unrecognised type share the info-and-download-status line.
                        case "music":
                        default:
                            fileExtraData.setVisibility(View.VISIBLE);
                            String fileTypeInfo = CommonResource.getSlaveInfo(itemView.getContext(), detailRowItem);
                            updateText(fileExtraData, fileTypeInfo);
                            // Runs after updateText so the download status applied to
                            // fileExtraData is not replaced by the info text.
                            TransferStatusUtil.updateTextViewDownloadStatus(isDownloadAvailable, downloadPath, fileExtraData, detailRowItem);
                            break;
                    }
                }
            }
        }

        /**
         * A null text or view leaves the view unchanged. Highlighting applies only when both the
         * highlight and the text are non-empty. If highlighting throws, the view keeps its
         * previous text.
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

        /**
         * Static highlight shared by every FileExtraDataHolder and GridFileExtraDataHolder. It
         * takes effect at the next bind.
         */
        public static void setHighlight(String highlight){
            highlightString = highlight;
        }

        public static void setFragmentCase(CommonDefineValue.FragmentCase fragmentCase){
            fragmentPageCase = fragmentCase;
        }
    }

    /**
     * Multi-select action mode: it inflates the shared menu, hides actions that do not apply, and
     * moves overflow actions into a bottom sheet.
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
            // This order decides which item keeps its place in the action bar and the order of
            // entries in the bottom sheet.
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
                    // Select-all is never hidden by these rules, so it stays usable with nothing
                    // selected.
                    if(id != R.id.action_select_all) {
                        boolean isActionButtonHide = false;
                        // With no server set, none of the hide rules apply, and visibility depends
                        // only on the selection.
                        if (mServer != null){
                            boolean isUserHome = mServer.isUserHome();
                            boolean isRecycle = mServer.isRecycle();
                            // moving between private and public areas is only offered in the user home outside advanced search
                            if(!(isUserHome && (mFragmentPageCase != CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_MORE_SONGS))){
                                if ((id == R.id.action_move_to_private_collection) || (id == R.id.action_move_to_public_area)) {
                                    isActionButtonHide = true;
                                }
                            }
                            // Delete and recovery are offered only when the server reports a
                            // recycle context.
                            if((!isRecycle) && ((id == R.id.action_delete) || (id == R.id.action_recovery))){
                                isActionButtonHide = true;
                            }
                        }
                        if(isActionButtonHide){
                            menuItem.setVisible(false);
                        }else {
                            // Action items are visible only while at least one value in the
                            // selection map is true.
                            boolean isSonSelect = mIsSelected.containsValue(true);
                            menuItem.setVisible(isSonSelect);
                        }
                    }
                    if(id == R.id.action_custom_more)
                        hasCustomMoreItem = true;

                    // The counter includes every item found in the menu, hidden or not. Only the
                    // first found item stays in the action bar. From the second on, each visible
                    // item except custom-more is copied into the bottom-sheet list and hidden.
                    // With select-all, download, delete and custom-more present, select-all stays
                    // in the bar, download and delete (if visible) go to the sheet, and
                    // custom-more stays in the bar.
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

            // The sheet is built only when a custom-more item exists to open it. Without one,
            // every moved item is made visible again so none becomes unreachable.
            if(hasCustomMoreItem){
                // The sheet is rebuilt on every prepare, so custom-more always shows the entries
                // from the latest pass.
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
         * Sheet entries carry their MenuItem as the attached object, so a tap runs the same
         * onActionItemClicked path as an action-bar tap, using the fragment's current action mode.
         */
        private final QBU_BottomSheetDialogFragment.OnItemClickListener mBottomSheetActionModeOnItemClickListener = new QBU_BottomSheetDialogFragment.OnItemClickListener() {
            @Override
            public void onItemClickListener(int index, Drawable item1,View item2, int item3, Object item4) {
                onActionItemClicked(getOuterFragment().mActionMode, (MenuItem) item4);
            }
        };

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
                    // Nothing is shown until a prepare pass has built the sheet and a fragment
                    // manager is attached.
                    if (mBottomSheetDialogFragment != null && getFragmentManager() != null) {
                        mBottomSheetDialogFragment.show(getFragmentManager(), "");
                    }
                default:
                    return false;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            boolean resetData = false;
            // A mode other than the current one is ignored, so a stale mode being destroyed cannot
            // clear the selection or toolbar state of the active one.
            if (mActionMode != mode) {
                return;
            }
            // Clears the selection map and turns off selection mode in the list view.
            initSelectedMap(resetData);
            mFileListGridView.setActionMode(resetData);
            mActionMode = null;
            ((QBU_Toolbar) mActivity).getToolbar().setVisibility(View.VISIBLE);
            mActivity.invalidateOptionsMenu();
        }

        final CommonListGridFragment getOuterFragment() {
            return CommonListGridFragment.this;
        }
    }

    protected QBU_FolderView mFileListGridView = null;
    protected QCL_Server mServer = null;
    protected ActionMode mActionMode = null;
    /**
     * Selection state. Any true value makes the applicable actions visible.
     */
    private Map<Integer, Boolean> mIsSelected = new HashMap<>();
    protected Activity mActivity = null;
    protected CommonDefineValue.FragmentCase mFragmentPageCase = CommonDefineValue.FragmentCase.NONE;
}
