/*
 * Moves the overflow items of an options, action-mode or popup menu into a
 * QBU_BottomSheetDialogFragment. A prepare call counts visible items by show-as-action flag and
 * stops if none need moving; otherwise, for bar menus, it adds a more item, hides each other item
 * that is not ALWAYS and builds one dialog per menu kind from the visible ones.
 * onOptionsItemSelected spots the more item and showBottomSheet shows the dialog built for that
 * kind, so prepare must run before show. Params decide whether icons are copied, and
 * QCL_AndroidDevice support flags gate all of it.
 */
package com.lanmetro.base.ui.activity.fragment;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.fragment.app.FragmentManager;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.fragment.bottomsheet.QBU_BottomSheetDialogFragment;
import com.lanmetro.common.library.util.QCL_AndroidDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Bind ActionBar to BottomSheetDialogFragment
 */
public class QBU_BottomSheetBindMenu {
    /**
     * One dialog per menu kind, replaced by each prepare of that kind; while null, showBottomSheet
     * for that kind does nothing.
     */
    private QBU_BottomSheetDialogFragment mBottomSheetDialogFragmentPureMenu = null;
    private QBU_BottomSheetDialogFragment mBottomSheetDialogFragmentPureActionModeMenu = null;
    private QBU_BottomSheetDialogFragment mBottomSheetDialogFragment = null;
    /**
     * Id of the injected more item, used both to remove the previous copy and to recognise its
     * click.
     */
    private int MENU_ID_CUSTOM_MORE = 2147482648;
    /**
     * Null, or isShowIcon false, leaves sheet items without icons.
     */
    private Params mBottomSheetMenuParams = null;

    public static final class Params {
        public boolean isShowIcon;

        public Params(boolean showIcon) {
            isShowIcon = showIcon;
        }
    }

    public QBU_BottomSheetBindMenu() {}

    /**
     * callback for process overflow menu items when in onPrepareOptionsMenu()
     * @param menu
     * @param listener
     */
    public void onPrepareOptionsMenu(Menu menu, QBU_BottomSheetDialogFragment.OnItemClickListener listener) {
        // Bar menu: a more item is added and the pure-menu dialog is built.
        onPrepareOptionsBottomSheetMenu(true, false, menu, listener);
    }

    /**
     * callback for process overflow menu items when in onPrepareOptionsMenuInActionMode()
     * @param menu
     * @param listener
     */
    public void onPrepareOptionsMenuInActionMode(final Menu menu, QBU_BottomSheetDialogFragment.OnItemClickListener listener) {
        // Also adds the more item, but stores the dialog in the action-mode slot.
        onPrepareOptionsBottomSheetMenu(true, true, menu, listener);
    }

    /**
     * callback for process overflow menu items when in onOptionsItemSelected()
     * @param menuItem
     * @param isInActionMode
     * @param fragmentManager
     * @return
     */
    public boolean onOptionsItemSelected(MenuItem menuItem, boolean isInActionMode, FragmentManager fragmentManager) {
        if (QCL_AndroidDevice.isSupportBottomSheetMenu()) {
            // menuItem must not be null; only the more item returns true, and it also opens the
            // sheet.
            if (menuItem.getItemId() == MENU_ID_CUSTOM_MORE) {
                showBottomSheet(true, isInActionMode, fragmentManager);
                return true;
            }
        }

        return false;
    }

    /**
     * show BottomSheetDialogFragment
     * @param isPureMenu
     * @param isInActionMode
     * @param fragmentManager
     */
    public void showBottomSheet(boolean isPureMenu, boolean isInActionMode, FragmentManager fragmentManager) {
        // Action mode takes precedence over isPureMenu: (true, true) shows the action-mode dialog.
        if (isInActionMode) {
            if (mBottomSheetDialogFragmentPureActionModeMenu != null) {
                mBottomSheetDialogFragmentPureActionModeMenu.show(fragmentManager, "");
            }
        } else if (isPureMenu) {
            if (mBottomSheetDialogFragmentPureMenu != null) {
                mBottomSheetDialogFragmentPureMenu.show(fragmentManager, "");
            }
        } else {
            if (mBottomSheetDialogFragment != null) {
                mBottomSheetDialogFragment.show(fragmentManager, "");
            }
        }
    }

    public void setBottomSheetMenuParams(Params params) {
        mBottomSheetMenuParams = params;
    }

    /**
     * Support popup menu pop to BottomSheet dialog
     * @param menu
     * @param fragmentManager
     * @param listener
     */
    public void onPopupToBottomSheetMenu(Menu menu, FragmentManager fragmentManager, QBU_BottomSheetDialogFragment.OnItemClickListener listener) {
        if (QCL_AndroidDevice.isSupportPopupMenuToBottomSheetMenu()) {
            // Popup menus get no more item; the dialog is built and shown in one call.
            onPrepareOptionsBottomSheetMenu(false, false, menu, listener);
            showBottomSheet(false, false, fragmentManager);
        }
    }

    private void onPrepareOptionsBottomSheetMenu(boolean isAPBarMenu, boolean isInActionMode, Menu menu, QBU_BottomSheetDialogFragment.OnItemClickListener listener) {
        if (!QCL_AndroidDevice.isSupportBottomSheetMenu()) {
            return;
        }

        // check menu status
        int numVisibleMenuItems = 0;
        int numShowAsActionAlwaysMenuItems = 0;
        int numShowAsActionNeverMenuItems = 0;
        int numShowAsActionHAMENTMenuItems = 0;
        // Counts only visible items; a WITH_TEXT flag (4) counts as visible but matches none of
        // the three flag counters.
        for (int i = 0 ; i < menu.size() ; i++) {
            MenuItem item = menu.getItem(i);
            boolean itemIsVisible = item.isVisible();
            if (itemIsVisible) {
                numVisibleMenuItems++;
            }
            int showAsActionFlag = getShowAsActionFlag(item);
            if (showAsActionFlag == 2 && itemIsVisible) {
                numShowAsActionAlwaysMenuItems++;
            } else if (showAsActionFlag == 0 && itemIsVisible) {
                numShowAsActionNeverMenuItems++;
            } else if (showAsActionFlag == 1 && itemIsVisible) {
                numShowAsActionHAMENTMenuItems++;
            }
        }

        boolean isAllMenuShowActionAlways;
        // With 3 visible items, 2 ALWAYS and 1 NEVER, 2 != 3 so items are moved; one visible
        // WITH_TEXT item counts as all-ALWAYS; zero visible items gives 0 == 0 and returns.
        if (numVisibleMenuItems == 1) {
            // a single visible item counts unless it is ShowAsActionNever / ShowAsActionIfRoom
            isAllMenuShowActionAlways = !(numShowAsActionNeverMenuItems == 1 || numShowAsActionHAMENTMenuItems == 1);
        } else {
            // otherwise every visible item must be ShowAsActionAlways
            isAllMenuShowActionAlways = numShowAsActionAlwaysMenuItems == numVisibleMenuItems;
        }

        // Leaves the menu and the previously built dialog as they were; after one pass only ALWAYS
        // items and the more item stay visible, so a later prepare of the same menu stops here
        // unless items were shown again.
        if (isAllMenuShowActionAlways) {
            return;
        }

        final List<QBU_BottomSheetDialogFragment.QBU_BottomSheetItem> bottomSheetItemList = new ArrayList<>();
        if (isAPBarMenu) {
            // try to remove first
            menu.removeItem(MENU_ID_CUSTOM_MORE);
            // Added last and flagged ALWAYS, so the loop below visits it and skips it.
            MenuItem customMenu = menu.add(Menu.NONE, MENU_ID_CUSTOM_MORE, Menu.NONE, R.string.more);
            customMenu.setIcon(R.drawable.qbu_ic_icon_nav_more_dark);
            customMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        // prevBottomSheetItem is the last item added to the list, not the previous menu item; a
        // group id of 0 means no group seen yet.
        QBU_BottomSheetDialogFragment.QBU_BottomSheetItem prevBottomSheetItem = null;
        int previousGroupId = 0;
        for (int i = 0 ; i < menu.size() ; i++) {
            MenuItem menuItem = menu.getItem(i);
            QBU_BottomSheetDialogFragment.QBU_BottomSheetItem bottomSheetItem = new QBU_BottomSheetDialogFragment.QBU_BottomSheetItem(menuItem.getItemId());
            bottomSheetItem.title = menuItem.getTitle() != null ? menuItem.getTitle().toString() : "";
            if (mBottomSheetMenuParams != null && mBottomSheetMenuParams.isShowIcon) {
                bottomSheetItem.iconImgDrawable = menuItem.getIcon();
            }
            bottomSheetItem.isShowDividerAtBottom = false;

            int currentGroupId = menuItem.getGroupId();
            if (menuItem.isVisible()) {
                // A divider goes under the last sheet item when a visible item leaves a non-zero
                // group: A and B in group 1 then C in group 2 puts the divider under B.
                if (previousGroupId != 0) {
                    if (currentGroupId == 0 || (previousGroupId != currentGroupId)) {
                        if (prevBottomSheetItem != null) {
                            prevBottomSheetItem.isShowDividerAtBottom = true;
                        }
                    }
                }
                // Updated for every visible item, including ALWAYS and more items that are skipped
                // just below.
                previousGroupId = currentGroupId;
            }
            // ALWAYS items stay in the bar and never enter the sheet.
            if (getShowAsActionFlag(menuItem) == 2) {
                continue;
            }
            if (menuItem.getItemId() == MENU_ID_CUSTOM_MORE) {
                continue;
            }

            if (menuItem.isVisible()) {
                bottomSheetItemList.add(bottomSheetItem);
                prevBottomSheetItem = bottomSheetItem;
            }

            // Every item that reaches here is hidden from the bar, so it can appear only in the
            // sheet.
            menuItem.setVisible(false);
        }

        // The stored dialog's slot follows the same precedence as showBottomSheet.
        if (isInActionMode) {
            mBottomSheetDialogFragmentPureActionModeMenu = QBU_BottomSheetDialogFragment.newInstance(bottomSheetItemList, listener);
        } else if (isAPBarMenu) {
            mBottomSheetDialogFragmentPureMenu = QBU_BottomSheetDialogFragment.newInstance(bottomSheetItemList, listener);
        } else {
            mBottomSheetDialogFragment = QBU_BottomSheetDialogFragment.newInstance(bottomSheetItemList, listener);
        }
    }

    /**
     * Non-MenuItemImpl items fail the cast, print the exception and report NEVER; the checks map
     * to ALWAYS (2), IF_ROOM (1), then WITH_TEXT (4).
     */
    private static int getShowAsActionFlag(MenuItem item) {
        int value = MenuItem.SHOW_AS_ACTION_NEVER;
        try {
            MenuItemImpl menuItemImpl = (MenuItemImpl)item;
            if (menuItemImpl.requiresActionButton()) {
                value = MenuItem.SHOW_AS_ACTION_ALWAYS;
            } else if (menuItemImpl.requestsActionButton()) {
                value = MenuItem.SHOW_AS_ACTION_IF_ROOM;
            } else if (menuItemImpl.showsTextAsAction()) {
                value = MenuItem.SHOW_AS_ACTION_WITH_TEXT;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }
}
