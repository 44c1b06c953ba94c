/*
 * Provides the shared settings screen for creating or editing a playlist: a name field, a share
 * switch and a "who can edit" choice. Subclasses supply the layout and the actual save through
 * doSavePlaylistSetting, and call setupPlaylistConfig to copy the screen state into a
 * PlaylistConfig. setInfo must run before init, because initPlaylistSettingUI reads mPlaylistInfo
 * to preset the switch and the edit choice. The share switch gates the edit-permission row, and
 * saving first checks the name through onSaveBtnClicked. After a save, the existing entry is
 * updated in place so callers holding it see the new values.
 */
package com.zendavel.qmusic.playlist;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.zendavel.qdk.qtshttpapi.musicstation.PlaylistConfig;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.util.QCL_ScreenUtil;

public abstract class PlaylistSettingFragment extends QBU_BaseFragment {

    /**
     * Positions in EDIT_PLAYLIST_STRING_ID_LIST; the same number, as a string ("0" or "1"), is
     * what setupPlaylistConfig sends as editBy.
     */
    final protected int EDIT_PLAYLIST_INDEX_ANYONE = 0;
    final protected int EDIT_PLAYLIST_INDEX_ONLY_ADMIN = 1;
    final protected int EDIT_PLAYLIST_STRING_ID_LIST[] = {R.string.anyone_can_edit_the_playlist,
                                                            R.string.only_the_creator_and_admin_can_edit_the_playlist};
    /**
     * Alert codes for showDialog; within this class only DIALOG_PLAYLISTNAME_ISEMPTY is raised,
     * the rest are available to subclasses.
     */
    final protected static int DIALOG_PLAYLISTNAME_INCLUDE_WHITESPACE = 1;
    final protected static int DIALOG_PLAYLISTNAME_ISEMPTY = 2;
    final protected static int DIALOG_PLAYLISTNAME_SAME_AS_OTHER = 3;
    final protected static int DIALOG_PLAYLISTNAME_CONTAIN_INVALID_CHARACTER = 4;
    protected Activity mActivity = null;
    protected MusicStationAPI mMusicStationAPI = null;

    protected RelativeLayout mShareSettingLayout = null;
    protected LinearLayout mPlaylistNameLayout = null;
    protected LinearLayout mEditPlaylistSettingLayout = null;
    protected SwitchCompat mShareSettingSwitch = null;
    protected EditText mPlaylistNameET = null;
    protected TextView mEditPlaylistSettingTitleTV = null;
    protected TextView mEditPlaylistSettingSubtitleTV = null;
    protected ImageView mPlaylistNameUnderlineIV = null;

    /**
     * Current edit-permission choice; it stays 0 (anyone) unless mPlaylistInfo or the choice
     * dialog changes it.
     */
    protected int mSelEditPlaylistIndex = 0;
    /**
     * Entry being edited; when null the screen keeps its defaults and setupPlaylistConfig only
     * fills the config.
     */
    protected QCL_AudioEntry mPlaylistInfo = null;

    protected CompoundButton.OnCheckedChangeListener mOnShareSettingCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The edit-permission row is usable only while sharing is on; setChecked in
            // initPlaylistSettingUI also fires this when the stored state differs from the switch.
            mEditPlaylistSettingLayout.setClickable(isChecked);
            mEditPlaylistSettingTitleTV.setEnabled(isChecked);
            mEditPlaylistSettingSubtitleTV.setEnabled(isChecked);
        }
    };

    protected View.OnClickListener mOnPlaylistSettingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hiding the keyboard and moving focus to the underline view takes focus off the name
            // field, so the focus listener restores its unfocused colors.
            if(mPlaylistNameET!=null) {
                QCL_ScreenUtil.hideSoftInput(mActivity, mPlaylistNameET.getWindowToken());
                mPlaylistNameUnderlineIV.requestFocus();
            }
            switch (v.getId()) {
                case R.id.layout_playlist_share_setting:
                    // A tap anywhere on the share row toggles the switch, which in turn runs the
                    // checked-change listener.
                    mShareSettingSwitch.performClick();
                break;
                case R.id.layout_playlist_edit_setting:
                    showEditPlaylistSettingDialog();
                break;
            }
        }
    };

    protected View.OnFocusChangeListener mOnPlaylistNameFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Focused: label and underline both take the action bar color; unfocused: label uses
            // the general text color and the underline the divider color.
            int textColor = mActivity.getResources().getColor(R.color.general_text_color);
            int underlineColor = mActivity.getResources().getColor(R.color.qbu_divider_list_item_color);
            View childAt = null;

            if(hasFocus){
                textColor = mActivity.getResources().getColor(R.color.qbu_ActionBarColor);
                underlineColor = mActivity.getResources().getColor(R.color.qbu_ActionBarColor);
            }else{
                underlineColor = mActivity.getResources().getColor(R.color.qbu_divider_list_item_color);
            }

            // Label and underline are found by id among the layout's children, since the label is
            // not held in a field.
            for (int i = 0; i < mPlaylistNameLayout.getChildCount(); i++) {
                childAt = mPlaylistNameLayout.getChildAt(i);

                switch (childAt.getId()){
                    case R.id.tv_playlist_name:
                        ((TextView)childAt).setTextColor(textColor);
                    break;
                    case R.id.iv_playlist_name_underline:
                        childAt.setBackgroundColor(underlineColor);
                    break;
                }
            }
        }
    };


    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.new_playlist_menu, menu);
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
        // Hides the item with this id when the inherited menu contains it.
        MenuItem item = menu.findItem(R.id.media_route_menu_item);
        if (item != null) {
            item.setVisible(false);
        }
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {

    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        switch(itemId){
            case R.id.action_save:
                onSaveBtnClicked();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean processBackPressed() {
        // Only hides the keyboard and returns false; no other back handling happens here.
        QCL_ScreenUtil.hideSoftInput(mActivity, mPlaylistNameET.getWindowToken());
        return false;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        // Activity and API must be set before the UI is built, since listeners and dialogs use
        // mActivity.
        mActivity = getActivity();
        mMusicStationAPI = CommonResource.getMusicStationAPI();
        initPlaylistSettingUI(rootView);
        return true;
    }

    public void setInfo(QCL_AudioEntry parentInfo) {
        mPlaylistInfo = parentInfo;
    }

    @Override
    public String getActionBarSubtitleString() {return null;}

    protected void initPlaylistSettingUI(View parentview){
        mPlaylistNameET = (EditText)parentview.findViewById(R.id.et_playlist_name);
        mPlaylistNameLayout = (LinearLayout)parentview.findViewById(R.id.layout_playlist_name);
        mPlaylistNameUnderlineIV = (ImageView) parentview.findViewById(R.id.iv_playlist_name_underline);
        mShareSettingLayout = (RelativeLayout)parentview.findViewById(R.id.layout_playlist_share_setting);
        mEditPlaylistSettingLayout = (LinearLayout)parentview.findViewById(R.id.layout_playlist_edit_setting);
        mShareSettingSwitch = (SwitchCompat)parentview.findViewById(R.id.switchcompat_playlist_share_setting);
        mEditPlaylistSettingTitleTV = (TextView)parentview.findViewById(R.id.tv_playlist_edit_setting_title);
        mEditPlaylistSettingSubtitleTV = (TextView)parentview.findViewById(R.id.tv_playlist_edit_setting_subtitle);

        mPlaylistNameLayout.setOnClickListener(new ParentClickListener(mPlaylistNameET));
        mPlaylistNameET.setOnFocusChangeListener(mOnPlaylistNameFocusChangeListener);

        mShareSettingSwitch.setOnCheckedChangeListener(mOnShareSettingCheckedChangeListener);
        mShareSettingLayout.setOnClickListener(mOnPlaylistSettingClickListener);
        mEditPlaylistSettingLayout.setOnClickListener(mOnPlaylistSettingClickListener);
        mEditPlaylistSettingLayout.setClickable(false);

        // Stored shared value "true" turns the switch on; editbyo "0" maps to anyone, any other
        // value to creator/admin only, e.g. "1" gives index 1 and that subtitle.
        if(mPlaylistInfo != null) {
            String shareStatus = mPlaylistInfo.getShared();
            String editbyValue = mPlaylistInfo.getEditbyo();
            mShareSettingSwitch.setChecked(shareStatus.equals("true"));
            mSelEditPlaylistIndex = (editbyValue.equals("0") ? EDIT_PLAYLIST_INDEX_ANYONE : EDIT_PLAYLIST_INDEX_ONLY_ADMIN);
            mEditPlaylistSettingSubtitleTV.setText(EDIT_PLAYLIST_STRING_ID_LIST[mSelEditPlaylistIndex]);
        }
    }

    protected void onSaveBtnClicked(){
        QCL_ScreenUtil.hideSoftInput(mActivity, mPlaylistNameET.getWindowToken());
        // The progress dialog is shown before the name is checked.
        QBU_DialogManagerV2.showColorfulProgressDialog(mActivity, null);
        String playlistName = "";

        // Only space characters are removed for this check, so "   " counts as empty while a name
        // with other characters is kept as typed.
        if(mPlaylistNameET != null && mPlaylistNameET.getText().toString().replace(" ", "").length() > 0){
            playlistName = String.valueOf(mPlaylistNameET.getText());
        }

        if(playlistName.equals("")){ //check empty name
            showDialog(DIALOG_PLAYLISTNAME_ISEMPTY);
            return;
        }else{
            // Leading and trailing whitespace is trimmed before saving, e.g. " Road trip " becomes
            // "Road trip".
            doSavePlaylistSetting(playlistName.trim());
        }
    }

    /**
     * Receives a trimmed, non-empty name; subclasses perform the create or update.
     */
    protected abstract void doSavePlaylistSetting(String playlistName);

    protected void showDialog(int dialogCode) {
        // Any open dialog is closed first; an unknown code leaves alertString empty, so no alert
        // is shown.
        QBU_DialogMgr.getInstance().closeDialog();
        String alertString = "";
        switch (dialogCode) {
            case DIALOG_PLAYLISTNAME_ISEMPTY:
                alertString = getString(R.string.str_playlist_is_empty);
                break;
            case DIALOG_PLAYLISTNAME_SAME_AS_OTHER:
                alertString = getString(R.string.str_playlist_name_has_existed);
                break;
            case DIALOG_PLAYLISTNAME_CONTAIN_INVALID_CHARACTER:
                alertString = getString(R.string.str_invalid_name);
                break;
            case DIALOG_PLAYLISTNAME_INCLUDE_WHITESPACE:
                alertString = getString(R.string.str_playlist_include_whitespace);
                break;
        }

        if (!alertString.isEmpty())
            QBU_DialogManagerV2.showAlertDialog3(mActivity,
                              null,
                              alertString,
                              0,
                              false,
                              null,
                              null,
                              null,
                              true,
                              false);
    }

    /**
     * Fills the config with the name, editBy as the index string and share as "1" or "0",
     * defaulting to "0" without a switch. Example: switch on and index 1 give editBy "1" and share
     * "1", while the entry gets editbyo "1" and shared "true", the same form initPlaylistSettingUI
     * reads back. The entry's public value is always set to "false".
     */
    protected void setupPlaylistConfig(PlaylistConfig playListConfig, String playlistName){
        playListConfig.setPlaylistName(playlistName);

        String editBy = Integer.toString(mSelEditPlaylistIndex);
        String shared = "0";

        if(mShareSettingSwitch!=null){
            shared = mShareSettingSwitch.isChecked() ? "1" : "0";
        }

        playListConfig.setEditBy(editBy);
        playListConfig.setShare(shared);

        if(mPlaylistInfo != null){
            mPlaylistInfo.setFileName(playlistName);
            mPlaylistInfo.setName(playlistName);
            mPlaylistInfo.setTitle(playlistName);
            mPlaylistInfo.setEditbyo(editBy);
            mPlaylistInfo.setShared(shared.equals("1") ? "true" : "false");
            mPlaylistInfo.setPublicValue("false");
        }
    }

    /**
     * Lets a tap on a container give focus to its EditText and open the keyboard; a null or
     * disabled field ignores the tap.
     */
    protected class ParentClickListener implements View.OnClickListener {
        EditText childEditText = null;

        public ParentClickListener(EditText editText) {
            childEditText = editText;
        }

        @Override
        public void onClick(View v) {
            if (childEditText != null && childEditText.isEnabled()) {
                childEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(childEditText, 0);
            }
        }
    }

    private void showEditPlaylistSettingDialog() {
        String title = mActivity.getString(R.string.who_can_edit);
        // Labels are built in index order, so the dialog's "which" is directly the new
        // mSelEditPlaylistIndex.
        final String[] sourceList = new String[EDIT_PLAYLIST_STRING_ID_LIST.length];
        for (int i = 0; i < sourceList.length; i++) {
            sourceList[i] = mActivity.getString(EDIT_PLAYLIST_STRING_ID_LIST[i]);
        }

        CommonResource.showCustomSingleChoiseDialog(mActivity, title, sourceList, mSelEditPlaylistIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The dialog closes on the first pick, and both the index and the subtitle update
                // together.
                mSelEditPlaylistIndex = which;
                mEditPlaylistSettingSubtitleTV.setText(sourceList[which]);
            }
        });
    }
}
