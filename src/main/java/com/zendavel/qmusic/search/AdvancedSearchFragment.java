/*
 * Builds an advanced song search form with source, title, artist, album, genre, year and rating
 * criteria, and turns it into a SmartPlaylistConfig that is handed to the main activity for
 * display. Each criterion is edited in a dialog, and the choices are kept in fields (source index,
 * year and rating spinner positions, year and rating values) that outlive view recreation;
 * copyViewStatus carries label text and visibility over to newly inflated views. init narrows the
 * source list to what the server allows and starts a background genre fetch; the genre dialog
 * waits on that thread through a Handler if the fetch is still running. On search, non-empty text
 * criteria are also stored as per-server history lists in shared preferences, and the history
 * dialog offers them back.
 */
package com.zendavel.qmusic.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qdk.qtshttpapi.musicstation.SmartPlaylistConfig;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.common.SharedPrefsStrListUtil;
import com.zendavel.qmusic.common.StringUtil;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_AudioListInfo;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_AndroidDevice;
import com.lanmetro.common.library.util.QCL_ScreenUtil;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AdvancedSearchFragment extends QBU_BaseFragment {

    /**
     * Number of history rows in the history dialog layout; stored entries past this index are not
     * shown.
     */
    protected final int MAX_HISTORY_NUM = 3;
    /**
     * First placeholder is the field label, second the server id, so label X and server id Y give
     * "history_X_Y". Readers and writers both build the label with getStringByLocal and "en", so
     * they reach the same key.
     */
    protected final String HISTORY_PREFERENCE_KEY_FORMAT = "history_%s_%s";
    /**
     * Full ordered source list. str_songs is never filtered out by checkSourceListPermission, so
     * it stays first in every filtered list.
     */
    protected final int[] SOURCE_STRING_ID_LIST = { R.string.str_songs,
            R.string.private_collection, R.string.qsync};

	/**
	 * Set in init and used by every dialog and string lookup below.
	 */
	protected Activity mActivity = null;

    protected RelativeLayout mClearLayout = null;
	protected LinearLayout mSourceLayout = null;
	protected LinearLayout mTitleLayout = null;
	protected LinearLayout mArtistLayout = null;
	protected LinearLayout mAlbumLayout = null;
	protected LinearLayout mGenreLayout = null;
    protected LinearLayout mYearLayout = null;
    protected LinearLayout mRatingLayout = null;
	
	protected TextView mSourceTV = null;
	protected TextView mYearTV = null;
    protected TextView mRatingOperatorTV = null;
	protected EditText mTitleET = null;
	protected EditText mArtistET = null;
	protected EditText mAlbumET = null;
	protected EditText mGenreET = null;
    protected RatingBar mRatingBar = null;

	protected ImageButton mGenreBtn = null;
	
	/**
	 * Index into mCheckedSourceList, the filtered list, not into SOURCE_STRING_ID_LIST.
	 */
	protected int mSelSourceIndex = 0;
	/**
	 * Year spinner positions: 0 all, 1 greater than, 2 smaller than, 3 equal to, 4 between.
	 */
	protected int mSelYearSpinnerIndex = 0;
	/**
	 * -1 means no year entered; mSecondYear is only set for the between operator.
	 */
	protected int mFirstYear = -1;
    protected int mSecondYear = -1;
    /**
     * Rating spinner positions: 0 all, 1 greater than, 2 smaller than, 3 equal to.
     */
    protected int mSelRatingSpinnerIndex = 0;
    /**
     * Becomes -1 when a rating dialog ends without a usable operator; clearCriteria resets it to
     * 0.
     */
    protected int mRatingValue = 0;
    /**
     * Once a search has run, init keeps the user's source choice instead of re-deriving it from
     * the previous page when the view is rebuilt.
     */
    protected boolean mWasSearched = false;

	/**
	 * Written by GetGenreListThread and read on the UI thread by the genre dialog.
	 */
	protected List<QCL_AudioEntry> mGenreList = null ;

	/**
	 * Read from the fragment arguments; picks the initial source in init.
	 */
	protected CommonDefineValue.FragmentCase mPreviousFragmentCase = CommonDefineValue.FragmentCase.NONE;
	
	protected MusicStationAPI mMusicStationAPI = null;
	/**
	 * Holds the full list until init replaces it with the server-filtered list.
	 */
	protected int[] mCheckedSourceList = SOURCE_STRING_ID_LIST;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v= super.onCreateView(inflater, container, savedInstanceState);

		Bundle arg = getArguments();
		if(arg!=null){
			
			if(arg.containsKey("previousFragmentPageCase"))
				mPreviousFragmentCase = (CommonDefineValue.FragmentCase)arg.getSerializable("previousFragmentPageCase");
		}
		
		return v;	
	}

	@Override
	protected int getIdFragmentContentLayout() {
		return R.layout.fragment_advance_search;
	}

	@Override
	protected boolean hasFragmentOptionsMenu(){
	    return true;
    }

	@Override
	protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.advanced_search_menu, menu);
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        // The search action builds the config and leaves this screen; any other item is passed to
        // the base implementation.
        int selectItemId = item.getItemId();
        boolean onOptionsItemSelected = true;
        switch (selectItemId) {
            case R.id.action_do_search:
                onSaveBtnClicked();
                break;
            default:
                onOptionsItemSelected = super.onOptionsItemSelected(item);
                break;
        }
        return onOptionsItemSelected;
    }
	
	@Override
	protected boolean init(ViewGroup rootView) {
		mActivity = getActivity();
		mMusicStationAPI = CommonResource.getMusicStationAPI();
		QCL_Server server = null;
        // A missing server extra leaves server null, which removes the Qsync and private
        // collection sources.
        if(mActivity.getIntent()!=null){
            server = mActivity.getIntent().getParcelableExtra("server");
		}

        // These views keep their text and visibility from the previous view instance when the
        // layout is re-inflated; on first creation the old field is null, so the new view is used
        // as is.
        mClearLayout = (RelativeLayout) copyViewStatus(rootView.findViewById(R.id.layout_clear_search_criteria), mClearLayout);
		mSourceLayout = (LinearLayout)rootView.findViewById(R.id.layout_songs_filter_source);
		mTitleLayout = (LinearLayout)rootView.findViewById(R.id.layout_songs_filter_filter_title);
		mArtistLayout = (LinearLayout)rootView.findViewById(R.id.layout_songs_filter_artist);
		mAlbumLayout = (LinearLayout)rootView.findViewById(R.id.layout_songs_filter_album);
		mGenreLayout = (LinearLayout)rootView.findViewById(R.id.layout_songs_filter_genre);
        mYearLayout = (LinearLayout)rootView.findViewById(R.id.layout_songs_filter_year);
        mRatingLayout = (LinearLayout)rootView.findViewById(R.id.layout_songs_filter_rating);
		
		mSourceTV = (TextView) copyViewStatus(rootView.findViewById(R.id.tv_songs_filter_source), mSourceTV);
		mYearTV = (TextView)copyViewStatus(rootView.findViewById(R.id.tv_songs_filter_year), mYearTV);
        mRatingOperatorTV = (TextView)copyViewStatus(rootView.findViewById(R.id.tv_songs_filter_rating_operator), mRatingOperatorTV);
        // The edit texts are not passed through copyViewStatus.
        mTitleET = (EditText)rootView.findViewById(R.id.et_songs_filter_filter_title);
        mArtistET = (EditText)rootView.findViewById(R.id.et_songs_filter_artist);
        mAlbumET = (EditText)rootView.findViewById(R.id.et_songs_filter_album);
        mGenreET = (EditText)rootView.findViewById(R.id.et_songs_filter_genre);
		mRatingBar = (RatingBar) copyViewStatus(rootView.findViewById(R.id.rating_bar_songs_filter_rating), mRatingBar);

        mGenreBtn = (ImageButton)rootView.findViewById(R.id.spinner_filter_genre);
        // Shown by default; updateGenreUI hides it for sources other than songs.
        mGenreBtn.setVisibility(View.VISIBLE);

        mClearLayout.setOnClickListener(mOnClickListener);
        mSourceLayout.setOnClickListener(mOnClickListener);
        mYearLayout.setOnClickListener(mOnClickListener);
        mRatingLayout.setOnClickListener(mOnClickListener);
		mGenreBtn.setOnClickListener(mOnClickListener);

		// Each text row and its edit text share one listener, so tapping either opens the same
		// history dialog.
		OnTextClickListener titleOnClickListener = new OnTextClickListener(mTitleET, R.string.title);
		mTitleLayout.setOnClickListener(titleOnClickListener);
		mTitleET.setOnClickListener(titleOnClickListener);
		OnTextClickListener artistOnClickListener = new OnTextClickListener(mArtistET, R.string.str_artist);
		mArtistLayout.setOnClickListener(artistOnClickListener);
		mArtistET.setOnClickListener(artistOnClickListener);
		OnTextClickListener albumOnClickListener = new OnTextClickListener(mAlbumET, R.string.str_album);
		mAlbumLayout.setOnClickListener(albumOnClickListener);
		mAlbumET.setOnClickListener(albumOnClickListener);
		OnTextClickListener genreOnClickListener = new OnTextClickListener(mGenreET, R.string.str_genre);
		mGenreLayout.setOnClickListener(genreOnClickListener);
		mGenreET.setOnClickListener(genreOnClickListener);

		// Must run before getSourceIndex and updateGenreUI, because both index into the filtered
		// list.
		checkSourceListPermission(server);
		// A fetch starts only when none is running; the thread clears the field when it finishes,
		// so a later init starts a fresh fetch.
		if(mGetGenreListThread==null){
			mGetGenreListThread = new GetGenreListThread();
			mGetGenreListThread.start();
		}

		// getSourceIndex falls back to 0 when the source is not available; for example, coming
		// from QSYNC on a server without Qsync selects the songs source.
		if(!mWasSearched) {
            switch (mPreviousFragmentCase) {
                case PRIVATE_COLLECTION:
                    mSelSourceIndex = getSourceIndex(R.string.private_collection);
                    break;
                case QSYNC:
                    mSelSourceIndex = getSourceIndex(R.string.qsync);
                    break;
                default:
                    mSelSourceIndex = 0;
                    break;
            }
        }

        // Refreshes the source label and genre button for the restored or derived index.
        updateGenreUI(mSelSourceIndex);
		return true;
	}

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
    }
	
	@Override
	protected void deinit() {
	}

    @Override
    public boolean processBackPressed() {
        return false;
    }
	
	/**
	 * Returns the new view, with visibility and, for two TextViews, the text copied from the old
	 * view; a null new view gives null and a null old view leaves the new one unchanged.
	 */
	private View copyViewStatus(View newView, View oldView){
		
		if(newView==null){
			return null;
		}
		
		if(oldView==null){
			return newView;
		}
		
		newView.setVisibility(oldView.getVisibility());
		
		if(newView instanceof TextView && oldView instanceof TextView){
			((TextView)newView).setText(((TextView)oldView).getText());
		}
		
		return newView;
	}

	/**
	 * Opens the history dialog for one edit text, titled with the field's label and keyed by that
	 * label and the server id.
	 */
	protected class OnTextClickListener implements View.OnClickListener {
		private EditText infoET = null;
		private int titleId = 0;

		public OnTextClickListener(EditText editText, int stringId) {
			infoET = editText;
			titleId = stringId;
		}

		@Override
		public void onClick(View v) {
			if (infoET == null) {
				return;
			}

			// A zero string id leaves the dialog title empty.
			String title = "";
			if (titleId != 0) {
				title = mActivity.getString(titleId);
			}

			String historyPreferenceKey = String.format(
					HISTORY_PREFERENCE_KEY_FORMAT,
					StringUtil.getStringByLocal(mActivity, titleId, "en"),
					mMusicStationAPI!=null ? mMusicStationAPI.getServerId(): "");
			showHistoryDialog(mActivity, title, infoET,
					historyPreferenceKey);
		}
	}

    /**
     * Shows a titled OK/Cancel dialog around customView on the UI thread. OK forwards to the given
     * listener when it is non-null, and Cancel only closes. Theme 0 lets the builder use the
     * default alert dialog theme.
     */
    protected void showCustomDialog(final String title, final View customView,
                                    final DialogInterface.OnClickListener
                                            positiveBtnClickListener) {
        try {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder ab = new AlertDialog.Builder(
                            mActivity,
                            QCL_AndroidDevice.isSupportUiRounded() ?
                                    R.style.qbu_round_corners_dialog : 0);
                    ab.setCancelable(true);
                    ab.setTitle(title);
                    ab.setView(customView);
                    ab.setPositiveButton(R.string.ok, new DialogInterface
                            .OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (positiveBtnClickListener != null) {
                                positiveBtnClickListener.onClick(dialog, which);
                            }
                        }
                    });
                    ab.setNegativeButton(R.string.cancel, null);
                    AlertDialog alert = ab.create();
                    alert.show();
                }
            });
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

	// Show frequently used string to let user to choose.
	private void showHistoryDialog(final Context ct, final String title, final EditText et,
									 final String preferenceKey) {

		// The input is prefilled with the target field's text, so pressing OK without edits keeps
		// the current value.
		View v = LinearLayout.inflate(ct, R.layout.widget_history, null);
		final EditText infoET = (EditText) v.findViewById(R.id.et_history_user_input);
		infoET.setText(et.getText().toString());
		// Exactly three row views are collected, matching MAX_HISTORY_NUM.
		final List<TextView> historyTvList = new ArrayList<TextView>(MAX_HISTORY_NUM);
		historyTvList.add((TextView) v.findViewById(R.id.tv_history_1));
		historyTvList.add((TextView) v.findViewById(R.id.tv_history_2));
		historyTvList.add((TextView) v.findViewById(R.id.tv_history_3));
		// Tapping a history row only fills the dialog input; the target field changes when OK is
		// pressed.
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v instanceof TextView)
					infoET.setText(((TextView) v).getText());
			}
		};
		List<String> historyList = SharedPrefsStrListUtil
				.getStrListValue(ct, preferenceKey);
		// Rows past the stored list are hidden; with two stored entries rows one and two show and
		// row three is gone, and a null list hides all three.
		for (int i = 0; i < historyTvList.size(); i++) {
			TextView tv = historyTvList.get(i);
			if (historyList != null && i < historyList.size()) {
				tv.setVisibility(View.VISIBLE);
				tv.setText(historyList.get(i));
				tv.setOnClickListener(onClickListener);
			} else {
				tv.setVisibility(View.GONE);
			}
		}

		// OK copies the dialog input into the target field. The neutral (remove history) button
		// empties and hides the rows and deletes the stored list for this key.
		showHistoryDialog(ct, title, null, v, null, null,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						et.setText(infoET.getText());
					}
				}, null, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (historyTvList != null) {
							for (int i = 0; i < historyTvList.size(); i++) {
								historyTvList.get(i).setVisibility(View.GONE);
								historyTvList.get(i).setText("");
							}
						}
						SharedPrefsStrListUtil.removeStrList(ct, preferenceKey);
					}
				});
	}
	

	@Override
	public String getActionBarTitleString() {
		return getString(R.string.advance_search);
	}

	@Override
	public String getActionBarSubtitleString() {
		return null;
	}


	/**
	 * Non-null while a fetch is in progress; showGenreListDialog reads it to decide whether to
	 * wait.
	 */
	private GetGenreListThread mGetGenreListThread = null;
	protected class GetGenreListThread extends Thread{
		
		/**
		 * Set by showGenreListDialog while holding this thread's lock, if the dialog must wait for
		 * the fetch.
		 */
		Handler callbackHandler = null ;
		@Override
		public void run() {
			super.run();
			if(mMusicStationAPI!=null){
				QCL_AudioListInfo qclAudioListInfo = new QCL_AudioListInfo() ;
				mMusicStationAPI.getMusicList(
						qclAudioListInfo,
						3, // list by genre
						0,
						0,
						QtsMusicStationDefineValue.MusicSortingType.DEFAULT,
						QtsMusicStationDefineValue.SortingDirection.ASC);

                // A null result becomes an empty list, so the genre dialog shows an empty choice
                // list rather than nothing.
                mGenreList = qclAudioListInfo.getAudioEntryList() ;
				if(mGenreList == null){
					mGenreList = new ArrayList<QCL_AudioEntry>();
				}

				// remove empty genre title
                Iterator<QCL_AudioEntry> iter = mGenreList.iterator();
                while(iter.hasNext()) {
                    if(iter.next().getTitle().isEmpty()){
                        iter.remove();
                    }
                }

				// Uses the same lock as showGenreListDialog. Either the dialog registers its
				// handler before the field is cleared and gets the message here, or it sees the
				// field changed and sends the message itself.
				synchronized (this) {
					mGetGenreListThread = null ;
					if(callbackHandler!=null){
						callbackHandler.sendEmptyMessage(0) ;
					}
				}
			}
		}
		public void setCallbackHander(Handler handler){
			callbackHandler = handler ;
		}
		
	}

    /**
     * Labels come from the filtered list, so the chosen position maps straight back into
     * mCheckedSourceList.
     */
    private void showSourceDialog(){
		String title = mActivity.getString(R.string.source);
		String[] sourceStrings = new String[mCheckedSourceList.length];
		for (int i = 0; i < mCheckedSourceList.length; i++) {
			sourceStrings[i] = mActivity.getString(mCheckedSourceList[i]);
		}

		CommonResource.showCustomSingleChoiseDialog(mActivity, title, sourceStrings,
				mSelSourceIndex, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						mSelSourceIndex = which;
						updateGenreUI(mSelSourceIndex);
					}
				});
	}

	/**
	 * Spinner position chooses which year inputs show; OK parses them and passes the result to
	 * doSelectYearOperator.
	 */
	private void showYearDialog(){
		final View v = View.inflate(mActivity, R.layout.widget_filter_year, null);
		final AppCompatSpinner s = (AppCompatSpinner) v.findViewById(R.id.spinner_filter_year);
        final EditText firstET = (EditText)v.findViewById(R.id.et_filter_year_start);
        final EditText secondET = (EditText)v.findViewById(R.id.et_filter_year_end);
		s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int firstETVisibility = View.GONE;
                int secondETVisibility = View.GONE;

                // "between" shows both year fields, the other operators only the first
                switch (position) {
                    case 4:
                        secondETVisibility = View.VISIBLE;
                    case 1:
                    case 2:
                    case 3:
                        firstETVisibility = View.VISIBLE;
                }
                TextView betweenTV = (TextView)v.findViewById(
                        R.id.tv_filter_year_between);

                if(firstET!=null) {
                    firstET.setVisibility(firstETVisibility);
                    // With a second field visible the keyboard action moves on to it; otherwise it
                    // finishes input.
                    firstET.setImeOptions(secondETVisibility==View.VISIBLE ?
                            EditorInfo.IME_ACTION_NEXT :
                            EditorInfo.IME_ACTION_DONE);

                    if(firstETVisibility==View.VISIBLE) {
                        firstET.requestFocus();
                        // Focuses the first year field and asks for the soft keyboard after a 200
                        // ms delay.
                        firstET.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((InputMethodManager)mActivity.getSystemService(
                                        Context.INPUT_METHOD_SERVICE)).
                                        showSoftInput(firstET, 0);
                            }
                        }, 200);
                    }
                }

                if(secondET!=null) {
                    secondET.setVisibility(secondETVisibility);
                }

                if(betweenTV!=null){
                    betweenTV.setVisibility(secondETVisibility);
                }
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		// Restores the last confirmed operator; the selection listener then sets the matching
		// field visibility.
		s.setSelection(mSelYearSpinnerIndex);

        // Previously confirmed years are prefilled; -1 means none.
        if(firstET != null && mFirstYear!=-1){
            firstET.setText(Integer.toString(mFirstYear));
        }

        if(secondET != null && mSecondYear!=-1){
            secondET.setText(Integer.toString(mSecondYear));
        }

		DialogInterface.OnClickListener o = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                int selPos = s.getSelectedItemPosition();

                // Empty or unparsable input stays -1. If the first field fails to parse, the
                // second is not read; "1990" and "abc" give 1990 and -1.
                int year1 = -1;
                int year2 = -1;
                try {
                    if(firstET!=null && firstET.getText().length()>0) {
                        year1 = Integer.parseInt(firstET.getText().toString());
                    }

                    if(secondET!=null && secondET.getText().length()>0) {
                        year2 = Integer.parseInt(secondET.getText().toString());
                    }
                } catch (NumberFormatException e) {
                }
                doSelectYearOperator(selPos, year1, year2);
			}
		};

		showCustomDialog(mActivity.getString(R.string.sorting_by_Year), v, o);
	}

	private void showRatingDialog(){
		final View v = View.inflate(mActivity, R.layout.widget_filter_rating, null);
		final RatingBar ratingBar = (RatingBar) v.findViewById(R.id.rating_bar_filer_rating);
		final AppCompatSpinner s = (AppCompatSpinner) v.findViewById(R.id.spinner_filter_rating);
		s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Only the comparison operators (positions 1 to 3) need a rating value.
				if (position == 1 || position == 2 || position == 3) {
					if (ratingBar != null) {
						ratingBar.setVisibility(View.VISIBLE);
					}
				} else {
					if (ratingBar != null) {
						ratingBar.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		s.setSelection(mSelRatingSpinnerIndex);
		// With no stored value, the rating bar keeps its layout default.
		if(ratingBar != null && mRatingValue != -1){
			ratingBar.setRating(mRatingValue);
		}

		DialogInterface.OnClickListener o = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int selPos = s.getSelectedItemPosition();
				// The float rating is truncated, so 3.5 becomes 3.
				int rating = (int)ratingBar.getRating();
				doSelectRating(selPos, rating);
			}
		};

		showCustomDialog(mActivity.getString(R.string.rating), v, o);
	}

	/**
	 * Stores the rating operator and value and updates the main screen's operator label and rating
	 * bar.
	 */
	protected void doSelectRating(final int selPosition, int ratingValue){

		mSelRatingSpinnerIndex = selPosition;

		String str = "";
		switch(selPosition)
		{
			case 0:
				str = mActivity.getString(R.string.all);
				break;
			case 1:
				str = mActivity.getString(R.string.greater_than);
				break;
			case 2:
				str = mActivity.getString(R.string.smaller_than);
				break;
			case 3:
				str = mActivity.getString(R.string.equal_to);
				break;
		}

		if(mRatingBar != null) {
			if (mSelRatingSpinnerIndex == 1 || mSelRatingSpinnerIndex == 2 || mSelRatingSpinnerIndex == 3) {
				// A negative value cannot be compared, so the operator falls back to All at
				// position 0.
				if (ratingValue >= 0) {
					mRatingValue = ratingValue;
					mRatingBar.setRating(mRatingValue);
					mRatingBar.setVisibility(View.VISIBLE);
				} else {
					mRatingValue = -1;
					mRatingBar.setRating(0);
					mRatingBar.setVisibility(View.GONE);
					mSelRatingSpinnerIndex = 0;
					str = mActivity.getString(R.string.all);
				}
			} else {
				// Position 0 clears the value to -1 and hides the bar.
				mRatingValue = -1;
				mRatingBar.setRating(0);
				mRatingBar.setVisibility(View.GONE);
			}
		}

		// The label is updated even when mRatingBar is null, but the value above is not.
		mRatingOperatorTV.setText(str);
	}

    /**
     * Validates the year dialog result, stores it in the year fields and writes the summary label;
     * invalid input either falls back to All or leaves the previous choice.
     */
    protected void doSelectYearOperator(int selPosition, int yearValue1, int yearValue2){
		String str = "";
        boolean needToUpdate = true;
        switch(selPosition)
        {
            case 1:
                str = mActivity.getString(R.string.greater_than);
                break;
            case 2:
                str = mActivity.getString(R.string.smaller_than);
                break;
            case 3:
                str = mActivity.getString(R.string.equal_to);
                break;
            case 4:
                break;
            case 0:
            default:
                break;
		}

        // A single-year operator without a year falls back to All; position 1 with 1990 gives the
        // greater-than label followed by " 1990".
        if (selPosition == 1 || selPosition == 2 || selPosition == 3) {
            mSecondYear = -1;
            if(yearValue1 != -1) {
                mFirstYear = yearValue1;
                str = str + " " + mFirstYear;
            }
            else {
                selPosition = 0;
                mFirstYear = -1;
                str = mActivity.getString(R.string.all);
            }
        } else if (selPosition == 4) {
            if (yearValue1 == -1 || yearValue2 == -1) {
                needToUpdate = false;
            }else{
                mFirstYear = yearValue1;
                mSecondYear = yearValue2;
                str = mFirstYear + "~" + mSecondYear;
            }
        } else {
            mFirstYear = -1;
            mSecondYear = -1;
            str = mActivity.getString(R.string.all);
        }

        if(needToUpdate) {
            mSelYearSpinnerIndex = selPosition;
            mYearTV.setText(str);
        }
	}

	/**
	 * Position of a source string id in the filtered list, or 0 (songs) when it is absent.
	 */
	private int getSourceIndex(int stringId){
		for (int i = 0; i < mCheckedSourceList.length; i++) {
			if (mCheckedSourceList[i] == stringId) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Shows the source name and hides the genre picker for indexes 1 and 2. Because songs is
	 * always first in the filtered list, those indexes always hold the private collection or Qsync
	 * source.
	 */
	private void updateGenreUI(int selSourceIndex){
		mSourceTV.setText(mCheckedSourceList[selSourceIndex]);

		// the genre picker is hidden for the private collection and Qsync sources
		int genreVisibility = (selSourceIndex==1 || selSourceIndex==2) ? View.GONE : View.VISIBLE;

		mGenreBtn.setVisibility(genreVisibility);
	}

	/**
	 * One listener for the clear row, source row, year row, rating row and genre button,
	 * dispatched by view id.
	 */
	protected View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch(v.getId()){
				case R.id.layout_clear_search_criteria:
					clearCriteria();
					break;


				case R.id.layout_songs_filter_source:
					showSourceDialog();
					break;
				case R.id.layout_songs_filter_year:
					showYearDialog();
					break;
                case R.id.layout_songs_filter_rating:
                    showRatingDialog();
                    break;
                case R.id.spinner_filter_genre:
                    showGenreListDialog();
                    break;
				default:
					break;
			}

		}
	};

    /**
     * Copies the form into playlistConfig. Text filters are set even when empty, and operator
     * setters are called for every spinner position.
     */
    protected void setupSmartPlaylistConfig(SmartPlaylistConfig playlistConfig){

        // Maps the selected source's string id to the folder name sent with the search.
        if (mSelSourceIndex >= 0 && mSelSourceIndex < mCheckedSourceList.length) {
            switch (mCheckedSourceList[mSelSourceIndex]) {
                case R.string.all:
                    playlistConfig.setFolder("all");
                    break;
                case R.string.str_songs:
                    playlistConfig.setFolder("default");
                    break;
                case R.string.qsync:
                    playlistConfig.setFolder("qsync");
                    break;
                case R.string.private_collection:
                    playlistConfig.setFolder("private");
                    break;
                default:
                    break;
            }
        }

        // Filter
        if (mTitleET != null) {
            playlistConfig.setTitleFilter(mTitleET.getText().toString());
        }
        if (mArtistET != null) {
            playlistConfig.setArtistFilter(mArtistET.getText().toString());
        }
        if (mAlbumET != null) {
            playlistConfig.setAlbumFilter(mAlbumET.getText().toString());
        }
        if (mGenreET != null) {
            playlistConfig.setGenreFilter(mGenreET.getText().toString());
        }

        // Year Filter
        switch (mSelYearSpinnerIndex) {
            case 1: // Greater Than
                playlistConfig.setYearOperator(">");
                break;
            case 2: // Less Than
                playlistConfig.setYearOperator("<");
                break;
            case 3: // Equal to
            default: // Equal to
                playlistConfig.setYearOperator("=");
                break;
        }

        // Position 0 sets no year filter; between 1990 and 2000 sets both bounds as "1990" and
        // "2000".
        switch (mSelYearSpinnerIndex) {
            case 1: // Greater Than
            case 2: // Less Than
            case 3: // Equal to
                playlistConfig.setYearFilter(Integer.toString(mFirstYear));
                break;
            case 4: // Between year1~year2
                playlistConfig.setYearFilter(Integer.toString(mFirstYear),
                        Integer.toString(mSecondYear));
        }

        // Rating Filter
        switch (mSelRatingSpinnerIndex) {
            case 1: // Greater Than
                playlistConfig.setRatingOperator(">");
                break;
            case 2: // Less Than
                playlistConfig.setRatingOperator("<");
                break;
            case 3: // Equal to
            default: // Equal to
                playlistConfig.setRatingOperator("=");
                break;
        }

        // The rating filter is sent only with an operator; position 1 with 3 stars gives ">" and
        // "3".
        if(mSelRatingSpinnerIndex!=0) {
            playlistConfig.setRatingFilter(Integer.toString(mRatingValue));
        }
    }

    /**
     * Order: build the config, save text history, show the clear row only if the config has
     * criteria, mark the search done so init keeps the source, then switch to the results
     * fragment.
     */
    private void onSaveBtnClicked(){
		SmartPlaylistConfig playlistConfig = new SmartPlaylistConfig();
        setupSmartPlaylistConfig(playlistConfig);

		// Save to history
		doSaveToHistory();

		if(mClearLayout!=null && !playlistConfig.isCriteriaEmpty()){
			mClearLayout.setVisibility(View.VISIBLE);
		}

		mWasSearched = true;
		if(mActivity instanceof MainNavigationDrawerActivity){
            ((MainNavigationDrawerActivity)mActivity).switchSearchResultFragment(
                    playlistConfig);
		}
		
	}

	/**
	 * Counts the available sources first, then fills an array of exactly that size using the same
	 * two conditions. A server with Qsync enabled but no user home gives [songs, qsync]; a null
	 * server gives [songs].
	 */
	private void checkSourceListPermission(QCL_Server server){
		int originSourceStringIdList[] = SOURCE_STRING_ID_LIST;
		int numAvaliableSource = originSourceStringIdList.length;
		if(server==null){
			numAvaliableSource -= 2;
		}else{
			if(!server.isQsyncFolderEnable()){
				numAvaliableSource--;
			}
			if(!server.isUserHome()){
				numAvaliableSource--;
			}
		}

		mCheckedSourceList = new int[numAvaliableSource];
		int index = 0;
		for(int i=0; i<originSourceStringIdList.length; i++){
			boolean isAvaliable = true;
            if (originSourceStringIdList[i] == R.string.qsync) {
                if (server == null || !server.isQsyncFolderEnable()) {
                    isAvaliable = false;
                }
            } else if (originSourceStringIdList[i] == R.string
                    .private_collection) {
                if (server == null || !server.isUserHome()) {
                    isAvaliable = false;
                }
            }

			if(isAvaliable){
				mCheckedSourceList[index] = originSourceStringIdList[i];
				index++;
			}
		}
	}

	/**
	 * Resets text, year and rating criteria and hides the clear row; the source choice and genre
	 * button are left as they are.
	 */
	private void clearCriteria(){
        mClearLayout.setVisibility(View.GONE);
		mTitleET.setText("");
		mArtistET.setText("");
		mAlbumET.setText("");
		mGenreET.setText("");
        mYearTV.setText(R.string.all);
        mRatingOperatorTV.setText(R.string.all);
        mRatingBar.setVisibility(View.GONE);
        mFirstYear = -1;
        mSecondYear = -1;
        mRatingValue = 0;
        mSelYearSpinnerIndex = 0;
        mSelRatingSpinnerIndex = 0;
    }

	private void showGenreListDialog(){

        // Created on the UI thread, so the callback runs there whether it is triggered by the
        // fetch thread or sent directly below.
        final Handler genreListInitializedHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // Closes the progress dialog shown while waiting for the fetch.
                QBU_DialogMgr.getInstance().closeDialog();
                String title = mActivity.getString(R.string.str_genre);

                if (mGenreList != null) {
                    String[] genreTitleArray = new String[mGenreList.size()];
                    // Stays -1 when the current genre text matches no fetched title, so nothing is
                    // preselected.
                    int selIdx = -1;

                    String selGenre = mGenreET.getText().toString();
                    for (int i = 0; i < mGenreList.size(); i++) {
                        QCL_AudioEntry r = mGenreList.get(i);
                        genreTitleArray[i] = r.getTitle();
                        if (genreTitleArray[i].equals(selGenre)) {
                            selIdx = i;
                        }
                    }

                    CommonResource.showCustomSingleChoiseDialog(mActivity, title,
                                    genreTitleArray,
                                    selIdx,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface
                                                                    dialog,
                                                            int which) {
                                            dialog.dismiss();
                                            // Filling the field by index relies on mGenreList not
                                            // changing between building the titles and the click.
                                            if (mGenreET != null && which >= 0) {
                                                mGenreET.setText(
                                                        mGenreList.get(which)
                                                                .getTitle());
                                            }
                                        }
                                    }
                            );
                }
                return true;
            }
        });

        // Snapshot of the field; the check under the thread's lock confirms the fetch has not
        // finished and cleared it in the meantime.
        GetGenreListThread thread = mGetGenreListThread;
        boolean waiting = false;
        if (thread != null && thread.isAlive()) {
            synchronized (thread) {
                if (mGetGenreListThread == thread) {
                    QBU_DialogManagerV2.showColorfulProgressDialog(mActivity, null);
                    thread.setCallbackHander(genreListInitializedHandler);
                    waiting = true;
                }
            }
        }
        // Not waiting means the list is ready or no fetch is running, so the dialog is shown via
        // the handler at once.
        if (!waiting) {
            genreListInitializedHandler.sendEmptyMessage(0);
        }
	}

	// Save the current criteria to history
	private void doSaveToHistory() {
		String serverId = "";
		if (mMusicStationAPI != null) {
			serverId = mMusicStationAPI.getServerId();
		}

		if (mTitleET.getText().length() > 0) {
			putStringToHistoryAtTop(
					serverId,
					StringUtil.getStringByLocal(mActivity, R.string.title,
							"en"), mTitleET.getText().toString());
		}

		if (mArtistET.getText().length() > 0) {
			putStringToHistoryAtTop(
					serverId,
					StringUtil.getStringByLocal(mActivity,
							R.string.str_artist, "en"), mArtistET.getText()
							.toString());
		}

		if (mAlbumET.getText().length() > 0) {
			putStringToHistoryAtTop(
					serverId,
					StringUtil
							.getStringByLocal(mActivity, R.string.str_album,
									"en"), mAlbumET.getText().toString());
		}

		if (mGenreET.getText().length() > 0) {
			putStringToHistoryAtTop(
					serverId,
					StringUtil
							.getStringByLocal(mActivity, R.string.str_genre,
									"en"), mGenreET.getText().toString());
		}
	}

	/**
	 * Inserts the value at the front only if absent; [a, b] plus c becomes [c, a, b], while adding
	 * a leaves the list and its order unchanged. The list from getStrListValue is used without a
	 * null check here.
	 */
	private void putStringToHistoryAtTop(String serverId, String title, String ket) {
		final String preferenceKey = String.format(
				HISTORY_PREFERENCE_KEY_FORMAT, title, serverId);
		List<String> historyList = SharedPrefsStrListUtil.getStrListValue(
				mActivity, preferenceKey);

		if (!historyList.contains(ket)) {
			historyList.add(0, ket);
			SharedPrefsStrListUtil
					.putStrListValue(mActivity, preferenceKey, historyList);
		}
	}

	// Show frequently used string to let user to choose.
	protected void showHistoryDialog(final Context ct, final String title,
									 final String message, final View customView,
									 final String positiveBtnString,
									 final String negativeBtnString,
									 final DialogInterface.OnClickListener positiveBtnClickListener,
									 final DialogInterface.OnClickListener negativeBtnClickListener,
									 final DialogInterface.OnClickListener neutralBtnClickListener) {
		// ct must be an Activity, both for runOnUiThread and for the cast, and customView must
		// contain et_history_user_input.
		try {
			if (ct == null) {
				return;
			}
			((Activity) ct).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Context applicationContext = ct
							.getApplicationContext();
					if (applicationContext != null) {
						final EditText et = (EditText)customView.findViewById(R.id.et_history_user_input);
						AlertDialog.Builder ab = new AlertDialog.Builder(mActivity,
								QCL_AndroidDevice.isSupportUiRounded() ?
										R.style.qbu_round_corners_dialog : 0);
						ab.setCancelable(true);
						ab.setTitle(title) ;
						ab.setMessage(message) ;
						ab.setView(customView) ;
						// A null or empty label falls back to the OK string; the negative button
						// does the same with Cancel.
						ab.setPositiveButton( positiveBtnString != null && !positiveBtnString
								.equals("") ?
								positiveBtnString :
								applicationContext.getResources().getString(
										R.string.ok), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								// Hides the keyboard before dismissing so it does not stay open
								// over the fragment.
								QCL_ScreenUtil.hideSoftInput(ct,
										et.getWindowToken());
								dialog.dismiss();
								if (positiveBtnClickListener != null) {
									positiveBtnClickListener.onClick(dialog, which);
								}
							}
						});

						ab.setNegativeButton(negativeBtnString != null && !negativeBtnString
										.equals("") ? negativeBtnString
										: applicationContext
										.getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
														int which) {
										dialog.cancel();
										dialog.dismiss();
										if (negativeBtnClickListener != null) {
											negativeBtnClickListener.onClick(dialog, which);
										}
									}
								});

						// A blank but non-empty label makes the builder create the neutral button;
						// its click handler is replaced in onShow.
						ab.setNeutralButton(" ", null);
						// create alert dialog
						final AlertDialog alert = ab.create();
						alert.setOnShowListener(new DialogInterface.OnShowListener() {
							@Override
							public void onShow(DialogInterface dialog) {
								// Setting the button's own click listener replaces the dialog's
								// handler, so removing history leaves the dialog open.
								Button button = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
								Drawable drawable = mActivity.getResources().getDrawable(R.drawable.ic_icon_remove_history);
								drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
								button.setCompoundDrawables(drawable, null, null, null);

								button.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										if(neutralBtnClickListener!=null){
											neutralBtnClickListener.onClick(alert, AlertDialog.BUTTON_NEUTRAL);
										}
									}
								});

							}
						});
						// Back or outside-touch cancellation skips the negative button, so the
						// keyboard is hidden here as well.
						alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface arg0) {
								QCL_ScreenUtil.hideSoftInput(ct,
										et.getWindowToken());
							}
						});
						alert.show();
						// The input gets focus and the soft keyboard is requested after a 200 ms
						// delay.
						et.requestFocus();
						et.postDelayed(new Runnable() {
							@Override
							public void run() {
								((InputMethodManager) ct.getSystemService(
										Context.INPUT_METHOD_SERVICE))
										.showSoftInput(et, 0);
							}
						}, 200);
						// The keyboard's done action acts like pressing OK, copying the input into
						// the target field.
						et.setOnEditorActionListener(new TextView
								.OnEditorActionListener() {
							@Override
							public boolean onEditorAction(TextView v, int i, KeyEvent keyEvent) {
								if(i== EditorInfo.IME_ACTION_DONE)
								{
									Button btn = alert.getButton(AlertDialog.BUTTON_POSITIVE);
									if(btn!=null){
										btn.performClick();
									}
									return true;
								}
								return false;
							}
						});
					}
				}
			});
		} catch (Exception e) {
			DebugLog.log(e);
		}
	}
}
