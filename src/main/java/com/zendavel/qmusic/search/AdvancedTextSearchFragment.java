/*
 * Serves as the text-search entry screen: it shows the current server's saved search keywords in
 * the list view and puts an expanded SearchView in the action bar. Submitting a query, typed or
 * picked from history, saves it to the history database, asks MainNavigationDrawerActivity to
 * switch to the result fragment and reloads the history list. Tapping an item's info control
 * removes that keyword from both the list and the database. History is loaded with
 * getTextSearchHistoryList and then pushed to the view with setListItem, always in that order.
 */
package com.zendavel.qmusic.search;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.CommonListGridFragment;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderViewListener;
import com.lanmetro.common.library.database.QCL_TextSearchHistoryDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.ArrayList;

public class AdvancedTextSearchFragment extends CommonListGridFragment{
        /**
         * Every history query, insert and delete goes through this manager.
         */
        private QCL_TextSearchHistoryDatabaseManager mDatabaseManager = null;
        /**
         * Reused buffer of history rows for the current server, refilled by
         * getTextSearchHistoryList.
         */
        private ArrayList<AdvancedSearchKeywordItem> mKeywordItemArrayList = null;
        private MenuItem mSearchMenuItem = null;
        private SearchView mSearchView = null;

    public AdvancedTextSearchFragment() {
        init(CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH);
    }

    @Override
    protected boolean init(ViewGroup container) {
        super.init(container);

        // Only the first init creates and opens the database; later calls keep the same manager.
        if(mDatabaseManager  == null) {
            mDatabaseManager = new QCL_TextSearchHistoryDatabaseManager(getContext());
            mDatabaseManager.getReadableDatabase();
        }

        TextView textView = container.findViewById(R.id.NoSuchTypeofFileTextView);
        if(textView != null) {
            textView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_icon_empty_nodata, 0, 0);
        }

        LinearLayout fileNumberLayout = container.findViewById(R.id.fileNumbersLayout);
        if(fileNumberLayout != null) {
            fileNumberLayout.setVisibility(View.GONE);
        }

        // history items use a custom list layout
        mFileListGridView.registerCustomViewType(1
                , 1
                , R.layout.widget_adv_text_search_history_list_item
                , AdvancedTextSearchExtraDataHolder.class);

        // The mode value and the custom view type both use 1, which is also the type setListItem
        // passes to addItem, so history rows use the type registered above.
        mFileListGridView.setDisPlayMode(1);

        // History must be loaded before setListItem, which only reads mKeywordItemArrayList.
        getTextSearchHistoryList();

        setListItem();

        mFileListGridView.setOnItemClickListener(singleEvent);

        mFileListGridView.setOnItemInfoClickListener(infoClickListener);

        return true;
    }

    @Override
    public String getActionBarTitleString() {
        return "";
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater){
        inflater.inflate(R.menu.advanced_text_search_menu, menu);
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu){
        // The media route item is hidden on this screen before the search view is set up.
        MenuItem mediaRouteMenuItem = menu.findItem(R.id.media_route_menu_item);
        if(mediaRouteMenuItem != null) {
            mediaRouteMenuItem.setVisible(false);
        }
        prepareSearchViewMenuItem(menu);
    }

    private QBU_FolderViewListener.OnItemClickListener singleEvent = new QBU_FolderViewListener.OnItemClickListener(){

        @Override
        public int onItemClick(int i, Object o) {
            AdvancedSearchKeywordItem item = (AdvancedSearchKeywordItem) o;

            if(item != null && mSearchView != null) {
                // Passing true submits the query, which fires onQueryTextSubmit. A picked keyword
                // therefore follows the same path as a typed one: it is saved again, the result
                // screen opens and history reloads.
                mSearchView.setQuery(item.getKeyword(), true);
                mSearchView.requestFocus();
            }
            return 0;
        }
    };

    private QBU_FolderViewListener.OnItemInfoClickListener infoClickListener = new QBU_FolderViewListener.OnItemInfoClickListener() {

        @Override
        public void OnItemInfoClick(int pos, View infoview, Object obj) {
            AdvancedSearchKeywordItem item = (AdvancedSearchKeywordItem) obj;
            if(item != null) {
                // The row is removed from the view first, then its database record is deleted by
                // id. mKeywordItemArrayList keeps the entry until the next reload.
                mFileListGridView.dropItem(pos);
                mFileListGridView.notifyDataSetChanged();
                mDatabaseManager.delete(item.getId());
            }
        }
    };

    private void prepareSearchViewMenuItem(Menu menu) {
        final SearchManager searchManager = (SearchManager) mActivity.getSystemService(Context.SEARCH_SERVICE);
        mSearchMenuItem = menu.findItem(R.id.action_search_view);
        if (mSearchMenuItem != null) {
            mSearchView = (SearchView) mSearchMenuItem.getActionView();
            if (mSearchView != null) {
                mSearchView.setSearchableInfo(searchManager.getSearchableInfo(mActivity.getComponentName()));
                mSearchView.setFocusable(true);
                // The search view opens expanded as soon as the menu is prepared, so the screen
                // starts ready for typing.
                mSearchView.setIconified(false);
                mSearchMenuItem.expandActionView();
                mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Empty submissions are ignored. Returning true marks the query as
                        // handled, so SearchView does not launch its own search intent.
                        if(!query.isEmpty()) {
                            doSearch(query);
                        }
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Returning false leaves typing to SearchView's default handling; nothing
                        // happens per keystroke here.
                        return false;
                    }
                });

                mSearchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // Collapsing the search view leaves the screen through the activity's back
                        // handling, but only inside MainNavigationDrawerActivity.
                        if (item.getItemId() == R.id.action_search_view &&(mActivity instanceof MainNavigationDrawerActivity)) {
                            mActivity.onBackPressed();
                        }
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        return true;
                    }
                });
            }
        }
    }

    private void doSearch(String query){
        if(query != null && !query.isEmpty()){
            ContentValues conV = new ContentValues();
            // Each submission inserts a row keyed by the server's unique id, with the keyword and
            // the current time in milliseconds.
            conV.put("server_unique_id", mServer.getUniqueID());
            conV.put("keyword", query);
            conV.put("add_time", System.currentTimeMillis());
            mDatabaseManager.insert(conV);
            // Outside MainNavigationDrawerActivity the keyword is still saved and history
            // refreshed, but no result screen opens.
            if(mActivity instanceof MainNavigationDrawerActivity) {
                ((MainNavigationDrawerActivity) mActivity).switchTextSearchResultFragment(query);
            }
            getTextSearchHistoryList();
            setListItem();
        }
    }

    private void getTextSearchHistoryList(){
        if(mKeywordItemArrayList == null){
            mKeywordItemArrayList = new ArrayList<>();
        }else{
            mKeywordItemArrayList.clear();
        }

        // Only rows for the current server are read; a null or empty cursor leaves the list empty.
        Cursor cursor = mDatabaseManager.query(mServer.getUniqueID());
        AdvancedSearchKeywordItem item;
        if(cursor != null && cursor.moveToFirst()){
            do{
                item = new AdvancedSearchKeywordItem();
                item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                item.setKeyword(cursor.getString(cursor.getColumnIndex("keyword")));
                mKeywordItemArrayList.add(item);
            }while(cursor.moveToNext());
        }
        if(cursor != null){
            cursor.close();
        }
    }

    private void setListItem(){
        // Runs only when there is history; with none, the view keeps whatever it already shows.
        if(mKeywordItemArrayList != null && mKeywordItemArrayList.size() > 0){
            mFileListGridView.dropItemList();
            for(int i=0;i<mKeywordItemArrayList.size();i++){
                // Each keyword becomes a type-1 row whose data object is the item itself, which
                // the click and info listeners cast back to AdvancedSearchKeywordItem.
                mFileListGridView.addItem(1, mKeywordItemArrayList.get(i).getKeyword(), false, true, mKeywordItemArrayList.get(i), false);
            }
            mFileListGridView.notifyDataSetChanged();
        }
    }

    @Override
    protected void createDetailFragment(QCL_Server server, QCL_AudioEntry audioEntry) {
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_audio_list_manager;
    }

    @Override
    protected boolean hasFragmentOptionsMenu(){
        return true;
    }
}
