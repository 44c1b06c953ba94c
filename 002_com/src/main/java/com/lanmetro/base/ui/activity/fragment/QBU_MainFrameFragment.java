package com.lanmetro.base.ui.activity.fragment;

import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.activity.base.QBU_Base;

/**
 * The main frame of a QBU_Toolbar activity (declared in its layout): holds the activity's content
 * layout and its pages. Back first goes to the visible page, then pops the page stack; the
 * toolbar's home-as-up follows the stack (always shown above the first page, at the first page
 * as set by setHomeAsUpAtZeroStack).
 */
public class QBU_MainFrameFragment extends QBU_ParentFragment {

    private boolean mHomeAsUpAtZeroStack = false;

    public void setHomeAsUpAtZeroStack(boolean visible) {
        mHomeAsUpAtZeroStack = visible;
    }

    @Override
    protected void onChildFragmentBackStackChanged(int backStackEntryCount) {
        if (getActivity() instanceof QBU_Base) {
            ((QBU_Base) getActivity()).setActionBarDisplayHomeAsUpEnabled(backStackEntryCount > 0 || mHomeAsUpAtZeroStack);
        }
    }

    @Override
    public boolean processBackPressed() {
        Fragment visible = getVisibleChildFragment();
        if (visible instanceof QBU_BaseFragment && ((QBU_BaseFragment) visible).processBackPressed()) {
            return true;
        }
        if (getChildFragmentBackStackEntryCount() > 0) {
            popChildFragmentBackStack();
            return true;
        }
        return false;
    }
}
