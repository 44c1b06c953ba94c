/*
 * Track list of one artist, opened from the artist page, with a single-item options menu and a
 * multi-select action mode. On create it finds the artist page at key 3 of the host activity's
 * child fragment map. On back press, if this list is null or empty, it asks that page to remove
 * the artist entry the list was opened for.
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

public class ArtistSpecificDetailFragment extends CommonListGridFragment {
    /**
     * Null when the host is another activity or key 3 has no entry, which makes the back-press
     * removal a no-op.
     */
    private SpecificFragmentCallback specificFragmentCallback;

    public ArtistSpecificDetailFragment() {
        init(CommonDefineValue.FragmentCase.HOME_ARTIST_SPECIFIC_DETAIL);
        // mActionModeCallback is non-null here since its initializer runs before this constructor
        // body.
        setFragmentActionModeCallback(mActionModeCallback);
        mPageSize = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();
        if (activity instanceof MainNavigationDrawerActivity) {
            // A non-null entry that is not an ArtistFragment makes this cast throw.
            specificFragmentCallback = (ArtistFragment) ((MainNavigationDrawerActivity) activity).mChildFragmentMap.get(3);
        }
    }

    @Override
    public String getActionBarTitleString() {
        return getActivity().getString(R.string.str_artist);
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
        // Checked after the base back handling; the method returns false in both branches.
        if (specificFragmentCallback != null && (mFileList == null || mFileList.isEmpty()))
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
