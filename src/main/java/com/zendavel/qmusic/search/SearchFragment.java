/*
 * Search page with a keyword box, a spinner that selects the search mode and a clear button.
 * Pressing search or Enter runs checkSearchInput, which rejects an empty keyword, locks the inputs
 * through lockButtons and then calls doSearch, which hides the keyboard and calls doSearchFileList
 * with the keyword and the mode. FragmentOperationTaskCallback, installed as
 * mFragmentOperationTaskCallback, unlocks the inputs when the task completes or is cancelled. The
 * clear button is removed from the search bar while the keyword is empty and added back once there
 * is text. Opening a result builds a DetailFragment whose button set depends on the page the
 * search was opened from.
 */
package com.zendavel.qmusic.search;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.CommonListGridFragment;
import com.zendavel.qmusic.commonbase.OperationTaskCallback;
import com.zendavel.qmusic.commonbase.OperationTaskResult;
import com.zendavel.qmusic.detailinfo.DetailFragment;
import com.zendavel.qmusic.uicomponent.SpinnerTrigger;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_ScreenUtil;

public class SearchFragment extends CommonListGridFragment
{
	/**
	 * Bundle key for the previous page's fragment case, read back in onCreateView.
	 */
	public static final String PREVIOUS_FRAGMENT_CASE = "previousFragmentPageCase";
	private LinearLayout mSearchbar = null;
	private Button mBtnClear = null;
	private EditText mEditKeyword = null;
	private SpinnerTrigger mSpinner = null;
	private ClickHandler mClickListener = null;
	/**
	 * Starts as "all" until the spinner reports a selection, and is passed unchanged to
	 * doSearchFileList.
	 */
	private String mSearchMode = "all";

	public SearchFragment()
	{
		super();
		init(CommonDefineValue.FragmentCase.SEARCH);
		// mActionModeCallback is a field initializer, so it is already assigned when the
		// constructor body runs.
		setFragmentActionModeCallback(mActionModeCallback);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		Bundle bundle = getArguments();
		// Without arguments, mPreviousFragmentCase keeps its current value; with arguments but no
		// such key, getSerializable returns null and that null is stored.
		if(bundle != null)
			mPreviousFragmentCase = (CommonDefineValue.FragmentCase)bundle.getSerializable(PREVIOUS_FRAGMENT_CASE);
		mRootView = super.onCreateView(inflater, container, savedInstanceState);
		return mRootView;
	}

	@Override
	public String getActionBarTitleString()
	{
		return getActivity().getString(R.string.search);
	}

	@Override
	protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.search_menu, menu);
	}

	@Override
	protected void createDetailFragment(QCL_Server server, QCL_AudioEntry entry)
	{
		// Fixed buttons 0, 1, 3, 4 and 8 are added with true, and 6 and 7 with false; the last
		// button depends on the previous page: 11 with true unless it was PRIVATE_COLLECTION, in
		// which case 10 is added through the one-argument overload.
		DetailFragment nextFragment = new DetailFragment(server, mFragmentPageCase, mPreviousFragmentCase, entry, onDetailClickListener);
		nextFragment.addButton(Integer.valueOf(0), true);
		nextFragment.addButton(Integer.valueOf(1), true);
		nextFragment.addButton(Integer.valueOf(3), true);
		nextFragment.addButton(Integer.valueOf(4), true);
		nextFragment.addButton(Integer.valueOf(6), false);
		nextFragment.addButton(Integer.valueOf(7), false);
		nextFragment.addButton(Integer.valueOf(8), true);
		if(mPreviousFragmentCase != CommonDefineValue.FragmentCase.PRIVATE_COLLECTION)
		{
			nextFragment.addButton(Integer.valueOf(11), true);
		}
		else
		{
			nextFragment.addButton(Integer.valueOf(10));
		}
		mFragmentCallback.onDetailClicked(nextFragment);
	}
	
	@Override
	public void onPause()
	{
		// mSearchbar is assigned in initUI, so pausing relies on initUI having already run.
		QCL_ScreenUtil.hideSoftInput(mActivity, mSearchbar.getWindowToken());
		super.onPause();
	}

	@Override
	protected void initUI()
	{
		super.initUI();
		mClickListener = new ClickHandler();
		mSearchbar = (LinearLayout)mRootView.findViewById(R.id.linearLayout_SearchBar);

		mSpinner = (SpinnerTrigger)mRootView.findViewById(R.id.search_spinner);
		String[] strList = getResources().getStringArray(R.array.search_menu_arrays);
		ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(mActivity, R.layout.widget_spinner_item, strList);
		mSpinner.setAdapter(mAdapter);
		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// Positions 0 to 3 map to "all", "album", "artist" and "name"; any other position
				// leaves the previous mode unchanged.
				switch(position)
				{
				case 0:
					mSearchMode = "all";
					break;
				case 1:
					mSearchMode = "album";
					break;
				case 2:
					mSearchMode = "artist";
					break;
				case 3:
					mSearchMode = "name";
					break;
				default:
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		// The button reference is kept even after the view is removed from the bar, so it can be
		// added back later.
		if(mBtnClear == null)
			mBtnClear = (Button)mRootView.findViewById(R.id.btn_SearchTextClear);
		if(mBtnClear != null)
		{
			mBtnClear.setOnClickListener(mClickListener);
			mBtnClear.bringToFront();
			// On the first initUI call mEditKeyword is still null because it is assigned further
			// down, so keyword stays null and the clear button starts removed.
			String keyword = null;
			if(mEditKeyword != null)
				keyword = mEditKeyword.getText().toString();
			// Show the clear button only while there is text to clear
			if(keyword == null || keyword.isEmpty())
			{
				mSearchbar.removeView(mBtnClear);
			}
			else if(mSearchbar.findViewById(R.id.btn_SearchTextClear) == null)
			{
				mSearchbar.addView(mBtnClear);
			}
		}


		mEditKeyword = (EditText)mRootView.findViewById(R.id.editText_Keyword);
		mEditKeyword.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Fires on the keyboard's search action or on a hardware Enter key-down; returning
				// true consumes the event, while Enter key-up and other actions are left to the
				// default handling.
				if(actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getAction() == KeyEvent.ACTION_DOWN
				           && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
				{
					checkSearchInput();
					return true;
				}
				return false;
			}
		});
		mEditKeyword.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Selecting all on focus lets new typing replace the previous keyword.
				if(v.hasFocus())
				{
					((EditText)v).selectAll();
				}
			}
		});
		mEditKeyword.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Follows the same rule as initUI: typing "a" into an empty box adds the button,
				// and deleting that last character removes it again.
				if(s.length() == 0)
				{
					mSearchbar.removeView(mBtnClear);
				}
				else if(mSearchbar.findViewById(R.id.btn_SearchTextClear) == null)
				{
					mSearchbar.addView(mBtnClear);
				}
				mSearchbar.forceLayout();
			}
		});

        // Created at the end of initUI, replacing any earlier callback instance.
        mFragmentOperationTaskCallback = new FragmentOperationTaskCallback();
	}

	private boolean checkSearchInput()
	{
		// Only an empty string is rejected, so a keyword of only spaces is still searched;
		// rejection shows a toast and leaves the inputs unlocked.
		String keyword = mEditKeyword.getText().toString();
		if(keyword == null || keyword.isEmpty())
		{
			CommonResource.toastMessage(mActivity, getString(R.string.please_enter_a_keyword_for_searching), Toast.LENGTH_SHORT);
			return false;
		}

		// Locked before the search starts so the keyword cannot be edited or cleared while the
		// task runs; the task callback unlocks it.
		lockButtons(true);
		doSearch(keyword);
		return true;
	}

	private void lockButtons(boolean lock)
	{

		// Both views are assigned in initUI, which must have run before this is called.
		mBtnClear.setEnabled(!lock);
		mEditKeyword.setEnabled(!lock);
	}

	private void doSearch(String keyword)
	{
		QCL_ScreenUtil.hideSoftInput(mActivity,mSearchbar.getWindowToken());
		doSearchFileList(keyword, mSearchMode);
	}

	private ActionMode.Callback mActionModeCallback = new CommonListGridFragment.ActionModeCallback()
	{

		@Override
	    public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
	    	MenuInflater inflater = mode.getMenuInflater();
	        inflater.inflate(R.menu.default_multi_select_menu, menu);
	        return true;
	    }

	};

	private class ClickHandler implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			if(v == mBtnClear)
			{
				// Clearing the text fires afterTextChanged, which then removes the clear button;
				// the emptiness check skips a redundant setText.
				if(!mEditKeyword.getText().toString().isEmpty())
				{
					mEditKeyword.setText("");
				}
			}
		}
	}


	private class FragmentOperationTaskCallback implements OperationTaskCallback
	{
		@Override
		public void onCompleted(OperationTaskResult queryResult)
		{
			// Unlocks whatever the result, so a failed search still re-enables the inputs;
			// onPreparing changes nothing.
			lockButtons(false);
		}

		@Override
        public void onPreparing()
        {

        }

		@Override
		public void onCancelled()
		{
			lockButtons(false);
		}
	}

	@Override
	protected int getIdFragmentContentLayout()
	{
		return R.layout.fragment_search_list_manager;
	}

	@Override
	protected boolean hasFragmentOptionsMenu()
	{
		return true;
	}

}
