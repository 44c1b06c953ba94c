/*
 * Base for fragments that hands layout, setup, teardown, title text and menu work to subclass
 * hooks while tracking attach and ready state. onCreateView inflates the id from
 * getIdFragmentContentLayout, onViewCreated keeps the view and calls init, whose result decides
 * whether the view is kept, the options menu enabled and the listener told; onDestroyView runs
 * deinit and clears it. onResume pushes subclass title strings into whatever action bar the host
 * has. When QCL_AndroidDevice reports bottom-sheet menu support, options and action-mode menus
 * also pass through one static QBU_BottomSheetBindMenu, shared by every instance, that moves
 * overflow items into a bottom sheet.
 */
package com.lanmetro.base.ui.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.base.QBU_Base;
import com.lanmetro.base.ui.activity.drawertoolbar.QBU_DrawerWithFixLeftRight;
import com.lanmetro.base.ui.activity.fragment.bottomsheet.QBU_BottomSheetDialogFragment;
import com.lanmetro.common.library.util.QCL_AndroidDevice;

/**
 * 用在Fragment的Base, 提供了基本生命週期的方法.
 */
public abstract class QBU_BaseFragment extends Fragment {
    /**
     * Values for mCurrentBackIconType; this class only stores and returns the chosen type and
     * applies no icon from it.
     */
    public static int ACTION_BAR_BACK_ICON_HOME_TYPE = 0;
    public static int ACTION_BAR_BACK_ICON_UP_TYPE = 1;
    public static int ACTION_BAR_BACK_ICON_CROSS_TYPE = 2;

    /**
     * True from either onAttach overload until onDetach.
     */
    protected boolean mAttached = false;
    private ViewGroup mFragmentView = null;
    /**
     * Kept beside mFragmentView so onHiddenChanged can replay onViewCreated with the same bundle.
     */
    private Bundle mSavedInstanceState;
    /**
     * Set in onActivityCreated and cleared in both onDestroyView and onDetach; read through
     * isReady.
     */
    private boolean mReady = false;
    private boolean mIsUIFragmentOnly = false;
    private int mCurrentBackIconType = ACTION_BAR_BACK_ICON_HOME_TYPE;
    private QBU_BaseFragment.OnFragmentListener mOnFragmentListener = null;
    private ViewPagerInterface mViewPagerInterface = null;
    /**
     * Static, so every fragment shares one binder: its dialogs and Params are whatever the most
     * recent prepare or setter call left there.
     */
    private static QBU_BottomSheetBindMenu mBottomSheetBindMenu = new QBU_BottomSheetBindMenu();

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Once shown again, onResume runs for every host so the action bar title is refreshed; a
        // host extending its toolbar to the top also gets onViewCreated and onStart replayed,
        // which calls init and notifies the listener a second time.
        if (!hidden) {
            // Only a QBU_Base host can extend the toolbar to the top; other hosts skip this step.
            Activity activity = getActivity();
            if (activity instanceof QBU_Base && ((QBU_Base)activity).isToolBarExtendToTop()) {
                // re-run view setup when the toolbar extends to the top
                if (mFragmentView != null) {
                    onViewCreated(mFragmentView, mSavedInstanceState);
                    onStart();
                }
            }
            onResume();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // Both attach overloads set the flag, so it is set whichever one the framework calls.
        super.onAttach(context);
        mAttached = true;
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        mAttached = true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int fragment_layout = getIdFragmentContentLayout();
        // A layout id of zero or less leaves the fragment without a view of its own.
        if (fragment_layout > 0) {
            return inflater.inflate(fragment_layout, container, false);
        }
        return null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // deinit runs before the references are cleared, so subclasses can still use
        // getFragmentView() inside it.
        deinit();
        mFragmentView = null;
        mSavedInstanceState = null;
        mReady = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mAttached = false;
        mReady = false;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The layout root must be a ViewGroup; any other view type fails this cast.
        mFragmentView = (ViewGroup)view;
        mSavedInstanceState = savedInstanceState;
        // On failure the view is not kept, setHasOptionsMenu is not called and the listener is not
        // told.
        if (init(mFragmentView)) {
            // Re-evaluated each time a view is created, so the subclass can change its answer
            // between views.
            setHasOptionsMenu(hasFragmentOptionsMenu());
            if (mOnFragmentListener != null) {
                mOnFragmentListener.onFragmentViewCreated(this, view, savedInstanceState);
            }
        } else { // init() failed: clear the view state
            mFragmentView = null;
            mSavedInstanceState = null;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // From here until onDestroyView or onDetach, isReady reports true.
        mReady = true;
        if (mOnFragmentListener != null) {
            mOnFragmentListener.onFragmentActivityCreated(this, savedInstanceState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // UI-only fragments leave the host's title alone.
        if (isUIFragmentOnly() == false) {
            refreshActionBarTitle();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        doConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // doCreateOptionsMenu runs only for fragments that are not UI-only and report an options
        // menu.
        if (isUIFragmentOnly() == false) {
            if (hasFragmentOptionsMenu()) {
                doCreateOptionsMenu(menu, inflater);
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        // The subclass prepares first, so its visibility changes are what the binder counts when
        // it moves overflow items into the sheet.
        if (QCL_AndroidDevice.isSupportBottomSheetMenu()) {
            if (isUIFragmentOnly() == false) {
                if (hasFragmentOptionsMenu()) {
                    doPrepareOptionsMenu(menu);
                }
            }
            if (mBottomSheetBindMenu != null) {
                // A sheet item click is mapped back to its MenuItem by id and fed through this
                // fragment's own onOptionsItemSelected.
                mBottomSheetBindMenu.onPrepareOptionsMenu(menu, new QBU_BottomSheetDialogFragment.OnItemClickListener() {
                    @Override
                    public void onItemClickListener(int itemId, @Nullable Drawable iconDrawable, @Nullable View itemView, int position, Object userData) {
                        // findItem returns null if the id is no longer in the menu; the item !=
                        // null check in onOptionsItemSelected keeps that null away from the
                        // binder.
                        MenuItem selectedItem = menu.findItem(itemId);
                        onOptionsItemSelected(selectedItem);
                    }
                });
            }
        } else {
            super.onPrepareOptionsMenu(menu);
            if (isUIFragmentOnly() == false) {
                if (hasFragmentOptionsMenu()) {
                    doPrepareOptionsMenu(menu);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (QCL_AndroidDevice.isSupportBottomSheetMenu()) {
            boolean isSelected = false;
            // The subclass gets the item first; the binder then sees it regardless, and opens the
            // pure-menu sheet if it is the injected more item.
            if (isUIFragmentOnly() == false) {
                if (hasFragmentOptionsMenu()) {
                    isSelected = doOptionsItemSelected(item);
                }
            }

            if (item != null && mBottomSheetBindMenu != null) {
                mBottomSheetBindMenu.onOptionsItemSelected(item, false, getFragmentManager());
            }

            // Only the subclass result counts here; a more-item click that opens the sheet still
            // falls through to super.
            if (isSelected) {
                return true;
            }
        } else {
            // Without bottom-sheet support, the subclass handles the item or super does.
            if ((isUIFragmentOnly() == false) && hasFragmentOptionsMenu()) {
                if (doOptionsItemSelected(item)) {
                    return true;
                }
            }

            return super.onOptionsItemSelected(item);
        }

        return super.onOptionsItemSelected(item);
    }

    protected void setMenuBindToBottomSheetMenuParams(QBU_BottomSheetBindMenu.Params menuParams) {
        // Because the binder is shared, these Params apply to sheets built later for every
        // fragment.
        if (mBottomSheetBindMenu != null) {
            mBottomSheetBindMenu.setBottomSheetMenuParams(menuParams);
        }
    }

    /**
     * Support popup menu pop to BottomSheet dialog
     * @param menu
     * @param listener
     */
    public void setPopupMenuBindToBottomSheetMenu(Menu menu, QBU_BottomSheetDialogFragment.OnItemClickListener listener) {
        // Builds a sheet from the popup menu's visible items and shows it at once, with no more
        // item added; the binder does this only when the device supports popup-to-sheet menus.
        if (mBottomSheetBindMenu != null) {
            mBottomSheetBindMenu.onPopupToBottomSheetMenu(menu, getFragmentManager(), listener);
        }
    }

    /**
     * Customized callback when overflow menu popup action
     */
    private final ActionMode.Callback mFragmentActionModeCallback = new ActionMode.Callback() {
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            return false;
        }

        public void onDestroyActionMode(ActionMode actionMode) {
        }

        // Moves the action-mode overflow into the binder's action-mode dialog; sheet clicks are
        // turned back into onActionItemClicked calls with the item found by id.
        public boolean onPrepareActionMode(final ActionMode actionMode, final Menu menu) {
            try {
                if (QCL_AndroidDevice.isSupportBottomSheetMenu()) {
                    if (mBottomSheetBindMenu != null) {
                        mBottomSheetBindMenu.onPrepareOptionsMenuInActionMode(menu, new QBU_BottomSheetDialogFragment.OnItemClickListener() {
                            @Override
                            public void onItemClickListener(int itemId, @Nullable Drawable iconDrawable, @Nullable View itemView, int position, Object userData) {
                                MenuItem selectedItem = menu.findItem(itemId);
                                onActionItemClicked(actionMode, selectedItem);
                            }
                        });
                    }
                }
            } catch (Resources.NotFoundException exception) {
                // A missing resource during prepare is printed and does not propagate; prepare
                // still returns false.
                exception.printStackTrace();
            }

            return false;
        }

        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            boolean isBottomSheetSelected = false;
            if (QCL_AndroidDevice.isSupportBottomSheetMenu()) {
                if (mBottomSheetBindMenu != null) {
                    // True only for the more item, which opens the action-mode sheet.
                    isBottomSheetSelected = mBottomSheetBindMenu.onOptionsItemSelected(menuItem, true, getFragmentManager());
                }

                //When menu item clicked and BottomSheetDialogFragment was not clicked, then call next callback.
                if (!isBottomSheetSelected) {
                    // Every other item goes to the ActionMode.Callback stored as the action mode's
                    // tag; with no such tag the click reaches nothing here.
                    Object object = actionMode.getTag();
                    if (object instanceof ActionMode.Callback) {
                        ((ActionMode.Callback) object).onActionItemClicked(actionMode, menuItem);
                    }
                }
            }

            return false;
        }
    };

    /**
     * Called after super on each configuration change.
     */
    protected abstract void doConfigurationChanged(Configuration newConfig);

    /**
     * Gates setHasOptionsMenu and every do* menu hook.
     */
    protected abstract boolean hasFragmentOptionsMenu();

    /**
     * Return false to have the view discarded and the options menu and listener skipped.
     */
    protected abstract boolean init(ViewGroup fragmentView);

    protected abstract void deinit();

    /**
     * Layout to inflate in onCreateView; zero or less means no view.
     */
    protected abstract int getIdFragmentContentLayout();

    /**
     * Whether the fragment skips action bar title and options menu handling.
     */
    public boolean isUIFragmentOnly() {
        return mIsUIFragmentOnly;
    }

    public void setUIFragmentOnly(boolean isUIFragment) {
        mIsUIFragmentOnly = isUIFragment;
    }

    public ViewGroup getFragmentView() {
        return mFragmentView;
    }

    /**
     * Always the same callback instance, which routes action-mode items through the shared binder.
     */
    public final ActionMode.Callback getStartSupportActionMode() {
        return mFragmentActionModeCallback;
    }

    /**
     * Picks the bar by host type: QBU_Base methods, then the AppCompat support bar, then the
     * platform bar; a null string leaves that line unchanged and a host with no bar is skipped, so
     * title "Files" with subtitle null only sets the title.
     */
    public void refreshActionBarTitle() {
        Activity activity = getActivity();
        if(activity==null){
            return;
        }

        String titleText = getActionBarTitleString();
        String subTitleText = getActionBarSubtitleString();
        if (activity instanceof QBU_Base) {
            QBU_Base qbuBase = (QBU_Base)activity;
            if (titleText != null) {
                qbuBase.setActionBarTitle(titleText);
            }
            if (subTitleText != null) {
                qbuBase.setActionBarSubtitle(subTitleText);
            }
        } else if (activity instanceof AppCompatActivity) {
            ActionBar supportActionBar = ((AppCompatActivity)activity).getSupportActionBar();
            if(supportActionBar==null){
                return;
            }
            if (titleText != null) {
                supportActionBar.setTitle(titleText);
            }
            if (subTitleText != null) {
                supportActionBar.setSubtitle(subTitleText);
            }
        } else {
            android.app.ActionBar appActionBar = activity.getActionBar();
            if(appActionBar==null){
                return;
            }
            if (titleText != null) {
                appActionBar.setTitle(titleText);
            }
            if (subTitleText != null) {
                appActionBar.setSubtitle(subTitleText);
            }
        }
    }

    public int getCurrentBackIconType() {
        return mCurrentBackIconType;
    }

    /**
     * Only stored; this class never applies an icon from it.
     */
    public void setCurrentBackIconType(int type) {
        mCurrentBackIconType = type;
    }

    public void setActionBarDisplayHomeAsUpEnabled(boolean isShowIcon) {
        Activity activity = getActivity();
        if(activity==null){
            return;
        }
        // The drawer host is checked before QBU_Base so a host of both types uses the drawer
        // method.
        if (activity instanceof QBU_DrawerWithFixLeftRight) {
            ((QBU_DrawerWithFixLeftRight)activity).setActionBarDisplayHomeAsUpEnabled(isShowIcon);
        }else if (activity instanceof QBU_Base) {
            ((QBU_Base)activity).setActionBarDisplayHomeAsUpEnabled(isShowIcon);
        } else if (activity instanceof AppCompatActivity) {
            ActionBar supportActionBar = ((AppCompatActivity)activity).getSupportActionBar();
            if(supportActionBar!=null){
                supportActionBar.setDisplayHomeAsUpEnabled(isShowIcon);
            }
        } else {
            android.app.ActionBar actionBar = activity.getActionBar();
            if(actionBar!=null){
                actionBar.setDisplayHomeAsUpEnabled(isShowIcon);
            }
        }
    }

    public void setActionBarDisplayHomeAsCrossEnabled(boolean isShowIcon) {
        Activity activity = getActivity();
        if(activity==null){
            return;
        }
        // Plain hosts get the close drawable set before home-as-up is toggled, so it is set even
        // when isShowIcon is false; the platform bar gets it through setIcon.
        if (activity instanceof QBU_DrawerWithFixLeftRight) {
            ((QBU_DrawerWithFixLeftRight)activity).setActionBarDisplayHomeAsCrossEnabled(isShowIcon);
        }else if (activity instanceof QBU_Base) {
            ((QBU_Base)activity).setActionBarDisplayHomeAsCrossEnabled(isShowIcon);
        } else if (activity instanceof AppCompatActivity) {
            ActionBar supportActionBar = ((AppCompatActivity)activity).getSupportActionBar();
            if(supportActionBar!=null){
                supportActionBar.setHomeAsUpIndicator(R.drawable.qbu_ic_actionbar_close);
                supportActionBar.setDisplayHomeAsUpEnabled(isShowIcon);
            }
        } else {
            android.app.ActionBar actionBar = activity.getActionBar();
            if(actionBar!=null){
                actionBar.setIcon(R.drawable.qbu_ic_actionbar_close);
                actionBar.setDisplayHomeAsUpEnabled(isShowIcon);
            }
        }
    }

    /**
     * True only between onActivityCreated and the next onDestroyView or onDetach.
     */
    public boolean isReady() {
        return mReady;
    }

    /**
     * onFragmentViewCreated fires after each successful init, including replays from
     * onHiddenChanged; onFragmentActivityCreated fires after mReady is set.
     */
    public interface OnFragmentListener {
        void onFragmentViewCreated(Fragment fragment, View view, Bundle savedInstanceState);
        void onFragmentActivityCreated(Fragment fragment, Bundle savedInstanceState);
    }

    public void setOnFragmentListener(QBU_BaseFragment.OnFragmentListener listener) {
        mOnFragmentListener = listener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropped on destroy so the fragment no longer holds the listener.
        mOnFragmentListener = null;
    }

    public void onFragmentResume() {
    }

    /**
     * For classes deriving QBU_BaseFragment, implement this method does allow
     * back key handling.
     * <p>
     * For example, if an AlertDialog is part of fragment view and it exists, the
     * AlertDialog should be dismissed when back key is pressed.
     *
     * @return true if the back key is handled by the fragment, false if not.
     */
    public abstract boolean processBackPressed();

    /**
     * Returns a custom toolbar layout for this fragment, or null for none.
     */
    public QBU_Base.ToolbarDefaultLayout getToolbarFragmentCustomLayout() {
        return null;
    }

    /**
     * Returning null keeps the current action bar title.
     */
    public abstract String getActionBarTitleString();

    /**
     * Returning null keeps the current subtitle.
     */
    public abstract String getActionBarSubtitleString();

    /**
     * Called only when the fragment is not UI-only and hasFragmentOptionsMenu returns true; the
     * same holds for the two hooks below.
     */
    protected abstract void doCreateOptionsMenu(Menu menu, MenuInflater inflater);

    protected abstract void doPrepareOptionsMenu(Menu menu);

    protected abstract boolean doOptionsItemSelected(MenuItem item);

    public void setViewPagerInterface(ViewPagerInterface viewPagerInterface) {
        mViewPagerInterface = viewPagerInterface;
    }

    public interface ViewPagerInterface {
        void showViewPagerTabIcon(boolean ison, int position);
        void hideViewPagerTabIcon();
    }
}
