/*
 * Search screen for local music. A SearchView in the options menu drives the screen, and a
 * submitted query builds a pager with six result tabs (artists, albums, songs, genres, playlists,
 * unclassified), each a BaseLocalFileFragment given the keyword and a shared Callback. Each page
 * reports its result count through Callback.updateTabTitle, which appends it to the tab title.
 * When the search field gains focus, a history list from the search history provider replaces the
 * tabs, and the options menu is cut down to the search item. mSearchKeyword, mTypePagerAdapter,
 * mCrtPageFragment and mMenu hold the state shared between the listeners, menu methods and pager.
 * setupSearchView and switchSearchHistory rely on the views that init looks up.
 */
package com.zendavel.qmusic.downloadfoldermanager.search;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.downloadfoldermanager.BaseLocalFileFragment;
import com.zendavel.qmusic.downloadfoldermanager.ExternalSongFragment;
import com.zendavel.qmusic.downloadfoldermanager.LocalAlbumFragment;
import com.zendavel.qmusic.downloadfoldermanager.LocalArtistFragment;
import com.zendavel.qmusic.downloadfoldermanager.LocalGenreFragment;
import com.zendavel.qmusic.downloadfoldermanager.LocalPlaylistFragment;
import com.zendavel.qmusic.downloadfoldermanager.LocalSongFragment;
import com.lanmetro.base.ui.activity.base.QBU_Base;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.widget.view.QBU_DividerItemDecoration;
import com.lanmetro.debugtools.DebugLog;

import java.util.HashMap;
import java.util.Map;

public class LocalSearchFragment extends QBU_BaseFragment {

    /**
     * Only the length of this array is read: it sets the page count and the off-screen page limit,
     * so all six pages stay alive.
     */
    private final int[] TAB_ID_LIST = {0, 1, 2, 3, 4, 5};

    private Activity mActivity = null;

    private AppBarLayout mAppBarLayout = null;
    private RecyclerView mHistoryView = null;
    private SearchHistoryCursorAdapter mHistoryAdapter = null;
    private SearchView mSearchView = null;
    private TabLayout mTypeTabLayout = null;
    private ViewPager mTypeViewPager = null;
    private TypePagerAdapter mTypePagerAdapter = null;
    /**
     * The page currently selected in the pager. Options-menu preparation and item selection are
     * forwarded to it.
     */
    private BaseLocalFileFragment mCrtPageFragment = null;
    private Menu mMenu = null;
    /**
     * The last submitted query, null until the first submit. Its being non-null is what lets the
     * tab bar reappear and lets back return from history to results.
     */
    private String mSearchKeyword = null;
    private ViewPager.OnPageChangeListener mOnPageChangeEvent = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {
        }

        @Override
        public void onPageSelected(int i) {
            // Ends any selection mode on the page being left before switching, so it does not stay
            // active off screen.
            if (mCrtPageFragment != null) {
                mCrtPageFragment.finishActionMode();
            }
            if (mTypePagerAdapter != null && i < mTypePagerAdapter.getCount() && mTypePagerAdapter.getItem(i) instanceof BaseLocalFileFragment) {
                // getItem returns the instance cached in pageMap for that position, so this is the
                // fragment actually shown rather than a fresh one.
                mCrtPageFragment = ((BaseLocalFileFragment)mTypePagerAdapter.getItem(i));
                mCrtPageFragment.updateViewType();
                // Re-runs menu preparation so the menu reflects the newly selected page, or stays
                // reduced if history is showing.
                if (mMenu != null)
                    doPrepareOptionsMenu(mMenu);
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };
    private RecyclerView.OnScrollListener onHistoryScrollEvent = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // Clearing focus when the history list scrolls does not hide the list, because the
            // focus listener reacts only when focus is gained.
            if (mSearchView != null)
                mSearchView.clearFocus();
        }

    };
    private SearchHistoryCursorAdapter.OnItemClickListener onHistoryClickEvent = new SearchHistoryCursorAdapter.OnItemClickListener() {
        @Override
        public void onItemClicked(Cursor cursor) {
            // Picking a history entry submits it as a new query through onQueryTextSubmit. An
            // empty suggestion is ignored.
            String history = mHistoryAdapter.getSuggestFromCursor(cursor);
            if (!history.isEmpty())
                mSearchView.setQuery(history, true);
        }
    };

    /**
     * Handed to every page fragment so the pages can update their tab titles with result counts.
     */
    private LocalSearchFragment.Callback mCallback = new Callback();

    public LocalSearchFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Cached for use by init, setupSearchView, the pager adapter's context work and
        // getRecentSuggestions.
        mActivity = getActivity();
        super.onCreate(savedInstanceState);
    }

    @Override
    public QBU_Base.ToolbarDefaultLayout getToolbarFragmentCustomLayout() {
        return new QBU_Base.ToolbarDefaultLayout(true, R.drawable.ic_bg_main, R.drawable.nav_action_ham, 150);
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_download_folder;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    @Override
    protected boolean init(ViewGroup parent) {
        mAppBarLayout = parent.findViewById(R.id.appbar_tab);
        mTypeTabLayout = parent.findViewById(R.id.tabs_type);
        mTypeViewPager = parent.findViewById(R.id.viewpager_content);
        // The page-change listener is not invoked for the page shown initially. The posted call
        // below selects the current page explicitly once the pager has been laid out.
        mTypeViewPager.addOnPageChangeListener(mOnPageChangeEvent);
        mTypeTabLayout.setupWithViewPager(mTypeViewPager);
        mTypeViewPager.post(new Runnable() {
            @Override
            public void run() {
                mOnPageChangeEvent.onPageSelected(mTypeViewPager.getCurrentItem());
            }
        });

        LinearLayoutManager layoutManager;
        layoutManager = new LinearLayoutManager(mActivity);
        mHistoryView = parent.findViewById(R.id.recyclerview_search_listory);
        mHistoryView.setLayoutManager(layoutManager);
        mHistoryAdapter = new SearchHistoryCursorAdapter(mActivity);
        mHistoryAdapter.setOnItemClickListener(onHistoryClickEvent);
        mHistoryView.setAdapter(mHistoryAdapter);
        mHistoryView.addOnScrollListener(onHistoryScrollEvent);

        QBU_DividerItemDecoration dividerItemDecoration = new QBU_DividerItemDecoration(
                mActivity,
                DividerItemDecoration.VERTICAL,
                R.drawable.qbu_line_divider);
        mHistoryView.addItemDecoration(dividerItemDecoration);

        // An adapter only exists after a query has been submitted. If the view is rebuilt after a
        // search, the existing results are reattached; before any search, the tab bar is hidden.
        if (mTypePagerAdapter != null) {
            mTypeViewPager.setOffscreenPageLimit(TAB_ID_LIST.length);
            mTypeViewPager.setAdapter(mTypePagerAdapter);
        } else {
            mAppBarLayout.setVisibility(View.GONE);
        }

        return true;
    }


    @Override
    protected void doConfigurationChanged(Configuration newConfig) {

    }

    @Override
    protected void deinit() {

    }

    @Override
    public String getActionBarTitleString() {
        return getActivity().getString(R.string.search);
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.local_search_menu, menu);
        mMenu = menu;
        MenuItem searchItem = menu.findItem(R.id.action_search);
        setupSearchView(searchItem);
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
        // While the history list is visible, the menu is reduced to the search item; otherwise the
        // current page decides which items to show. This needs mHistoryView, so init must already
        // have run.
        boolean visible = (mHistoryView.getVisibility() == View.VISIBLE);
        updateMenuItemList(visible);
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        // Menu actions belong to the current result page. Before a page is selected, nothing is
        // handled.
        return mCrtPageFragment != null ? mCrtPageFragment.onOptionsItemSelected(item) : false;
    }

    @Override
    public boolean processBackPressed() {
        // When results exist and history is on top, back returns to the results and restores the
        // submitted keyword in the field, consuming the event. Otherwise, returning false lets the
        // back press go elsewhere.
        if (mSearchKeyword != null && mHistoryView.getVisibility() == View.VISIBLE) {
            switchSearchHistory(false);
            mSearchView.setQuery(mSearchKeyword, false);
            return true;
        }

        return false;
    }

    /**
     * Refreshes the menu only when the search field has text, and returns whether it did. An empty
     * field or a missing SearchView yields false.
     */
    public boolean doSupportInvalidateOptionsMenu() {
        if (mSearchView != null) {
            if (mSearchView.getQuery().toString().isEmpty())
                return false;
            else {
                doInvalidateOptionsMenu();
                return true;
            }
        }
        return false;
    }

    /**
     * Re-prepares the menu using the saved Menu instance, returning false if the menu has not been
     * created yet.
     */
    public boolean doInvalidateOptionsMenu() {
        if (mMenu != null) {
            doPrepareOptionsMenu(mMenu);
            return true;
        }
        return false;
    }

    /**
     * Wires the menu's SearchView. It requires mAppBarLayout, mTypeViewPager, mHistoryView and
     * mHistoryAdapter from init, because the listeners and the keyword restore at the end use
     * them.
     */
    private void setupSearchView(MenuItem searchItem) {
        SearchManager searchManager = (SearchManager) mActivity.getSystemService(Context.SEARCH_SERVICE);
        mSearchView = (SearchView) searchItem.getActionView();
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(mActivity.getComponentName()));
        mSearchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String value) {
                mSearchView.clearFocus();
                mAppBarLayout.setVisibility(View.VISIBLE);
                mSearchKeyword = value;
                // Each submit builds a new adapter, so all six pages are recreated with the new
                // keyword and the previous pageMap is dropped.
                mTypePagerAdapter = new LocalSearchFragment.TypePagerAdapter(getChildFragmentManager(), value);
                mTypeViewPager.setOffscreenPageLimit(TAB_ID_LIST.length);
                mTypeViewPager.setHorizontalScrollBarEnabled(false);
                mTypeViewPager.setAdapter(mTypePagerAdapter);

                // Posted so the history is hidden and the current page is selected only after the
                // pager has taken the new adapter.
                mTypeViewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        switchSearchHistory(false);
                        mOnPageChangeEvent.onPageSelected(mTypeViewPager.getCurrentItem());
                    }
                });

                // Stores the query in the history provider. The same authority string is used by
                // getRecentSuggestions.
                new SearchRecentSuggestions(mActivity, "com.zendavel.qmusic.downloadfoldermanager.search.SearchHistoryProvider", 1)
                        .saveRecentQuery(value, null);

                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Returning false leaves typing to the SearchView's default handling; results
                // update only on submit.
                return false;
            }
        });
        mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Only gaining focus is handled, and it shows history. Losing focus is handled by
                // the callers that call switchSearchHistory(false).
                if (b) {
                    switchSearchHistory(true);
                }
            }
        });
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // Collapsing the search field navigates back instead. Returning false keeps the
                // action view expanded.
                mActivity.onBackPressed();
                return false;
            }
        });

        // The search field starts expanded. If a keyword already exists, for example when the menu
        // is rebuilt after a search, the text is restored without resubmitting and the results
        // stay visible.
        searchItem.expandActionView();
        if (mSearchKeyword != null) {
            mSearchView.setQuery(mSearchKeyword, false);
            mSearchView.clearFocus();
            switchSearchHistory(false);
        }
    }

    /**
     * When visible is true, every item except search is hidden. Otherwise the current page
     * prepares the menu; with no current page, the items are left as they are.
     */
    private void updateMenuItemList(boolean visible){
        if (mMenu != null) {
            if (visible) {
                for (int i = 0; i < mMenu.size(); i++) {
                    MenuItem mi = mMenu.getItem(i);
                    if (mi.getItemId() != R.id.action_search) {
                        mi.setVisible(false);
                    }
                }
            } else {
                if (mCrtPageFragment != null)
                    mCrtPageFragment.onPrepareOptionsMenu(mMenu);
            }
        }
    }


    private void switchSearchHistory(boolean show) {
        if (show) {
            mAppBarLayout.setVisibility(View.GONE);
            mHistoryView.setVisibility(View.VISIBLE);
            // The empty filter reloads the whole history each time it is shown.
            mHistoryAdapter.updateHistoryCursor("");
            mHistoryAdapter.notifyDataSetChanged();
        } else {
            // Hiding history shows the tab bar only if a query has been submitted, so a screen
            // that has never been searched stays empty.
            if (mSearchKeyword != null)
                mAppBarLayout.setVisibility(View.VISIBLE);

            mSearchView.clearFocus();
            mHistoryView.setVisibility(View.GONE);
        }
        updateMenuItemList(show);
    }

    private Cursor getRecentSuggestions(String filter) {
        Cursor cursor = null;
        Uri.Builder uriBuilder = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority("com.zendavel.qmusic.downloadfoldermanager.search.SearchHistoryProvider");

        uriBuilder.appendPath(SearchManager.SUGGEST_URI_PATH_QUERY);

        Uri uri = uriBuilder.build();

        String[] selArgs = {filter};
        try {
            cursor = mActivity.getContentResolver().query(uri, null, " ?", selArgs, null);
        } catch (Exception e) {
            DebugLog.log(e.toString());
        }

        return cursor;
    }

    /**
     * Inner class so the page fragments can reach the adapter and tab layout of this fragment.
     */
    public class Callback {
        public void updateTabTitle(CommonDefineValue.FragmentCase fragmentCase, int size) {

            // Ignored until a search has created the adapter, and for FragmentCase.NONE.
            if (mTypePagerAdapter != null && mTypeTabLayout != null && fragmentCase != CommonDefineValue.FragmentCase.NONE) {
                int tabIndex = -1;
                // Indices match the positions created in TypePagerAdapter.getItem. Cases not
                // listed leave -1, which the range check below skips.
                switch (fragmentCase) {
                    case LOCAL_ARTIST:
                        tabIndex = 0;
                        break;
                    case LOCAL_ALBUM:
                        tabIndex = 1;
                        break;
                    case LOCAL_SONG:
                        tabIndex = 2;
                        break;
                    case LOCAL_GENRE:
                        tabIndex = 3;
                        break;
                    case LOCAL_PLAYLIST:
                        tabIndex = 4;
                        break;
                    case EXTERNAL_SONG:
                        tabIndex = 5;
                        break;
                    default:
                        break;
                }

                if (tabIndex < mTypePagerAdapter.getCount() && tabIndex > -1) {
                    // Built from the base title each time, so repeated reports replace the count
                    // instead of stacking it. For example, the songs tab with size 12 becomes its
                    // title followed by "(12)".
                    String title = mTypePagerAdapter.getPageTitle(tabIndex) + "(" + size + ")";
                    if (mTypeTabLayout.getTabAt(tabIndex) != null)
                        mTypeTabLayout.getTabAt(tabIndex).setText(title);
                }
            }
        }
    }

    private class TypePagerAdapter extends FragmentStatePagerAdapter {
        private String[] tabTitleList = new String[]{};
        /**
         * Keeps the one fragment created per position, so getItem always returns the same
         * instance. onPageSelected relies on this to reach the page actually displayed.
         */
        private Map<Integer, Fragment> pageMap = new HashMap<Integer, Fragment>();
        private String keyword = null;

        public TypePagerAdapter(FragmentManager fm, String value) {
            super(fm);

            Context context = getContext();
            keyword = value;
            // The order of these titles must match the positions in getItem and the indices in
            // Callback.updateTabTitle.
            tabTitleList = new String[]{
                    context.getString(R.string.str_artist),
                    context.getString(R.string.str_album),
                    context.getString(R.string.str_songs),
                    context.getString(R.string.str_genre),
                    context.getString(R.string.local_playlist),
                    context.getString(R.string.str_unclassified)
            };
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Out-of-range positions fall back to the base PagerAdapter title, which is null.
            if (position < tabTitleList.length && position > -1)
                return tabTitleList[position];
            else
                return super.getPageTitle(position);
        }

        @Override
        public Fragment getItem(int position) {
            if (pageMap.containsKey(position)) {
                return pageMap.get(position);
            } else {
                BaseLocalFileFragment fragment = null;
                switch (position) {
                    case 0:
                        fragment = new LocalArtistFragment();
                        break;
                    case 1:
                        fragment = new LocalAlbumFragment();
                        break;
                    case 2:
                        fragment = new LocalSongFragment();
                        break;
                    case 3:
                        fragment = new LocalGenreFragment();
                        break;
                    case 4:
                        fragment = new LocalPlaylistFragment();
                        break;
                    case 5:
                        fragment = new ExternalSongFragment();
                        break;
                    default:
                        fragment = new LocalSongFragment();
                        break;
                }

                // Every new page gets the adapter's keyword and the shared callback before it is
                // cached and returned.
                fragment.setSearchKeyword(keyword);
                fragment.setSearchCallback(mCallback);
                pageMap.put(position, fragment);
                return fragment;
            }
        }

        @Override
        public int getCount() {
            return TAB_ID_LIST.length;
        }
    }
}
