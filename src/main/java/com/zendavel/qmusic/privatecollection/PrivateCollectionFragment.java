/*
 * Shows the private collection as a list or grid on top of CommonListGridFragment, supplying only
 * what differs: the page case, a multi-select menu, the title, the options menu and the buttons a
 * detail page gets. The constructor sets the page case and action-mode callback. Once the base
 * layout exists, init hides the path bar.
 */
package com.zendavel.qmusic.privatecollection;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ActionMode;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.CommonListGridFragment;
import com.zendavel.qmusic.detailinfo.DetailFragment;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;

public class PrivateCollectionFragment extends CommonListGridFragment {
    /**
     * Whenever multi-select begins, inflates the private-collection menu instead of the default
     * one; returning true lets the action mode start.
     */
    private ActionMode.Callback mActionModeCallback = new ActionModeCallback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.private_collection_multi_select_menu, menu);
            return true;
        }
    };

    public PrivateCollectionFragment() {
        init(CommonDefineValue.FragmentCase.PRIVATE_COLLECTION);
        setFragmentActionModeCallback(mActionModeCallback);

        // Page size is forced to zero here, while RecentlyAddedFragment leaves the base value in
        // place.
        mPageSize = 0;
    }

    @Override
    protected boolean init(ViewGroup container) {
        super.init(container);
        View  pathView = mRootView.findViewById(R.id.view_Path);
        // The path view is looked up only after super.init, and true is returned whatever the base
        // returned.
        pathView.setVisibility(View.GONE);
        return  true;
    }

    @Override
    public String getActionBarTitleString() {
        return getActivity().getString(R.string.private_collection);
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater){
        inflater.inflate(R.menu.default_menu, menu);

        checkVersionForSearchInMenu(menu);
    }

    @Override
    protected void createDetailFragment(QCL_Server server, QCL_AudioEntry audioEntry) {
        // Builds the detail page directly instead of calling createDefaultFileInfoFragment, so it
        // carries this fixed button set, then hands it to the host through mFragmentCallback.
        DetailFragment detailFragment = new DetailFragment(server, mFragmentPageCase, audioEntry, onDetailClickListener);
        // button ids shown on the detail page
        detailFragment.addButton(0);
        detailFragment.addButton(1);
        detailFragment.addButton(3);
        detailFragment.addButton(4);
        detailFragment.addButton(8);
        detailFragment.addButton(10);
        mFragmentCallback.onDetailClicked(detailFragment);
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_audio_list_manager;
    }

    @Override
    protected boolean hasFragmentOptionsMenu(){
        return true;
    }
}
