/*
 * Presents the download folder's music as six tabs in a ViewPager: artist, album, songs, genre,
 * local playlist and unclassified. TypePagerAdapter creates each page on demand and caches it. The
 * page last selected becomes mCrtPageFragment, which receives the options-menu creation,
 * preparation and item handling. initUI first checks the download folder's available size and,
 * when the check fails, shows a no-file view and a toast instead of the pager. A storage
 * permission check in onStart and the result for request 102 refresh the unclassified page or
 * rebuild this fragment's view. The host can trigger page reloads through the public update
 * methods.
 */
package com.zendavel.qmusic.downloadfoldermanager;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.PermissionCallback;
import com.lanmetro.base.ui.activity.base.QBU_Base;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;

import java.util.HashMap;
import java.util.Map;

public class DownloadFolderFragment extends QBU_BaseFragment {
    
    /**
     * Only the length is used. It makes getCount 6, matching the six titles and positions 0 to 5
     * in getItem.
     */
    private final int[] TAB_ID_LIST = {0,1,2,3,4,5};
    
    private boolean mInit;
    private TabLayout mTypeTabLayout = null;
    private ViewPager mTypeViewPager = null;
    private TypePagerAdapter mTypePagerAdapter = null;
    /**
     * Null until a page is selected. If a selected page is not a BaseLocalFileFragment, the
     * previous value is kept.
     */
    private BaseLocalFileFragment mCrtPageFragment = null;

    private ViewPager.OnPageChangeListener mOnPageChangeEvent = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // The page being left ends its action mode before the new page takes over.
            if(mCrtPageFragment != null)
                mCrtPageFragment.finishActionMode();
            // getItem returns the cached instance from pageMap, so this picks up the live page
            // rather than a new one.
            if(mTypePagerAdapter != null && position < mTypePagerAdapter.getCount() && mTypePagerAdapter.getItem(position) instanceof BaseLocalFileFragment){

                mCrtPageFragment =(BaseLocalFileFragment) mTypePagerAdapter.getItem(position);
                // The menu is invalidated so the delegated menu callbacks rebuild it for the new
                // page.
                mCrtPageFragment.updateViewType();
                if(getActivity() != null)
                    getActivity().invalidateOptionsMenu();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    protected boolean init(ViewGroup fragmentContentView){
        // initUI runs once per view (deinit clears the flag when the view goes). Later calls to
        // init on the same view return true without rebuilding.
        if(mInit == false) {
            initUI(fragmentContentView);
            mInit = true;
        }
        return true;
    }

    private void initUI(ViewGroup fragmentContentView){
        //get UI control
        mTypeTabLayout = fragmentContentView.findViewById(R.id.tabs_type);
        mTypeViewPager = fragmentContentView.findViewById(R.id.viewpager_content);
        View noFileView = fragmentContentView.findViewById(R.id.layout_no_file);


        //check download folder size
        int result = FileListManagerUtil.checkDownloadFolderAvailableSize(getContext(), 0);
        if(result == 0 || result == 2){
            // The adapter is created once per fragment instance and reused when the view is built
            // again after deinit.
            if(mTypePagerAdapter == null){
                mTypePagerAdapter = new TypePagerAdapter(getChildFragmentManager());
            }

            // Keeps up to three pages on each side of the current one alive.
            mTypeViewPager.setOffscreenPageLimit(3);
            mTypeViewPager.setHorizontalScrollBarEnabled(false);
            mTypeViewPager.setAdapter(mTypePagerAdapter);
            mTypeViewPager.addOnPageChangeListener(mOnPageChangeEvent);
            mTypeTabLayout.setupWithViewPager(mTypeViewPager);
            // ViewPager does not report the page that is shown first. This posted call sets
            // mCrtPageFragment for it, and the post lets it run after this setup finishes.
            mTypeViewPager.post(new Runnable() {
                @Override
                public void run() {
                    mOnPageChangeEvent.onPageSelected(mTypeViewPager.getCurrentItem());
                }
            });
            // Makes sure the unclassified page exists, or reloads it if it already does.
            mTypePagerAdapter.updateExternalSongFragment();
        }else{
            mTypeTabLayout.setVisibility(View.GONE);
            noFileView.setVisibility(View.VISIBLE);
            // The app's label is passed as the argument of the no_available_storage string.
            int id = getContext().getApplicationInfo().labelRes;
            String title = getContext().getString(id);
            switch (result){
                case 1:
                case 3:
                    CommonResource.toastMessage(getContext(), getContext().getString(R.string.no_available_storage, title), Toast.LENGTH_SHORT);
                    break;
                case 4:
                    CommonResource.toastMessage(getContext(), getContext().getString(R.string.folder_does_not_exist), Toast.LENGTH_SHORT);
                    break;
            }
        }
    }

    @Override
    protected void deinit() {
        // Clearing the flag makes the next init rebuild the UI.
        mInit = false;
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.qbu_download_folder);
    }

    @Nullable
    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_download_folder;
    }

    @Override
    public boolean processBackPressed() {
        return false;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater){
        // This fragment has no menu of its own; creating, preparing and handling the menu all
        // belong to the current page.
        if(mCrtPageFragment != null)
            mCrtPageFragment.doCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu){
        if(mCrtPageFragment != null)
            mCrtPageFragment.doPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item){
        int id = item.getItemId();
        // Refresh reloads the unclassified page. The item then still goes to the current page,
        // whose answer is returned.
        if(id == R.id.action_refresh){
            if(mTypePagerAdapter != null) {
                mTypePagerAdapter.updateExternalSongFragment();
            }
        }

        if(mCrtPageFragment != null) {
            return mCrtPageFragment.doOptionsItemSelected(item);
        } else {
            return false;
        }
    }
    @Override
    public QBU_Base.ToolbarDefaultLayout getToolbarFragmentCustomLayout() {
        return new QBU_Base.ToolbarDefaultLayout(true, R.drawable.ic_bg_main, R.drawable.nav_action_ham, 150);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        ((QBU_Toolbar)getActivity()).setOverlapToolbarBackground(true, 1.0f);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((QBU_Toolbar)getActivity()).setOverlapToolbarBackground(false, 0.0f);
    }

    private class TypePagerAdapter extends FragmentStatePagerAdapter {

        private String[] tabTitleList = new String[0];
        /**
         * Caches one fragment per position. FragmentStatePagerAdapter calls getItem whenever it
         * needs an instance, and this cache hands back the same object each time.
         */
        private Map<Integer, Fragment> pageMap = new HashMap<Integer, Fragment>();

        public TypePagerAdapter(FragmentManager fm) {
            super(fm);
            Context context = getContext();
            tabTitleList = new String[]{
                    context.getString(R.string.str_artist),
                    context.getString(R.string.str_album),
                    context.getString(R.string.str_songs),
                    context.getString(R.string.str_genre),
                    context.getString(R.string.local_playlist),
                    context.getString(R.string.str_unclassified)
            };
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions past the six titles fall back to the default title.
            if(position < tabTitleList.length) {
                return tabTitleList[position];
            }else{
                return super.getPageTitle(position);
            }
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            if(pageMap.containsKey(position)){
                fragment = pageMap.get(position);
                return fragment;
            }

            switch(position){
                case 0:
                    fragment = new LocalArtistFragment();
                    break;
                case 1:
                    fragment = new LocalAlbumFragment();
                    break;
                case 2:
                    fragment=  new LocalSongFragment();
                    break;
                case 3:
                    fragment = new LocalGenreFragment();
                    break;
                case 4:
                    fragment = new LocalPlaylistFragment();
                    break;
                case 5:
                    fragment = new ExternalSongFragment();
                    break;
                default:
                    fragment = new LocalSongFragment();
                    break;
            }
            pageMap.put(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return TAB_ID_LIST.length;
        }

        /**
         * Only pages 0 to 3 that are already cached are reloaded. Pages not yet created are
         * skipped, and the playlist and unclassified pages are left alone.
         */
        public void updateLocalFileFragment(){
            for (Map.Entry<Integer, Fragment> entry : pageMap.entrySet()) {
                int viewPageIndex = entry.getKey();
                switch(viewPageIndex){
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        if(entry.getValue() instanceof BaseLocalFileFragment){
                            ((BaseLocalFileFragment)entry.getValue()).updateMediaList(false);
                        }
                        break;
                }
            }
        }

        public void updateLocalPlaylistFragment(){
            // Null when the playlist tab has never been created, and then nothing happens.
            LocalPlaylistFragment fragment = (LocalPlaylistFragment) pageMap.get(4);
            if(fragment != null) {
                fragment.updateMediaList(false);
            }
        }

        public void updateExternalSongFragment(){
            ExternalSongFragment fragment = (ExternalSongFragment) pageMap.get(5);
            if(fragment == null){
                // When the page does not exist yet, instantiateItem creates and caches it through
                // getItem, and no reload is requested.
                instantiateItem(mTypeViewPager, 5);
            } else{
                fragment.updateMediaList(false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The permission state is read before the check. The unclassified page is refreshed only
        // when storage permission was missing at this point and the check then succeeds with
        // download-folder access.
        boolean hasPermission = CommonResource.hasStoragePermission(getActivity());
        CommonResource.checkStoragePermission(getActivity(), new PermissionCallback() {
            @Override
            public void checkPermissionStatus(boolean status) {
                if(status) {
                    if (CommonResource.hasDownloadFolderPermission(DownloadFolderFragment.this, getActivity())) {
                        if (!hasPermission) {
                            if (mTypePagerAdapter != null) {
                                mTypePagerAdapter.updateExternalSongFragment();
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 102 is handled here; all other results are ignored.
        if(requestCode == 102){
            CommonResource.downloadFolderPermissionActivityResult(getContext(), getActivity(), new DownloadFolderPermissionListener() {
                @Override
                public void afterGetDownloadPermission(String downloadMediaUriFolder) {
                    // A null or empty folder leaves the current view as it is.
                    if(downloadMediaUriFolder == null || downloadMediaUriFolder.isEmpty()){
                        //do nothing
                    }else{
                        if(getFragmentManager() != null) {
                            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                fragmentTransaction.setReorderingAllowed(false);
                            }
                            // Detaching and re-attaching this fragment recreates its view, so
                            // initUI runs again with the folder that was just granted.
                            fragmentTransaction.detach(DownloadFolderFragment.this).attach(DownloadFolderFragment.this).commit();
                        }
                    }
                }
            }, requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes configuration changes to CommonResource so it can adjust the download-folder
        // permission UI.
        CommonResource.downloadFolderPermissionUiOnConfigChange(getContext(), this, newConfig);
    }

    public void updateLocalFileFragment(){
        // Does nothing until initUI has created the adapter, which only happens when the folder
        // size check returns 0 or 2.
        if(mTypePagerAdapter != null){
            mTypePagerAdapter.updateLocalFileFragment();
        }
    }

    public void updateLocalPlaylistFragment(){
        // Reloads the playlist tab only if it has already been created.
        if(mTypePagerAdapter != null){
            mTypePagerAdapter.updateLocalPlaylistFragment();
        }
    }
}
