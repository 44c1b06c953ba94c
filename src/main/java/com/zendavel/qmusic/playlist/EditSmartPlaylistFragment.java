/*
 * Edits an existing smart playlist by reusing the new-smart-playlist form and filling its controls
 * from the filter fields of mPlaylistInfo. init leaves the page when there is no playlist;
 * otherwise it builds the form, prefills the name and hides the soft keyboard.
 * initPlaylistSettingUI maps the stored source, title, artist, album, genre, year and rating
 * filters onto the form's state and widgets. Saving shows a progress dialog, fills a
 * SmartPlaylistConfig on the calling thread and calls saveSmartPlaylist on a background thread. A
 * Handler closes the dialog; on success it also flags the smart playlist detail page for refresh
 * before going back.
 */
package com.zendavel.qmusic.playlist;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zendavel.qdk.qtshttpapi.musicstation.SmartPlaylistConfig;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.common.library.util.QCL_ScreenUtil;
import com.lanmetro.debugtools.DebugLog;

public class EditSmartPlaylistFragment extends NewSmartPlaylistFragment
{
    /**
     * Codes sent from the save thread: 0 when saveSmartPlaylist returns 0, 1 for any other result
     * or when no API is available.
     */
    private final int MESSAGE_SAVEPLAYLIST_SUCCESS = 0;
    private final int MESSAGE_SAVEPLAYLIST_FAILED = 1;

    /**
     * Bound to the looper of the thread that creates the fragment; messages are handled only when
     * that is the main looper.
     */
    private Handler mMessageProgress = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            if (Looper.myLooper() == Looper.getMainLooper())
            {
                QBU_DialogMgr.getInstance().closeDialog();
                switch (msg.what)
                {
                    case MESSAGE_SAVEPLAYLIST_SUCCESS:
                        //close the panel and forcibly refresh the playlist detail page
                        CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.SMART_PLAYLIST_SPECIFIC_DETAIL, true);
                        if (mActivity != null)
                            mActivity.onBackPressed();
                        break;

                    case MESSAGE_SAVEPLAYLIST_FAILED:
                        //result toast
                        CommonResource.toastMessage(mActivity, mActivity.getString(R.string.str_failed), Toast.LENGTH_SHORT);
                        break;
                }
            }
            return true;
        }
    });

    public EditSmartPlaylistFragment()
    {

    }

    @Override
    public String getActionBarTitleString()
    {
        return getString(R.string.playlist_settings);
    }

    @Override
    protected boolean init(ViewGroup container)
    {
        boolean result = false;
        // With no playlist the page is popped and init returns false, so the form is never filled.
        if (mPlaylistInfo != null)
        {
            result = super.init(container);
            mPlaylistNameET.setText(mPlaylistInfo.getFileName());
            QCL_ScreenUtil.hideSoftInput(mActivity, mPlaylistNameET.getWindowToken());
        }
        else
        {
            getActivity().onBackPressed();
        }
        return result;
    }

    @Override
    protected void initPlaylistSettingUI(View rootView)
    {
        super.initPlaylistSettingUI(rootView);
        if (mPlaylistInfo != null)
        {
            // Stored source names map to positions in SOURCE_STRING_ID_LIST; any other name keeps
            // the current mSelSourceIndex.
            String source = mPlaylistInfo.getFilterFolder();
            if (source.equals("default"))
            {
                mSelSourceIndex = 0;
            }
            else if (source.equals("private"))
            {
                mSelSourceIndex = 1;
            }
            else if (source.equals("qsync"))
            {
                mSelSourceIndex = 2;
            }
            else if (source.equals("all"))
            {
                mSelSourceIndex = 3;
            }
            // The save step reads mSelSourceIndex as a position in the filtered mCheckedSourceList;
            // a source the server no longer offers falls back to the first one.
            int sourceId = SOURCE_STRING_ID_LIST[mSelSourceIndex];
            mSelSourceIndex = 0;
            // The last match wins. For example, if "qsync" (index 2) has its string id at position
            // 1 of mCheckedSourceList, mSelSourceIndex becomes 1; if the id is absent, it stays 0.
            for (int i = 0; i < mCheckedSourceList.length; i++)
            {
                if (mCheckedSourceList[i] == sourceId)
                {
                    mSelSourceIndex = i;
                }
            }
            mSourceTV.setText(mActivity.getString(mCheckedSourceList[mSelSourceIndex]));

            String title = mPlaylistInfo.getFilterTitle();
            mTitleET.setText(title);

            String artist = mPlaylistInfo.getFilterArtist();
            mArtistET.setText(artist);

            String album = mPlaylistInfo.getFilterAlbum();
            mAlbumET.setText(album);

            String genre = mPlaylistInfo.getFilterGenre();
            mGenreET.setText(genre);

            String year = mPlaylistInfo.getFilterYear();
            // An empty year filter leaves the year fields and spinner untouched.
            if (!year.isEmpty())
            {
                // A comma marks a range: "1990,2000" sets mFirstYear to 1990, mSecondYear to 2000
                // and spinner index 4, and the year operator is not read.
                if (year.contains(","))
                {
                    String[] yearArray = year.split(",");
                    try
                    {
                        mFirstYear = Integer.parseInt(yearArray[0]);
                        mSecondYear = Integer.parseInt(yearArray[1]);
                    }
                    catch (NumberFormatException e)
                    {
                        // On a bad number the earlier year values remain, but the spinner index is
                        // still set to 4.
                        DebugLog.log("NumberFormatException - " + year);
                    }
                    mSelYearSpinnerIndex = 4;
                }
                else
                {
                    try
                    {
                        mFirstYear = Integer.parseInt(year);
                    }
                    catch (NumberFormatException e)
                    {
                        DebugLog.log("NumberFormatException - " + year);
                    }
                    // For a single year, "=" selects index 3, ">" index 1 and "<" index 2; any
                    // other operator keeps the current mSelYearSpinnerIndex.
                    String yearOperator = mPlaylistInfo.getFilterYearOperator();
                    if (yearOperator.equals("="))
                    {
                        mSelYearSpinnerIndex = 3;
                    }
                    else if (yearOperator.equals(">"))
                    {
                        mSelYearSpinnerIndex = 1;
                    }
                    else if (yearOperator.equals("<"))
                    {
                        mSelYearSpinnerIndex = 2;
                    }
                }
                // Pushes the chosen spinner index and years to the form through the base method.
                doSelectYearOperator(mSelYearSpinnerIndex, mFirstYear, mSecondYear);
            }

            String rating = mPlaylistInfo.getFilterRating();
            if (!rating.isEmpty())
            {
                // Stays 0 if parsing fails, so an unreadable rating is applied as 0.
                float ratingValue = 0;
                try
                {
                    ratingValue = Float.parseFloat(rating);
                }
                catch (NumberFormatException e)
                {
                    DebugLog.log("NumberFormatException - " + rating);
                }
                // Same operator mapping as for the year: "=" gives 3, ">" gives 1, "<" gives 2,
                // and anything else keeps the current index.
                String ratingOperator = mPlaylistInfo.getFilterRatingOperator();
                if (ratingOperator.equals("="))
                {
                    mSelRatingSpinnerIndex = 3;
                }
                else if (ratingOperator.equals(">"))
                {
                    mSelRatingSpinnerIndex = 1;
                }
                else if (ratingOperator.equals("<"))
                {
                    mSelRatingSpinnerIndex = 2;
                }
                // The cast truncates the rating, so "3.7" is applied as 3.
                doSelectRating(mSelRatingSpinnerIndex, (int) ratingValue);
            }
        }
    }

    @Override
    protected void doSavePlaylistSetting(String playlistName)
    {
        // Both branches of the worker send a message, so the handler closes this dialog on the
        // main looper.
        QBU_DialogManagerV2.showColorfulProgressDialog(mActivity, null);

        final SmartPlaylistConfig playlistConfig = new SmartPlaylistConfig();
        // The config is filled before the thread starts; the worker only reads it.
        setupSmartPlaylistConfig(playlistConfig, playlistName);

        /* Save playlist config to server */
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Fetched lazily; if it is still null, the failure message is sent.
                if (mMusicStationAPI == null)
                {
                    mMusicStationAPI = CommonResource.getMusicStationAPI();
                }

                if (mMusicStationAPI != null)
                {
                    int saveState;
                    // Result 0 counts as success, and any other value shows the failure toast.
                    int result = mMusicStationAPI.saveSmartPlaylist(mPlaylistInfo.getLinkID(), playlistConfig);

                    if (result == 0)
                    {
                        saveState = MESSAGE_SAVEPLAYLIST_SUCCESS;
                    }
                    else
                    {
                        saveState = MESSAGE_SAVEPLAYLIST_FAILED;
                    }

                    mMessageProgress.sendEmptyMessage(saveState);
                }
                else
                {
                    mMessageProgress.sendEmptyMessage(MESSAGE_SAVEPLAYLIST_FAILED);
                }
            }
        }).start();
    }
}
