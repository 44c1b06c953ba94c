/*
 * Sets up the list/grid screen for the trash can. The no-argument constructor selects the
 * trash-can case and installs a multi-select action-mode callback. The overrides hide the path
 * bar, title the action bar, inflate the trash-can menus and hide the output-device and cast
 * items. Tapping an entry builds a detail page with three extra buttons and passes it to the
 * hosting callback.
 */
package com.zendavel.qmusic.trashcan;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ActionMode;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.CommonListGridFragment;
import com.zendavel.qmusic.detailinfo.DetailFragment;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;

public class TrashCanFragment extends CommonListGridFragment {

	public TrashCanFragment() {
		super();
	    init(CommonDefineValue.FragmentCase.TRASH_CAN);
	    // The field initializer for mActionModeCallback runs after super() returns and before this
	    // line, so the callback passed here is already non-null.
	    setFragmentActionModeCallback(mActionModeCallback);
	}

    /**
     * This is the view-binding overload of init, separate from the fragment-case overload called
     * in the constructor. It runs the shared setup first so that mRootView exists before the path
     * view is looked up.
     */
    @Override
    protected boolean init(ViewGroup view){
        super.init(view);
        mRootView.findViewById(R.id.view_Path).setVisibility(View.GONE);
        return true;
    }

	@Override
	public String getActionBarTitleString() {
		return getActivity().getString(R.string.trash_can);
	}
	
	@Override
	protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.trashcan_menu, menu);	
	}

	/**
	 * The base class prepares the menu first. The two output items are then hidden only if they
	 * exist, because findItem returns null for items that are not in the inflated menu.
	 */
	@Override
	protected void doPrepareOptionsMenu(Menu menu) {
		super.doPrepareOptionsMenu(menu);		
		MenuItem btnAirplay = menu.findItem(R.id.action_select_output_device);
		MenuItem btnCastPlayer = menu.findItem(R.id.media_route_menu_item);
		if (btnAirplay != null) {
			btnAirplay.setVisible(false);
		}
		if (btnCastPlayer != null) {
			btnCastPlayer.setVisible(false);
		}				
	}
	
	/**
	 * The three numeric codes are boxed with Integer.valueOf because addButton takes Integer
	 * objects. The finished detail page is handed to mFragmentCallback rather than shown here.
	 */
	@Override
	protected void createDetailFragment(QCL_Server server, QCL_AudioEntry audioInfo) {
		DetailFragment detailInfo = new DetailFragment(server, mFragmentPageCase, audioInfo, onDetailClickListener);
		detailInfo.addButton(Integer.valueOf(3));
		detailInfo.addButton(Integer.valueOf(8));
		detailInfo.addButton(Integer.valueOf(12));
		mFragmentCallback.onDetailClicked(detailInfo);
	}

	@Override
	protected int getIdFragmentContentLayout() {
		return R.layout.fragment_audio_list_manager;
	}

	@Override
	protected boolean hasFragmentOptionsMenu() {
		return true;
	}
	/**
	 * This callback keeps the shared ActionModeCallback behaviour and replaces only menu creation,
	 * so the contextual bar shows the trash-can multi-select actions.
	 */
	private ActionMode.Callback mActionModeCallback = new CommonListGridFragment.ActionModeCallback() {

		// Called when the action mode is created; startActionMode() was called
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Inflate a menu resource providing context menu items
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.trash_can_multi_select_menu, menu);
			return true;
		}
	};
}
