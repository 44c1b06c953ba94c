/*
 * Shows the results of an advanced search whose criteria arrive as a SmartPlaylistConfig through
 * setSearchConfig. The config decides whether multi-select and detail pages use the
 * private-collection variants (folder equal to "private") or the defaults. It also supplies the
 * parameters of the ADVANCED_SEARCH_FILE_LIST task that fetches results page by page. The
 * action-mode callback, createDetailFragment and doGetOperationTask all read mSearchConfig, so
 * setSearchConfig has to be called before any of them.
 */
package com.zendavel.qmusic.search;

import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;

import com.zendavel.qdk.qtshttpapi.musicstation.SmartPlaylistConfig;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.CommonListGridFragment;
import com.zendavel.qmusic.commonbase.OperationAsyncTask;
import com.zendavel.qmusic.commonbase.OperationTaskDefineValue;
import com.zendavel.qmusic.commonbase.OperationTaskInitInfo;
import com.zendavel.qmusic.commonbase.OperationTaskParam;
import com.zendavel.qmusic.detailinfo.DetailFragment;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;

public class AdvancedSearchResultFragment extends CommonListGridFragment {
    /**
     * Stays null until setSearchConfig is called; the folder checks below call getFolder on it
     * directly.
     */
    private SmartPlaylistConfig mSearchConfig = null;

    private ActionMode.Callback mActionModeCallback = new ActionModeCallback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            // Results from the private folder get the private-collection menu; any other folder
            // value gets the default one.
            if(mSearchConfig.getFolder().equals("private")) {
                inflater.inflate(R.menu.private_collection_multi_select_menu, menu);
            }else {
                inflater.inflate(R.menu.default_multi_select_menu, menu);
            }
            return true;
        }
    };

    public AdvancedSearchResultFragment() {
        init(CommonDefineValue.FragmentCase.ADVANCED_SEARCH_RESULT);
        setFragmentActionModeCallback(mActionModeCallback);

        mPageSize = 0;
    }

    @Override
    protected boolean init(ViewGroup container) {
        boolean result = super.init(container);
        // Unlike the list fragments, this one leaves the path bar visible. Only the empty-state
        // text gets an icon drawn above it, and only when that view exists in the container.
        TextView textView = container.findViewById(R.id.NoSuchTypeofFileTextView);
        if(textView != null) {
            textView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_icon_empty_nodata, 0, 0);
        }
        return result;
    }

    @Override
    public String getActionBarTitleString() {
        return getActivity().getString(R.string.search_result);
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater){
        // Uses its own menu and does not call checkVersionForSearchInMenu as the other list
        // fragments do.
        inflater.inflate(R.menu.advanced_search_result_menu, menu);
    }

    @Override
    protected void createDetailFragment(QCL_Server server, QCL_AudioEntry audioEntry) {
        // Private results get the same six-button detail page as PrivateCollectionFragment, built
        // by the helper below and handed to the host here; other results use the base default.
        if(mSearchConfig.getFolder().equals("private")) {
            DetailFragment detailFragment = createPrivateCollectionFileInfoFragment(server, audioEntry);
            mFragmentCallback.onDetailClicked(detailFragment);
        }else {
            createDefaultFileInfoFragment(server, audioEntry);
        }
    }

    @Override
    protected void doGetOperationTask(boolean getMoreData) {
        //check task is running
        if (mOperationTask != null && mOperationTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            // A call made while the previous task is still running is dropped, leaving the page
            // number and the more-data flag unchanged.
            return;
        }
        mGetMoreData = getMoreData;

        // A fresh load restarts at page 1; loading more advances one page, for example from page 2
        // to page 3.
        if (getMoreData == false)
            mCurrentPage = 1;
        else
            mCurrentPage = mCurrentPage + 1;

        OperationTaskDefineValue.ActionCode actionCode = OperationTaskDefineValue.ActionCode.ADVANCED_SEARCH_FILE_LIST;
        OperationTaskInitInfo initInfo = new OperationTaskInitInfo(mActivity, mServer);
        OperationTaskParam taskParam = new OperationTaskParam.Builder()
                .setCurrentPage(mCurrentPage)
                .setPageSize(mPageSize)
                .setSortingType(mSortType)
                .setSortingDirection(mSortDirection)
                .setSmartListConfig(mSearchConfig)
                .build();
        OperationAsyncTask task = new OperationAsyncTask(initInfo, taskParam, mOperationTaskCallback);
        // Kept in mOperationTask so the running check above can see it on the next call.
        mOperationTask = task;
        task.execute(actionCode);
    }

    public void setSearchConfig(SmartPlaylistConfig searchConfig){
        mSearchConfig = searchConfig;
    }

    private DetailFragment createPrivateCollectionFileInfoFragment(QCL_Server server, QCL_AudioEntry audioEntry){
        DetailFragment detailFragment = new DetailFragment(server, mFragmentPageCase, audioEntry, onDetailClickListener);
        // button ids shown on the detail page
        detailFragment.addButton(0);
        detailFragment.addButton(1);
        detailFragment.addButton(3);
        detailFragment.addButton(4);
        detailFragment.addButton(8);
        detailFragment.addButton(10);

        return detailFragment;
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
