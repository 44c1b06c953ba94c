/*
 * Hosts SettingsFragment in the toolbar base activity with Up navigation enabled, and forwards
 * activity results for request code 100 to the visible fragment.
 */
package com.zendavel.qmusic.setting;

import android.content.Intent;
import android.os.Bundle;

import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;

/**
 * Activity hosting the settings screen.
 * 
 * @see SettingsFragment
 */
public class SettingsActivity extends QBU_Toolbar
{
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		setActionBarDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected boolean initMainFrameControl(Bundle savedInstanceState)
	{
		replaceFragmentToMainContainer(new SettingsFragment());
		setActionBarDisplayHomeAsUpEnabled(true);
		return true;
	}

	@Override
	protected int getIdMainContentLayout()
	{
		return 0;
	}

	@Override
	protected boolean processBackPressed()
	{
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results for request 100 go to the fragment in the main container; all other results go
		// to the base class.
		if (requestCode == 100)
			getVisibleFragmentFromMainContainer().onActivityResult(requestCode, resultCode, data);
		else
			super.onActivityResult(requestCode, resultCode, data);
	}
}
