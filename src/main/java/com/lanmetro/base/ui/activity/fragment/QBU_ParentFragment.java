package com.lanmetro.base.ui.activity.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.base.QBU_Base;

import java.util.List;
import java.util.Stack;

/**
 * Fragment that hosts other fragments: its view is a container into which a content layout can be
 * inflated and child fragments are added or replaced (in the container itself or in a view of the
 * content layout chosen by setContainerViewId). It reports pushed and popped children to the
 * QBU_Base host so the toolbar layout follows the visible child.
 */
public class QBU_ParentFragment extends QBU_BaseFragment {

    private int mContainerViewId = 0;
    private int mLastBackStackCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLastBackStackCount = getChildFragmentBackStackEntryCount();
        getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                int count = getChildFragmentBackStackEntryCount();
                boolean popped = count < mLastBackStackCount;
                mLastBackStackCount = count;
                onChildFragmentBackStackChanged(count);
                // Only a shrinking stack is a pop (growth was reported as a push). Reported last,
                // so the page shown again can adjust the toolbar in onFragmentResume.
                if (popped && getActivity() instanceof QBU_Base) {
                    ((QBU_Base) getActivity()).onFragmentPop(new Stack<Fragment>(), null, getVisibleChildFragment());
                }
                // A child shown again under a popped one was never paused: its title comes back here.
                if (popped && getVisibleChildFragment() instanceof QBU_BaseFragment
                        && !((QBU_BaseFragment) getVisibleChildFragment()).isUIFragmentOnly()) {
                    ((QBU_BaseFragment) getVisibleChildFragment()).refreshActionBarTitle();
                }
            }
        });
    }

    /**
     * Called after the child back stack changed, with its new size.
     */
    protected void onChildFragmentBackStackChanged(int backStackEntryCount) {
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.qbu_main_frame_fragment;
    }

    @Override
    protected boolean init(ViewGroup fragmentView) {
        return true;
    }

    @Override
    protected void deinit() {
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return false;
    }

    @Override
    public boolean processBackPressed() {
        return false;
    }

    /**
     * null: the title belongs to the visible child fragment.
     */
    @Override
    public String getActionBarTitleString() {
        return null;
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        return false;
    }

    /**
     * Sets the id of the view (in the content layout) that holds the child fragments. An id of
     * zero or less means the fragment's own container.
     */
    public void setContainerViewId(int containerViewId) {
        mContainerViewId = containerViewId;
    }

    private int getChildContainerId() {
        return mContainerViewId > 0 ? mContainerViewId : R.id.qbu_parent_fragment_container;
    }

    private ViewGroup getContainer() {
        View view = getFragmentView();
        return view != null ? (ViewGroup) view.findViewById(R.id.qbu_parent_fragment_container) : null;
    }

    /**
     * Inflates the layout into the container. False when the id is not a layout or there is no
     * view yet.
     */
    public boolean addViewToFragmentContainer(int idContentLayout) {
        ViewGroup container = getContainer();
        if (container == null || idContentLayout <= 0) {
            return false;
        }
        LayoutInflater.from(container.getContext()).inflate(idContentLayout, container, true);
        return true;
    }

    public boolean removeViewFromFragmentContainer(View contentView) {
        ViewGroup container = getContainer();
        if (container == null || contentView.getParent() != container) {
            return false;
        }
        container.removeView(contentView);
        return true;
    }

    public boolean removeAllViewsFromFragmentContainer() {
        ViewGroup container = getContainer();
        if (container == null) {
            return false;
        }
        container.removeAllViews();
        return true;
    }

    /**
     * The child fragment on top of the child container (the last one added or replaced there).
     */
    public Fragment getVisibleChildFragment() {
        return getChildFragmentManager().findFragmentById(getChildContainerId());
    }

    public List<Fragment> getAllChildFragmentList() {
        return getChildFragmentManager().getFragments();
    }

    public int getChildFragmentBackStackEntryCount() {
        return getChildFragmentManager().getBackStackEntryCount();
    }

    private boolean mPopping = false;

    /**
     * Pops at once, so the host sees the new state when this returns. A page shown again by this
     * pop that goes back at once (e.g. a picker closing after the page opened from it) is popped
     * right after it, since a manager can't pop while it runs a pop.
     */
    public void popChildFragmentBackStack() {
        if (mPopping) {
            getChildFragmentManager().popBackStack();
            return;
        }
        mPopping = true;
        try {
            getChildFragmentManager().popBackStackImmediate();
        } finally {
            mPopping = false;
        }
    }

    public void popAllChildFragmentsBackStack() {
        FragmentManager fm = getChildFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStackImmediate(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public boolean addChildFragment(Fragment fragment) {
        return addChildFragment(fragment, false);
    }

    public boolean addChildFragment(Fragment fragment, boolean addToBackStack) {
        return addChildFragment(fragment, addToBackStack, false);
    }

    public boolean addChildFragment(Fragment fragment, boolean addToBackStack, boolean allowStateLoss) {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // A page added on the stack covers the one below: that one is hidden (with its menu)
        // until the new page is popped.
        Fragment below = getVisibleChildFragment();
        if (addToBackStack && below != null) {
            ft.hide(below);
        }
        ft.add(getChildContainerId(), fragment);
        return commit(ft, fragment, addToBackStack, null, allowStateLoss);
    }

    public boolean replaceChildFragment(Fragment fragment) {
        return replaceChildFragment(fragment, false);
    }

    public boolean replaceChildFragment(Fragment fragment, boolean addToBackStack) {
        return replaceChildFragment(fragment, addToBackStack, false);
    }

    public boolean replaceChildFragment(Fragment fragment, boolean addToBackStack, boolean allowStateLoss) {
        return replaceChildFragment(0, false, fragment, null, addToBackStack, null, allowStateLoss);
    }

    public boolean replaceChildFragment(int enterAnimResourceId, boolean enableAnimation, Fragment fragment, String fragmentTag, boolean addToBackStack, String backStackTag, boolean allowStateLoss) {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        if (enableAnimation) {
            ft.setCustomAnimations(enterAnimResourceId, 0);
        }
        ft.replace(getChildContainerId(), fragment, fragmentTag);
        return commit(ft, fragment, addToBackStack, backStackTag, allowStateLoss);
    }

    private boolean commit(FragmentTransaction ft, Fragment fragment, boolean addToBackStack, String backStackTag, boolean allowStateLoss) {
        if (addToBackStack) {
            ft.addToBackStack(backStackTag);
        }
        if (allowStateLoss) {
            ft.commitAllowingStateLoss();
        } else {
            ft.commit();
        }
        Activity activity = getActivity();
        if (activity instanceof QBU_Base) {
            ((QBU_Base) activity).onFragmentPush(fragment);
        }
        return true;
    }
}
