/*
 * Asks the subclass for pages one index at a time, feeds them to a ViewPager through the inner
 * adapter, and redraws the dot row and the next button's label on each page change. The page list
 * is filled in init and then read by the adapter, isLastPage and updatePageState, so init fills it
 * before setting the adapter or drawing the state. Skip, next on the last page and the start menu
 * item all lead to finishTutorial, which chooses what to do from the host activity's type.
 */
package com.lanmetro.base.ui.activity.tutorial;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.common.library.util.QCL_ScreenUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Tutorial pages (title, picture, detail) taken from getTutorialPageInfo(0, 1, ...) up to the
 * first null. Next pages on, skip / the start menu item / next on the last page end the tutorial:
 * in the tutorial activity (first launch) the first-launch state is cleared through
 * setFirstTimeRunMode(false) and getStartPageClass() is opened; shown elsewhere (e.g. from About)
 * it just closes.
 */
public abstract class QBU_TutorialFragment extends QBU_BaseFragment {

    /**
     * The look of the tutorial. There is one.
     */
    public enum TutorialStyle {
        STYLE_2
    }

    /**
     * One tutorial page: title string, picture drawable and detail string resource ids.
     */
    public static class TutorialPageInfo {
        private final int mTitleResId;
        private final int mImageResId;
        private final int mDetailResId;

        public TutorialPageInfo(int titleResId, int imageResId, int detailResId) {
            mTitleResId = titleResId;
            mImageResId = imageResId;
            mDetailResId = detailResId;
        }

        public int getTitleResId() {
            return mTitleResId;
        }

        public int getImageResId() {
            return mImageResId;
        }

        public int getDetailResId() {
            return mDetailResId;
        }
    }

    /**
     * Rebuilt on each init; the adapter's count, the last-page test and the number of dots all
     * come from its size.
     */
    private final List<TutorialPageInfo> mPages = new ArrayList<>();
    private ViewPager mViewPager = null;
    private LinearLayout mIndicator = null;
    private Button mNextButton = null;

    /**
     * Called with 0, 1, 2, ... until it returns null, so it has to return null at some index for
     * init to finish.
     */
    protected abstract TutorialPageInfo getTutorialPageInfo(int pageNo);

    protected abstract Class<?> getStartPageClass();

    protected TutorialStyle getTutorialStyle() {
        return TutorialStyle.STYLE_2;
    }

    /**
     * Keeps whether this run is the app's first launch; subclasses store it (the tutorial calls
     * it with false when it ends in the tutorial activity).
     */
    public void setFirstTimeRunMode(boolean isFirstTime) {
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.qbu_fragment_tutorial;
    }

    @Override
    protected boolean init(ViewGroup fragmentView) {
        // Cleared first so a second init, after the view is rebuilt, does not add the same pages
        // again.
        mPages.clear();
        // The next index asked for is the list's current size: with three pages the calls are 0,
        // 1, 2 and 3, and the null from 3 ends the loop.
        for (TutorialPageInfo page = getTutorialPageInfo(0); page != null; page = getTutorialPageInfo(mPages.size())) {
            mPages.add(page);
        }

        mViewPager = fragmentView.findViewById(R.id.qbu_vp_tutorial);
        mIndicator = fragmentView.findViewById(R.id.qbu_ll_tutorial_indicator);
        mNextButton = fragmentView.findViewById(R.id.qbu_btn_tutorial_next);
        // The adapter is set before updatePageState runs, so the current item read there is a
        // valid page.
        mViewPager.setAdapter(new TutorialPagerAdapter());
        // Fires for swipes and for the setCurrentItem call of the next button alike, so both paths
        // redraw the dots and label.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updatePageState();
            }
        });
        fragmentView.findViewById(R.id.qbu_btn_tutorial_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishTutorial();
            }
        });
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLastPage()) {
                    finishTutorial();
                } else {
                    // isLastPage was false here, so the current item is below size - 1 and the
                    // next index exists.
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
                }
            }
        });
        // Draws the dots and the button label for the page shown at start.
        updatePageState();
        return true;
    }

    @Override
    protected void deinit() {
        // Only the views are dropped; mPages stays until the next init clears it.
        mViewPager = null;
        mIndicator = null;
        mNextButton = null;
    }

    private boolean isLastPage() {
        // With no pages, size - 1 is -1 and item 0 counts as last, so the button reads start and
        // ends the tutorial on its first press.
        return mViewPager.getCurrentItem() >= mPages.size() - 1;
    }

    /**
     * Page dots and the next button's label follow the current page.
     */
    private void updatePageState() {
        int current = mViewPager.getCurrentItem();
        // 8 dp in pixels sets each dot's width and height; half of it goes on each side, so dot
        // centres sit 16 dp apart.
        int size = QCL_ScreenUtil.convertDipToPixels(getContext(), 8);
        // The row is rebuilt on each change instead of recoloured, so its count always equals
        // mPages.size().
        mIndicator.removeAllViews();
        for (int i = 0; i < mPages.size(); i++) {
            View dot = new View(getContext());
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(ContextCompat.getColor(getContext(), i == current ? R.color.qbu_tutorial_indicator_selected_color : R.color.qbu_tutorial_indicator_normal_color));
            dot.setBackground(shape);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            mIndicator.addView(dot, params);
        }
        mNextButton.setText(isLastPage() ? R.string.qbu_start : R.string.qbu_next);
    }

    /**
     * Ends the tutorial: see the class comment.
     */
    protected void finishTutorial() {
        // getActivity() is null once the fragment is detached, and a late click then does nothing.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (activity instanceof QBU_TutorialWithToolbar) {
            setFirstTimeRunMode(false);
            Class<?> startPage = getStartPageClass();
            if (startPage != null) {
                // With no start page the activity still finishes, leaving whatever lies beneath
                // it.
                startActivity(new Intent(activity, startPage));
            }
            activity.finish();
        } else {
            // Outside the tutorial activity the exit goes through the host's own back handling.
            activity.onBackPressed();
        }
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.qbu_tutorial_menu, menu);
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        // The item is checked for null before its id is read.
        if (item != null && item.getItemId() == R.id.qbu_action_start) {
            finishTutorial();
            return true;
        }
        return false;
    }

    @Override
    public boolean processBackPressed() {
        return false;
    }

    /**
     * The tutorial activity shows no title over the pages; elsewhere the title names the page.
     */
    @Override
    public String getActionBarTitleString() {
        return (getActivity() instanceof QBU_TutorialWithToolbar) ? "" : getString(R.string.qbu_tutorial);
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    private class TutorialPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mPages.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the page view itself as its key, so an identity check is
            // enough.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            TutorialPageInfo page = mPages.get(position);
            // Inflated without attaching so the view is added exactly once below, and destroyItem
            // removes that same view.
            View pageView = LayoutInflater.from(container.getContext()).inflate(R.layout.qbu_tutorial_page, container, false);
            ((TextView) pageView.findViewById(R.id.qbu_tv_tutorial_title)).setText(page.getTitleResId());
            ((ImageView) pageView.findViewById(R.id.qbu_iv_tutorial_image)).setImageResource(page.getImageResId());
            ((TextView) pageView.findViewById(R.id.qbu_tv_tutorial_detail)).setText(page.getDetailResId());
            container.addView(pageView);
            return pageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }
}
