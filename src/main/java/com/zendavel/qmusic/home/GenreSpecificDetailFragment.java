/*
 * Sets up the shared list/grid base for the genre detail screen. The constructor selects the
 * genre-specific fragment case, installs a multi-select action mode and sets mPageSize to 0. The
 * overrides supply the title, the detail options menu, the content layout and the default
 * file-info view for an entry.
 */
package com.zendavel.qmusic.home;

import android.view.Menu;
import android.view.MenuInflater;

import androidx.appcompat.view.ActionMode;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.CommonListGridFragment;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;

public class GenreSpecificDetailFragment extends CommonListGridFragment {
	/**
	 * Returning true lets the contextual action mode start, with the shared multi-select menu as
	 * its items.
	 */
	private ActionMode.Callback mActionModeCallback = new ActionModeCallback() {
		@Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.default_multi_select_menu, menu);
            return true;
        }
	};
	public GenreSpecificDetailFragment(){
		super();
		init(CommonDefineValue.FragmentCase.HOME_GENRE_SPECIFIC_DETAIL);
		setFragmentActionModeCallback(mActionModeCallback);
		mPageSize = 0;
	}
	@Override
	public String getActionBarTitleString() {
		return getActivity().getString(R.string.str_genre);
	}
	@Override
	protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.default_specific_detail_menu, menu);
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
		return R.layout.fragment_audio_list_specific_detail;
	}
}
