/*
 * Builds the screen for creating a smart playlist, with filters for source folder, title, artist,
 * album, genre, year and rating. Each filter is edited through its own dialog, and the dialogs
 * write their choices into fragment fields (selected indexes, years, rating value) and the summary
 * views, while the text filters stay in their EditTexts. When the inherited save flow calls
 * doSavePlaylistSetting, setupSmartPlaylistConfig turns that state into a SmartPlaylistConfig and
 * a worker thread sends it through mMusicStationAPI. mMessageProgress then handles the result on
 * the main looper: it closes the progress dialog and either leaves the screen or shows a failure
 * toast. initPlaylistSettingUI must run before any of this, because it builds the permitted source
 * list and binds every view that the dialogs and the config builder read.
 */
package com.zendavel.qmusic.playlist;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;

import com.zendavel.qdk.qtshttpapi.musicstation.SmartPlaylistConfig;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_AndroidDevice;
import com.lanmetro.common.library.util.QCL_ScreenUtil;
import com.lanmetro.debugtools.DebugLog;

public class NewSmartPlaylistFragment extends PlaylistSettingFragment {
    /**
     * Result codes that the save thread posts to mMessageProgress; the handler matches on these
     * two values only.
     */
    protected final int MESSAGE_NEWPLAYLIST_SUCCESS = 0;
    protected final int MESSAGE_NEWPLAYLIST_FAILED = 1;

    /**
     * Every possible source, in display order. checkSourceListPermission removes the entries the
     * current server does not permit and keeps this order.
     */
    protected final int[] SOURCE_STRING_ID_LIST = new int[]{R.string.str_songs, R.string.private_collection, R.string.qsync, R.string.all};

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

    /**
     * Index into mCheckedSourceList, not into SOURCE_STRING_ID_LIST, so the same index can mean a
     * different source depending on which entries were permitted.
     */
    protected int mSelSourceIndex = 0;
    /**
     * Year spinner position: 0 any year, 1 greater than, 2 smaller than, 3 equal to, 4 a range
     * from mFirstYear to mSecondYear. A year holds -1 when it is unset.
     */
    protected int mSelYearSpinnerIndex = 0;
    protected int mFirstYear = -1;
    protected int mSecondYear = -1;
    /**
     * Rating spinner position: 0 any rating, 1 greater than, 2 smaller than, 3 equal to.
     * mRatingValue becomes -1 once the rating is cleared.
     */
    protected int mSelRatingSpinnerIndex = 0;
    protected int mRatingValue = 0;
    /**
     * Starts as the full list and is replaced in initPlaylistSettingUI by the subset the server
     * allows.
     */
    protected int[] mCheckedSourceList = SOURCE_STRING_ID_LIST;

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.create_a_smart_playlist);

    }

    @Override
    protected void deinit() {

    }


    /**
     * The config is filled on the calling thread because setupSmartPlaylistConfig reads the
     * EditTexts. Only the server request runs on the worker thread, and its outcome returns to the
     * UI through mMessageProgress.
     */
    @Override
    protected void doSavePlaylistSetting(String inputPlaylistName) {
        QBU_DialogManagerV2.showColorfulProgressDialog(mActivity, null);
        final SmartPlaylistConfig playlistConfig = new SmartPlaylistConfig();
        setupSmartPlaylistConfig(playlistConfig, inputPlaylistName);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (mMusicStationAPI != null) {
                    int what = MESSAGE_NEWPLAYLIST_SUCCESS;
                    // Any non-zero return from addNewSmartPlaylist counts as failure.
                    if (mMusicStationAPI.addNewSmartPlaylist(playlistConfig) != 0) {
                        what = MESSAGE_NEWPLAYLIST_FAILED;
                    }
                    mMessageProgress.sendEmptyMessage(what);
                } else {
                    // Without an API object no message is sent, so the progress dialog is closed
                    // here and the screen stays open without a toast.
                    QBU_DialogMgr.getInstance().closeDialog();
                }

            }
        });
        thread.start();
    }

    /**
     * A message is acted on only when the thread handling it is the main thread. Otherwise it is
     * consumed without closing the dialog or giving feedback.
     */
    private Handler mMessageProgress = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                QBU_DialogMgr.getInstance().closeDialog();
                switch (msg.what) {
                    case MESSAGE_NEWPLAYLIST_SUCCESS:
                        // Flags the smart playlist page for refresh before leaving, so that page
                        // can pick up the playlist just created.
                        CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.SMART_PLAYLIST, true);
                        if (mActivity != null) {
                            mActivity.onBackPressed();
                        }
                        break;
                    case MESSAGE_NEWPLAYLIST_FAILED:
                        // On failure the progress dialog is already closed and the screen stays
                        // open, so the user can change the filters and save again.
                        CommonResource.toastMessage(mActivity, mActivity.getString(R.string.str_failed), Toast.LENGTH_SHORT);
                        break;
                }
            }
            return true;
        }
    });

    /**
     * Runs the base setup first. It then reads the server passed in the activity intent under
     * "server" to decide which sources can be offered, and only after that binds the filter views
     * and their listeners.
     */
    @Override
    protected void initPlaylistSettingUI(View v) {
        super.initPlaylistSettingUI(v);
        QCL_Server qclServer = null;
        if (mActivity != null && mActivity.getIntent() != null) {
            qclServer = mActivity.getIntent().getParcelableExtra("server");
        }
        // Must run before any dialog can open, because showSourceDialog and
        // setupSmartPlaylistConfig both index into the list built here.
        checkSourceListPermission(qclServer);
        mSourceLayout = (LinearLayout) v.findViewById(R.id.layout_songs_filter_source);
        mTitleLayout = (LinearLayout) v.findViewById(R.id.layout_songs_filter_filter_title);
        mArtistLayout = (LinearLayout) v.findViewById(R.id.layout_songs_filter_artist);
        mAlbumLayout = (LinearLayout) v.findViewById(R.id.layout_songs_filter_album);
        mGenreLayout = (LinearLayout) v.findViewById(R.id.layout_songs_filter_genre);
        mYearLayout = (LinearLayout) v.findViewById(R.id.layout_songs_filter_year);
        mRatingLayout = (LinearLayout) v.findViewById(R.id.layout_songs_filter_rating);
        mSourceTV = (TextView) v.findViewById(R.id.tv_songs_filter_source);
        mYearTV = (TextView) v.findViewById(R.id.tv_songs_filter_year);
        mRatingOperatorTV = (TextView) v.findViewById(R.id.tv_songs_filter_rating_operator);

        mTitleET = (EditText) v.findViewById(R.id.et_songs_filter_filter_title);
        mArtistET = (EditText) v.findViewById(R.id.et_songs_filter_artist);
        mAlbumET = (EditText) v.findViewById(R.id.et_songs_filter_album);
        mGenreET = (EditText) v.findViewById(R.id.et_songs_filter_genre);
        mRatingBar = (RatingBar) v.findViewById(R.id.rating_bar_songs_filter_rating);
        mSourceLayout.setOnClickListener(mOnClickListener);
        mYearLayout.setOnClickListener(mOnClickListener);
        mRatingLayout.setOnClickListener(mOnClickListener);
        // Each text filter's row and its EditText share one listener, so tapping either one opens
        // the same edit dialog, titled with the given string.
        OnTextClickListener onClickListener = new OnTextClickListener(mTitleET, R.string.title);
        mTitleLayout.setOnClickListener(onClickListener);
        mTitleET.setOnClickListener(onClickListener);
        onClickListener = new OnTextClickListener(mArtistET, R.string.str_artist);
        mArtistLayout.setOnClickListener(onClickListener);
        mArtistET.setOnClickListener(onClickListener);
        onClickListener = new OnTextClickListener(mAlbumET, R.string.str_album);
        mAlbumLayout.setOnClickListener(onClickListener);
        mAlbumET.setOnClickListener(onClickListener);
        onClickListener = new OnTextClickListener(mGenreET, R.string.str_genre);
        mGenreLayout.setOnClickListener(onClickListener);
        mGenreET.setOnClickListener(onClickListener);


    }

    /**
     * Builds mCheckedSourceList from SOURCE_STRING_ID_LIST. Private collection is dropped unless
     * the server reports a user home, Qsync is dropped unless its Qsync folder is enabled, and a
     * null server drops both. The length is counted first and has to agree with the loop's
     * inclusion rules below, or the copy would overrun the array or leave slots at 0. Example: a
     * server with Qsync enabled but no user home gives 4 - 1 = 3 slots and the list {songs, qsync,
     * all}.
     */
    private void checkSourceListPermission(QCL_Server qclServer) {
        int ediableLength = SOURCE_STRING_ID_LIST.length;

        if (qclServer == null) {
            ediableLength = ediableLength - 2;
        } else {
            if (qclServer.isQsyncFolderEnable() == false) {
                ediableLength = ediableLength - 1;
            }

            if (qclServer.isUserHome() == false) {
                ediableLength = ediableLength - 1;
            }
        }

        mCheckedSourceList = new int[ediableLength];

        int valueIndex = 0;
        // The songs and all entries are always kept. The result therefore holds at least two
        // entries, and index 0 (the default selection) is always valid.
        for (int index = 0; index < SOURCE_STRING_ID_LIST.length; index++) {
            boolean addNewValue = true;
            if (SOURCE_STRING_ID_LIST[index] == R.string.qsync) {
                addNewValue = (qclServer != null && qclServer.isQsyncFolderEnable());
            } else if (SOURCE_STRING_ID_LIST[index] == R.string.private_collection) {
                addNewValue = (qclServer != null && qclServer.isUserHome());
            }

            if (addNewValue) {
                mCheckedSourceList[valueIndex] = SOURCE_STRING_ID_LIST[index];
                valueIndex++;
            }
        }
    }

    /**
     * Applies the base playlist settings, then the filter state, to config. When mPlaylistInfo
     * exists, it copies the resulting filters into it so the local record matches what is sent.
     */
    protected void setupSmartPlaylistConfig(SmartPlaylistConfig config, String inputPlaylistName) {

        setupPlaylistConfig(config, inputPlaylistName);
        config.setPlayListType("smartlist");
        // An out-of-range index leaves the folder unset. Example: with a null server the list is
        // {songs, all}, so index 1 sends "all", not "private".
        if (mSelSourceIndex >= 0 && mSelSourceIndex < mCheckedSourceList.length) {
            switch (mCheckedSourceList[mSelSourceIndex]) {
                case R.string.str_songs:
                    config.setFolder("default");
                    break;
                case R.string.private_collection:
                    config.setFolder("private");
                    break;
                case R.string.qsync:
                    config.setFolder("qsync");
                    break;
                case R.string.all:
                    config.setFolder("all");
                    break;
            }
        }
        if (mTitleET != null) {
            config.setTitleFilter(mTitleET.getText().toString());
        }
        if (mArtistET != null) {
            config.setArtistFilter(mArtistET.getText().toString());
        }
        if (mAlbumET != null) {
            config.setAlbumFilter(mAlbumET.getText().toString());
        }
        if (mGenreET != null) {
            config.setGenreFilter(mGenreET.getText().toString());
        }
        // Positions 0, 3 and 4 all send "=". A range is told apart only by the two-value year
        // filter set below.
        switch (mSelYearSpinnerIndex) {
            case 1:
                config.setYearOperator(">");
                break;
            case 2:
                config.setYearOperator("<");
                break;
            case 0:
            case 3:
            case 4:
            default:
                config.setYearOperator("=");
                break;
        }
        // No year filter is set for position 0. Positions 1 to 3 send only mFirstYear, and
        // position 4 sends both bounds, e.g. "2000" and "2010".
        switch (mSelYearSpinnerIndex) {
            case 1:
            case 2:
            case 3:
                config.setYearFilter(Integer.toString(mFirstYear));
                break;
            case 4:
                config.setYearFilter(Integer.toString(mFirstYear), Integer.toString(mSecondYear));
                break;
        }

        // Positions 0 and 3 both send "=". Position 0 is distinguished by leaving the rating
        // filter unset below.
        switch (mSelRatingSpinnerIndex) {
            case 1:
                config.setRatingOperator(">");
                break;
            case 2:
                config.setRatingOperator("<");
                break;
            case 0:
            case 3:
            default:
                config.setRatingOperator("=");
                break;
        }

        // Sends the whole-number value taken from the rating bar, e.g. "3".
        if (mSelRatingSpinnerIndex != 0) {
            config.setRatingFilter(Integer.toString(mRatingValue));
        }

        if (mPlaylistInfo != null) {
            mPlaylistInfo.setFilterFolder(config.getFolder());
            mPlaylistInfo.setFilterTitle(config.getTitleFilter());
            mPlaylistInfo.setFilterArtist(config.getArtistFilter());
            mPlaylistInfo.setFilterAlbum(config.getAlbumFilter());
            mPlaylistInfo.setFilterGenre(config.getGenreFilter());
            mPlaylistInfo.setFilterYear(config.getYearFilter());
            mPlaylistInfo.setFilterRating(config.getRatingFilter());
            mPlaylistInfo.setFilterYearOperator(config.getYearOperator());
            mPlaylistInfo.setFilterRatingOperator(config.getRatingOperator());
        }
    }

    /**
     * Applies a confirmed year choice: it stores the years and, only when the choice is usable,
     * stores the position and updates mYearTV. A single-year operator with no year falls back to
     * position 0 and shows the all label. A range missing either year is ignored, which keeps the
     * previous choice. Example: position 1 with 1999 shows the greater-than label followed by "
     * 1999"; position 4 with 2000 and 2010 shows "2000~2010".
     */
    protected void doSelectYearOperator(int position, int firstYear, int secondYear) {
        boolean doChange = true;
        String showText = "";
        switch (position) {
            case 1:
                showText = mActivity.getString(R.string.greater_than);
                break;
            case 2:
                showText = mActivity.getString(R.string.smaller_than);
                break;
            case 3:
                showText = mActivity.getString(R.string.equal_to);
                break;
        }

        switch (position) {
            case 1:
            case 2:
            case 3:
                // A single-year operator clears any earlier range end, so a later config never
                // carries a stale second year.
                mSecondYear = -1;
                if (firstYear != -1) {
                    mFirstYear = firstYear;
                    showText = showText + " " + mFirstYear;
                } else {
                    mFirstYear = -1;
                    position = 0;
                    showText = mActivity.getString(R.string.all);
                }
                break;
            case 4:
                if (firstYear == -1 || secondYear == -1) {
                    doChange = false;
                } else {
                    mFirstYear = firstYear;
                    mSecondYear = secondYear;
                    showText = mFirstYear + "~" + mSecondYear;
                }
                break;
            case 0:
            default:
                mFirstYear = -1;
                mSecondYear = -1;
                showText = mActivity.getString(R.string.all);
                break;
        }
        if (doChange) {
            mSelYearSpinnerIndex = position;
            mYearTV.setText(showText);
        }
    }

    /**
     * Stores the position first, then resets it to 0 when an operator arrives with a negative
     * rating; that case also hides the bar and shows the all label. mRatingValue and the bar are
     * updated only when mRatingBar is bound. mRatingOperatorTV must already be bound.
     */
    protected void doSelectRating(int position, int choiceRatingValue) {
        mSelRatingSpinnerIndex = position;
        String showText = "";
        switch (position) {
            case 0:
                showText = mActivity.getString(R.string.all);
                break;
            case 1:
                showText = mActivity.getString(R.string.greater_than);
                break;
            case 2:
                showText = mActivity.getString(R.string.smaller_than);
                break;
            case 3:
                showText = mActivity.getString(R.string.equal_to);
                break;
        }
        if (mRatingBar != null) {
            switch (position) {
                case 1:
                case 2:
                case 3:
                    if (choiceRatingValue >= 0) {
                        mRatingValue = choiceRatingValue;
                        mRatingBar.setRating(mRatingValue);
                        mRatingBar.setVisibility(View.VISIBLE);
                    } else {
                        mRatingValue = -1;
                        mRatingBar.setRating(0);
                        mRatingBar.setVisibility(View.GONE);
                        mSelRatingSpinnerIndex = 0;
                        showText = mActivity.getString(R.string.all);

                    }
                    break;
                case 0:
                default:
                    mRatingValue = -1;
                    mRatingBar.setRating(0);
                    mRatingBar.setVisibility(View.GONE);
                    break;
            }
        }
        mRatingOperatorTV.setText(showText);
    }

    /**
     * Opens the text edit dialog for one filter EditText, titled from a string resource id. An id
     * of 0 gives an empty title.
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
            // Moves focus to the underline view before the dialog opens.
            if (mPlaylistNameUnderlineIV != null) {
                mPlaylistNameUnderlineIV.requestFocus();
            }
            if (infoET == null) {
                return;
            }
            String title = "";
            if (titleId != 0) {
                title = mActivity.getString(titleId);
            }
            showEditTextDialog(mActivity, title, infoET);

        }
    }

    /**
     * Shows a single-line input prefilled with the filter's current text. The filter EditText
     * changes only through the listener passed here, which copies the dialog's text back into
     * infoET.
     */
    private void showEditTextDialog(Context context, String title, final EditText infoET) {
        final EditText et_customInput = new EditText(context);
        et_customInput.setSingleLine(true);
        // Done closes the keyboard action on this single-line input. The following lines colour
        // the text, cursor and underline with the general text colour.
        et_customInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        et_customInput.setTextColor(getResources().getColor(R.color.general_text_color));
        CommonResource.setCursorColor(et_customInput,mActivity.getResources().getColor(R.color.general_text_color));
        et_customInput.getBackground().setColorFilter(getResources().getColor(R.color.general_text_color), PorterDuff.Mode.SRC_ATOP);
        QBU_DialogManagerV2.showEditTextDialog(context, title
                , null, et_customInput, infoET.getText().toString(), null, null
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        infoET.setText(et_customInput.getText());
                    }
                }, null);
    }

    /**
     * Builds labels from mCheckedSourceList so the chosen index matches what
     * setupSmartPlaylistConfig reads. The current index is preselected, and a tap stores the new
     * index, shows its label and closes the dialog at once.
     */
    private void showSourceDialog() {
        String title = mActivity.getString(R.string.source);
        final String[] sourceList = new String[mCheckedSourceList.length];
        for (int index = 0; index < mCheckedSourceList.length; index++) {
            sourceList[index] = mActivity.getString(mCheckedSourceList[index]);
        }
        CommonResource.showCustomSingleChoiseDialog(mActivity, title, sourceList, mSelSourceIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mSelSourceIndex = which;
                mSourceTV.setText(sourceList[which]);

            }
        });
    }

    /**
     * The dialog works on its own views. Fragment state changes only when OK passes the parsed
     * values to doSelectYearOperator, so cancelling leaves the stored year choice untouched.
     */
    private void showYearDialog() {
        final View yearView = View.inflate(mActivity, R.layout.widget_filter_year, null);
        final AppCompatSpinner filterYearSpinner = (AppCompatSpinner) yearView.findViewById(R.id.spinner_filter_year);
        final EditText firstET = (EditText) yearView.findViewById(R.id.et_filter_year_start);
        final EditText secondET = (EditText) yearView.findViewById(R.id.et_filter_year_end);
        filterYearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions 1 to 4 show the first year field, and only position 4 also shows the
                // second field and the between label.
                int firstETVisible = View.GONE;
                int secondETVisible = View.GONE;
                switch (position) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        firstETVisible = View.VISIBLE;
                        break;
                    case 0:
                        firstETVisible = View.GONE;
                        break;
                }
                switch (position) {
                    case 4:
                        secondETVisible = View.VISIBLE;
                        break;
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    default:
                        secondETVisible = View.GONE;
                        break;
                }
                TextView betweenTV = (TextView) yearView.findViewById(R.id.tv_filter_year_between);
                if (firstET != null) {
                    firstET.setVisibility(firstETVisible);
                    // For a range the first field's keyboard action is Next, leading on to the end
                    // year; otherwise it is Done.
                    firstET.setImeOptions(secondETVisible == View.VISIBLE ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE);
                    if (firstETVisible == View.VISIBLE) {
                        firstET.requestFocus();
                        // The soft keyboard is requested 200 ms after requestFocus, posted on the
                        // field itself.
                        firstET.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                InputMethodManager inputManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputManager.showSoftInput(firstET, 0);
                            }
                        }, 200);
                    }
                }
                if (secondET != null) {
                    secondET.setVisibility(secondETVisible);
                }
                if (betweenTV != null) {
                    betweenTV.setVisibility(secondETVisible);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Set after the listener is attached, so the field visibility follows the stored position.
        filterYearSpinner.setSelection(mSelYearSpinnerIndex);
        // A stored year of -1 means unset and leaves its field empty.
        if (firstET != null) {
            if (mFirstYear != -1) {
                firstET.setText(Integer.toString(mFirstYear));
            }
        }
        if (secondET != null) {
            if (mSecondYear != -1) {
                secondET.setText(Integer.toString(mSecondYear));
            }
        }

        DialogInterface.OnClickListener positiveBtnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int selIndex = filterYearSpinner.getSelectedItemPosition();
                int firstYear = -1, secondYear = -1;
                // Empty fields give -1. If parsing throws, the failing field and any field after
                // it stay -1. Example: a first year of "abc" leaves both at -1, so a single-year
                // choice falls back to all and a range is ignored.
                try {
                    firstYear = (firstET != null && firstET.getText().length() > 0) ? Integer.parseInt(firstET.getText().toString()) : -1;
                    secondYear = (secondET != null && secondET.getText().length() > 0) ? Integer.parseInt(secondET.getText().toString()) : -1;
                } catch (NumberFormatException e) {
                }
                doSelectYearOperator(selIndex, firstYear, secondYear);
            }
        };
        showCustomDialog(mActivity.getString(R.string.sorting_by_Year), yearView, positiveBtnClickListener);

    }

    /**
     * Follows the year dialog's pattern. The spinner shows the bar only for positions 1 to 3, and
     * the stored position and rating are restored. OK passes the spinner position and the bar's
     * rating cast to int to doSelectRating, so 3.5 becomes 3.
     */
    private void showRatingDialog() {
        View ratingView = View.inflate(mActivity, R.layout.widget_filter_rating, null);
        RatingBar ratingBar = (RatingBar) ratingView.findViewById(R.id.rating_bar_filer_rating);
        final AppCompatSpinner filterRatingSpinner = (AppCompatSpinner) ratingView.findViewById(R.id.spinner_filter_rating);
        final RatingBar finalRatingBar = ratingBar;
        filterRatingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int ratingEnable = View.GONE;
                switch (position) {
                    case 1:
                    case 2:
                    case 3:
                        ratingEnable = View.VISIBLE;
                        break;
                    case 0:
                    default:
                        break;
                }

                if (finalRatingBar != null) {
                    finalRatingBar.setVisibility(ratingEnable);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        filterRatingSpinner.setSelection(mSelRatingSpinnerIndex);
        if (ratingBar != null) {
            // A stored rating of -1 means none, and the bar keeps the layout's initial rating.
            if (mRatingValue != -1) {
                ratingBar.setRating(mRatingValue);
            }
        }

        DialogInterface.OnClickListener positiveBtnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int selIndex = filterRatingSpinner.getSelectedItemPosition();
                int ratingValue = (int) finalRatingBar.getRating();
                doSelectRating(selIndex, ratingValue);

            }
        };
        showCustomDialog(mActivity.getString(R.string.rating), ratingView, positiveBtnClickListener);
    }

    /**
     * Builds and shows an AlertDialog on the UI thread with the given view and OK and Cancel
     * buttons. OK forwards to positiveBtnClickListener when it is non-null, and Cancel only closes
     * the dialog. Passing theme 0 when rounded UI is unsupported lets the builder use its default
     * dialog theme. Exceptions that reach the catch are logged, not rethrown.
     */
    protected void showCustomDialog(final String title, final View customView, final DialogInterface.OnClickListener positiveBtnClickListener) {
        try {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity, QCL_AndroidDevice.isSupportUiRounded() ? R.style.qbu_round_corners_dialog : 0);
                    alertDialog.setCancelable(true);
                    alertDialog.setTitle(title);
                    alertDialog.setView(customView);
                    alertDialog.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(null != positiveBtnClickListener) {
                                positiveBtnClickListener.onClick(dialog, which);
                            }
                        }
                    });
                    alertDialog.setNegativeButton(R.string.cancel, null);
                    AlertDialog dialog = alertDialog.create();
                    dialog.show();
                }
            });
        } catch (Exception e) {
            DebugLog.log(e);
        }

    }

    /**
     * Supplies the content layout that holds every view looked up in initPlaylistSettingUI.
     */
    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_new_smart_playlist;
    }

    /**
     * Shared by the source, year and rating rows. It hides the name field's keyboard and moves
     * focus to the underline view, then opens the dialog matching the tapped view's id; any other
     * id does nothing.
     */
    protected View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mPlaylistNameET != null) {
                QCL_ScreenUtil.hideSoftInput(mActivity, mPlaylistNameET.getWindowToken());
                mPlaylistNameUnderlineIV.requestFocus();
            }
            switch (v.getId()) {
                case R.id.layout_songs_filter_source:
                    showSourceDialog();
                    break;
                case R.id.layout_songs_filter_year:
                    showYearDialog();
                    break;
                case R.id.layout_songs_filter_rating:
                    showRatingDialog();
                    break;
            }

        }
    };
}
