/*
 * Shared base for the album, artist and genre home pages: when the user acts on category items, it
 * fetches the tracks inside them from the server and then plays, queues, downloads or adds them to
 * a playlist. A single item comes from DetailFragment buttons and is fetched through an
 * OperationAsyncTask callback. A multi-select action runs a background thread that fetches each
 * item in turn and blocks on the task's result. Both paths build the same OperationTaskParam from
 * the subclass's getDetailSortSetting and getListTypeMode, and both end in doAction, which maps
 * button codes and menu IDs onto player manager calls.
 */
package com.zendavel.qmusic.home;

import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ActionMode;

import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.PermissionCallback;
import com.zendavel.qmusic.commonbase.CommonListGridFragment;
import com.zendavel.qmusic.commonbase.OperationAsyncTask;
import com.zendavel.qmusic.commonbase.OperationTaskCallback;
import com.zendavel.qmusic.commonbase.OperationTaskDefineValue;
import com.zendavel.qmusic.commonbase.OperationTaskParam;
import com.zendavel.qmusic.commonbase.OperationTaskResult;
import com.zendavel.qmusic.detailinfo.DetailFragment;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_AudioListInfo;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public abstract class BaseHomeFragment extends CommonListGridFragment {
    public BaseHomeFragment() {
        // The field initializer for mActionModeCallback has already run when this body executes,
        // so a non-null callback is registered.
        setFragmentActionModeCallback(mActionModeCallback);
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        super.init(rootView);
        mRootView.findViewById(R.id.view_Path).setVisibility(View.GONE);
        return true;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.base_home_menu, menu);
        checkVersionForSearchInMenu(menu);
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_audio_list_manager;
    }

    @Override
    protected void createDetailFragment(QCL_Server server, QCL_AudioEntry entry) {
        // Buttons 0, 1, 3 and 4 are the same codes the click listener forwards and doAction
        // handles: play, add to now playing, download and add to playlist.
        DetailFragment detailFragment = new DetailFragment(server,
                mFragmentPageCase, entry, mInfoButtonClickListener);
        detailFragment.addButton(0);
        detailFragment.addButton(1);
        detailFragment.addButton(3);
        detailFragment.addButton(4);
        mFragmentCallback.onDetailClicked(detailFragment);
    }

    protected View.OnClickListener mInfoButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every button given this listener must carry an Integer tag; a null or non-Integer
            // tag throws here.
            int menuID = (int) v.getTag();
            switch (menuID) {
                case 0:
                case 1:
                case 3:
                case 4:
                    // Fetches the tracks under the item whose detail page is open; any other code
                    // is ignored.
                    doGetSpecificDetailOperation(mDetailSelectedFileItem, menuID);
                    break;
            }
        }
    };

    private ActionMode.Callback mActionModeCallback = new ActionModeCallback() {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            MenuInflater inflator = actionMode.getMenuInflater();
            inflator.inflate(R.menu.home_multi_select_menu, menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            final int menuID = menuItem.getItemId();
            switch (menuID) {
                case R.id.action_add_to_now_playing_list:
                case R.id.action_add_to_playlist:
                case R.id.action_playing_now: {
                    final ArrayList<QCL_AudioEntry> selectItems = getCheckedItemList();
                    // With nothing checked, the click is consumed and the action mode stays open.
                    if (selectItems.isEmpty())
                        return true;
                    // The fetch runs on its own thread, so the action mode finishes without
                    // waiting for the tracks.
                    doGetMultiSpecificDetailOperation(selectItems, menuID);
                    if (mActionMode != null)
                        mActionMode.finish();
                    return super.onActionItemClicked(actionMode, menuItem);
                }
                case R.id.action_download: {
                    final ArrayList<QCL_AudioEntry> selectItems = getCheckedItemList();
                    if (selectItems.isEmpty())
                        return true;
                    // The fetch starts only from the permission callback, and only when access is
                    // granted and a player manager exists; selectItems is a final local, so the
                    // callback still has it after the action mode ends.
                    CommonResource.checkStoragePermission(mActivity, new PermissionCallback() {
                        @Override
                        public void checkPermissionStatus(boolean granted) {
                            if (granted && mPlayerManager != null) {
                                doGetMultiSpecificDetailOperation(selectItems, menuID);
                            }
                        }
                    });
                    if (mActionMode != null)
                        mActionMode.finish();
                    return super.onActionItemClicked(actionMode, menuItem);
                }
            }
            // Other menu items fall through to the base action mode handling.
            return super.onActionItemClicked(actionMode, menuItem);
        }
    };

    /**
     * Runs one GET_DETAIL_LIST task per selected item, in order, waiting on each, and concatenates
     * the tracks. For example, two albums of 10 and 5 tracks give 15 entries, with the first
     * album's tracks first. An exception from any task ends the loop and drops what was collected.
     */
    private void doGetMultiSpecificDetailOperation(final ArrayList<QCL_AudioEntry> items, final int actionID) {
        Thread getSpecificFileListThread = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    // Shown before the loop and closed in finally, so it covers the whole batch.
                    QBU_DialogManagerV2.showColorfulProgressDialog(mActivity, null);
                    final ArrayList<QCL_AudioEntry> specificFileItems = new ArrayList<>();
                    for (int i = 0; i < items.size(); i++) {
                        SortSetting sortSetting = getDetailSortSetting();
                        QCL_AudioEntry selectItem = items.get(i);
                        QtsMusicStationDefineValue.AdvancedTextSearchType advancedTextSearchType = QtsMusicStationDefineValue.AdvancedTextSearchType.ALBUM_DETAIL;
                        String linkID = "";
                        if (selectItem != null)
                            linkID = selectItem.getLinkID();
                        String albumID = "";
                        String artistID = "";
                        // Only with a search keyword does the item's file type pick the ID:
                        // "album" fills albumID with ALBUM_DETAIL, and "artist" fills artistID
                        // with ARTIST_DETAIL_SONGS. Any other type, or no keyword, keeps
                        // ALBUM_DETAIL with both IDs empty and relies on linkID alone.
                        if (!TextUtils.isEmpty(mAdvancedTextSearchKeyword) && selectItem != null) {
                            String fileType = selectItem.getFileType().toLowerCase();
                            if (fileType.equals("album")) {
                                albumID = selectItem.getLinkID();
                                advancedTextSearchType = QtsMusicStationDefineValue.AdvancedTextSearchType.ALBUM_DETAIL;
                            } else if (fileType.equals("artist")) {
                                artistID = selectItem.getLinkID();
                                advancedTextSearchType = QtsMusicStationDefineValue.AdvancedTextSearchType.ARTIST_DETAIL_SONGS;
                            }
                        }
                        OperationTaskParam param = new OperationTaskParam.Builder().setListTypeMode(getListTypeMode()).setSortingType(sortSetting.type)
                                .setSortingDirection(sortSetting.direction).setLinkID(linkID).setAlbumID(albumID).setArtistID(artistID)
                                .setAdvancedTextSearchType(advancedTextSearchType).setQueryKeyword(mAdvancedTextSearchKeyword).build();
                        // mOperationTask is replaced on each pass, so it only holds the item
                        // currently being fetched.
                        mOperationTask = new OperationAsyncTask(mTaskInitInfo, param, null);
                        mOperationTask.execute(OperationTaskDefineValue.ActionCode.GET_DETAIL_LIST);
                        // get blocks this worker thread until the task finishes; a null list info
                        // adds nothing for that item.
                        QCL_AudioListInfo fileEntryList = mOperationTask.get().getAudioListInfo();
                        if (fileEntryList != null) {
                            specificFileItems.addAll(CommonResource.getFileListToNowPlaying(fileEntryList.getAudioEntryList(), 0));
                        }
                    }
                    // doAction is posted to the UI thread, and skipped when no tracks were found
                    // or the activity is gone or finishing.
                    if (!specificFileItems.isEmpty() && mActivity != null && !mActivity.isFinishing()) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                doAction(actionID, specificFileItems);
                            }
                        });
                    }

                } catch (InterruptedException | ExecutionException | CancellationException e) {
                    // a failed or cancelled lookup simply ends without an action
                } finally {
                    // Runs on success, after a caught exception, and when no tracks were found.
                    QBU_DialogMgr.getInstance().closeDialog();
                }
            }
        };
        getSpecificFileListThread.start();
    }

    /**
     * Single-item path with the same parameter rules as the batch loop, but asynchronous: the
     * callback shows the progress dialog, closes it on completion or cancellation, and hands the
     * tracks to doAction.
     */
    private void doGetSpecificDetailOperation(QCL_AudioEntry selectItem, final int actionID) {
        SortSetting sortSetting = getDetailSortSetting();
        QtsMusicStationDefineValue.AdvancedTextSearchType advancedTextSearchType = QtsMusicStationDefineValue.AdvancedTextSearchType.ALBUM_DETAIL;
        String linkID = "";
        if (selectItem != null)
            linkID = selectItem.getLinkID();
        String albumID = "";
        String artistID = "";
        if (!TextUtils.isEmpty(mAdvancedTextSearchKeyword) && selectItem != null) {
            String fileType = selectItem.getFileType().toLowerCase();
            if (fileType.equals("album")) {
                albumID = selectItem.getLinkID();
                advancedTextSearchType = QtsMusicStationDefineValue.AdvancedTextSearchType.ALBUM_DETAIL;
            } else if (fileType.equals("artist")) {
                artistID = selectItem.getLinkID();
                advancedTextSearchType = QtsMusicStationDefineValue.AdvancedTextSearchType.ARTIST_DETAIL_SONGS;
            }
        }
        OperationTaskParam param = new OperationTaskParam.Builder().setListTypeMode(getListTypeMode()).setSortingType(sortSetting.type)
                .setSortingDirection(sortSetting.direction).setLinkID(linkID).setAlbumID(albumID).setArtistID(artistID)
                .setAdvancedTextSearchType(advancedTextSearchType).setQueryKeyword(mAdvancedTextSearchKeyword).build();

        mOperationTask = new OperationAsyncTask(mTaskInitInfo, param, new OperationTaskCallback() {
            @Override
            public void onPreparing() {
                QBU_DialogManagerV2.showColorfulProgressDialog(mActivity, null);
            }

            @Override
            public void onCompleted(OperationTaskResult result) {
                QBU_DialogMgr.getInstance().closeDialog();
                QCL_AudioListInfo fileEntryList = result.getAudioListInfo();
                if (fileEntryList != null) {
                    // Unlike the batch path, a non-null but empty track list is still passed to
                    // doAction.
                    ArrayList<QCL_AudioEntry> specificFileList = CommonResource.getFileListToNowPlaying(fileEntryList.getAudioEntryList(), 0);
                    doAction(actionID, specificFileList);
                }
            }

            @Override
            public void onCancelled() {
                QBU_DialogMgr.getInstance().closeDialog();
            }
        });
        // Unlike the batch path, nothing waits on this task here; results come only through the
        // callback.
        mOperationTask.execute(OperationTaskDefineValue.ActionCode.GET_DETAIL_LIST);
    }

    // Detail-page button codes (0, 1, 3, 4) and the multi-select menu IDs lead to the same actions
    protected void doAction(int actionID, ArrayList<QCL_AudioEntry> selectItemList) {
        // Resource IDs and the codes 0, 1, 3 and 4 share one switch, which compiles only because
        // no R.id value here equals these codes. Code 0 and action_playing_now replace playback
        // with the list; code 1 and action_add_to_now_playing_list append it to the now-playing
        // queue. Both then show the mini player, and all player actions are skipped when
        // mPlayerManager is null. Unknown IDs do nothing.
        switch (actionID) {
            case 0:
            case 1:
            case R.id.action_add_to_now_playing_list:
            case R.id.action_playing_now:
                if (mPlayerManager != null) {
                    if (actionID == 0 || actionID == R.id.action_playing_now) {
                        mPlayerManager.playbackFileList(mActivity, selectItemList, 0, null, true);
                    } else {
                        mPlayerManager.addToNowPlayingList(mActivity, selectItemList, null, true);
                    }
                    mPlayerManager.setMiniPlayerVisibility(mActivity, View.VISIBLE);
                }
                break;
            case 3:
            case R.id.action_download:
                doDownload(selectItemList);
                break;
            case 4:
            case R.id.action_add_to_playlist:
                if (mPlayerManager != null)
                    mPlayerManager.addToPlaylist(mActivity, selectItemList, null, true);
                break;
        }
    }

    /**
     * Called once per fetched item; its type and direction become the sorting of the returned
     * track list.
     */
    protected abstract SortSetting getDetailSortSetting();

    /**
     * Passed as the list type mode of every detail request: artist gives 1, album 2 and genre 3.
     */
    protected abstract int getListTypeMode();
}
