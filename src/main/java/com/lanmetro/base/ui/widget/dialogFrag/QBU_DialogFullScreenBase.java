/*
 * Shows a caller-supplied view inside a full-screen dialog whose toolbar stretches under the
 * status bar. onCreateView inflates the frame and keeps the toolbar, onViewCreated wires its title
 * and close button, and onStart sizes the window and then fits the toolbar and its background. The
 * custom view is attached in onStart, once the dialog window exists. A static toolbar layout,
 * shared by every instance, may supply the background image. The footer helper works on a list
 * inside the inflated root and keeps at most one footer it added.
 */
package com.lanmetro.base.ui.widget.dialogFrag;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.base.QBU_Base;
import com.lanmetro.common.library.util.QCL_ScreenUtil;

public class QBU_DialogFullScreenBase extends DialogFragment {
    public static final String TAG = "QBU_DialogFullScreenBaseg";
    /**
     * Root of the inflated layout; stays null until onCreateView runs, and the footer helper
     * returns early while it is null.
     */
    private View mDialogRootView;
    private CharSequence mTitle = "";
    private Toolbar toolbar;
    private View mCustomView;
    private View mDialogFootView = null;
    private QBU_DialogFullScreenBase.NoticeDialogListener mNoticeDialogListener;
    /**
     * Toolbar height in pixels, status bar padding included; written by setToolbar and read when
     * the background image is cropped.
     */
    private int mToolbarHeight;
    /**
     * Static, so one value set through setToolbarDefaultLayout applies to every dialog of this
     * kind, including ones already created.
     */
    private static QBU_Base.ToolbarDefaultLayout mToolbarDefaultLayout = null;

    public static void setToolbarDefaultLayout(QBU_Base.ToolbarDefaultLayout obj) {
        mToolbarDefaultLayout = obj;
    }

    protected QBU_Base.ToolbarDefaultLayout getToolbarLayout() {
        if (mToolbarDefaultLayout != null) {
            return mToolbarDefaultLayout;
        }
        return null;
    }

    public QBU_DialogFullScreenBase() {
    }

    /**
     * Takes the title and content view from the builder; the view is attached later, in onStart.
     */
    public QBU_DialogFullScreenBase(QBU_DialogActivityFragment.DialogBase.BuilderExt builder) {
        mTitle = builder.getTitle();
        mCustomView = builder.getView();
    }

    public QBU_DialogFullScreenBase(CharSequence title, View view) {
        mTitle = title;
        mCustomView = view;
    }

    public void setCallback(QBU_DialogFullScreenBase.NoticeDialogListener listener){
        mNoticeDialogListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_FullScreenDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.qbu_fullscreen_dialog, container, false);
        mDialogRootView = rootView;
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // mTitle defaults to an empty string, so a dialog built with the no-argument constructor
        // shows an empty title.
        toolbar.setTitle(mTitle);
        toolbar.setTitleTextColor(Color.WHITE);
        QCL_ScreenUtil.enableStatusBarTranslucent(getActivity(), true, true);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Done in onStart because the dialog window only exists after the dialog has been
            // created.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            handleToolbarBackground();
            // The view is only attached while it has no parent, so a second onStart, for example
            // after returning from the background, does not add it twice.
            if (mCustomView != null && mCustomView.getParent() == null) {
                ViewGroup vg = (ViewGroup) dialog.getWindow().getDecorView().findViewById(R.id.dialog_content);
                vg.addView(mCustomView);
            }
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();

        // The listener is told the dialog is gone here as well as in onDismiss.
        if(mNoticeDialogListener!=null) {
            mNoticeDialogListener.onDialogDismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if(mNoticeDialogListener!=null) {
            mNoticeDialogListener.onDialogDismiss();
        }
    }

    /**
     * Paints the content background, then sizes the toolbar, then sets its background. setToolbar
     * must run before the crop below, because the crop reads mToolbarHeight.
     */
    private void handleToolbarBackground() {
        Dialog dialog = getDialog();
        QCL_ScreenUtil.hideStatusBar(dialog.getWindow(), true, true);
        dialog.getWindow().getDecorView().findViewById(android.R.id.content).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.qbu_color_background_default));

        setToolbar();

        // A resource id of 0, meaning no default layout is set, leaves the toolbar background
        // untouched.
        int resId = getToolbarLayout() != null ? getToolbarLayout().getBackgroundResId() : 0;
        int lineWidth = QCL_ScreenUtil.convertDipToPixels(getContext(), 1);
        if (resId > 0) {
            int imageWidth  = QCL_ScreenUtil.getScreenWidth(getActivity());
            Bitmap imageBitmap = null;

            imageBitmap = QCL_ScreenUtil.getBitmapWithSVGDrawable(getContext(), resId);

            if (imageBitmap != null) {
                // Crop the image to the screen width and the toolbar height
                Bitmap fitWidthBitmap = Bitmap.createBitmap(imageBitmap, 0, 0, Math.min(imageWidth, imageBitmap.getWidth()), Math.min((mToolbarHeight + lineWidth), imageBitmap.getHeight()));
                BitmapDrawable fitWidthPic = new BitmapDrawable(getResources(), fitWidthBitmap);
                toolbar.setBackground(fitWidthPic);
                if (imageBitmap != null) {
                    imageBitmap.recycle();
                    imageBitmap = null;
                }
            } else {
                // If no bitmap could be made from the resource, the resource is set directly
                // without cropping.
                toolbar.setBackgroundResource(resId);
            }
        }
    }
    
    /**
     * Pushes the toolbar content below the status bar by padding its top by the status bar height.
     * The bar is then made taller by the same amount: a 168 px action bar plus a 72 px status bar
     * gives 240 px.
     */
    private void setToolbar(){
        int height = QCL_ScreenUtil.getStatusBarHeight(getContext());

        if (toolbar != null) {
            toolbar.setPadding(0, height, 0, 0);
            ViewGroup.LayoutParams layoutParams = toolbar.getLayoutParams();
            if (getAttrActionBarSize() != 0) {
                layoutParams.height = (int) getAttrActionBarSize() + height;
            } else {
                // Used when the theme gives no action bar size; the height from the layout is
                // grown instead.
                layoutParams.height += height;
            }

            toolbar.setLayoutParams(layoutParams);
            mToolbarHeight = layoutParams.height;
        }
    }
    
    /**
     * Returns the theme's actionBarSize in pixels, or 0 if resolving it throws.
     */
    private float getAttrActionBarSize() {
        float value = 0;
        try {
            TypedValue typedValue = new TypedValue();
            getContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true);
            value = typedValue.getDimension(getResources().getDisplayMetrics());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * Replaces, adds or removes the footer of the listView_Items list inside this dialog. A new
     * footer is only added when the title or subtitle is non-empty. Blank text lines are hidden.
     */
    protected void showHideMultiItemDialogListItemFootView(boolean show, String stringTitle, String stringSubTitle) {
        FragmentActivity dialogActivity = this.getActivity();

        if(mDialogRootView == null) {
            return;
        }

        ListView lvItems = (ListView) mDialogRootView.findViewById(R.id.listView_Items);
        if (lvItems != null) {
            boolean hasPatternLock = false;

            // Footer with title and subtitle
            View twoLineView = View.inflate(dialogActivity, R.layout.qbu_choice_twoline_title, null);

            TextView txtTitle = (TextView)twoLineView.findViewById(R.id.txtTitle);
            if(stringTitle != null && !stringTitle.isEmpty()) {
                txtTitle.setText(stringTitle);
                hasPatternLock = true;
            } else {
                txtTitle.setVisibility(View.GONE);
            }

            TextView txtSubTitle = (TextView)twoLineView.findViewById(R.id.txtSubTitle);
            if(stringSubTitle != null && !stringSubTitle.isEmpty()) {
                txtSubTitle.setText(stringSubTitle);
                hasPatternLock = true;
            } else {
                txtSubTitle.setVisibility(View.GONE);
            }

            // Showing with both strings empty keeps any footer that is already there; hiding
            // removes the tracked footer and forgets it.
            if(show) {
                if(true == hasPatternLock) {
                    if(mDialogFootView != null) {
                        lvItems.removeFooterView(mDialogFootView);
                    }
                    lvItems.addFooterView(twoLineView);
                    mDialogFootView = twoLineView;
                }
            } else {
                if(mDialogFootView != null) {
                    lvItems.removeFooterView(mDialogFootView);
                }

                mDialogFootView = null;
            }
        }
    }

    /**
     * Callback for show and dismiss events; only onDialogDismiss is called from this class.
     */
    interface NoticeDialogListener{
        public void onDialogShow(Dialog dialog);
        public void onDialogDismiss();
    }
}
