/*
 * Lists Qsync content through CommonListGridFragment, overriding only the page case, title, menus
 * and layout. Multi-select uses the default menu, and detail pages come from
 * createDefaultFileInfoFragment. Construction fixes the page case and action-mode callback, and
 * init hides the path bar after the base setup.
 */
package com.zendavel.qmusic.qsync;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ActionMode;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.CommonListGridFragment;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;

public class QsyncFragment extends CommonListGridFragment {
    private ActionMode.Callback mActionModeCallback = new ActionModeCallback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            // Uses the same multi-select menu as the recently-added list, not the private
            // collection's own menu.
            inflater.inflate(R.menu.default_multi_select_menu, menu);
            return true;
        }
    };

    public QsyncFragment() {
        init(CommonDefineValue.FragmentCase.QSYNC);
        setFragmentActionModeCallback(mActionModeCallback);

        // As in PrivateCollectionFragment, page size is forced to zero here.
        mPageSize = 0;
    }

    @Override
    protected boolean init(ViewGroup container) {
        super.init(container);
        View  pathView = mRootView.findViewById(R.id.view_Path);
        // The path bar is hidden, and true is returned regardless of the base init result.
        pathView.setVisibility(View.GONE);
        return  true;
    }

    @Override
    public String getActionBarTitleString() {
        return getActivity().getString(R.string.qsync);
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater){
        inflater.inflate(R.menu.default_menu, menu);

        checkVersionForSearchInMenu(menu);
    }

    @Override
    protected void createDetailFragment(QCL_Server server, QCL_AudioEntry audioEntry) {
        // Delegates to the base class's default file-info page rather than building a
        // DetailFragment with its own buttons.
        createDefaultFileInfoFragment(server, audioEntry);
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
