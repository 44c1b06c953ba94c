/*
 * Base activity that runs a fixed startup sequence, manages which toolbar layout is active as
 * fragments come and go, and mirrors the options menu into a bottom sheet. onCreate calls
 * initBase, preLoadLayout, setting the content view, initBaseControl and initControl in that
 * order. A false result or an exception shows a debug toast and finishes the activity.
 * getToolbarLayout prefers the per-activity custom layout over the static default, which is shared
 * by every instance. Fragment push and pop record per-fragment layouts by class name, plus the
 * layout active before the first fragment override under the key "ActivityOriginal". After each
 * switch, IToolbarSetter.updateToolbar is called so the UI can redraw.
 */
package com.lanmetro.base.ui.activity.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.activity.fragment.QBU_BottomSheetBindMenu;
import com.lanmetro.base.ui.activity.fragment.bottomsheet.QBU_BottomSheetDialogFragment;
import com.lanmetro.common.library.util.QCL_ScreenUtil;
import com.lanmetro.debugtools.DebugToast;

import java.util.HashMap;
import java.util.Stack;

public abstract class QBU_Base extends AppCompatActivity {

    protected ActionBar mActionBar = null;


    /**
     * Static, so setting it affects every instance of every subclass.
     */
    private static ToolbarDefaultLayout mToolbarDefaultLayout = null;

    /**
     * Overrides mToolbarDefaultLayout for this instance when non-null; fragment push and pop
     * replace it.
     */
    private ToolbarDefaultLayout mToolbarActivityCustomLayout = null;
    // <fragment class name, ToolbarDefaultLayout>
    private HashMap<String, ToolbarDefaultLayout> mFragIdMapToolbarLayout = new HashMap<String, ToolbarDefaultLayout>();

    /**
     * When null, toolbar layout changes are stored but nothing redraws.
     */
    protected IToolbarSetter mIToolbarSetter = null;

    //============================== support bottom sheet menu ==============================
    private QBU_BottomSheetBindMenu mBottomSheetBindMenu = null;
    //============================== support bottom sheet menu ==============================

    protected abstract int getIdContentLayout();

    /**
     * -1 means unset unless setDefaultThemeColor was called; getDefaultThemeColor resolves it to
     * black and stores the result.
     */
    protected static int m_nDefaultThemeColor = -1;

    /**
     * Set only by setDefaultThemeColor. It tells an explicit -1 apart from the unset state.
     */
    private static boolean m_bDefaultThemeColorSet = false;

    protected boolean preLoadLayout()
    {
        return true;
    }

    /**
     * Returns the instance layout if set, otherwise the static default, otherwise null.
     */
    protected ToolbarDefaultLayout getToolbarLayout(){

        if(mToolbarActivityCustomLayout != null)
            return mToolbarActivityCustomLayout;

        if(mToolbarDefaultLayout != null)
            return mToolbarDefaultLayout;

        return null;
    }

    public static void setDefaultThemeColor(int nDefaultThemeColor) {
        m_nDefaultThemeColor = nDefaultThemeColor;
        m_bDefaultThemeColorSet = true;
    }

    public static int getDefaultThemeColor() {
        // The black fallback applies only when the setter was never called. If a caller sets -1
        // explicitly, -1 is returned.
        if (!m_bDefaultThemeColorSet && m_nDefaultThemeColor == -1) {
            m_nDefaultThemeColor = Color.BLACK;
        }
        return m_nDefaultThemeColor;
    }

    /**
     * Replaces the animated drawer arrow with a fixed image from a resource.
     */
    public static class DrawerArrowDrawableExt extends DrawerArrowDrawable {

        private Context mContext = null;
        private int mDrawableResId = -1;

        public DrawerArrowDrawableExt(Context context, int drawableResId) {
            super(context);
            mContext = context;
            mDrawableResId = drawableResId;
        }

        @Override
        public void draw(@NonNull Canvas canvas) {

            // A new bitmap is built from the resource on each draw and recycled right after. It is
            // drawn at its own size from the top-left corner and is not scaled to the drawable
            // bounds.
            Bitmap bitmap = null;
            if ((bitmap = QCL_ScreenUtil.getBitmapWithSVGDrawable(mContext, mDrawableResId)) != null) {

                canvas.drawBitmap(bitmap, null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
                bitmap.recycle();
            }

        }
    }

    @Override
    public void setContentView(int layoutResID) {

        // Each call from outside shows this debug toast before loading the layout. onCreate calls
        // super.setContentView directly and never reaches this line.
        DebugToast.show(getApplication(), "preLoadLayout() failed", Toast.LENGTH_LONG);

        super.setContentView(layoutResID);
    }

    public static class ToolbarDefaultLayout{

        private boolean isExtendToTop = false;
        private int backgroundResId = 0;
        private int drawerLogoResId = 0;

        // Extra toolbar background height in dp
        private int toolbarBackgroundExtendInDp = 0;

        public ToolbarDefaultLayout(boolean isExtendToTop, int backgroundResId, int drawerLogoResId, int toolbarBackgroundExtendInDp ){

            this(isExtendToTop, backgroundResId,drawerLogoResId);

            this.toolbarBackgroundExtendInDp = toolbarBackgroundExtendInDp;
        }

        public ToolbarDefaultLayout(boolean isExtendToTop, int backgroundResId, int drawerLogoResId ){

            this.isExtendToTop = isExtendToTop;
            this.backgroundResId = backgroundResId;
            this.drawerLogoResId = drawerLogoResId;
        }

            /**
             * Every getter here reads the same object returned by getToolbarLayout.
             */
            public boolean isExtendToTop(){
            return isExtendToTop;
        }

        public int getBackgroundResId() {
            return backgroundResId;
        }

        public int getDrawerLogoResId(){
            return drawerLogoResId;
        }

        public int getToolbarBackgroundExtendInDp() {
            return toolbarBackgroundExtendInDp;
        }

    }

    public boolean isToolBarExtendToTop(){

        if(getToolbarLayout() != null)
            return getToolbarLayout().isExtendToTop();

        return false;
    }

    public int getToolbarDefaultNavigationIconResId(){

        return (getToolbarLayout() != null) ? getToolbarLayout().getDrawerLogoResId() : 0;
    }

    /**
     * Only QBU_BaseFragment instances affect the toolbar, and nothing happens while neither an
     * instance nor a default layout exists.
     */
    public final void onFragmentPush(Fragment newFrag){

        if(newFrag instanceof  QBU_BaseFragment) {
            if(getToolbarLayout() == null)
                return;

            ToolbarDefaultLayout level2Layout = ((QBU_BaseFragment) newFrag).getToolbarFragmentCustomLayout();

            //Customized layout not exists on new fragment
            if(level2Layout == null) {

                // Null if no fragment has yet overridden the layout. A non-null instance layout is
                // then cleared, and getToolbarLayout falls back to the static default.
                ToolbarDefaultLayout lastLayout = mFragIdMapToolbarLayout.get("ActivityOriginal");

                //Restore the activity's original layout only if it is not already active
                if(mToolbarActivityCustomLayout != lastLayout)
                {
                    setToolbarActivityCustomLayout(lastLayout);
                    //Update toolbar ui
                    if(mIToolbarSetter != null)
                        mIToolbarSetter.updateToolbar();
                }
            }
            else
                updateToolbarFragmentCustomLayout(newFrag.getClass(),level2Layout);
        }

    }

    /*Deal with three Cases
    1.Fragment has customized layout, and back to the top of that fragment
    2.Fragment has customized layout, but back to original fragment
    3.Stack empty
     */
    public final void onFragmentPop(Stack<Fragment> fragmentStack, Fragment topFrag, Fragment screenResumFrag){

        //No resumed fragment given, take it from the stack
        if(screenResumFrag == null){
            if(fragmentStack.size() > 0)
                screenResumFrag = fragmentStack.pop();
            else{
                onFragmentAllPopped();
                return;
            }
        }

        if(screenResumFrag != null) {

            String currentFragName = screenResumFrag.getClass().getName();
            // The fragment's own recorded layout takes precedence, then the pre-override activity
            // layout. With neither, the current layout stays.
            if(mFragIdMapToolbarLayout.containsKey(currentFragName) )
            {
                setToolbarActivityCustomLayout( mFragIdMapToolbarLayout.get(currentFragName));

                //Update toolbar ui
                if(mIToolbarSetter != null)
                    mIToolbarSetter.updateToolbar();

            }
            else if(mFragIdMapToolbarLayout.containsKey("ActivityOriginal")) {

                setToolbarActivityCustomLayout(mFragIdMapToolbarLayout.get("ActivityOriginal"));

                //Update toolbar ui
                if(mIToolbarSetter != null)
                    mIToolbarSetter.updateToolbar();

            }

            // Resume notification comes after the toolbar switch, so the fragment sees its own
            // layout already applied.
            if(screenResumFrag instanceof  QBU_BaseFragment) {

                ((QBU_BaseFragment) screenResumFrag).onFragmentResume();
            }
        }
        else
            onFragmentAllPopped();
    }

    public static void setToolbarDefaultLayout(ToolbarDefaultLayout toolbarDefaultLayout){
        mToolbarDefaultLayout = toolbarDefaultLayout;
    }

    public void setToolbarActivityCustomLayout(ToolbarDefaultLayout toolbarDefaultLayout){
        mToolbarActivityCustomLayout = toolbarDefaultLayout;
    }

    /**
     * Example: activity layout A, push F1 with L1, and the map becomes {F1:L1}; A is not among the
     * values, so it is saved as "ActivityOriginal". Push F2 with L2 and the map becomes {F1:L1,
     * F2:L2}; the current L1 is already a value, so the saved original stays A.
     */
    private void updateToolbarFragmentCustomLayout(Class<? extends Fragment> customizedFragment, ToolbarDefaultLayout layoutLevel2){

        if(customizedFragment == null)
            return;

        String currentFragName = customizedFragment.getName();

        // The put comes before the check. If the new layout is the same object as the current one,
        // the check finds it and "ActivityOriginal" is not written.
        mFragIdMapToolbarLayout.put(currentFragName,layoutLevel2);

        //Remember the activity's original layout
        if(!mFragIdMapToolbarLayout.containsValue(mToolbarActivityCustomLayout))
            mFragIdMapToolbarLayout.put("ActivityOriginal",mToolbarActivityCustomLayout);

        setToolbarActivityCustomLayout(layoutLevel2);

        //Update toolbar ui
        if(mIToolbarSetter != null) {
            mIToolbarSetter.updateToolbar();
        }
    }

    protected void showToast(String message) {
        DebugToast.show(getApplication(), message, Toast.LENGTH_LONG);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {
            // Elevation 0 removes the action bar shadow.
            mActionBar = this.getSupportActionBar();
            if(mActionBar != null)
                mActionBar.setElevation(0);

            if (!initBase() ) {
                DebugToast.show(getApplication(), "initBase() failed", Toast.LENGTH_LONG);
                finish();
                return;
            }

            if(!preLoadLayout())
            {
                DebugToast.show(getApplication(), "preLoadLayout() failed", Toast.LENGTH_LONG);
                finish();
                return;
            }

            int nIdContentLayout = getIdContentLayout();
            // A layout id of zero or less falls back to the base layout.
            super.setContentView(nIdContentLayout > 0 ? nIdContentLayout : R.layout.qbu_activity_base);

            if (!initBaseControl()) {
                DebugToast.show(getApplication(), "initBaseControl() failed", Toast.LENGTH_LONG);
                finish();
                return;
            }

            if (!initControl()) {
                DebugToast.show(getApplication(), "initControl() failed", Toast.LENGTH_LONG);
                finish();
                return;
            }
        } catch (Exception e) {
            DebugToast.show(getApplication(), "Something error happens !", Toast.LENGTH_LONG);
            e.printStackTrace();
            finish();
            return;
        }

    }

    protected boolean initBase() {
        return true;
    }

    protected boolean initControl() {
        return true;
    }

    protected boolean initCustomActionBar() {
        return true;
    }

    protected boolean initBaseControl() {

        return true;
    }

    //
    // AppCompatActivity
    //
    public boolean setActionBarTitle(int i_nResStrId) {

        // Ids of zero or less and a missing action bar both return false without changing
        // anything.
        if (mActionBar != null && i_nResStrId > 0) {
            return setActionBarTitle(getString(i_nResStrId));
        }

        return false;
    }

    public boolean setActionBarTitle(String i_sTitle) {
        if (mActionBar != null && i_sTitle != null) {
            mActionBar.setTitle(i_sTitle);
            return true;
        }

        return false;
    }

    public boolean setActionBarSubtitle(int i_nResStrId) {

        if (mActionBar != null && i_nResStrId > 0) {
            return setActionBarSubtitle(getString(i_nResStrId));
        }

        return false;
    }

    public boolean setActionBarSubtitle(String i_sSubtitle) {
        if (mActionBar != null && i_sSubtitle != null) {
            mActionBar.setSubtitle(i_sSubtitle);
            return true;
        }

        return false;
    }

    public boolean setActionBarDisplayHomeAsUpEnabled(boolean i_bEnabled) {

        if (mActionBar == null)
            return false;

        mActionBar.setDisplayHomeAsUpEnabled(i_bEnabled);

        return true;
    }

    public boolean setActionBarDisplayHomeAsCrossEnabled(boolean i_bEnabled) {

        if (mActionBar == null)
            return false;

        // The close icon stays as the up indicator after this call, even when passing false, until
        // setActionBarHomeAsUpIndicator changes it.
        mActionBar.setHomeAsUpIndicator(R.drawable.qbu_ic_actionbar_close);
        mActionBar.setDisplayHomeAsUpEnabled(i_bEnabled);

        return true;
    }

    public boolean setActionBarHomeAsUpIndicator(int i_nDrawableId) {

        if (mActionBar == null)
            return false;

        mActionBar.setHomeAsUpIndicator(i_nDrawableId);

        return true;
    }

    public void DoFeedback(Context context) {

    }

    //============================== support bottom sheet menu ==============================
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        //make sure everything is OK before construct bottom sheet menu
        if (menu != null && menu.size() > 0) {
            // A new bottom sheet menu is created on each call with a non-empty menu. An empty or
            // null menu leaves any earlier instance in place.
            mBottomSheetBindMenu = new QBU_BottomSheetBindMenu();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (mBottomSheetBindMenu != null) {
            // A tap on a sheet item finds the menu item by the clicked id and routes it through
            // onOptionsItemSelected, just like a normal menu selection.
            mBottomSheetBindMenu.onPrepareOptionsMenu(menu, new QBU_BottomSheetDialogFragment.OnItemClickListener() {
                @Override
                public void onItemClickListener(int iItemIconId, Drawable itemIconDrawable, View itemView, int iPosition, Object userData) {
                    MenuItem item = menu.findItem(iItemIconId);
                    QBU_Base.this.onOptionsItemSelected(item);
                }
            });
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        if (item != null) {
            if (mBottomSheetBindMenu != null) {
                // Every selection is forwarded to the sheet before the framework handles it, with
                // a false flag and the support fragment manager.
                mBottomSheetBindMenu.onOptionsItemSelected(item, false, getSupportFragmentManager());
            }
        }
        return super.onOptionsItemSelected(item);
    }
    //============================== support bottom sheet menu ==============================

    protected void onFragmentAllPopped(){

    }

    /**
     * Implemented by whoever draws the toolbar; called after each change to the active toolbar
     * layout.
     */
    public interface IToolbarSetter{
        public void updateToolbar();

    }
}
