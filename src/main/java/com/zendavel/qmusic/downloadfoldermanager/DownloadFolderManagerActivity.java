/*
 * Hosts the download folder screen: initialisation puts a DownloadFolderFragment into the main
 * container, sets up the action bar with an up button and title, and wires the mini player
 * fragment from the layout to this activity through the visibility callbacks. Menu invalidation,
 * whether from the support or the framework call, is first offered to a visible
 * LocalSearchFragment, and the base class runs only when that fragment reports it did not handle
 * it. Refresh requests are forwarded to the kept DownloadFolderFragment and to whichever fragment
 * is visible in the main container.
 */
package com.zendavel.qmusic.downloadfoldermanager;

import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.audioplayer.MiniPlayerFragment;
import com.zendavel.qmusic.commonbase.BaseActionBarActivity;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.FragmentCallback;
import com.zendavel.qmusic.detailinfo.DetailFragment;
import com.zendavel.qmusic.downloadfoldermanager.search.LocalSearchFragment;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.debugtools.DebugLog;

public class DownloadFolderManagerActivity extends BaseActionBarActivity implements
                                                                     DrawerLayout.DrawerListener,
                                                                     AudioPlayerManager.MiniPlayerViewCallback,
                                                                     FragmentCallback
{
    /**
     * Created in initMainFrameControl and kept so the refresh methods can reach it even when
     * another fragment, such as a detail fragment, has been added on top; it is null before init,
     * which those methods check.
     */
    private DownloadFolderFragment mDownloadFolderFragment = null;

    private MiniPlayerFragment mMiniPlayerFragment = null;
    /**
     * Assigned in initMainFrameControl; the show and hide callbacks below use it without a null
     * check, so they rely on init having run first.
     */
    private RelativeLayout mMiniPlayerLayout = null;

    @Override
    protected int getIdMainContainerView() {
        return R.id.content_container;
    }
    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_file_list_manager;
    }
    @Override
    protected boolean defaultOnRightDrawerLocked() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the base back handling so the up arrow is turned on again for whatever screen
        // remains.
        setActionBarDisplayHomeAsUpEnabled(true);
    }
    @Override
    protected boolean processBackPressed(){
        return false;
    }

    public boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);

        mDownloadFolderFragment = new DownloadFolderFragment();
        replaceFragmentToMainContainer(mDownloadFolderFragment);
        if(mActionBar!=null){
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setTitle(R.string.qbu_download_folder);
        }

        mMiniPlayerLayout = findViewById(R.id.download_folder_mini_player_layout);
        // The mini player fragment comes from the layout rather than being created here, so the
        // cast assumes that container holds a MiniPlayerFragment; this activity is registered as
        // its visibility listener before its status is initialised.
        mMiniPlayerFragment = (MiniPlayerFragment)this.getSupportFragmentManager().findFragmentById(R.id.download_folder_mini_player_container);
        mMiniPlayerFragment.setOnVisibilityListener(this);
        mMiniPlayerFragment.initMiniPlayerStatus();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The toolbar home item behaves like the back key; other items go to the base class, but
        // this method still reports false for them.
        if (itemId == android.R.id.home){
            onBackPressed();
            return true;
        }
        super.onOptionsItemSelected(item);
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes this activity from the player manager's mini player views so it receives no
        // callbacks after destruction.
        if(mPlayerManager!=null){
            mPlayerManager.removeMiniPlayerView(this);
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // Opening or closing the drawer rebuilds the menu through the invalidateOptionsMenu
        // override below, so a visible search fragment gets the first say.
        invalidateOptionsMenu();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        invalidateOptionsMenu();
    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }

    @Override
    public void onFileItemClicked(QCL_AudioEntry target, CommonDefineValue.FragmentCase fromFragment, String targetList) {

    }

    public int getGridViewNumColumns() {
        // Reads numColumns from a style chosen by orientation: portrait uses
        // DownloadFileListGridItemNumColumns, landscape the _Landscape variant; if the style does
        // not set the attribute, getInt falls back to 4, and recycle returns the TypedArray once
        // the value is read.
        int numColumns = 4;
        int[] attribute = new int[] { android.R.attr.numColumns };
        int resource = R.style.DownloadFileListGridItemNumColumns;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            resource = R.style.DownloadFileListGridItemNumColumns;
        } else {
            resource = R.style.DownloadFileListGridItemNumColumns_Landscape;
        }
        TypedArray obtainNumColumns = obtainStyledAttributes(resource, attribute);
        numColumns = obtainNumColumns.getInt(0, 4);
        obtainNumColumns.recycle();
        return numColumns;
    }

    @Override
    public void showMiniPlayerView() {
        mMiniPlayerLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideMiniPlayerView() {
        mMiniPlayerLayout.setVisibility(View.GONE);
    }

    public void refreshVisiableListView(){

    }
    public void refreshVisiableFrament(){
        // Updates the local file view in the download folder fragment, then, if the visible
        // fragment is a BaseLocalFileFragment, reloads its media list with false; any exception is
        // logged and swallowed so a failed refresh does not end the activity.
        try {
            if(mDownloadFolderFragment!=null){
                mDownloadFolderFragment.updateLocalFileFragment();
            }
            Fragment frag = getVisibleFragmentFromMainContainer();
            if(frag instanceof BaseLocalFileFragment){
                ((BaseLocalFileFragment)frag).updateMediaList(false);
            }
        } catch (Exception e){
            DebugLog.log(e.toString());
        }
    }

    @Override
    public void onDetailClicked(Fragment targetFragment) {
        // Only DetailFragment instances are added over the current content; any other fragment
        // passed in is ignored.
        if(targetFragment instanceof DetailFragment){
            addFragmentToMainContainer(targetFragment, true);
        }
    }

    @Override
    public void supportInvalidateOptionsMenu() {
        // A visible LocalSearchFragment may take over the support menu invalidation; the base call
        // runs only when it returns false.
        Fragment fragVisible = getVisibleFragmentFromMainContainer();
        boolean handled = false;
        if(fragVisible instanceof LocalSearchFragment){
            handled = ((LocalSearchFragment)fragVisible).doSupportInvalidateOptionsMenu();
        }
        if(!handled){
            super.supportInvalidateOptionsMenu();
        }
    }

    public void invalidateOptionsMenu() {
        // Same routing for the framework call, which the drawer callbacks above use.
        Fragment fragVisible = getVisibleFragmentFromMainContainer();
        boolean handled = false;
        if(fragVisible instanceof LocalSearchFragment){
            handled = ((LocalSearchFragment)fragVisible).doInvalidateOptionsMenu();
        }
        if(!handled) {
            super.invalidateOptionsMenu();
        }
    }

    public void refreshTargetItem(QCL_AudioEntry updatedItem){

    }

    public void refreshLocalPlaylistFragment(){
        if(mDownloadFolderFragment!=null){
            mDownloadFolderFragment.updateLocalPlaylistFragment();
        }
    }
}
