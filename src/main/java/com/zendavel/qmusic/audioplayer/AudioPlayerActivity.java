/*
 * Screen hosting the now-playing player. initMainFrameControl creates one AudioPlayerFragment,
 * places it in the main container and sets an up-enabled action bar with the now-playing title.
 * Most callbacks either forward to that fragment (list refresh, cast and remote device names,
 * multi-zone manager) or do nothing. Detail fragments are pushed onto the same container. A static
 * flag records whether the screen is between onResume and onPause, and isVisible reads it without
 * needing an instance.
 */
package com.zendavel.qmusic.audioplayer;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.commonbase.BaseActionBarActivity;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.FragmentCallback;
import com.zendavel.qmusic.detailinfo.DetailFragment;
import com.lanmetro.base.ui.activity.base.QBU_Base;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;

public class AudioPlayerActivity extends BaseActionBarActivity implements PlayerCallbackInterface, FragmentCallback {
    private static final String TAG = "AudioPlayerActivity - ";
    private AudioPlayerFragment mAudioPlayerFragment = null;
    /**
     * Static, so it reflects whichever instance most recently resumed or paused.
     */
    private static boolean mActivityVisible = false;
    public static boolean isVisible() {
        return mActivityVisible;
    }
    @Override
    protected boolean initCustomActionBar() {
        // Passes zero drawables here; onDestroy passes a layout with the main background and
        // navigation-menu icon instead.
        this.setToolbarDefaultLayout((new QBU_Base.ToolbarDefaultLayout(true, 0, 0)));
        return super.initCustomActionBar();
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);

        this.mAudioPlayerFragment = new AudioPlayerFragment();
        this.replaceFragmentToMainContainer(this.mAudioPlayerFragment);

        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setTitle(R.string.str_now_playing);
        }

        return true;
    }

    @Override
    public boolean wantStartBarTranslucent() {
        return true;
    }

    @Override
    protected int getIdMainContainerView() {
        return R.id.player_main_container;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if( mMultiZoneManager == null && mAudioPlayerFragment != null )
            mMultiZoneManager = mAudioPlayerFragment.getMultiZoneManager();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Home acts as back. Any other item goes to the base class, but this method returns false
        // for it whatever the base returns.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            super.onOptionsItemSelected(item);
        }

        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mActivityVisible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mActivityVisible = false;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        this.setToolbarDefaultLayout(new QBU_Base.ToolbarDefaultLayout(true, R.drawable.ic_bg_main, R.drawable.ic_icon_nav_menu_dark));
    }

    @Override
    public void refreshVisiableListView() {
        if( mAudioPlayerFragment != null ){
            mAudioPlayerFragment.updateFileListLayout();
        }
    }
    @Override
    public void refreshTargetItem(QCL_AudioEntry target){
    }
    @Override
    public void refreshVisiableFrament() {
    }


    @Override
    public void onDetailClicked(Fragment detailInfoFragment) {
        // Only DetailFragment instances are added; any other fragment is ignored.
        if (detailInfoFragment instanceof DetailFragment) {
            addFragmentToMainContainer(detailInfoFragment, true);
        }

    }

    @Override
    protected boolean defaultOnRightDrawerLocked() {
        return true;
    }

    @Override
    public void onFileItemClicked(QCL_AudioEntry targetEntry, CommonDefineValue.FragmentCase attachFragmentCode, String attachFragmentTag) {
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }

    @Override
    protected void showChromecastDeviceName(boolean needShow) {
        // The fragment is created in initMainFrameControl, so before that, this and
        // showRemoteDeviceName do nothing.
        if( mAudioPlayerFragment != null )
            mAudioPlayerFragment.showChromecastDeviceName(needShow);
    }

    @Override
    protected void showRemoteDeviceName(boolean needShow) {
        if( mAudioPlayerFragment != null )
            mAudioPlayerFragment.showRemoteDeviceName(needShow);
    }

    @Override
    public void hideActionBar(boolean needHide) {
        // no need for player layout
    }

    @Override
    protected int getIdMainContentLayout()
    {
        return R.layout.activity_player;
    }

    @Override
    protected void onDrawerOpened(int gravity, boolean resetLocation) {
    }
}
