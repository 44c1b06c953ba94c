/*
 * Configures the shared list/grid fragment for the frequently played list, with the path bar
 * hidden, the default options menu and a multi-select action mode.
 */
package com.zendavel.qmusic.frequentelyplay;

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

public class FrequentelyPlayFragment extends CommonListGridFragment {
    /**
     * Field initializers, including mActionModeCallback, run before this body, so the callback
     * passed here is not null.
     */
    public FrequentelyPlayFragment() {
        init(CommonDefineValue.FragmentCase.FREQUENTELY_PLAY);
        setFragmentActionModeCallback(mActionModeCallback);
    }
    @Override
    protected int getIdFragmentContentLayout(){
        return R.layout.fragment_audio_list_manager;
    }
    @Override
    protected boolean init(ViewGroup container) {
        super.init(container);
        // Hidden here, unlike on the folders screen, after the base setup has run.
        mRootView.findViewById(R.id.view_Path).setVisibility(View.GONE);
        return true;
    }
    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }
    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflating first gives the inherited search check a menu to work on.
        inflater.inflate(R.menu.default_menu, menu);
        checkVersionForSearchInMenu(menu);
    }
    @Override
    protected void createDetailFragment(QCL_Server qcl_server, QCL_AudioEntry qcl_audioEntry) {
        // Detail requests open the default file info view for the entry.
        createDefaultFileInfoFragment(qcl_server,qcl_audioEntry);
    }
    @Override
    public String getActionBarTitleString() {
        return getActivity().getString(R.string.frequentely_play);
    }
    private ActionMode.Callback mActionModeCallback = new ActionModeCallback() {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            MenuInflater inflater = actionMode.getMenuInflater();
            // Selected items get the default multi-select menu; returning true lets the action
            // mode start.
            inflater.inflate(R.menu.default_multi_select_menu, menu);
            return true;
        }
    };
}
