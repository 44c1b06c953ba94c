/*
 * Lists the local playlists stored under the download folder and lets the user create, rename,
 * play, queue and delete them. When there is no search, loading puts a pseudo entry of type
 * "button" at the top, and a tap on it opens the create dialog, while a tap on a real entry opens
 * that playlist's detail page. The detail sheet and the multi-select action mode both go through
 * two helpers: showPlaylistSettingDialog to create or rename and showDeletePlaylistDialog to
 * remove. Each helper reloads the list with updateMediaList(false) after the audio file manager
 * reports a change. Playlists are passed to the manager as name or title strings, together with
 * mDownloadFolderPath.
 */
package com.zendavel.qmusic.downloadfoldermanager;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;

import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.PermissionCallback;
import com.zendavel.qmusic.common.StringUtil;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.detailinfo.DetailFragment;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogDef;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.base.ui.widget.dialogFrag.builder.QBU_DialogBuilderBase;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

public class LocalPlaylistFragment extends BaseLocalFileFragment {

    /**
     * Tags the shared base fragment with the local-playlist page case, which is also passed to the
     * DetailFragment built in createDetailFragment.
     */
    public LocalPlaylistFragment() {
        mFragmentPageCase = CommonDefineValue.FragmentCase.LOCAL_PLAYLIST;
    }

    @Override
    protected ArrayList<QCL_AudioEntry> loadDataInBackground(String selectedPath) {
        // During a search only matching playlists are returned, without the create entry, so every
        // search row is a real playlist.
        if (mSearchKeyword != null) {
            return mAudioFileManager.getPlaylistList(mDownloadFolderPath, mSearchKeyword, mSortType, mSortDirection);
        }
        // With no search, a pseudo entry labelled with the create string in both title and name
        // goes at index 0, so the real playlists start at index 1 of the returned list.
        QCL_AudioEntry button = new QCL_AudioEntry();
        String text = mActivity.getString(R.string.create_a_local_playlist);
        button.setTitle(text);
        button.setName(text);
        button.setType("button");
        ArrayList<QCL_AudioEntry> pLists = new ArrayList<>();
        pLists.add(button);
        pLists.addAll(mAudioFileManager.getPlaylistList(mDownloadFolderPath, null, mSortType, mSortDirection));
        return pLists;
    }

    @Override
    protected void onSingleItemClicked(QCL_AudioEntry clickedItem, int position) {
        // Type "button" marks the create row added by loadDataInBackground; getType() must not
        // return null here, or equals throws.
        if (clickedItem.getType().equals("button")) {
            showPlaylistSettingDialog(null);
        } else {
            // Opening a playlist's detail page needs DownloadFolderManagerActivity as host; under
            // any other activity a tap on a real playlist does nothing.
            if (mActivity instanceof DownloadFolderManagerActivity) {
                LocalPlaylistDetailFragment detailFragment = new LocalPlaylistDetailFragment();
                detailFragment.setTargetPlaylist(clickedItem);
                ((DownloadFolderManagerActivity)mActivity).addFragmentToMainContainer(detailFragment, true);
            }
        }
    }

    @Override
    protected boolean changeSongOrderInBackground() {
        // Does no reordering work for playlists and reports false.
        return false;
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
        if (mActivity == null) {
            return;
        }
        // Menu items are adjusted only outside action mode. The create row counts in mFileList, so
        // outside a search edit shows only when at least one real playlist exists: [create] gives
        // size 1 and edit hidden, while [create, "Road"] gives size 2 and edit shown.
        if (mActionMode == null) {
            int size = mFileList == null ? 0 : mFileList.size();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                int id = item.getItemId();
                if (id == R.id.action_edit) {
                    item.setVisible(size > 1);
                } else {
                    super.doPrepareOptionsMenu(menu);
                }
            }
        }
    }

    /**
     * Supplies the resource ids of the sort option values for playlists; getSortingTypeNamesId
     * gives the matching labels and getDefaultSortingType starts them on title order.
     */
    @Override
    protected int getSortingTypeValuesId()
    {
        return R.array.playlist_sorting_type_value_lists;
    }

    @Override
    protected int getSortingTypeNamesId()
    {
        return R.array.playlist_sorting_type_name_lists;
    }

    @Override
    protected QtsMusicStationDefineValue.MusicSortingType getDefaultSortingType()
    {
        return QtsMusicStationDefineValue.MusicSortingType.TITLE;
    }

    @Override
    protected int getActionModeMenuId() {
        return R.menu.filelist_manager_multi_select_menu;
    }

    @Override
    protected DetailFragment createDetailFragment(QCL_AudioEntry mDetailSelectedFileItem)
    {
        // The detail fragment gets a copy of the field mDetailSelectedFileItem, not the parameter
        // with the same name, and onDetailClickEvent as its click handler.
        DetailFragment detailFragment = new DetailFragment(null, mFragmentPageCase, new QCL_AudioEntry(this.mDetailSelectedFileItem), onDetailClickEvent);
        // play now, add to now playing, playlist settings, delete
        detailFragment.addButton(0);
        // These ids come back as each button view's tag in onDetailClickEvent, so they must match
        // its switch cases.
        detailFragment.addButton(1);
        detailFragment.addButton(2);
        detailFragment.addButton(8);

        return detailFragment;
    }

    protected View.OnClickListener onDetailClickEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag must be an Integer button id; a null tag makes this unboxing throw.
            int btnId = (Integer) v.getTag();
            // Held as final so the permission callbacks below still use the name of the playlist
            // that was selected when the button was pressed.
            final String playlistTitle  = mDetailSelectedFileItem.getName();

            switch (btnId) {
                case 0: // play now
                    // Play and queue both wait for the storage permission result and load the
                    // playlist's songs only when it is granted; when it is denied nothing happens.
                    CommonResource.checkStoragePermission(mActivity, new PermissionCallback() {
                        @Override
                        public void checkPermissionStatus(boolean on) {
                            if(on) {
                                ArrayList<QCL_AudioEntry> fileList = mAudioFileManager.getSongListFromPlaylistByDefault(mDownloadFolderPath, playlistTitle);
                                doPlayAudioList(fileList);
                            }
                        }
                    });
                    break;

                case 1: // add to now playing
                    CommonResource.checkStoragePermission(mActivity, new PermissionCallback() {
                        @Override
                        public void checkPermissionStatus(boolean on) {
                            if(on) {
                                ArrayList<QCL_AudioEntry> fileList = mAudioFileManager.getSongListFromPlaylistByDefault(mDownloadFolderPath, playlistTitle);
                                doAddToNowPlaying(fileList);
                            }
                        }
                    });
                    break;

                case 14: // add to playlist
                    // This path skips the permission check and hands the playlist's songs to the
                    // playlist chooser.
                    ArrayList<QCL_AudioEntry> addList = mAudioFileManager.getSongListFromPlaylistByDefault(mDownloadFolderPath, playlistTitle);
                    openChoicePlaylistFragment(addList);
                    break;

                case 2: // playlist settings
                    showPlaylistSettingDialog(playlistTitle);
                    break;

                case 8: // delete
                    // A single playlist is wrapped in a one-element list so single and
                    // multi-select deletes share showDeletePlaylistDialog.
                    ArrayList<String> removeList = new ArrayList<>();
                    removeList.add(playlistTitle);
                    showDeletePlaylistDialog(removeList);
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void loadMultiSelectedList(ArrayList<QCL_AudioEntry> addList, ArrayList<QCL_AudioEntry> selectedList) {
        // After the base behaviour, the selected playlist entries are moved into addList and
        // selectedList is refilled with their songs, playlist by playlist in selection order.
        // Selecting "A" with 2 songs and "B" with 3 songs leaves addList = [A, B] and selectedList
        // = 5 songs, A's first; a song found in both playlists appears twice.
        super.loadMultiSelectedList(addList, selectedList);
        addList.clear();
        addList.addAll(selectedList);
        selectedList.clear();

        for(int position = 0; position < addList.size(); position++)
        {
            QCL_AudioEntry entry = addList.get(position);
            ArrayList<QCL_AudioEntry> songList = mAudioFileManager.getSongListFromPlaylistByDefault(mDownloadFolderPath, entry.getTitle());
            selectedList.addAll(songList);
        }
    }

    @Override
    protected boolean onActionModeItemClicked(ActionMode mode, MenuItem item) {
        int menuId = item.getItemId();
        if (menuId == R.id.action_delete) {
            ArrayList<String> removeList = new ArrayList<>();
            // Collects the title of every selected row; bounding the loop by both lists stops a
            // selection array longer than the current file list from indexing past its end.
            for (int position = 0; position < mIsSelected.size() && position < mFileList.size(); position++) {
                if (mIsSelected.get(position)) {
                    removeList.add(mFileList.get(position).getTitle());
                }
            }
            showDeletePlaylistDialog(removeList);
            return true;
        } else {
            return super.onActionModeItemClicked(mode, item);
        }
    }
    /**
     * Does nothing for a null or empty list. One playlist gives a message that names it, after
     * StringUtil.cvtEmptyString; several give a message with only the count. Deletion runs only
     * from the confirm button, and then the list is reloaded and action mode is finished.
     */
    protected void showDeletePlaylistDialog(final ArrayList<String> removeList)
    {

        if (removeList != null && !removeList.isEmpty()) {
            final String title = mActivity.getString(R.string.delete);
            final String message;

            if (removeList.size() == 1) {
                message = mActivity.getString(R.string.really_delete, StringUtil.cvtEmptyString(mActivity, removeList.get(0)));
            } else {
                message = mActivity.getString(R.string.really_delete_multiselect, removeList.size());
            }

            QBU_DialogManagerV2.showAlertDialog3(mActivity, title, message, android.R.drawable.ic_dialog_alert, true,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mAudioFileManager.deletePlaylist(mDownloadFolderPath, removeList);
                            updateMediaList(false);
                            finishActionMode();
                        }
                    }, null, null, true, true);
        }
    }
    /**
     * Serves both create, when oriPlaylistName is null, and rename, when it holds the current
     * name; that null check picks the title, the prefilled text and the manager call made on OK.
     */
    protected void showPlaylistSettingDialog(final String oriPlaylistName)
    {
        String title = mActivity.getString(R.string.create_a_local_playlist);
        final EditText playlistNameEt = new EditText(mActivity);

        playlistNameEt.setHint(R.string.title);
        playlistNameEt.setHintTextColor(getResources().getColor(R.color.color_text_secondary_effect));
        playlistNameEt.setInputType(InputType.TYPE_CLASS_TEXT);
        playlistNameEt.setImeOptions(EditorInfo.IME_ACTION_DONE);
        playlistNameEt.setTextColor(getResources().getColor(R.color.general_text_color));
        CommonResource.setCursorColor(playlistNameEt,mActivity.getResources().getColor(R.color.general_text_color));
        playlistNameEt.getBackground().setColorFilter(getResources().getColor(R.color.general_text_color), PorterDuff.Mode.SRC_ATOP);

        if (oriPlaylistName != null)
        {
            title = mActivity.getString(R.string.playlist_settings);
            playlistNameEt.setText(oriPlaylistName);
            // Places the cursor after the prefilled name so typing appends to it.
            playlistNameEt.setSelection(oriPlaylistName.length());
        }

        try {
            // The dialog cannot be cancelled by outside touch or back, and its OK listener is null
            // at build time; the working listener is attached once the dialog is shown.
            QBU_DialogMgr.getInstance().createDialog(mActivity, QBU_DialogDef.MessageDialog)
                    .setTitle(title)
                    .setCustomView(playlistNameEt)
                    .setCancelable(false)
                    .setPositiveBtnStringResId(R.string.ok)
                    .setPositiveBtnClickListener(null)
                    .setNegativeBtnStringResId(R.string.cancel)
                    .setShowPositiveBtn(true)
                    .setShowNegativeBtn(true)
                    .showAndGetDialog(new QBU_DialogBuilderBase.OnDialogInstCallback() {
                        @Override
                        public void onShowDialog(final Dialog dialog) {
                            // Setting the listener directly on the positive button replaces
                            // AlertDialog's auto-dismiss, so the dialog stays open on an empty or
                            // rejected name and closes only through the dismiss calls below.
                            final Button positiveButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                            positiveButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String ret = playlistNameEt.getText().toString();
                                    // Empty text shows a toast and keeps the dialog; text equal to
                                    // the original closes it without calling the manager. Renaming
                                    // "Road" to "Road" just dismisses, while "Road" to "Gym" calls
                                    // renamePlaylistItem(path, "Road", "Gym"). A false result from
                                    // create or rename is shown as the playlist already existing
                                    // and keeps the dialog open.
                                    if (ret.isEmpty()) {
                                        CommonResource.toastMessage(mActivity, mActivity.getString(R.string.str_playlist_is_empty), Toast.LENGTH_SHORT);
                                    } else if (ret.equals(oriPlaylistName)) {
                                        dialog.dismiss();
                                    } else {
                                        boolean result = oriPlaylistName == null ? mAudioFileManager.createPlaylistItems(mDownloadFolderPath, ret, -1)
                                                : mAudioFileManager.renamePlaylistItem(mDownloadFolderPath, oriPlaylistName, ret);

                                        if (result) {
                                            updateMediaList(false);
                                            dialog.dismiss();
                                        } else {
                                            CommonResource.toastMessage(mActivity, mActivity.getString(R.string.local_playlist_exist), Toast.LENGTH_SHORT);
                                        }
                                    }
                                }
                            });
                            // The soft keyboard is requested 200 ms later, after the dialog has
                            // been shown, and not at once.
                            playlistNameEt.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    inputMethodManager.showSoftInput(playlistNameEt, 0);
                                }
                            }, 200);

                            // The keyboard's Done action clicks OK, so it goes through the same
                            // validation; other actions return false and keep the default
                            // handling.
                            playlistNameEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                @Override
                                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                                        if (positiveButton != null) {
                                            positiveButton.performClick();
                                        }
                                        return true;
                                    }
                                    return false;
                                }
                            });
                        }
                    });


        } catch (Exception ex) {
            // Any exception from building or showing the dialog is only logged, so the user sees
            // neither a dialog nor an error.
            DebugLog.log(ex);
        }
    }
}
