/*
 * Lists recently added audio through CommonListGridFragment, filling in the page case, title,
 * menus and layout. It matches QsyncFragment except that the constructor leaves mPageSize at the
 * base value instead of zeroing it. The path bar is hidden in init once the base view exists.
 */
package com.zendavel.qmusic.recentlyadded;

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

public class RecentlyAddedFragment extends CommonListGridFragment{
    /**
     * Created once per fragment instance and registered in the constructor, so every multi-select
     * session inflates the default menu.
     */
    private ActionMode.Callback mActionModeCallback = new ActionModeCallback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.default_multi_select_menu, menu);
            return true;
        }
    };

    public RecentlyAddedFragment() {
        init(CommonDefineValue.FragmentCase.RECENTLY_ADDED);
        setFragmentActionModeCallback(mActionModeCallback);
    }

    @Override
    protected boolean init(ViewGroup container) {
        super.init(container);
        View  pathView = mRootView.findViewById(R.id.view_Path);
        // Path navigation is hidden; true is returned even if super.init did not return it.
        pathView.setVisibility(View.GONE);
        return  true;
    }

    @Override
    public String getActionBarTitleString() {
        return getActivity().getString(R.string.str_recently_added);
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater){
        inflater.inflate(R.menu.default_menu, menu);

        checkVersionForSearchInMenu(menu);
    }

    @Override
    protected void createDetailFragment(QCL_Server server, QCL_AudioEntry audioEntry) {
        // Detail pages use the base default, with no extra buttons.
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
