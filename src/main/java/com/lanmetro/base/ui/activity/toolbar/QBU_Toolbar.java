/*
 * An abstract activity that builds a screen around a toolbar and a main frame fragment.
 * initBaseControl sizes the toolbar for the status bar and installs it as the support action bar.
 * It then registers the main frame fragment and waits until every listed fragment reports
 * onFragmentActivityCreated; only then does it call the subclass's initMainFrameControl. Fragment
 * add, replace and pop calls go through wrappers that delegate to a parent fragment after a null
 * check. The rest handles action mode bars, window insets, two system-bar dimmed modes, toolbar
 * background bitmaps cropped into a static cache, and permission results. mToolbarHeight, the
 * inset rects and the dimmed-mode flags are state shared between these paths.
 */
package com.lanmetro.base.ui.activity.toolbar;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.base.QBU_Base;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.activity.fragment.QBU_FixLeftDrawerFragment;
import com.lanmetro.base.ui.activity.fragment.QBU_MainFrameFragment;
import com.lanmetro.base.ui.activity.fragment.QBU_ParentFragment;
import com.lanmetro.base.ui.activity.userfeedback.QBU_FeedbackEditFragment;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermission;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicRequestAllPermissionResult;
import com.lanmetro.base.ui.widget.view.QBU_ToolbarView;
import com.lanmetro.common.library.util.QCL_AndroidVersion;
import com.lanmetro.common.library.util.QCL_CheckPermissionHelper;
import com.lanmetro.common.library.util.QCL_ScreenUtil;
import com.lanmetro.debugtools.DebugToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import pub.devrel.easypermissions.EasyPermissions;

public abstract class QBU_Toolbar extends QBU_Base
        implements QBU_BaseFragment.OnFragmentListener,
        EasyPermissions.PermissionCallbacks {

    /**
     * Intent extra key read in initBaseControl; when it holds a value other than -1, that value is
     * passed to setFullScreenBackground as a drawable resource id.
     */
    public final static String FULL_SCREEN_BACKGROUND_IMAGE_RES_ID = "backgroundResId";

    /**
     * Type codes for showFeedbackFragment; FREG_FEEDBACK_OPTION is accepted there but opens
     * nothing.
     */
    public static final int FREG_FEEDBACK = 1;
    public static final int FREG_SUGGESTION = 2;
    public static final int FREG_FEEDBACK_OPTION  = 3;
    public static final int FREG_CONTACTSUPPORT = 4;
    /**
     * Request code whose results onActivityResult forwards to the visible fragment of the main
     * container.
     */
    public static final int ACTIVITY_RESULT_CHOOSER = 1000;

    protected Toolbar mToolbar = null;
    protected QBU_MainFrameFragment mMainFrameFragment = null;

    /**
     * The only message code mToolbarMsgHandler handles; it triggers resetActionModelayout.
     */
    private static final int MSG_RELAYOUT_ACTION_MODE = 0;

    /**
     * Delay in milliseconds used by relayoutActionMode() with no argument; the short delay below
     * is used when the toolbar view reports a layout change.
     */
    private static final int DELAYTIME_RELAYOUT_ACTION_MODE = 500;
    private static final int DELAYTIME_RELAYOUT_ACTION_MODE_SHORT = 50;

    /**
     * Notified by applyFitSystemWindowOnViews whenever the applied inset rect is set or cleared.
     */
    protected WindowInsectChangeListener mFitListener;
    /**
     * Gate for relayoutActionMode; it stays false until enableRelayoutActionMode(true) is called.
     */
    private boolean mRelayoutActionModeEnabled = false;

    /**
     * Plain dimmed mode; enableSystemBarDimmedMode sets this and clears the nav-bar flag, and
     * enableSystemBarDimmedModeHasNaviBar does the reverse.
     */
    private boolean mIsSystemBarDimmedMode = false;
    private boolean mIsSystemBarDimmedModeHasNaviBar = false;
    /**
     * Pixel size of one dp, filled in by initBaseControl and used to add one dp to background
     * crops; it is static, so every instance shares the value last computed.
     */
    private static int oneDp;
    /**
     * Cropped toolbar backgrounds keyed by a hash of resource, screen width, extend dp and dark
     * mode; because the map is static, a crop made by one activity is reused by any later instance
     * with the same key.
     */
    private static HashMap<Integer,Bitmap> mActionBarBackgroundCache = new HashMap<>();
    /**
     * When a subclass sets this true before initBaseControl runs, the toolbar gets no extra
     * status-bar padding even if the status bar is translucent.
     */
    protected boolean mAvoidPaddingControlOnToolbar = false;
    /**
     * Set to the fragment most recently added to the waiting list; startSupportActionMode reads
     * its action mode callback, so it must be non-null before any action mode starts.
     */
    private QBU_BaseFragment mCurrentFragment;
    /**
     * Fragments registered but not yet reported as activity-created; emptying this list is what
     * triggers allFragmentsInitialized.
     */
    private List<QBU_BaseFragment> mFragmentWatingInitialList = new ArrayList<>();

    /**
     * Non-null only between the wrapped onCreateActionMode and onDestroyActionMode;
     * onConfigurationChanged uses it to tell whether an action mode bar must be re-laid out.
     */
    private ActionMode mActionMode = null;
    /**
     * Holds the raw system window inset sizes (left, top, right, bottom thickness in pixels), not
     * screen coordinates; the decor insets listener replaces it with a new Rect on every pass.
     */
    protected Rect mSystemWindowRect = new Rect();
    /**
     * Null while no inset fit is applied; otherwise the inset rect last applied to the toolbar
     * margins. resetActionModelayout uses its left value as the action mode bar's left margin.
     */
    protected Rect mAppliedWindowRect = null;
    protected QBU_DynamicPermission qbuDynamicPermission = null;
    /**
     * -1 until setToolbar first resizes the toolbar; afterwards it holds the toolbar height in
     * pixels including the status bar.
     */
    private int mToolbarHeight = -1;

    private Activity mActivity = this;

    /**
     * A Handler built without a Looper binds to the thread that constructs the activity. Delayed
     * relayout requests are therefore processed on that thread's queue.
     */
    private Handler mToolbarMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch ( msg.what ) {
                case MSG_RELAYOUT_ACTION_MODE:
                    resetActionModelayout();
                    break;
            }
        }
    };



    /**
     * isFull receives the applied flag; windowRect is null when a previously applied fit is
     * removed.
     */
    public interface WindowInsectChangeListener {
        void OnSystemWindowInsectChange(Rect windowRect, boolean isFull);
    }

    /**
     * Light adds SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, which asks for dark status bar icons; Dark
     * removes that flag.
     */
    public enum StatusBarState {Light, Dark}

    @Override
    protected int getIdContentLayout() {
        return R.layout.qbu_main_frame_fragment_with_toolbar;
    }

    @Override
    protected boolean initBaseControl() {

        // Each failed step below shows a toast and returns false, so a false result means the
        // toolbar screen is not usable.
        if( !super.initBaseControl() ) {
            return false;
        }
        // Must be computed before setToolbar runs, because the background crop adds oneDp rows.
        oneDp=QCL_ScreenUtil.convertDipToPixels(mActivity,1.0f);
        // Lets code that holds mIToolbarSetter ask this activity to redo the toolbar sizing and
        // background.
        mIToolbarSetter = new IToolbarSetter() {
            @Override
            public void updateToolbar() {
                setToolbar();
            }
        };

        // A non-null action bar here means the window theme already supplies one, and AppCompat
        // refuses setSupportActionBar on such a window, so setup stops with a theme hint.
        if( mActionBar != null ) {
            showToast("set theme for this activity: \"@style/qbu_DefaultTheme_With_Toolbar\"");
            return false;
        }

        mToolbar = findViewById(R.id.qbu_tb_toolbar);
        if( mToolbar == null ) {
            showToast("Fail to get toolbar control ( toolbar id: qbu_tb_toolbar )");
            return false;
        }

        // Toolbar sizing and the background image are applied only when a toolbar layout
        // description is available.
        if( getToolbarLayout() != null ) {
            setToolbar();
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {

            // Each time insets are dispatched, the latest inset sizes are stored and the fit is
            // re-evaluated, so rotation or navigation bar changes update the toolbar margins.
            getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                        int left = insets.getSystemWindowInsetLeft();
                        int top = insets.getSystemWindowInsetTop();
                        int right = insets.getSystemWindowInsetRight();
                        int bottom = insets.getSystemWindowInsetBottom();

                        mSystemWindowRect = new Rect(left, top, right, bottom);

                        // The inset fit is applied only in plain dimmed mode; in nav-bar dimmed
                        // mode or with dimming off it is removed.
                        applyFitSystemWindowOnViews(!isSystemBarDimmedModeHasNaviBarEnabled() && isSystemBarDimmedModeEnabled());
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                        // Passes the insets on to the decor view's own handling, which a custom
                        // listener otherwise replaces; the insets are returned unconsumed so child
                        // views still receive them.
                        v.onApplyWindowInsets(insets);
                    }

                    return insets;
                }
            });
        }
        // With a translucent status bar, the toolbar would sit under it, so padding of the status
        // bar height is added unless a subclass opted out.
        if (QCL_ScreenUtil.isStatusBarTranslucentEnabled(this) && !mAvoidPaddingControlOnToolbar ) {


            QCL_ScreenUtil.addPaddingForStatusBarHeight(this, mToolbar, true, QCL_ScreenUtil.getActionBarHeight(this));
        }
        setSupportActionBar(mToolbar);


        // Reads the action bar back from the just-installed toolbar so later code in the base
        // class can use mActionBar.
        mActionBar = getSupportActionBar();
        mActionBar.setShowHideAnimationEnabled(true);

        // The cast assumes the layout's main container fragment is a QBU_MainFrameFragment.
        mMainFrameFragment = (QBU_MainFrameFragment)getSupportFragmentManager().findFragmentById(R.id.qbu_fragment_main_container);
        if( mMainFrameFragment == null ) {
            showToast("Fail to get main frame fragment ( fragment id: qbu_fragment_main_container )");
            return false;
        }

        // Back stack changes in the main frame's child fragment manager are forwarded to the
        // overridable hook below.
        mMainFrameFragment.getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                onMainFrameFragmentBackStackChanged( mMainFrameFragment );
            }
        });

        // The main frame fragment is registered as the first fragment awaiting activity creation,
        // so initMainFrameControl cannot run before it is ready.
        addFragmentToWaitingInitialList(mMainFrameFragment);

        // -1 is the missing-extra default, so no full-screen background is set when the extra is
        // absent.
        int backgroundResId = getIntent().getIntExtra(FULL_SCREEN_BACKGROUND_IMAGE_RES_ID, -1 );

        if( backgroundResId != -1 ) {
            setFullScreenBackground( backgroundResId );
        }

        return true;
    }

    /**
     * Empty hook called after every back stack change of the main frame's child fragments.
     */
    protected void onMainFrameFragmentBackStackChanged( Fragment mainFrameFragment ) {

    }

    @Override
    protected boolean initBase() {

        // The custom action bar is set up before status bar translucency and before the base class
        // initialisation continues.
        initCustomActionBar();

        // if activity theme want to draw background under status bar and toolbar, enable this feature
        if ( wantStartBarTranslucent() && QCL_AndroidVersion.isKitKatOrLater()) {
            QCL_ScreenUtil.enableStatusBarTranslucent(this, true, isToolBarExtendToTop());
        }

        return super.initBase();
    }

    /**
     * Reads android.R.attr.actionBarSize from the application context's theme and converts it to
     * pixels; any exception yields 0, which setToolbar treats as unknown.
     */
    public float getAttrActionBarSize(){
        try {
            TypedValue tv = new TypedValue();
            getApplicationContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
            return tv.getDimension(getResources().getDisplayMetrics());
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return 0;
    }

    private void setToolbar() {

        // With no toolbar layout the background extend is 0, so the background view simply matches
        // the toolbar height.
        int toolbarExtendInDp = getToolbarLayout() != null ? getToolbarLayout().getToolbarBackgroundExtendInDp() : 0;
        int statusbarHeight = QCL_ScreenUtil.getStatusBarHeight(this);
        // mToolbarHeight starts at -1, so the first call always resizes. The toolbar gets top
        // padding of the status bar height and a height of action bar size plus status bar, for
        // example 168 + 72 = 240 px. If the attribute size reads as 0, the status bar height is
        // added to the current layout height instead.
        if(mToolbar != null&&mToolbarHeight!=(toolbarExtendInDp+statusbarHeight)) {
            mToolbar.setPadding(0, statusbarHeight, 0, 0);
            ViewGroup.LayoutParams layoutParams = mToolbar.getLayoutParams();
            if(getAttrActionBarSize()!=0){
                layoutParams.height = (int) getAttrActionBarSize() + statusbarHeight;
            }else {
                layoutParams.height += statusbarHeight;
            }
            mToolbar.setLayoutParams(layoutParams);
            mToolbarHeight=layoutParams.height;
        }

        View toolbarBkgnd = findViewById(R.id.qbu_tb_toolbar_bk);
        if( toolbarBkgnd != null ) {
            ViewGroup.LayoutParams layoutParams = toolbarBkgnd.getLayoutParams();
            // An extend of 0 makes the background match the toolbar; otherwise the extend in dp is
            // converted to pixels, for example 100 dp at 3 px per dp gives 300 px.
            if( toolbarExtendInDp == 0 ) {
                layoutParams.height = mToolbarHeight;
            }
            else {
                layoutParams.height = QCL_ScreenUtil.convertDipToPixels(getApplicationContext(), toolbarExtendInDp);
            }

            toolbarBkgnd.setLayoutParams(layoutParams);

            if (getToolbarLayout() != null) {

                // Only a positive background resource id triggers the image path; otherwise the
                // background view and toolbar keep their current look.
                if ( getToolbarLayout().getBackgroundResId() > 0 ) {
                    boolean isDynamicToolbar=false;
                    int maxWidth = QCL_ScreenUtil.getScreenWidth(this);
                    int config=(QCL_ScreenUtil.isDarkMode(this)?0x00000001:0);
                    // Cache key combines the background resource, screen width, extend in dp and
                    // a dark-mode bit.
                    Integer cacheId=Objects.hash(getToolbarLayout().getBackgroundResId(),maxWidth,toolbarExtendInDp,config);
                    Bitmap customisedBitmap=mActionBarBackgroundCache.get(cacheId);
                    // A cached crop is reused directly, skipping the SVG render and crop.
                    if(customisedBitmap!=null){
                        ((ImageView)toolbarBkgnd).setImageBitmap(customisedBitmap);
                        isDynamicToolbar=true;
                    }
                    else {
                        maxWidth = QCL_ScreenUtil.getScreenWidth(this);
                        Bitmap backgroundImage = QCL_ScreenUtil.getBitmapWithSVGDrawable(this, getToolbarLayout().getBackgroundResId());
                        // When the resource cannot be rendered as a bitmap, it is set as a plain
                        // background and isDynamicToolbar stays false, so the toolbar below gets
                        // the same resource.
                        if (backgroundImage == null) {
                            ((ImageView) toolbarBkgnd).setBackgroundResource(getToolbarLayout().getBackgroundResId());
                        } else {
                            // Crops from the top-left corner to the smaller of screen and image
                            // width, and the smaller of background height plus one dp and image
                            // height. Example: screen 1080, image 1440x600, background 240 px,
                            // oneDp 3 gives a 1080x243 crop.
                            int srcWidth = backgroundImage.getWidth();
                            int srcHeight = backgroundImage.getHeight();
                            int newWidth = Math.min(maxWidth, srcWidth);
                            int newHeight = Math.min(layoutParams.height+oneDp, srcHeight);
                            customisedBitmap = Bitmap.createBitmap(backgroundImage, 0, 0, newWidth, newHeight);
                            ((ImageView) toolbarBkgnd).setImageBitmap(customisedBitmap);
                            if(customisedBitmap!=null) {
                                mActionBarBackgroundCache.put(cacheId, customisedBitmap);
                            }
                            isDynamicToolbar=true;
                            // The full rendered image is recycled once the crop exists; only the
                            // crop is shown and cached.
                            if(backgroundImage!=null){
                                backgroundImage.recycle();
                            }
                        }
                    }


                    // With an image in the background view, the toolbar turns transparent so that
                    // image shows through; otherwise the toolbar itself carries the background
                    // resource.
                    mToolbar.setBackgroundResource((isDynamicToolbar?R.color.qbu_color_transparent:getToolbarLayout().getBackgroundResId()));
                }
            }
        }
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        super.onSupportActionModeStarted(mode);

        // The action mode bar is expected to exist once the mode has started; its background is
        // made to match the toolbar image.
        View actionModeBar = getWindow().getDecorView().findViewById(R.id.action_mode_bar);
        int statusbarHeight = QCL_ScreenUtil.getStatusBarHeight(this);
        // Unlike setToolbar, this path renders the SVG again on every action mode start and does
        // not use the bitmap cache.
        if(getToolbarLayout()!=null) {
            if (getToolbarLayout().getBackgroundResId() > 0 ) {
                int maxWidth = QCL_ScreenUtil.getScreenWidth(this);
                Bitmap backgroundImage = QCL_ScreenUtil.getBitmapWithSVGDrawable(this, getToolbarLayout().getBackgroundResId());
                if(backgroundImage!=null) {
                    int newWidth = Math.min(maxWidth, backgroundImage.getWidth());
                    // Takes the slice of the same image that lies under the action mode bar,
                    // starting one dp below the status bar. Example: status bar 72 px, oneDp 3,
                    // toolbar 240 px gives rows 75 to 242, height 168. The start row and height
                    // are clamped so the crop stays inside a shorter image.
                    int cropTop = Math.min(oneDp + statusbarHeight, backgroundImage.getHeight() - 1);
                    int cropHeight = Math.min(mToolbarHeight - statusbarHeight, backgroundImage.getHeight() - cropTop);
                    Bitmap customisedBitmap = Bitmap.createBitmap(backgroundImage, 0, cropTop, newWidth, cropHeight);
                    actionModeBar.setBackground(new BitmapDrawable(getResources(), customisedBitmap));
                    if(backgroundImage!=null){
                        backgroundImage.recycle();
                    }
                }else{
                    // When the resource cannot be rendered as a bitmap, the bar gets the resource
                    // itself as background.
                    actionModeBar.setBackgroundResource(getToolbarLayout().getBackgroundResId());
                }
            }
        }
    }

    @Override
    public ActionMode startSupportActionMode(final ActionMode.Callback callback) {

        // The current fragment's extra callback is read once, when the mode starts; a fragment
        // change during the mode does not swap it.
        final ActionMode.Callback fragmentStartSupportActionMode = mCurrentFragment.getStartSupportActionMode();

        return super.startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {

                // Recorded so onConfigurationChanged knows an action mode bar is showing.
                mActionMode = mode;

                // The caller's callback runs first and its result decides whether the mode is
                // created; the fragment callback's return value is ignored.
                boolean rc = callback.onCreateActionMode(mode, menu);

                if( fragmentStartSupportActionMode != null ) {
                    fragmentStartSupportActionMode.onCreateActionMode( mode, menu );
                }

                ActionBarContextView actionModeBar = findViewById(R.id.action_mode_bar);

                // Places the bar below the status bar. The top margin is the system window inset
                // top, then the stable inset top if that is 0, then the computed status bar
                // height. When the fixed left drawer is visible, the left margin equals its width
                // so the bar starts beside the drawer.
                actionModeBar.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                        int top = insets.getSystemWindowInsetTop();
                        if (top == 0)
                            top = insets.getStableInsetTop();

                        if (top == 0)
                            top = QCL_ScreenUtil.getStatusBarHeight(getApplicationContext());

                        layoutParams.topMargin = top;

                        QBU_FixLeftDrawerFragment leftDrawerFragment = (QBU_FixLeftDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.qbu_fragment_fix_left_drawer_container);
                        if (leftDrawerFragment != null && leftDrawerFragment.isVisible()) {
                            ViewGroup container = findViewById(R.id.qbu_fragment_fix_left_drawer_container);
                            layoutParams.leftMargin = container.getWidth();
                        }
                        else {
                            layoutParams.leftMargin = 0;
                        }

                        v.setLayoutParams(layoutParams);

                        return insets;
                    }
                });

                return rc;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

                // With the toolbar extended to the top, the child of action_bar_root that covers
                // the toolbar area is made transparent.
                if ( isToolBarExtendToTop() ) {
                    // set action bar component expand drawer icon at top move to toolbar background area
                    View decorView = getWindow().getDecorView();
                    ViewGroup actionbarRoot = decorView.findViewById(R.id.action_bar_root);
                    View overlapBar = null;
                    int count = actionbarRoot.getChildCount();

                    if( count > 0 ) {

                        // Scans children from last to first and stops at the first one without an
                        // id (View.NO_ID is -1). If none matches, overlapBar ends as child 0, the
                        // last one checked.
                        for( int i = count - 1; i >= 0; --i ) {

                            overlapBar = actionbarRoot.getChildAt(i);
                            if( overlapBar != null && overlapBar.getId() == -1 ) {
                                break;
                            }
                        }
                    }


                    if( overlapBar != null ) {
                        overlapBar.setBackgroundColor(getResources().getColor(R.color.qbu_color_transparent));
                    }
                }

                // As in onCreateActionMode, the caller decides the result and the fragment
                // callback only runs alongside it.
                boolean rc = callback.onPrepareActionMode(mode, menu);

                if( fragmentStartSupportActionMode != null ) {
                    fragmentStartSupportActionMode.onPrepareActionMode( mode, menu );
                }

                return rc;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                boolean rc = callback.onActionItemClicked(mode, item);

                // The tag is set before the fragment callback is called below, which it needs in
                // order to reach the caller's callback.
                mode.setTag(callback);

                // The fragment's callback forwards a click to the tagged callback, so it only gets
                // the clicks the caller's callback left (its bottom-sheet "More").
                if( !rc && fragmentStartSupportActionMode != null ) {
                    fragmentStartSupportActionMode.onActionItemClicked( mode, item );
                }

                return rc;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

                // Cleared before the callbacks run, so a configuration change during teardown does
                // not re-lay out a closing bar.
                mActionMode = null;

                callback.onDestroyActionMode(mode);

                if( fragmentStartSupportActionMode != null ) {
                    fragmentStartSupportActionMode.onDestroyActionMode( mode );
                }


            }
        });
    }

    /**
     * Enabled: the main container drops its below-toolbar-group rule, aligns to the parent top and
     * gets top padding of action bar size plus status bar (for example 168 + 72 = 240 px), so
     * content is drawn under the toolbar background but starts below the toolbar. z raises it
     * above that background. Disabled restores the rule and clears padding and z. Exceptions are
     * printed and swallowed.
     */
    public void setOverlapToolbarBackground( boolean enable, float z ) {

        try {

            View rootView = getContentView( this );
            final View mainContainerView = rootView.findViewById( R.id.qbu_fragment_main_container );
            if( mainContainerView != null ) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mainContainerView.getLayoutParams();
                layoutParams.addRule(RelativeLayout.BELOW, enable ? 0 : R.id.qbu_tb_toolbar_group);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, enable ? RelativeLayout.TRUE : 0);
                mainContainerView.setLayoutParams(layoutParams);

                final int statusbarHeight = QCL_ScreenUtil.getStatusBarHeight(this);
                mainContainerView.setPadding(0, (int) (enable ? (getAttrActionBarSize() + statusbarHeight) : 0), 0, 0);
                mainContainerView.setZ(enable ? z : 0f);
            }
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when the toolbar's first child is a TextView, so the loop then colours that first
     * child. colorId is a color resource id, not a color value.
     */
    public void setActionBarTextColor( int colorId ) {

        ViewGroup toolbarView = findViewById( R.id.qbu_tb_toolbar );
        if( toolbarView.getChildCount() > 0 && toolbarView.getChildAt(0) instanceof TextView ) {

            for( int i = 0; i < toolbarView.getChildCount(); ++i ) {

                View child = toolbarView.getChildAt( i );
                if( child instanceof TextView ) {

                    AppCompatTextView activityTitleView = (AppCompatTextView)child;
                    activityTitleView.setTextColor(getResources().getColor(colorId));
                    break;
                }
            }
        }
    }

    /**
     * Only the light-status-bar bit changes; other system UI visibility flags are kept.
     */
    public void setStatusBarTextColor( StatusBarState state ) {

        final View decorView = getWindow().getDecorView();

        if( state == StatusBarState.Light  )
        {
            getWindow().getDecorView().setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        else if( state == StatusBarState.Dark  )
        {
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()&~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
        }
    }

    /**
     * resId is a color resource; the colour spans the whole title text.
     */
    public void setMenuTextColor( MenuItem menuItem, int resId ) {

        final SpannableString spannaleString = new SpannableString(menuItem.getTitle());
        spannaleString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(), resId)), 0, spannaleString.length(), 0);

        menuItem.setTitle(spannaleString);
    }

    /**
     * An explicit icon wins; with 0, the toolbar layout's drawer logo is used if it has one. If
     * neither exists, the action bar is left unchanged.
     */
    @Deprecated
    public void setNavigationDrawerIcon( int iconResId, ActionBarDrawerToggle drawerToggle ) {

        if( iconResId != 0 ) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);// show back button
            getSupportActionBar().setHomeAsUpIndicator(iconResId);
            if( drawerToggle != null )
                drawerToggle.setHomeAsUpIndicator(iconResId);
        }
        else if( getToolbarLayout() != null && getToolbarLayout().getDrawerLogoResId() > 0 ) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);// show back button
            getSupportActionBar().setHomeAsUpIndicator(getToolbarLayout().getDrawerLogoResId());
            if( drawerToggle != null )
                drawerToggle.setHomeAsUpIndicator(getToolbarLayout().getDrawerLogoResId());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only results for ACTIVITY_RESULT_CHOOSER are forwarded, and only when the visible
        // main-container fragment is a QBU_BaseFragment.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ACTIVITY_RESULT_CHOOSER) {
            Fragment fragment = getVisibleFragmentFromMainContainer();

            if (fragment instanceof QBU_BaseFragment) {
                ((QBU_BaseFragment) fragment).onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Left empty; onRequestPermissionsResult hands EasyPermissions results to
     * qbuDynamicPermission, not to this activity.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    /**
     * Forwards denied permissions to the dynamic permission helper, if one is set.
     *
     * @param requestCode request code of the permission request
     * @param perms       denied permissions
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

        if( qbuDynamicPermission!= null )
        {
            qbuDynamicPermission.onPermissionsDenied(requestCode, perms);
        }

    }

    /**
     * Same as the two-argument form with no result listener.
     */
    public boolean firstCheckAllPermission(ArrayList<Integer> dynamicPermissionArray) {
        return firstCheckAllPermission(dynamicPermissionArray,null);
    }

    /**
     * Requests all given dynamic permissions at once when needed.
     * Returns true if a permission request was started.
     */
    public boolean firstCheckAllPermission(ArrayList<Integer> dynamicPermissionArray, QBU_DynamicRequestAllPermissionResult result) {
        boolean rc = false;
        try {

            // An empty or null list, or a device where isNeedCheckAllPermission is false, reports
            // success to the listener at once and returns false.
            if (dynamicPermissionArray != null && dynamicPermissionArray.size() > 0) {
                if (QCL_CheckPermissionHelper.isNeedCheckAllPermission(this)) {
                    // Each request replaces any earlier helper, and onRequestPermissionsResult
                    // routes to whichever helper is current. The callback maps grant and denial to
                    // onRequestFinished(true) and onRequestFinished(false).
                    qbuDynamicPermission = new QBU_DynamicPermission(this, new QBU_DynamicPermissionCallback() {
                        @Override
                        public void onPermissionsGranted() {
                            if( result != null )
                                result.onRequestFinished(true);
                        }


                        @Override
                        public void onPermissionsDenied(ArrayList<Integer> permissionArray) {
                            if( result != null )
                                result.onRequestFinished(false);
                        }
                    });
                    qbuDynamicPermission.checkPermission(dynamicPermissionArray);

                    // true means a request is under way and the listener will be called later; an
                    // exception before this line returns false with no listener call.
                    rc = true;
                } else {
                    if( result != null )
                        result.onRequestFinished(true);
                }
            }
            else {
                if( result != null )
                    result.onRequestFinished(true);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return rc;
    }



    public QBU_DynamicPermission getQbuDynamicPermission() {
        return qbuDynamicPermission;
    }

    public void setQbuDynamicPermission(QBU_DynamicPermission qbuDynamicPermission) {
        this.qbuDynamicPermission = qbuDynamicPermission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // The superclass sees the result first; then EasyPermissions dispatches it to the current
        // helper. Without a helper, only a debug toast is shown.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if( qbuDynamicPermission != null ) {

            EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, qbuDynamicPermission);
        }
        else {
            DebugToast.show( this, "qbuDynamicPermission is null", 0 );
        }
    }

    @Override
    public void onBackPressed() {

        // Back handling order: the main frame fragment first, then the subclass's
        // processBackPressed, and only if neither consumes it, the default activity behaviour.
        if( mMainFrameFragment != null && mMainFrameFragment.processBackPressed() ) {
            return;
        }

        if( processBackPressed() ) {
            return;
        }

        super.onBackPressed();
    }

    /**
     * make sure config change will trigger correct layout. call setToolbar here.
     *
     * @param newConfig The new device configuration.
     */
    @Override
    public void onConfigurationChanged( Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // The right-side navigation bar margin is re-applied only in plain dimmed mode, the same
        // condition the insets listener uses.
        if( !isSystemBarDimmedModeHasNaviBarEnabled() && isSystemBarDimmedModeEnabled() ) {
           QCL_ScreenUtil.setMarginForNavigationBarOnRightSide( this, mToolbar, true );
        }

        setToolbar();
        // With an action mode open, the bar is stretched to full width and insets are requested
        // again, so the listener set in onCreateActionMode recomputes its top and left margins for
        // the new layout.
        if ( mActionMode != null ) {

            ActionBarContextView actionBarContext = findViewById(R.id.action_mode_bar);
            if( actionBarContext != null ) {

                actionBarContext.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                actionBarContext.requestApplyInsets();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item ) {

        switch ( item.getItemId() ) {

            // The home/up button takes the same path as the system back key.
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Layout id passed to the main frame in allFragmentsInitialized; -1 by default.
     */
    protected int getIdMainContentLayout() {
        return -1;
    }

    /**
     * Container view id passed to the main frame in allFragmentsInitialized; -1 by default.
     */
    protected int getIdMainContainerView() {
        return -1;
    }

    protected abstract boolean initMainFrameControl(Bundle savedInstanceState);

    @Override
    public void onFragmentViewCreated(Fragment fragment, View view, Bundle savedInstanceState) {

    }

    /**
     * Fragments not in the waiting list are ignored by the removal call.
     */
    @Override
    public void onFragmentActivityCreated(Fragment fragment, Bundle savedInstanceState) {

        removeFragmentFromWaitingInitialList(fragment, savedInstanceState);
    }

    /**
     * Null and already-listed fragments are ignored. A new fragment gets this activity as its
     * listener and becomes mCurrentFragment.
     */
    protected void addFragmentToWaitingInitialList(QBU_BaseFragment fragment) {

        if( fragment == null )
            return;

        if( !mFragmentWatingInitialList.contains(fragment)) {

            fragment.setOnFragmentListener( this );
            mCurrentFragment = fragment;
            mFragmentWatingInitialList.add( fragment );
        }
    }

    protected void removeFragmentFromWaitingInitialList(Fragment fragment, Bundle savedInstanceState) {

        // remove returns false for fragments not listed, so only a real removal can trigger
        // initialization. allFragmentsInitialized runs each time a removal empties the list, with
        // the savedInstanceState of the last fragment to report.
        if( !mFragmentWatingInitialList.remove( fragment ))
            return;

        if( mFragmentWatingInitialList.size() <= 0 ) {
            allFragmentsInitialized(savedInstanceState);
        }
    }

    /**
     * Adds the main content layout and container id to the main frame, then lets the subclass
     * build its controls. A false result shows a toast and finishes the activity.
     */
    protected void allFragmentsInitialized(Bundle savedInstanceState) {

        mMainFrameFragment.addViewToFragmentContainer( getIdMainContentLayout() );
        mMainFrameFragment.setContainerViewId( getIdMainContainerView() );
        if( !initMainFrameControl(savedInstanceState) ) {
            showToast("Fail to init main frame control !!");
            finish();
        }
    }

    public boolean addViewToParentFragment( QBU_ParentFragment fragment, int idContentLayout ) {

        // A null parent or a layout id of 0 or less is rejected with false.
        if( fragment == null || idContentLayout <= 0 )
            return false;

        return fragment.addViewToFragmentContainer(idContentLayout);
    }

    public boolean removeViewFromParentFragment(QBU_ParentFragment fragment, View contentView ) {

        if( fragment == null || contentView == null )
            return false;

        return fragment.removeViewFromFragmentContainer(contentView);
    }

    public boolean removeAllViewsFromParentFragment(QBU_ParentFragment fragment) {

        if( fragment == null )
            return false;

        return fragment.removeAllViewsFromFragmentContainer();
    }

    protected Fragment getVisibleFragmentFromParentFragment(QBU_ParentFragment fragment) {

        // Null-safe: a null parent gives null.
        return fragment != null ? fragment.getVisibleChildFragment() : null;
    }

    protected List<Fragment> getAllFragmentListFromParentFragment(QBU_ParentFragment fragment) {

        return fragment != null ? fragment.getAllChildFragmentList() : null;
    }

    protected int getBackStackEntryCountFromParentFragment(QBU_ParentFragment fragment) {

        // Null-safe: a null parent counts as 0 entries.
        return fragment!= null ? fragment.getChildFragmentBackStackEntryCount() :0;
    }

    protected void popFragmentBackStackFromParentFragment(QBU_ParentFragment fragment) {

        // Pops only when at least one entry exists; a null parent counts as 0, so it is never
        // dereferenced here.
        if( getBackStackEntryCountFromParentFragment(fragment) > 0 ) {
            fragment.popChildFragmentBackStack();
        }
    }

    protected void popAllFragmentsBackStackFromParentFragment(QBU_ParentFragment fragment) {

        if( fragment != null ) {
            fragment.popAllChildFragmentsBackStack();
        }
    }

    /**
     * These overloads differ only in which addChildFragment variant they call; a null parent
     * returns false without touching the child.
     */
    protected boolean addChildFragmentToParentFragment(QBU_ParentFragment fragment, Fragment childFragment ) {

        if( fragment == null )
            return false;

        return fragment.addChildFragment(childFragment);
    }

    protected boolean addChildFragmentToParentFragment(QBU_ParentFragment fragment, Fragment childFragment, boolean addToBackStack ) {

        if( fragment == null )
            return false;

        return fragment.addChildFragment(childFragment, addToBackStack );
    }

    protected boolean addChildFragmentToParentFragment(QBU_ParentFragment fragment, Fragment childFragment, boolean addToBackStack, boolean allowStateLoss ) {

        if( fragment == null )
            return false;

        return fragment.addChildFragment(childFragment, addToBackStack, allowStateLoss );
    }

    /**
     * Same null handling as the add overloads, delegating to the matching replaceChildFragment
     * variant.
     */
    protected boolean replaceChildFragmentToParentFragment(QBU_ParentFragment fragment, Fragment childFragment ) {

        if( fragment == null )
            return false;

        return fragment.replaceChildFragment(childFragment);
    }


    protected boolean replaceChildFragmentToParentFragment(QBU_ParentFragment fragment, Fragment childFragment, boolean addToBackStack ) {

        if( fragment == null )
            return false;

        return fragment.replaceChildFragment(childFragment, addToBackStack);
    }


    protected boolean replaceChildFragmentToParentFragment(QBU_ParentFragment fragment, Fragment childFragment, boolean addToBackStack, boolean allowStateLoss ) {

        if( fragment == null )
            return false;

        return fragment.replaceChildFragment( childFragment, addToBackStack, allowStateLoss );
    }

    protected boolean replaceChildFragmentToParentFragment(QBU_ParentFragment fragment, int enterAnimResourceId, boolean enableAnimation, Fragment childFragment, String fragmentTag, boolean addToBackStack, String backStackTag, boolean allowStateLoss ) {

        if( fragment == null )
            return false;

        return fragment.replaceChildFragment(enterAnimResourceId, enableAnimation, childFragment, fragmentTag, addToBackStack, backStackTag, allowStateLoss);
    }

    /**
     * Default true. initBase then enables status bar translucency, and the dimmed-mode methods
     * leave status bar translucency alone.
     */
    public boolean wantStartBarTranslucent(){
        return true;
    }

    /**
     * The main-container methods below apply the parent-fragment wrappers to mMainFrameFragment.
     */
    public boolean addViewToMainContainer( int idContentLayout ) {

        return addViewToParentFragment( mMainFrameFragment, idContentLayout );
    }

    public boolean removeViewFromMainContainer(View contentView ) {

        return removeViewFromParentFragment(mMainFrameFragment, contentView);
    }

    public boolean removeAllViewsFromMainContainer() {

        return removeAllViewsFromParentFragment( mMainFrameFragment );
    }

    public Fragment getVisibleFragmentFromMainContainer() {

        return getVisibleFragmentFromParentFragment(mMainFrameFragment);
    }

    public List<Fragment> getAllFragmentListFromMainContainer() {

        return getAllFragmentListFromParentFragment( mMainFrameFragment );
    }

    public int getBackStackEntryCountFromMainContainer() {

        return getBackStackEntryCountFromParentFragment( mMainFrameFragment );
    }

    public boolean addFragmentToMainContainer( Fragment childFragment ) {

        return addChildFragmentToParentFragment( mMainFrameFragment, childFragment );
    }

    public boolean addFragmentToMainContainer( Fragment childFragment, boolean addToBackStack ) {

        return addChildFragmentToParentFragment( mMainFrameFragment, childFragment, addToBackStack );
    }

    public boolean addFragmentToMainContainer( Fragment childFragment, boolean addToBackStack, boolean allowStateLoss ) {

        return addChildFragmentToParentFragment( mMainFrameFragment, childFragment, addToBackStack, allowStateLoss );
    }

    public boolean replaceFragmentToMainContainer( Fragment childFragment ) {

        return replaceChildFragmentToParentFragment( mMainFrameFragment, childFragment );
    }


    public boolean replaceFragmentToMainContainer( Fragment childFragment, boolean addToBackStack ) {

        return replaceChildFragmentToParentFragment( mMainFrameFragment, childFragment, addToBackStack );
    }


    public boolean replaceFragmentToMainContainer( Fragment childFragment, boolean addToBackStack, boolean allowStateLoss ) {

        return replaceChildFragmentToParentFragment( mMainFrameFragment, childFragment, addToBackStack, allowStateLoss );
    }

    public boolean replaceFragmentToMainContainer( int enterAnimResourceId, boolean enableAnimation, Fragment childFragment, String fragmentTag, boolean addToBackStack, String backStackTag, boolean allowStateLoss ) {

        return replaceChildFragmentToParentFragment(mMainFrameFragment, enterAnimResourceId, enableAnimation, childFragment, fragmentTag, addToBackStack, backStackTag, allowStateLoss );
    }

    protected abstract boolean processBackPressed();

    public void relayoutActionMode() {
        relayoutActionMode(DELAYTIME_RELAYOUT_ACTION_MODE);
    }

    /**
     * Debounced: a pending request is removed before a new one is posted, so within the delay only
     * the last request runs. Example: calls at 0 and 30 ms with 50 ms delay lead to one relayout
     * at 80 ms.
     */
    public void relayoutActionMode( long delayTime ) {

        if( !isRelayoutActionModeEnabled() )
            return;

        mToolbarMsgHandler.removeMessages(MSG_RELAYOUT_ACTION_MODE);
        mToolbarMsgHandler.sendEmptyMessageDelayed(MSG_RELAYOUT_ACTION_MODE, delayTime);
    }

    /**
     * Sizes the action mode bar to the toolbar's current width and height and offsets it by the
     * applied left inset, or 0 with no fit applied. The cast assumes the bar's layout params
     * support margins.
     */
    private void resetActionModelayout() {

        if( mToolbar == null )
            return;

        View actionModeView = findViewById(R.id.action_mode_bar);
        if( actionModeView == null )
            return;

        int leftMargin = 0;
        if( mAppliedWindowRect != null ) {
            leftMargin = mAppliedWindowRect.left;
        }

        ViewGroup.LayoutParams layoutParams = actionModeView.getLayoutParams();
        layoutParams.width = mToolbar.getWidth();
        layoutParams.height = mToolbar.getHeight();
        ((ViewGroup.MarginLayoutParams)layoutParams).leftMargin = leftMargin;
        actionModeView.setLayoutParams(layoutParams);
    }

    /**
     * The flag is set for any toolbar, but only a QBU_ToolbarView gets a layout listener that
     * schedules a short-delay relayout.
     */
    public void enableRelayoutActionMode( boolean enable ) {

        mRelayoutActionModeEnabled = enable;

        if( mToolbar instanceof QBU_ToolbarView) {

            if( !enable ) {
                ((QBU_ToolbarView)mToolbar).setOnLayoutChangedListener(null);
            }
            else {
                ((QBU_ToolbarView)mToolbar).setOnLayoutChangedListener(
                        new QBU_ToolbarView.OnLayoutChangedListener()
                        {
                            @Override
                            public void onLayoutChanged(int left, int top, int right, int bottom) {

                                relayoutActionMode( DELAYTIME_RELAYOUT_ACTION_MODE_SHORT );
                            }

                        }
                );
            }
        }
    }

    public boolean isRelayoutActionModeEnabled() {
        return mRelayoutActionModeEnabled;
    }

    /**
     * Overlay counts as on when the main frame view has no positive BELOW rule. A missing view or
     * rules array reports false.
     */
    public boolean isActionBarOverlayEnabled() {

        View mainFrame = mMainFrameFragment.getFragmentView();

        if( mainFrame == null )
            return false;

        int[] relativeIds = ((RelativeLayout.LayoutParams)mainFrame.getLayoutParams()).getRules();
        if( relativeIds == null )
            return false;

        return relativeIds[RelativeLayout.BELOW] <= 0;
    }

    /**
     * Returns true when already in the requested state or after applying it; false only when the
     * main frame has no view yet. Exceptions while changing the rules are printed, and true is
     * still returned.
     */
    public boolean enableActionBarOverlay( boolean enable ) {

        if( isActionBarOverlayEnabled() == enable )
            return true;

        View mainFrame = mMainFrameFragment.getFragmentView();

        if( mainFrame == null )
            return false;

        try {

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mainFrame.getLayoutParams();
            layoutParams.addRule(RelativeLayout.BELOW, enable ? 0 : R.id.qbu_tb_toolbar);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, enable ? RelativeLayout.ALIGN_PARENT_TOP : 0);
            mainFrame.setLayoutParams(layoutParams);
        }catch(Exception ex){
            ex.printStackTrace();
        }

        return true;
    }

    /**
     * Like setOverlapToolbarBackground without padding or z; it also hides the toolbar background
     * view while overlay is on. It always returns true.
     */
    public boolean enableActionBarOverlay2( boolean enable ) {

        try {

            View rootView = getContentView( this );
            final View mainContainerView = rootView.findViewById( R.id.qbu_fragment_main_container );

            if( mainContainerView != null ) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mainContainerView.getLayoutParams();
                layoutParams.addRule(RelativeLayout.BELOW, enable ? 0 : R.id.qbu_tb_toolbar_group);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, enable ? RelativeLayout.TRUE : 0);
                mainContainerView.setLayoutParams(layoutParams);

                View toolbarBkgView = rootView.findViewById(R.id.qbu_tb_toolbar_bk);
                if( toolbarBkgView != null ) {
                    toolbarBkgView.setVisibility(enable ? View.GONE : View.VISIBLE);
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }

        return true;
    }

    /**
     * Returns the root view of the activity's set content, the first child of
     * android.R.id.content, or null if it has none.
     */
    public static View getContentView( Activity activity ) {

        FrameLayout content = (FrameLayout)((ViewGroup)activity.getWindow().getDecorView()).findViewById( android.R.id.content );

        return content.getChildAt( 0 );
    }

    /**
     * return true indicate this activity want full background under status bar
     */
    public boolean isSystemBarDimmedModeEnabled() {
        return mIsSystemBarDimmedMode;
    }
    public boolean isSystemBarDimmedModeHasNaviBarEnabled(){
        return mIsSystemBarDimmedModeHasNaviBar;
    }

    public void setIsSystemBarDimmedModeHasNaviBar(boolean value){
        mIsSystemBarDimmedModeHasNaviBar=value;
    }

    /**
     * make this activity want full background under status bar
     */
    public boolean enableSystemBarDimmedMode( boolean enable ) {

        // A repeated request is a no-op reporting success.
        if( mIsSystemBarDimmedMode == enable )
            return true;

        // if disable system bar dimmed mode, force stop fullscreen or goback color mode
        if( !enable ) {
            // Fullscreen and the inset fit are undone before the flag is cleared, because
            // fullscreenOnSystemBarDimmedMode returns at once once the plain dimmed flag is false.
            fullscreenOnSystemBarDimmedMode (false );
            applyFitSystemWindowOnViews( false );
        }

        mIsSystemBarDimmedMode = enable;
        mIsSystemBarDimmedModeHasNaviBar=false;

        // Where the system bar cannot be overlaid, only the flags change.
        if (!QCL_ScreenUtil.canOverlaySystemBar()) {

            return true;
        }

        QCL_ScreenUtil.enableSystemBarDimmedMode(this, enable );

        enableActionBarOverlay(enable);


        int actionBarColor = enable ? R.color.qbu_ActionBarTranslucentColor : R.color.qbu_ActionBarColor;

        mToolbar.setBackgroundResource(actionBarColor);
        // Without translucent system bars, the status bar is compensated with toolbar padding.
        // With translucency, the navigation bar, and the status bar only if initBase did not
        // already make it translucent, follow the enable flag.
        if( !QCL_ScreenUtil.canSystemBarBeTranslucent() )
        {
            QCL_ScreenUtil.addPaddingForStatusBarHeight(this, mToolbar, enable, QCL_ScreenUtil.getActionBarHeight(this) );
        }
        else
        {
            if( !wantStartBarTranslucent() ) {
                QCL_ScreenUtil.enableStatusBarTranslucent(this, enable, isToolBarExtendToTop());
            }

            QCL_ScreenUtil.enableNavigationBarTranslucent( this, enable );
        }

        return true;
    }

    public boolean enableSystemBarDimmedModeHasNaviBar( boolean enable) {
        return enableSystemBarDimmedModeHasNaviBar(enable,enable);
    }

    /**
     * enableFullScreen only controls the action bar overlay, separate from the dimmed state.
     * setFullScreenBackground passes (true, false), dimming the bars while content stays below the
     * toolbar.
     */
    public boolean enableSystemBarDimmedModeHasNaviBar(boolean enable, boolean enableFullScreen) {
        // Only the nav-bar flag is compared, so a change of the plain flag alone does not pass
        // this check.
        if( mIsSystemBarDimmedModeHasNaviBar == enable )
            return true;
        // if disable system bar dimmed mode, force stop fullscreen or goback color mode
        if( !enable ) {
            // fullscreenOnSystemBarDimmedMode returns false at once unless the plain dimmed flag
            // is set, so in pure nav-bar mode only the fit removal acts here.
            fullscreenOnSystemBarDimmedMode (false );
            applyFitSystemWindowOnViews( false );
        }

        mIsSystemBarDimmedMode = false;
        mIsSystemBarDimmedModeHasNaviBar=enable;
        if (!QCL_ScreenUtil.canOverlaySystemBar()) {

            return true;
        }

        QCL_ScreenUtil.enableSystemBarDimmedModeHasNaviBar(this, enable );
        enableActionBarOverlay(enableFullScreen);


        // Nav-bar mode makes the toolbar fully transparent rather than the translucent colour of
        // plain mode, and it always turns navigation bar translucency off.
        int actionBarColor = enable ? R.color.qbu_color_transparent : R.color.qbu_ActionBarColor;

        mToolbar.setBackgroundResource(actionBarColor);
        if( !QCL_ScreenUtil.canSystemBarBeTranslucent() )
        {
            QCL_ScreenUtil.addPaddingForStatusBarHeight(this, mToolbar, enable, QCL_ScreenUtil.getActionBarHeight(this) );
        }
        else
        {
            if( !wantStartBarTranslucent() ) {
                QCL_ScreenUtil.enableStatusBarTranslucent(this, enable, isToolBarExtendToTop());
            }

            QCL_ScreenUtil.enableNavigationBarTranslucent( this, false );
        }

        return true;
    }

    public boolean fullscreenOnSystemBarDimmedMode( boolean fullscreen ) {

        // Returns false without changes unless plain dimmed mode is on.
        if( !isSystemBarDimmedModeEnabled() )
            return false;
        if( QCL_ScreenUtil.canOverlaySystemBar() ) {
            QCL_ScreenUtil.fullscreenOnSystemBarDimmedMode(this, fullscreen);
        } else {
            QCL_ScreenUtil.enableFullScreen(this, fullscreen );
        }

        // True only when the toolbar must change: visible and not gone when going fullscreen, or
        // gone and not visible when leaving it. Example: a GONE toolbar with fullscreen false
        // slides in and returns true; an INVISIBLE toolbar never animates. Otherwise the toolbar
        // group is given the toolbar's visibility and false is returned.
        if(((mToolbar.getVisibility()==View.VISIBLE)!=(!fullscreen))
                &&((mToolbar.getVisibility()==View.GONE)!=(fullscreen))) {
            mToolbar.startAnimation(AnimationUtils.loadAnimation(this, fullscreen ? R.anim.slide_out_top : R.anim.slide_in_bottom));
            mToolbar.setVisibility(fullscreen ? android.view.View.GONE : android.view.View.VISIBLE);

            return true;
        }else{
            ViewGroup toolbarGroup=findViewById(R.id.qbu_tb_toolbar_group);
            if(toolbarGroup!=null){
                toolbarGroup.setVisibility(mToolbar.getVisibility());
            }
        }

        return false;
    }


    /**
     * Same toolbar slide logic as fullscreenOnSystemBarDimmedMode, but without syncing the toolbar
     * group's visibility.
     */
    public boolean fullscreenOnSystemBarDimmedModeHasNaviBar(boolean fullscreen)
    {
        // Returns false unless the plain or the nav-bar dimmed-mode flag is set.
        if( !isSystemBarDimmedModeEnabled() && !isSystemBarDimmedModeHasNaviBarEnabled() )
            return false;
        if( QCL_ScreenUtil.canOverlaySystemBar() ) {
            QCL_ScreenUtil.fullscreenOnSystemBarDimmedModeHasNaviBar(this, fullscreen);
        } else {
            QCL_ScreenUtil.enableFullScreen(this, fullscreen );
        }

        if(((mToolbar.getVisibility()==View.VISIBLE)!=(!fullscreen))
                &&((mToolbar.getVisibility()==View.GONE)!=(fullscreen))) {
            mToolbar.startAnimation(AnimationUtils.loadAnimation(this, fullscreen ? R.anim.slide_out_top : R.anim.slide_in_bottom));
            mToolbar.setVisibility(fullscreen ? android.view.View.GONE : android.view.View.VISIBLE);
            return true;
        }
        return false;
    }


    /**
     * check if device is configured as large screen
     */
    public boolean isDeviceLargeScreen() {

        return getResources().getBoolean(R.bool.qbu_large_screen);
    }

    /**
     * FREG_FEEDBACK, FREG_SUGGESTION and FREG_CONTACTSUPPORT all replace the main content with a
     * feedback edit fragment set to go to feedback and added to the back stack.
     * FREG_FEEDBACK_OPTION and unknown codes do nothing.
     */
    public void showFeedbackFragment(int flageType ) {

        switch (flageType) {
            case FREG_FEEDBACK: {
                QBU_FeedbackEditFragment feedbackEditFragment = new QBU_FeedbackEditFragment();
                feedbackEditFragment.setIsGoToFeedback(true);
                replaceFragmentToMainContainer( feedbackEditFragment, true );

                break;
            }
            case FREG_SUGGESTION: {
                QBU_FeedbackEditFragment feedbackEditFragment = new QBU_FeedbackEditFragment();
                feedbackEditFragment.setIsGoToFeedback(true);
                replaceFragmentToMainContainer( feedbackEditFragment, true );

                break;
            }
            case FREG_FEEDBACK_OPTION: {


                break;
            }
            case FREG_CONTACTSUPPORT: {
                QBU_FeedbackEditFragment feedbackEditFragment = new QBU_FeedbackEditFragment();
                feedbackEditFragment.setIsGoToFeedback(true);
                replaceFragmentToMainContainer( feedbackEditFragment, true );
            }
        }

    }


    public Toolbar getToolbar() {
        return mToolbar;
    }

    public void setHomeAsUpAtZeroStack(boolean visible) {
        // Ignored when the main frame fragment was not found.
        if (mMainFrameFragment != null)
            mMainFrameFragment.setHomeAsUpAtZeroStack(visible);
    }

    private void applyFitSystemWindowOnViews( boolean applied ) {

        if( applied ) {
            // Re-applies only when the inset rect changed. It stores the same Rect object the
            // insets listener created; the listener replaces that object rather than editing it.
            // The toolbar gets left and right margins of the side inset sizes, and the listener is
            // told.
            if( mAppliedWindowRect == null || !mAppliedWindowRect.equals( mSystemWindowRect )) {

                mAppliedWindowRect = mSystemWindowRect;
                QCL_ScreenUtil.setMarginForNavigationBarOnLeftRight( this, mToolbar, applied, mAppliedWindowRect.left, mAppliedWindowRect.right );
                if( mFitListener != null ) {
                    mFitListener.OnSystemWindowInsectChange(mAppliedWindowRect, applied );
                }
            }
        }
        else{
            // Removal acts only if a fit was applied: margins go back to 0 and the listener
            // receives a null rect.
            if (mAppliedWindowRect != null) {
                mAppliedWindowRect = null;
                QCL_ScreenUtil.setMarginForNavigationBarOnLeftRight(this, mToolbar, applied, 0, 0);
                if (mFitListener != null) {
                    mFitListener.OnSystemWindowInsectChange(null, applied);
                }
            }
        }
    }

    public void setWindowInsectChangeListener( WindowInsectChangeListener listener ) {
        mFitListener = listener;
    }


    public void setFullScreenBackground( int id ) {
        // Dims bars in nav-bar mode without overlaying the toolbar, makes the status bar
        // transparent, and paints the resource behind all content.
        enableSystemBarDimmedModeHasNaviBar(true,false);
        getWindow().setStatusBarColor(getResources().getColor(R.color.qbu_color_transparent));
        View content = findViewById(android.R.id.content);
        if( content != null ) {
            content.setBackgroundResource(id);
        }
    }
}
