/*
 * Lets the user pick a playlist to add a previously supplied selection of songs to, or branch off
 * to create a new playlist. init loads the saved sort order, builds the list view, then fetches
 * playlists on a worker thread. Results and outcomes come back to the UI as Handler messages, and
 * handling any of them closes the progress dialog. Once loaded, mPlaylist holds a synthetic
 * "create a playlist" button entry at index 0, so click positions and displayed counts are offset
 * by one. A static flag lets other code ask this screen to close itself the next time it resumes.
 */
package com.zendavel.qmusic.playlist;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.AudioPlayerActivity;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.common.SortValueConverter;
import com.zendavel.qmusic.common.StringUtil;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.downloadfoldermanager.BaseLocalFileFragment;
import com.lanmetro.base.ui.activity.base.QBU_Base;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderView;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderViewListener;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_AudioListInfo;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

public class SavePlaylistFragment extends QBU_BaseFragment {
    private TextView mNumberofFiles = null;
    private QBU_FolderView mFileListGridView = null;
    protected LinearLayout mListViewLayout = null;
    protected RelativeLayout mNoPermissionLayout = null;
    private Activity mActivity = null;
    private QCL_Server mServer = null;
    private ArrayList<QCL_AudioEntry> mArrayFileData = null;   // the selection file list
    /**
     * After getPlayList runs, index 0 holds the create-playlist button entry and the server
     * playlists follow in fetch order.
     */
    private ArrayList<QCL_AudioEntry> mPlaylist = new ArrayList<>();
    private ImageLoader mImageLoader;
    /**
     * The count passed to setFileList, which includes the button entry; the displayed total
     * subtracts one from it.
     */
    private int mFileCount = 0;
    private MusicStationAPI mMusicStationAPI = null;
    private Thread mGetPlaylistThread = null;
    /**
     * Defaults only: initSortSetting overwrites both sort fields from saved preferences before the
     * first fetch uses them.
     */
    private QtsMusicStationDefineValue.MusicSortingType mSortType = QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
    private QtsMusicStationDefineValue.SortingDirection mSortDirection = QtsMusicStationDefineValue.SortingDirection.ASC;
    /**
     * Static, so it outlives this instance. setFinishAfterNewPlaylistSuccess sets it, and the next
     * onResume that has an activity clears it.
     */
    private static boolean mFinishAfterNewPlaylistSuccess = false;

    /**
     * Message codes for handler. Every case, including unknown codes, closes the current progress
     * dialog first.
     */
    private final static int UPDATE_PLAYLIST = 1;
    private final static int UPDATE_FINISH_ACTIVITY = 2;
    private final static int UPDATE_ERRORMESSAGE_OUTOF_MAX_NUMBER = 3;
    private final static int UPDATE_ERRORMESSAGE_FAILED = 4;
    /**
     * Both worker threads report back only through this handler, so all dialog, toast and list
     * updates happen in its callback.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Messages touch views, toasts and the activity, so they are acted on only when
            // handled on the main looper. On any other thread the message is consumed with no
            // effect.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                switch (msg.what) {
                    case UPDATE_PLAYLIST: {
                        QBU_DialogMgr.getInstance().closeDialog();
                        setFileList(mPlaylist, mPlaylist.size(), false);
                        break;
                    }
                    // Reached after a successful add. It is also reached when the worker skipped
                    // the add because there was no API object or no selected songs. Either way it
                    // toasts and leaves by simulating back.
                    case UPDATE_FINISH_ACTIVITY: {
                        QBU_DialogMgr.getInstance().closeDialog();
                        CommonResource.toastMessage(mActivity, mActivity.getString(R.string.add_to_playlist), Toast.LENGTH_SHORT);
                        mActivity.onBackPressed();
                        break;
                    }
                    case UPDATE_ERRORMESSAGE_OUTOF_MAX_NUMBER: {
                        QBU_DialogMgr.getInstance().closeDialog();
                        CommonResource.toastMessage(mActivity, mActivity.getString(R.string.the_maximum_number_of_songs_in_a_playlist), Toast.LENGTH_SHORT);
                        break;
                    }
                    case UPDATE_ERRORMESSAGE_FAILED: {
                        QBU_DialogMgr.getInstance().closeDialog();
                        CommonResource.toastMessage(mActivity, mActivity.getString(R.string.str_failed), Toast.LENGTH_SHORT);
                        break;
                    }
                    default: {
                        QBU_DialogMgr.getInstance().closeDialog();
                        break;
                    }
                }
            }
            return true;
        }
    });

    @Override
    protected boolean init(ViewGroup view) {
        mActivity = getActivity();
        if (null != mActivity) {
            mImageLoader = CommonResource.getImageLoaderInstance(mActivity);
        }
        // The "server" parcelable is only stored here and handed on to NewPlaylistFragment when a
        // new playlist is created.
        mServer = getArguments().getParcelable("server");
        mMusicStationAPI = CommonResource.getMusicStationAPI();
        // Must run before the worker starts, because getPlayList sends mSortType and
        // mSortDirection with each request.
        initSortSetting();
        // The views must exist before UPDATE_PLAYLIST is handled, since that fills
        // mFileListGridView and the count text.
        initUI(view);
        // The network fetch runs off the main thread. UPDATE_PLAYLIST is sent once getPlayList
        // returns, whether or not it added server playlists, and handling it closes the dialog
        // shown below.
        mGetPlaylistThread = new Thread(new Runnable() {
            @Override
            public void run() {
                getPlayList();
                handler.sendEmptyMessage(UPDATE_PLAYLIST);
            }
        });
        QBU_DialogManagerV2.showColorfulProgressDialog(mActivity, null);
        mGetPlaylistThread.start();
        return true;
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Turns the player's action bar overlay off while this screen is showing.
        if(mActivity instanceof AudioPlayerActivity){
            ((AudioPlayerActivity)mActivity).enableActionBarOverlay2(false);
        }

        // Lets a finished new-playlist flow close this screen too once the user returns to it. The
        // flag is cleared only when an activity exists, so a resume without one leaves it set.
        if(mFinishAfterNewPlaylistSuccess){
            if(null!=mActivity) {
                mFinishAfterNewPlaylistSuccess = false;
                mActivity.onBackPressed();
            }
        }
    }

    @Override
    protected void deinit() {
        // Asks the fetch thread to stop if it is still running.
        if ((mGetPlaylistThread != null) && mGetPlaylistThread.isAlive()) {
            mGetPlaylistThread.interrupt();
        }
        handler.removeCallbacksAndMessages(null);
        // the dropped messages were what closes the progress dialog of init
        QBU_DialogMgr.getInstance().closeDialog();
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.str_select_a_playlist);
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_save_playlist;
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
        // Hides every item, so no toolbar actions appear on this screen even though
        // hasFragmentOptionsMenu returns true.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    @Override
    public QBU_Base.ToolbarDefaultLayout getToolbarFragmentCustomLayout() {
        return new QBU_Base.ToolbarDefaultLayout(true, R.drawable.ic_bg_main, R.drawable.ic_icon_nav_menu_dark);
    }

    @Override
    public boolean processBackPressed() {
        // Returning false leaves back handling to the activity.
        return false;
    }

    /**
     * Stores the songs to be added. Null becomes an empty list, which the click handler treats as
     * nothing to add.
     */
    public void setInfo(ArrayList<QCL_AudioEntry> arrayFileData) {
        if (null != arrayFileData) {
            mArrayFileData = arrayFileData;
        } else {
            mArrayFileData = new ArrayList<>();
        }
    }

    private void getPlayList() {
        // get playlist data
        QCL_AudioListInfo PlayListInfo = new QCL_AudioListInfo();
        // Clearing first and then adding the button keeps it at index 0, which onItemClick relies
        // on.
        mPlaylist.clear();
        // add create a playlist button
        QCL_AudioEntry CreatePlayLisItem = new QCL_AudioEntry();
        String CreatePlayLisItemTitle = mActivity.getString(R.string.create_a_playlist);
        CreatePlayLisItem.setTitle(CreatePlayLisItemTitle);
        CreatePlayLisItem.setName(CreatePlayLisItemTitle);
        // The "button" type is how updatePlaylistListLayout tells this entry apart from real
        // playlists.
        CreatePlayLisItem.setType("button");
        mPlaylist.add(CreatePlayLisItem);
        if (null != mMusicStationAPI) {
            // When the version check returns 1, a single request with kind 10 is made and filtered
            // by getOwnerPlaylist. Otherwise kind 8 is fetched and appended unfiltered, and kind 9
            // is added the same way only when public playlist management is allowed.
            if (CommonResource.checkAPPVersionSupport(0, mMusicStationAPI) == 1) {
                mMusicStationAPI.getPlaylist(PlayListInfo, 10, 0, 0, mSortType, mSortDirection);
                ArrayList<QCL_AudioEntry> fullPlaylist = PlayListInfo.getAudioEntryList();
                ArrayList<QCL_AudioEntry> myFavoriate = getOwnerPlaylist(fullPlaylist);
                // A null list from the server already yields an empty owner list, so nothing is
                // appended in that case.
                if ((fullPlaylist != null) && (myFavoriate.size() > 0)) {
                    mPlaylist.addAll(mPlaylist.size(), myFavoriate);
                }
            } else {
                mMusicStationAPI.getPlaylist(PlayListInfo, 8, 0, 0, mSortType, mSortDirection);
                ArrayList<QCL_AudioEntry> playlistInfo = PlayListInfo.getAudioEntryList();
                if ((playlistInfo != null) && (playlistInfo.size() > 0)) {
                    mPlaylist.addAll(mPlaylist.size(), playlistInfo);
                }

                PlayListInfo.clear();

                if (mMusicStationAPI.canPublicPlaylistManager()) {
                    mMusicStationAPI.getPlaylist(PlayListInfo, 9, 0, 0, mSortType, mSortDirection);
                    playlistInfo = PlayListInfo.getAudioEntryList();
                    if ((playlistInfo != null) && (playlistInfo.size() > 0)) {
                        mPlaylist.addAll(mPlaylist.size(), playlistInfo);
                    }
                }
            }
        }
    }

    /**
     * Admins get every entry. Other users get entries whose owner is non-empty and matches the
     * login name ignoring case, or whose getEditbyo() is "0". Example: login "user1", owners
     * "USER1", "", "user2" with flags "1", "0", "1" keeps only the first, because the empty owner
     * is skipped before the flag is read. Any exception is logged, and the entries collected so
     * far are returned.
     */
    private ArrayList<QCL_AudioEntry> getOwnerPlaylist(ArrayList<QCL_AudioEntry> myList) {
        ArrayList<QCL_AudioEntry> ownerList = new ArrayList<>();
        if ((null != myList) && (myList.size() > 0)) {
            try {
                String loginName = CommonResource.getUserID();
                boolean isAdmin = CommonResource.getIsAdmin();
                if (isAdmin) {
                    ownerList.addAll(myList);
                } else {
                    for (QCL_AudioEntry fileInfo : myList) {
                        String owner = fileInfo.getOwner();
                        if ((owner != null) && !owner.equals("")) {
                            if (owner.equalsIgnoreCase(loginName) || fileInfo.getEditbyo().equals("0")) {
                                ownerList.add(fileInfo);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
        return ownerList;
    }

    private void initUI(View rootView) {
        mNumberofFiles = (TextView) rootView.findViewById(R.id.tv_file_number);
        mListViewLayout = (LinearLayout) rootView.findViewById(R.id.layout_media_list);
        mNoPermissionLayout = (RelativeLayout) rootView.findViewById(R.id.layout_no_permission);
        mFileListGridView = (QBU_FolderView) rootView.findViewById(R.id.folderview_media_list);
        initListView();
    }

    private void initListView() {
        try {
            // Rows are built from common_list_file_item with its extra-data holder. Long clicks
            // are off, so only single taps reach singleEvent.
            mFileListGridView.setDisPlayMode(1);
            mFileListGridView.setLongClickable(false);
            mFileListGridView.registerCustomViewType(1, 1, R.layout.common_list_file_item, BaseLocalFileFragment.FileExtraDataHolder.class);
            mFileListGridView.setOnItemClickListener(singleEvent);

            mFileListGridView.setOnImageLoadingListener(new QBU_FolderViewListener.OnImageLoadingListener() {
                @Override
                public void onImageLoadingRequest(int itemPosition, ImageView thumbView, Object itemData) {
                    QCL_AudioEntry audioEntry = (QCL_AudioEntry) itemData;
                    // The folder view asks for each row's thumbnail on demand, and the row's audio
                    // entry itself is passed to the image loader as the source.
                    CommonResource.imageLoaderDisplayImage(mActivity, mImageLoader, audioEntry, thumbView, false, 4);
                }
            });
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    private QBU_FolderViewListener.OnItemClickListener singleEvent = new QBU_FolderViewListener.OnItemClickListener() {
        @Override
        public int onItemClick(int position, Object itemData) {
            // Positions outside mPlaylist are ignored. Position 0 is always the create button, so
            // real playlists start at position 1.
            if (((position >= 0) && (mPlaylist != null) && (mPlaylist.size() >= 1)) && (position < mPlaylist.size())) {
                if (0 == position) {
                    createNewPlaylist();
                } else{
                    final QCL_AudioEntry clickData = mPlaylist.get(position);
                    if(clickData == null)
                        return 0;
                    QBU_DialogManagerV2.showColorfulProgressDialog(mActivity, null);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // nType starts at 8 and becomes 9 when the playlist's public value is
                            // "1". It is then forced to 10 whenever the version check returns 1,
                            // overriding the public choice.
                            String strTitle = clickData.getFileName();
                            int nType = 8;
                            String publicValue = clickData.getPublicValue();
                            if (publicValue.equals("1")) {
                                nType = 9;
                            }
                            String strLinkID = clickData.getLinkID();
                            if ((null != mMusicStationAPI) && (1 == CommonResource.checkAPPVersionSupport(0, mMusicStationAPI))) {
                                nType = 10;
                            }
                            if ((null != mMusicStationAPI) && (mArrayFileData.size() > 0)) {
                                // The 600-song limits apply only to kinds 8 and 9. The selection
                                // and the target's current contents are each compared with 600 on
                                // their own; for example, a 700-song selection stops here before
                                // any request is made.
                                if (nType != 10) {
                                    if (mArrayFileData.size() > 600) {
                                        handler.sendEmptyMessage(UPDATE_ERRORMESSAGE_OUTOF_MAX_NUMBER);
                                        return;
                                    }
                                    QCL_AudioListInfo PlayListInfo = new QCL_AudioListInfo();
                                    // Fetches the chosen playlist's current songs. Any non-zero
                                    // flag is reported as a failure, and nothing is added.
                                    int nFlag = mMusicStationAPI.getSpecificPlaylist(PlayListInfo, strLinkID, nType, 0, 0, true, mSortType, mSortDirection);
                                    if (nFlag != 0) {
                                        handler.sendEmptyMessage(UPDATE_ERRORMESSAGE_FAILED);
                                        return;
                                    } else {
                                        if ((PlayListInfo.getAudioEntryList() != null) && (PlayListInfo.getAudioEntryList().size() > 600)) {
                                            handler.sendEmptyMessage(UPDATE_ERRORMESSAGE_OUTOF_MAX_NUMBER);
                                            return;
                                        }
                                    }
                                }
                                // Adds the whole selection to the chosen playlist, identified by
                                // its title, kind and link ID.
                                int ret = mMusicStationAPI.addPlaylist(strTitle, nType, strLinkID, mArrayFileData);
                                // -15 is reported as the maximum-count error. Any other negative
                                // result is reported as a failure.
                                if (ret == -15) {
                                    handler.sendEmptyMessage(UPDATE_ERRORMESSAGE_OUTOF_MAX_NUMBER);
                                    return;
                                } else if (ret < 0) {
                                    handler.sendEmptyMessage(UPDATE_ERRORMESSAGE_FAILED);
                                    return;
                                }
                            }
                            // Also reached when there is no API object or the selection is empty.
                            // In that case nothing was sent to the server.
                            handler.sendEmptyMessage(UPDATE_FINISH_ACTIVITY);
                        }
                    }).start();
                }
            }
            return 0;
        }
    };

    //========================================== internal function ==================================================
    private void setFileList(ArrayList<QCL_AudioEntry> list, int size, boolean isAppend) {
        // When called from the handler, list is mPlaylist itself and isAppend is false, so the
        // assignment keeps the same list object.
        mFileCount = size;
        if (isAppend && (null != mPlaylist)) {
            mPlaylist.addAll(list);
        } else {
            mPlaylist = list;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Both numbers drop the button entry. With 3 server playlists the list holds 4 entries
            // and the text reads "3/3 items".
            int start = mPlaylist != null ? mPlaylist.size() : 0;
            setNumberOfFilesText(start - 1, mFileCount - 1, false);
            // Without public playlist management, the whole list area is hidden, create button
            // included, and the no-permission layout is shown instead.
            boolean noPermission = (mMusicStationAPI != null) && (!mMusicStationAPI.canPublicPlaylistManager());
            updateNoPermissionLayout(noPermission);
        }
        // The rows are rebuilt even off the main looper, while the count text and the permission
        // layout are only updated on it.
        updatePlaylistListLayout();
    }

    private void updateNoPermissionLayout(boolean enableNoPermission) {
        if (enableNoPermission) {
            if (mListViewLayout != null) {
                mListViewLayout.setVisibility(View.GONE);
            }
            if (mNoPermissionLayout != null) {
                mNoPermissionLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (mListViewLayout != null) {
                mListViewLayout.setVisibility(View.VISIBLE);
            }
            if (mNoPermissionLayout != null) {
                mNoPermissionLayout.setVisibility(View.GONE);
            }
        }
    }

    private void initSortSetting() {
        // The preference keys embed the PLAYLIST fragment case, so this screen reuses the sort
        // saved for playlists. Ascending order and the default type, converted to ints, are the
        // fallbacks when nothing is saved.
        SharedPreferences preferences = mActivity.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
        QtsMusicStationDefineValue.SortingDirection sortOrderValue = QtsMusicStationDefineValue.SortingDirection.ASC;
        QtsMusicStationDefineValue.MusicSortingType sortTypeValue = QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
        int sortOrderInit = SortValueConverter.cvtSortDirectionToInt(sortOrderValue);
        int sortTypeInit = SortValueConverter.cvtMusicSortingTypeToInt(sortTypeValue, CommonDefineValue.FragmentCase.PLAYLIST);
        int sortOrderValueInt = preferences.getInt("SortOrderPref-fragment-case:" + CommonDefineValue.FragmentCase.PLAYLIST, sortOrderInit);
        int sortTypeValueInt = preferences.getInt("SortTypePref-fragment-case:" + CommonDefineValue.FragmentCase.PLAYLIST, sortTypeInit);
        mSortDirection = SortValueConverter.cvtSortDirectionIntToEmunValue(sortOrderValueInt);
        mSortType = SortValueConverter.cvtSortTypeIntToMusicSortingType(mActivity, sortTypeValueInt, CommonDefineValue.FragmentCase.PLAYLIST);
    }

    private void setNumberOfFilesText(int showNumber, int totalNumber, boolean isUpdateThumbnail) {
        // Produces text of the form "shown/total" followed by the localized word for items.
        String str = String.valueOf(showNumber) + "/" + String.valueOf(totalNumber) + " " + mActivity.getResources().getString(R.string.items);
        mNumberofFiles.setText(str);
    }

    private void updatePlaylistListLayout() {
        if (null == mPlaylist) return;
        // Drops all rows and re-adds the whole list, so repeated calls do not duplicate entries.
        mFileListGridView.dropItemList();
        for (int i = 0; i < mPlaylist.size(); i++) {
            QCL_AudioEntry data = mPlaylist.get(i);
            // The button entry is added with its raw name and the second flag false. Real
            // playlists get their names through StringUtil.cvtEmptyString and the flag true.
            if ("button".equals(data.getType())) {
                mFileListGridView.addItem(1, data.getName(), false, false, data);
            } else {
                String name = StringUtil.cvtEmptyString(mActivity, data.getName());
                mFileListGridView.addItem(1, name, true, false, data);
            }
        }
        mFileListGridView.notifyDataSetChanged();
    }

    private void createNewPlaylist() {
        final Bundle args = new Bundle();
        // NewPlaylistFragment gets the same server and a last_page marker of SAVE_PLAYLIST, plus
        // the loaded playlists and the pending selection.
        args.putParcelable("server", mServer);

        args.putSerializable("last_page", CommonDefineValue.FragmentCase.SAVE_PLAYLIST);
        NewPlaylistFragment f = new NewPlaylistFragment();
        f.setInfo(mPlaylist, mArrayFileData);
        f.setArguments(args);
        // The new fragment is shown only when the host activity is a QBU_Toolbar; otherwise the
        // tap has no visible effect.
        if(mActivity instanceof com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar){
            ((QBU_Toolbar) mActivity).addFragmentToMainContainer(f, true);
        }
    }

    /**
     * Static setter for the flag read in onResume, so it affects whichever instance resumes next.
     */
    public static void setFinishAfterNewPlaylistSuccess(boolean finishFlag){
        mFinishAfterNewPlaylistSuccess= finishFlag;
    }
}
