/*
 * Track list of one album, opened from the album page, with a single-item options menu and a
 * multi-select action mode. On create it looks up the album page in the host activity's child
 * fragment map at key 4. On back press, if this list is null or empty, it asks that page to drop
 * the album entry this list was opened for.
 */
package com.zendavel.qmusic.home;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentActivity;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.CommonListGridFragment;
import com.zendavel.qmusic.commonbase.SpecificFragmentCallback;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;

public class AlbumSpecificDetailFragment extends CommonListGridFragment{
    /**
     * Stays null when the host is not MainNavigationDrawerActivity or the map has no entry at key
     * 4; processBackPressed then skips the removal.
     */
    SpecificFragmentCallback specificFragmentCallback = null;
    public AlbumSpecificDetailFragment(){
        initData("");
    }
    /**
     * The string becomes the advanced text search keyword; the no-argument constructor passes an
     * empty one.
     */
    public AlbumSpecificDetailFragment(String reformatStr){
        initData(reformatStr);
    }
    private void initData(String reformatStr){
        init(CommonDefineValue.FragmentCase.HOME_ALBUM_SPECIFIC_DETAIL);
        // mActionModeCallback is already set here, because field initializers run before the
        // constructor body.
        setFragmentActionModeCallback(mActionModeCallback);
        mPageSize = 0;
        mAdvancedTextSearchKeyword = reformatStr;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();
        if(activity instanceof MainNavigationDrawerActivity){
            // Any non-null entry at key 4 must be an AlbumFragment, or this cast throws
            // ClassCastException.
            specificFragmentCallback = (AlbumFragment) ((MainNavigationDrawerActivity)activity).mChildFragmentMap.get(4);
        }
    }
    @Override
    public String getActionBarTitleString() {
        return getActivity().getString(R.string.str_album);
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.default_specific_detail_menu, menu);
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_audio_list_specific_detail;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    @Override
    public boolean processBackPressed() {
        super.processBackPressed();
        // Checked after the base back handling; the method returns false whether or not the album
        // was removed.
        if(specificFragmentCallback != null && (mFileList == null || mFileList.isEmpty()))
            specificFragmentCallback.removeItemFromList(mSpecificDetailFileItem);
        return false;
    }

    @Override
    protected void createDetailFragment(QCL_Server server, QCL_AudioEntry entry) {
        createDefaultFileInfoFragment(server, entry);
    }

    private ActionMode.Callback mActionModeCallback = new ActionModeCallback() {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            MenuInflater inflator = actionMode.getMenuInflater();
            inflator.inflate(R.menu.default_multi_select_menu, menu);
            return true;
        }
    };
}
