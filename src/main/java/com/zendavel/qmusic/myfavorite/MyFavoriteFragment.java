/*
 * Configures the shared list/grid fragment base for the favorites page. The constructor selects
 * the MY_FAVORITE case, installs an action-mode callback that inflates the default multi-select
 * menu, and sets mPageSize to 0. Once the base has built the root view, init hides the path bar.
 * The options menu inflates the default menu and then goes through checkVersionForSearchInMenu.
 * Detail requests go to the base's default file info fragment.
 */
package com.zendavel.qmusic.myfavorite;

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

public class MyFavoriteFragment extends CommonListGridFragment
{
    /**
     * Handed to the base in the constructor; only onCreateActionMode is overridden, so the other
     * action-mode steps come from ActionModeCallback.
     */
    private ActionMode.Callback mActionModeCallback = new ActionModeCallback()
    {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            mode.getMenuInflater().inflate(R.menu.default_multi_select_menu, menu);
            return true;
        }
    };

    public MyFavoriteFragment()
    {
        init(CommonDefineValue.FragmentCase.MY_FAVORITE);
        setFragmentActionModeCallback(mActionModeCallback);
        mPageSize = 0;
    }

    @Override
    protected boolean init(ViewGroup container)
    {
        super.init(container);

        // Runs after super.init so that mRootView can be searched; true is returned whatever the
        // base returned.
        View viewPath = mRootView.findViewById(R.id.view_Path);
        viewPath.setVisibility(View.GONE);

        return true;
    }

    @Override
    public String getActionBarTitleString()
    {
        return getActivity().getString(R.string.str_my_favorite);
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.default_menu, menu);
        checkVersionForSearchInMenu(menu);
    }

    @Override
    protected void createDetailFragment(QCL_Server server, QCL_AudioEntry audioFile)
    {
        createDefaultFileInfoFragment(server, audioFile);
    }

    @Override
    protected int getIdFragmentContentLayout()
    {
        return R.layout.fragment_audio_list_manager;
    }

    @Override
    protected boolean hasFragmentOptionsMenu()
    {
        return true;
    }
}
