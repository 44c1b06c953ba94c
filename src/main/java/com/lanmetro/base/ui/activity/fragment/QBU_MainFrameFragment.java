package com.lanmetro.base.ui.activity.fragment;

import android.os.Bundle;
import android.view.View;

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

    /**
     * The activity hears of this frame's activity-created only once the activity's fragment
     * manager has moved all its fragments: the content layout it then inflates here may hold a
     * <fragment>, which can't be added while the manager still iterates them.
     */
    @Override
    public void setOnFragmentListener(final QBU_BaseFragment.OnFragmentListener listener) {
        super.setOnFragmentListener(listener == null ? null : new QBU_BaseFragment.OnFragmentListener() {
            @Override
            public void onFragmentViewCreated(Fragment fragment, View view, Bundle savedInstanceState) {
                listener.onFragmentViewCreated(fragment, view, savedInstanceState);
            }

            @Override
            public void onFragmentActivityCreated(final Fragment fragment, final Bundle savedInstanceState) {
                getParentFragmentManager().beginTransaction().runOnCommit(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFragmentActivityCreated(fragment, savedInstanceState);
                    }
                }).commit();
            }
        });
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
