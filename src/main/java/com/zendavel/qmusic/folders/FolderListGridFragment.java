/*
 * Configures the shared list/grid fragment to show folder contents, with the folder path bar
 * visible, the default options menu and a multi-select action mode.
 */
package com.zendavel.qmusic.folders;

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

public class FolderListGridFragment extends CommonListGridFragment {

    /**
     * Java runs field initializers before the constructor body, so mActionModeCallback is already
     * set when it is passed here. mPageSize is set to 0 after the base setup call.
     */
    public FolderListGridFragment() {
        init(CommonDefineValue.FragmentCase.FOLDER);
        setFragmentActionModeCallback(mActionModeCallback);
        mPageSize = 0;
    }
    @Override
    protected int getIdFragmentContentLayout(){
        return R.layout.fragment_audio_list_manager;
    }
    @Override
    protected void createDetailFragment(QCL_Server qcl_server, QCL_AudioEntry qcl_audioEntry) {
        createDefaultFileInfoFragment(qcl_server,qcl_audioEntry);
    }
    @Override
    protected boolean init(ViewGroup container) {
        super.init(container);
        // Runs the base setup first, then shows the path view, which the frequently played screen
        // hides.
        mRootView.findViewById(R.id.view_Path).setVisibility(View.VISIBLE);
        return true;
    }
    @Override
    public String getActionBarTitleString() {
        return getActivity().getString(R.string.str_folders);
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.default_menu, menu);
        // Inflation comes first so the menu holds the items the inherited search check works on.
        checkVersionForSearchInMenu(menu);
    }

    private ActionMode.Callback mActionModeCallback = new ActionModeCallback() {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            MenuInflater inflater = actionMode.getMenuInflater();
            // Selection mode shows the default multi-select menu; returning true lets the action
            // mode start.
            inflater.inflate(R.menu.default_multi_select_menu, menu);
            return true;
        }
    };
}
