/*
 * Sets up the shared list/grid base for the home songs screen. The constructor selects the songs
 * case and installs a multi-select action mode. init hides the path view once the base setup has
 * run. The overrides give the title, the default options menu (with checkVersionForSearchInMenu
 * applied to it), the manager layout and the default file-info view.
 */
package com.zendavel.qmusic.home;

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

public class SongsFragment extends CommonListGridFragment {
	
	private ActionMode.Callback mActionModeCallback = new ActionModeCallback() {
		@Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.default_multi_select_menu, menu);
            return true;
        }
	};
	
	public SongsFragment(){
		super();
		init(CommonDefineValue.FragmentCase.HOME_SONGS);
		setFragmentActionModeCallback(mActionModeCallback);
	}
	
	@Override
	protected boolean init(ViewGroup rootView) {
		// The base setup runs before the path view is looked up under mRootView, and true is
		// returned whatever the base returned.
		super.init(rootView);
		mRootView.findViewById(R.id.view_Path).setVisibility(View.GONE);
		return true;
	}
	
	@Override
	public String getActionBarTitleString() {
		return getActivity().getString(R.string.str_songs);
	}
	@Override
	protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.default_menu, menu);
		// Runs after inflation, because it works on the items just added to the menu.
		checkVersionForSearchInMenu(menu);
	}
	@Override
	protected boolean hasFragmentOptionsMenu() {
		return true;
	}
	@Override
	protected void createDetailFragment(QCL_Server server, QCL_AudioEntry audioData){
		createDefaultFileInfoFragment(server, audioData);	
	}

	@Override
	protected int getIdFragmentContentLayout() {		
		return R.layout.fragment_audio_list_manager;
	}
}
