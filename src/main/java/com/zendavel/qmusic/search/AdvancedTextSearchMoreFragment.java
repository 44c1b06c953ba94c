/*
 * Lists one category of advanced text search results, songs, albums or artists, chosen by the
 * fragment case given to the constructor. The title, options menu, list type mode, sort setting
 * and action mode all branch on that stored case. Only the songs case gets its own menu and a
 * multi-select action mode; the other cases fall back to the base class menu. Tapping an entry
 * routes music files to a file info page and albums or artists to the base class detail page.
 */
package com.zendavel.qmusic.search;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.CommonListGridFragment;
import com.zendavel.qmusic.home.BaseHomeFragment;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;

public class AdvancedTextSearchMoreFragment extends BaseHomeFragment
{
	/**
	 * Set once in the constructor and read by every override; a case other than the three
	 * search-more cases gets the fallback branches: an empty title, list mode 4 and the
	 * album-detail sort.
	 */
	private CommonDefineValue.FragmentCase mFragmentCase = null;	
	public AdvancedTextSearchMoreFragment(CommonDefineValue.FragmentCase fragmentCase)
	{
		mFragmentCase = fragmentCase;
		init(mFragmentCase);
		if(mFragmentCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_MORE_SONGS)
		{
			// mActionModeCallback is a field initializer, so it is already assigned when the
			// constructor body runs; album and artist cases register no action-mode callback here.
			setFragmentActionModeCallback(mActionModeCallback);
		}
	}
	
	@Override
	public String getActionBarTitleString()
	{
		if(mFragmentCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_MORE_SONGS)
			return getResources().getString(R.string.str_songs);
		else if(mFragmentCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_MORE_ALBUM)
			return getResources().getString(R.string.str_album);
		else if(mFragmentCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_MORE_ARTIST)
			return getResources().getString(R.string.str_artist);
		return "";
	}
	
	@Override
	protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		if(mFragmentCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_MORE_SONGS)
		{
			inflater.inflate(R.menu.default_menu, menu);
			// The songs case inflates its own menu and lets checkVersionForSearchInMenu adjust the
			// search entries; the other cases keep the base class menu.
			checkVersionForSearchInMenu(menu);
		}
		else 
			super.doCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	protected void doPrepareOptionsMenu(Menu menu)
	{
		// Hides both advanced-search items in whichever menu was inflated, so another advanced
		// search cannot be started from this page, and only then lets the base class prepare the
		// menu.
		for(int i = 0; i<menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
			if(item.getItemId() == R.id.action_advance_text_search 
                    || item.getItemId() == R.id.action_advance_search)
            {
				item.setVisible(false);
            }
		}
		super.doPrepareOptionsMenu(menu);
		
	}
	
	public void setKeyword(String keyword)
	{
		// Stored in the inherited keyword field, the same field the result fragment passes as its
		// query keyword.
		mAdvancedTextSearchKeyword = keyword;
	}

	protected int getListTypeMode()
	{
		// Album maps to 2, artist to 1, and songs or any other case to 4.
		if(mFragmentCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_MORE_ALBUM)
			return 2;
        else if(mFragmentCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_MORE_ARTIST)
			return 1;
		return 4;
	}
	
	@Override
	protected CommonListGridFragment.SortSetting getDetailSortSetting()
	{
		// Albums reuse the saved sort for the album detail page; artists get a new setting whose
		// only assigned field is type ALBUM; songs fall through to the album-detail sort.
		if(mFragmentCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_MORE_ALBUM)
			return getSortSettingByPage(CommonDefineValue.FragmentCase.HOME_ALBUM_SPECIFIC_DETAIL);
		else if(mFragmentCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_MORE_ARTIST)
		{
			CommonListGridFragment.SortSetting sortSetting = new CommonListGridFragment.SortSetting();
            sortSetting.type = QtsMusicStationDefineValue.MusicSortingType.ALBUM;
			return sortSetting;
		}
		return getSortSettingByPage(CommonDefineValue.FragmentCase.HOME_ALBUM_SPECIFIC_DETAIL);
	}
	

	@Override
	protected void createDetailFragment(QCL_Server server, QCL_AudioEntry entry)
	{
		// A null entry or an unrecognised file type opens nothing; equals is called on
		// getFileType(), so the file type must be non-null.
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
	
	/**
	 * Only action-mode creation is overridden, inflating the multi-select menu; returning true
	 * lets the action mode start.
	 */
	private ActionMode.Callback mActionModeCallback = new CommonListGridFragment.ActionModeCallback() {
		
		@Override
	    public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{	    	
	    	MenuInflater inflater = mode.getMenuInflater();	    
	        inflater.inflate(R.menu.default_multi_select_menu, menu);
	        return true;
	    }

	};
}
