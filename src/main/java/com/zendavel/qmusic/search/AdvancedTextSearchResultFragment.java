/*
 * Shows the results of an advanced keyword search against the current server. doGetOperationTask
 * runs an asynchronous ADVANCED_TEXT_SEARCH_FILE_LIST task using the keyword set through
 * setKeyword, and ignores a new request while the previous task is still running. When an entry is
 * opened, createDetailFragment records it, and getListTypeMode and getDetailSortSetting read that
 * record to pick the layout mode and sort for the detail page. The fragment adds no menu items of
 * its own and hides the media route item.
 */
package com.zendavel.qmusic.search;

import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.CommonListGridFragment;
import com.zendavel.qmusic.commonbase.OperationAsyncTask;
import com.zendavel.qmusic.commonbase.OperationTaskDefineValue;
import com.zendavel.qmusic.commonbase.OperationTaskInitInfo;
import com.zendavel.qmusic.commonbase.OperationTaskParam;
import com.zendavel.qmusic.home.BaseHomeFragment;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;

public class AdvancedTextSearchResultFragment extends BaseHomeFragment
{
    /**
     * The last entry passed to createDetailFragment, including null, which resets the list mode
     * and sort to their defaults.
     */
    private QCL_AudioEntry mCurrDetailEntry = null;
    
	public AdvancedTextSearchResultFragment()
	{		
		init(CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_RESULT);
	}
	
	@Override
	public String getActionBarTitleString()
	{
		return getResources().getString(R.string.search_result);
	}
	
	/**
	 * Left empty, so this page inflates nothing, even though hasFragmentOptionsMenu returns true.
	 */
	@Override
	protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		
    }
	
	@Override
	protected void doPrepareOptionsMenu(Menu menu)
	{
		// findItem returns null when the menu has no such item, so visibility is changed only when
		// the item exists.
		MenuItem item = menu.findItem(R.id.media_route_menu_item);
		if(item != null)
		{
			item.setVisible(false);
		}
	}
	
	protected void createDetailFragment(QCL_Server server, QCL_AudioEntry entry)
	{
        // Recorded before the null check so the two getters below always reflect the latest
        // request.
        mCurrDetailEntry = entry;
		if(entry != null)
		{
			if(entry.getFileType().equals("music"))
			{
				createDefaultFileInfoFragment(server, entry);
			}
			else if(entry.getFileType().equals("album"))
			{				
				super.createDetailFragment(server, entry);
			}
			else if(entry.getFileType().equals("artist"))
			{				
				super.createDetailFragment(server, entry);
			}
		}
	}
	
	public void setKeyword(String keyword)
	{
		mAdvancedTextSearchKeyword = keyword;
	}
	
	@Override
	protected void doGetOperationTask(boolean isGetMoreData)
	{
		// The list is cleared even when the running-task check below returns early.
		mFileHeaderGridListView.clearAllChild();
		if(mOperationTask != null && mOperationTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			return;
		}
		// A fresh load resets the page to 1, and a "more" load increments it, for example from 1
		// to 2; the request built below passes a page and page size of 0.
		mGetMoreData = isGetMoreData;		
		if(!mGetMoreData)
			mCurrentPage = 1;
		else
			mCurrentPage++;

		OperationTaskDefineValue.ActionCode ac = OperationTaskDefineValue.ActionCode.ADVANCED_TEXT_SEARCH_FILE_LIST;
		OperationTaskInitInfo taskInitInfo = new OperationTaskInitInfo(mActivity, mServer);
		// The request carries the current sort type and direction and searches by KEYWORD with the
		// stored keyword.
		OperationTaskParam param = new OperationTaskParam.Builder()									
										.setCurrentPage(0)
										.setPageSize(0)
										.setSortingType(mSortType)
										.setSortingDirection(mSortDirection)
										.setQueryKeyword(mAdvancedTextSearchKeyword)
										.setAdvancedTextSearchType(QtsMusicStationDefineValue.AdvancedTextSearchType.KEYWORD)
										.build();
		OperationAsyncTask task = new OperationAsyncTask(taskInitInfo, param, mOperationTaskCallback);
		// Kept before execute so that a second call made while this task runs sees RUNNING and
		// returns.
		mOperationTask = task;
		task.execute(ac);
	}
	
	@Override
	protected int getListTypeMode()
	{
        // Album entries give 2 and artist entries 1; music entries, unknown types and no entry all
        // give 2.
        if(mCurrDetailEntry != null)
        {     
	        if(mCurrDetailEntry.getFileType().equals("album"))
				return 2;
	        else if(mCurrDetailEntry.getFileType().equals("artist"))
	    		return 1;
        }
		return 2;
	}
	
	@Override
	protected CommonListGridFragment.SortSetting getDetailSortSetting()
	{
        // Albums and the fallback use the album-detail sort, while artists get a new setting
        // sorted by ALBUM.
        if(mCurrDetailEntry != null)
        {     
	        if(mCurrDetailEntry.getFileType().equals("album"))
				return getSortSettingByPage(CommonDefineValue.FragmentCase.HOME_ALBUM_SPECIFIC_DETAIL);
	        else if(mCurrDetailEntry.getFileType().equals("artist"))
			{
				CommonListGridFragment.SortSetting sortSetting = new CommonListGridFragment.SortSetting();
	            sortSetting.type = QtsMusicStationDefineValue.MusicSortingType.ALBUM;
				return sortSetting;
			}
        }
		return getSortSettingByPage(CommonDefineValue.FragmentCase.HOME_ALBUM_SPECIFIC_DETAIL);
	}
	
	@Override
	protected int getIdFragmentContentLayout()
	{
	    return R.layout.fragment_advanced_text_search_list;
	}
	
	@Override
	protected boolean hasFragmentOptionsMenu()
	{
		return true;
	}
}
