/*
 * Gives activities a toolbar-based action bar that can extend under a translucent status bar. A
 * subclass calls createToolbar once its layout holding the toolbar view is set. If a
 * ToolbarDefaultLayout has been registered through setToolbarDefaultLayout, the toolbar grows by
 * the status bar height and a background image view is sized and filled to match. createToolbar
 * also installs a window insets listener. That listener records the system window insets and,
 * depending on the dimmed-mode flags, sets left and right toolbar margins and reports the change
 * to an optional listener.
 */
package com.lanmetro.customerportallibrary.qid;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lanmetro.common.library.util.QCL_ScreenUtil;
import com.lanmetro.customerportallibrary.R;
import com.lanmetro.debugtools.DebugLog;

public class QCP_Toolbar extends AppCompatActivity
{
    /**
     * Immutable holder. One instance, registered statically, is read by every QCP_Toolbar
     * activity, and its background id is used only when greater than zero.
     */
    public static class ToolbarDefaultLayout
    {
        private boolean isExtendToTop;
        private int     backgroundResId;
        private int     drawerLogoResId;

        public ToolbarDefaultLayout(boolean isExtendToTop, int backgroundResId, int drawerLogoResId)
        {
            this.isExtendToTop= isExtendToTop;
            this.backgroundResId= backgroundResId;
            this.drawerLogoResId= drawerLogoResId;
        }

        public boolean isExtendToTop()
        {
            return isExtendToTop;
        }

        public int getBackgroundResId()
        {
            return backgroundResId;
        }

        public int getDrawerLogoResId()
        {
            return drawerLogoResId;
        }
    }

    protected ActionBar mActionBar= null;
    protected Toolbar   mToolbar= null;
    /**
     * Height after the status bar height was added. It stays -1 until setToolbar first grows the
     * toolbar, so a repeated call does not add the status bar height twice.
     */
    private int         mToolbarHeight= -1;

    private boolean     mIsSystemBarDimmedMode= false;
    private boolean     mIsSystemBarDimmedModeHasNaviBar= false;
    /**
     * Latest system window insets, stored as inset amounts per side rather than coordinates, and
     * replaced by a new Rect on each insets callback.
     */
    private Rect        mSystemWindowRect= new Rect();
    /**
     * Insets currently applied as toolbar margins, or null when none are applied.
     */
    private Rect        mAppliedWindowRect= null;

    private WindowInsectChangeListener  mFitListener;

    /**
     * Receives the applied insets with true, or null with false when the margins are removed.
     */
    public interface WindowInsectChangeListener
    {
        void OnSystemWindowInsectChange(Rect newRect, boolean isDimmedMode);
    }

    protected void createToolbar(View content_view, String title, View.OnClickListener listener)
    {
        mToolbar= (Toolbar)findViewById(R.id.qcp_tb_toolbar);
        // Without a qcp_tb_toolbar view the method returns before the action bar is set, so
        // mActionBar stays null.
        if (mToolbar==null){
            DebugLog.log("Fail to get toolbar control ( toolbar id: qcp_tb_toolbar )");
            return;
        }

        if(getToolbarLayout() != null) {
            // The content view stops fitting system windows so it can draw under the translucent
            // status bar while the toolbar takes over that space.
            if (content_view != null)
                content_view.setFitsSystemWindows(false);
            QCL_ScreenUtil.enableStatusBarTranslucent(this, true, mToolbarDefaultLayout.isExtendToTop());
            setToolbar();
        }

        // Dimmed mode is reset on every call. Insets become margins only when dimmed mode is on
        // and the navigation-bar variant is off.
        mIsSystemBarDimmedMode= false;
        mIsSystemBarDimmedModeHasNaviBar= false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH){
                        int inset_left= insets.getSystemWindowInsetLeft();
                        int inset_top= insets.getSystemWindowInsetTop();
                        int inset_right= insets.getSystemWindowInsetRight();
                        int inset_bottom= insets.getSystemWindowInsetBottom();

                        mSystemWindowRect= new Rect(inset_left, inset_top, inset_right, inset_bottom);
                        applyFitSystemWindowOnViews(!isSystemBarDimmedModeHasNaviBarEnabled() && isSystemBarDimmedModeEnabled());
                    }

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
                        v.onApplyWindowInsets(insets);
                    return insets;
                }
            });
        }

        // Registered as the support action bar only after the optional resizing.
        setSupportActionBar(mToolbar);
        mActionBar= getSupportActionBar();
        if (mActionBar!=null){
            mActionBar.setElevation(0);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setTitle(title);
            mActionBar.setShowHideAnimationEnabled(true);
        }

        if (listener!=null)
            mToolbar.setNavigationOnClickListener(listener);
    }

    private boolean isSystemBarDimmedModeEnabled()
    {
        return mIsSystemBarDimmedMode;
    }

    private boolean isSystemBarDimmedModeHasNaviBarEnabled()
    {
        return mIsSystemBarDimmedModeHasNaviBar;
    }

    protected void setActionBarTitle(int titleResId)
    {
        if (mActionBar!=null)
            mActionBar.setTitle(titleResId);
    }

    protected void setActionBarTitle(String title)
    {
        if (mActionBar!=null)
            mActionBar.setTitle(title);
    }

    private void setToolbar()
    {
        int statusHeight= QCL_ScreenUtil.getStatusBarHeight(getApplicationContext());

        if (mToolbar!=null){
            if (mToolbarHeight==-1){
                // Example: a 56 px toolbar under a 24 px status bar gets 24 px top padding and
                // becomes 80 px tall, keeping its content below the status bar.
                mToolbar.setPadding(0, statusHeight, 0, 0);
                ViewGroup.LayoutParams params= mToolbar.getLayoutParams();
                params.height+= statusHeight;
                mToolbar.setLayoutParams(params);
                mToolbarHeight= params.height;
            }
        }

        // The background view gets the same height and padding so it spans both the status bar and
        // the toolbar. It must be an ImageView, since it is cast to one below.
        View bk= findViewById(R.id.qbu_tb_toolbar_bk);
        if (bk!=null){
            bk.setVisibility(View.VISIBLE);
            bk.setPadding(0, statusHeight, 0, 0);
            ViewGroup.LayoutParams params= bk.getLayoutParams();
            params.height= mToolbarHeight;
            bk.setLayoutParams(params);

            boolean is_match_parent= false;
            if (getToolbarLayout()!=null && getToolbarLayout().getBackgroundResId()>0){
                int width= QCL_ScreenUtil.getScreenWidth(this);
                Bitmap bitmap= QCL_ScreenUtil.getBitmapWithSVGDrawable(this, getToolbarLayout().getBackgroundResId());
                if (bitmap!=null){
                    is_match_parent= true;
                    // Crops from the top-left corner. For example, a 1440x200 bitmap on a 1080 px
                    // screen with an 80 px toolbar becomes 1080x80.
                    Bitmap help= Bitmap.createBitmap(bitmap,
                            0, 0, Math.min(width, bitmap.getWidth()), Math.min(params.height, bitmap.getHeight()));
                    ((ImageView)bk).setImageBitmap(help);
                    if (bitmap!=null)
                        bitmap.recycle();
                }else {
                    ((ImageView)bk).setBackgroundResource(getToolbarLayout().getBackgroundResId());
                }

                // The toolbar turns transparent when the cropped bitmap is shown behind it, and
                // otherwise reuses the same background resource.
                mToolbar.setBackgroundResource(is_match_parent?R.color.qcp_color_transparent:getToolbarLayout().getBackgroundResId());
            }
        }
    }

    /**
     * Static, so one registration affects every later createToolbar call in the process, and it
     * must be set before that call.
     */
    private static ToolbarDefaultLayout mToolbarDefaultLayout= null;

    public static void setToolbarDefaultLayout(ToolbarDefaultLayout defaultLayout){
        mToolbarDefaultLayout= defaultLayout;
    }

    private ToolbarDefaultLayout getToolbarLayout(){
        return mToolbarDefaultLayout!=null?mToolbarDefaultLayout:null;
    }

    private void applyFitSystemWindowOnViews(boolean isApply)
    {
        if (isApply){
            // Runs only when the insets differ by value from the last applied ones. Only the left
            // and right insets become margins.
            if (mAppliedWindowRect==null || !mAppliedWindowRect.equals(mSystemWindowRect)){
                mAppliedWindowRect= mSystemWindowRect;
                QCL_ScreenUtil.setMarginForNavigationBarOnLeftRight(QCP_Toolbar.this,
                        mToolbar, isApply, mAppliedWindowRect.left, mAppliedWindowRect.right);
                if (mFitListener!=null)
                    mFitListener.OnSystemWindowInsectChange(mAppliedWindowRect, isApply);
            }
        }else {
            // Removal happens only if margins were applied, so repeated false calls do nothing.
            if (mAppliedWindowRect!=null){
                mAppliedWindowRect= null;
                QCL_ScreenUtil.setMarginForNavigationBarOnLeftRight(QCP_Toolbar.this,mToolbar, false, 0, 0);
                if (mFitListener!=null)
                    mFitListener.OnSystemWindowInsectChange(null, false);
            }
        }
    }
}
