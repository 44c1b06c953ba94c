/*
 * Shows one detail fragment in this activity's main container. setDetailFragment must run before
 * initMainFrameControl, since that method only places a fragment already stored, and anything that
 * is not a DetailFragment is ignored. The right drawer starts locked.
 */
package com.zendavel.qmusic.detailinfo;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.commonbase.BaseActionBarActivity;

public class DetailActivity extends BaseActionBarActivity {
    DetailFragment mDetailFragment;

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState){
        super.initMainFrameControl(savedInstanceState);

        // When no DetailFragment was set beforehand, the container stays empty, but initialization
        // still reports success.
        if(mDetailFragment != null){
            replaceFragmentToMainContainer(mDetailFragment);
        }
        return true;
    }

    public void setDetailFragment(Fragment detailFragment){
        if(detailFragment instanceof DetailFragment) {
            mDetailFragment = (DetailFragment)detailFragment;
        }
    }

    @Override
    protected int getIdMainContainerView() {
        return R.id.main_container;
    }

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_detail;
    }

    @Override
    protected boolean defaultOnRightDrawerLocked() {
        return true;
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }
}
