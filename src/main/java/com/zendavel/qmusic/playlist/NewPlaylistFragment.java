/*
 * Creates a new music playlist on the server from a given set of audio entries, after checking the
 * name against the playlists already on the server. init picks the newer or older playlist API
 * from a version check, sets the name length limit and, on the older API, starts a background
 * thread that loads the existing playlists unless setInfo already supplied them.
 * doSavePlaylistSetting waits for that thread, checks and validates the name, then sends the add
 * request on a worker thread. The worker posts one result code to a handler, which closes the
 * progress dialog and shows a toast or leaves the page.
 */
package com.zendavel.qmusic.playlist;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputFilter;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zendavel.qdk.qtshttpapi.musicstation.PlaylistConfig;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_AudioListInfo;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

public class NewPlaylistFragment extends PlaylistSettingFragment
{
    /**
     * Bundle key whose value is cast to FragmentCase in init; if it is absent,
     * mPreviousFragmentCase stays null.
     */
    public static final String KEY_LAST_PAGE = "last_page";

    /**
     * Result codes that the add thread posts to mMessageProgress; each one selects a toast or the
     * success path in handleMessage.
     */
    private final int MESSAGE_NEWPLAYLIST_SUCCESS = 0;
    private final int MESSAGE_NEWPLAYLIST_FAILED = 1;
    private final int MESSAGE_NEWPLAYLIST_FAILED_FILE_OUTOF_MAX_NUMBER = 2;

    protected CommonDefineValue.FragmentCase mPreviousFragmentCase = null;

    private ArrayList<QCL_AudioEntry> mArrayFileData = null;
    /**
     * Set only when checkAPPVersionSupport returns 1; it selects the playlist type, the name
     * length limit, and whether the duplicate check, name validation and 600-entry limit apply.
     */
    private boolean mUsingNewVersionPlaylist = false;
    /**
     * Supplied by setInfo or filled by mGetPlaylistThread; a non-null value keeps init from
     * starting the fetch thread.
     */
    private ArrayList<QCL_AudioEntry> mPlaylist = null;
    @Override
    protected boolean init(ViewGroup view)
    {
        boolean result = super.init(view);
        int musicStationVersion = CommonResource.checkAPPVersionSupport(0, mMusicStationAPI);
        if (musicStationVersion == 1)
        {
            mUsingNewVersionPlaylist = true;
        }

        Bundle bundle = getArguments();
        if (bundle != null)
        {
            mPreviousFragmentCase = (CommonDefineValue.FragmentCase) bundle.get(KEY_LAST_PAGE);
        }

        // check for playlist name duplicated, if playlist has not been retrieve successfully than try to retrieve playlist again in this view
        if (!mUsingNewVersionPlaylist && mPlaylist == null && mGetPlaylistThread != null)
        {
            // A Thread can be started only once; the thread sets this field to null when it
            // finishes, so a later init skips the start.
            mGetPlaylistThread.start();
        }

        // set new edit text length limitation
        int nameLengthLimit = mUsingNewVersionPlaylist ? 255 : 24;
        // For example, on the older API a pasted 30-character name is cut to its first 24
        // characters.
        mPlaylistNameET.setFilters(new InputFilter[]{new InputFilter.LengthFilter(nameLengthLimit)});
        return result;
    }

    @Override
    protected void deinit()
    {
        // Only interrupts a fetch that is still running; a finished thread has already cleared the
        // field.
        if (mGetPlaylistThread != null && mGetPlaylistThread.isAlive())
        {
            mGetPlaylistThread.interrupt();
        }
    }

    @Override
    public String getActionBarTitleString()
    {
        return getString(R.string.create_a_playlist);
    }

    @Override
    protected int getIdFragmentContentLayout()
    {
        return R.layout.fragment_new_playlist;
    }

    @Override
    protected void doSavePlaylistSetting(String text)
    {
        // Type 9 is sent on the older API and 10 on the newer; the value is passed unchanged to
        // addNewPlaylist.
        int playlistType = 9;
        if (mUsingNewVersionPlaylist)
        {
            playlistType = 10;
        }
        // if get playlist thread is not stopped then sleep thread before get playlist is finished
        while (mGetPlaylistThread != null && mGetPlaylistThread.isAlive())
        {
            try
            {
                // Polls once a second until the fetch thread clears its field; an interrupt is
                // only logged and the wait goes on.
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                DebugLog.log(e);
            }
        }

        boolean isDuplicated = false;
        // check for playlist name duplicated, if playlist has not been retrieve successfully , skip doing check
        if (mPlaylist != null && !mUsingNewVersionPlaylist)
        {
            for (int i = 0; i < mPlaylist.size(); i++)
            {
                String playlistName = mPlaylist.get(i).getFileName();
                String isPublic = mPlaylist.get(i).getPublicValue();

                // The name match ignores case; with type 9, only entries whose public value is "1"
                // count. For example, an existing "road trip" with public "1" blocks "Road Trip".
                if (playlistName.equalsIgnoreCase(text) &&
                        (playlistType == 9 && isPublic.equals("1") || playlistType == 8 && isPublic.equals("0")))
                {
                    isDuplicated = true;
                    break;
                }
            }
        }

        // Closes the current dialog before either an error dialog or the progress dialog is shown.
        QBU_DialogMgr.getInstance().closeDialog();
        if (isDuplicated)
        {
            showDialog(3);
        }
        else
        {
            // Name validation runs only on the older API; the newer API relies on the length
            // filter alone.
            if (mUsingNewVersionPlaylist == false && !CommonResource.validateFileName(text))
            {
                showDialog(4);
            }
            else
            {
                QBU_DialogManagerV2.showColorfulProgressDialog(mActivity, null);

                final PlaylistConfig playlistConfig = new PlaylistConfig();
                playlistConfig.setPlaylistName(text);
                if (mUsingNewVersionPlaylist)
                {
                    // On the newer API, setupPlaylistConfig fills in the remaining settings; the
                    // older API sends the name only.
                    setupPlaylistConfig(playlistConfig, text);
                }
                // A final copy, because the anonymous Runnable can only capture final locals.
                final int nPlaylistType = playlistType;
                Thread addPlaylistThread = new Thread(new Runnable() {
                    @Override
                    public void run()
                    {
                        if (mMusicStationAPI != null)
                        {
                            // On the older API, more than 600 entries (for example, 601) sends the
                            // limit message and skips the request; setInfo keeps mArrayFileData
                            // non-null.
                            if (mUsingNewVersionPlaylist == false && mArrayFileData.size() > 600)
                            {
                                mMessageProgress.sendEmptyMessage(MESSAGE_NEWPLAYLIST_FAILED_FILE_OUTOF_MAX_NUMBER);
                            }
                            else
                            {
                                int status;
                                int ret;
                                // A return of 0 counts as success; any other value is reported as
                                // a failure.
                                ret = mMusicStationAPI.addNewPlaylist(nPlaylistType, mArrayFileData, playlistConfig);
                                if (ret == 0)
                                { // success
                                    status = MESSAGE_NEWPLAYLIST_SUCCESS;
                                }
                                else
                                { // failed
                                    status = MESSAGE_NEWPLAYLIST_FAILED;
                                }
                                mMessageProgress.sendEmptyMessage(status);
                            }
                        }
                        else
                        {
                            mMessageProgress.sendEmptyMessage(MESSAGE_NEWPLAYLIST_FAILED);
                        }
                    }
                });

                addPlaylistThread.start();
            }
        }
    }

    /**
     * Created with the fragment but started only from init; it reuses mPlaylist if one exists so
     * later reads see a single list.
     */
    private Thread mGetPlaylistThread = new Thread(new Runnable() {

        @Override
        public void run()
        {
            QCL_AudioListInfo listInfo = new QCL_AudioListInfo();

            if (mPlaylist != null)
            {
                mPlaylist.clear();
            }
            else
            {
                mPlaylist = new ArrayList<QCL_AudioEntry>();
            }

            // Offset 0 and count 0 are passed as they are for every request below.
            int offsetCount = 0;
            int requestCount = 0;
            QtsMusicStationDefineValue.MusicSortingType sorttype = QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
            QtsMusicStationDefineValue.SortingDirection direction = QtsMusicStationDefineValue.SortingDirection.ASC;

            if (mMusicStationAPI != null)
            {
                if (mUsingNewVersionPlaylist)
                {
                    // The newer API needs one request with type 10.
                    mMusicStationAPI.getPlaylist(listInfo, 10, offsetCount, requestCount,
                            sorttype, direction);
                    ArrayList<QCL_AudioEntry> playlist = listInfo.getAudioEntryList();
                    if (playlist != null && playlist.size() > 0)
                    {
                        mPlaylist.addAll(mPlaylist.size(), playlist);
                    }
                }
                else
                {
                    // The older API merges two requests, types 8 and then 9, into the same list in
                    // that order.
                    mMusicStationAPI.getPlaylist(listInfo, 8, offsetCount, requestCount,
                            sorttype, direction);
                    ArrayList<QCL_AudioEntry> playlist = listInfo.getAudioEntryList();
                    if (playlist != null && playlist.size() > 0)
                    {
                        mPlaylist.addAll(mPlaylist.size(), playlist);
                    }

                    // Clears the entries from the first request so they are not added a second
                    // time.
                    listInfo.clear();
                    mMusicStationAPI.getPlaylist(listInfo, 9, offsetCount, requestCount,
                            sorttype, direction);
                    playlist = listInfo.getAudioEntryList();
                    if (playlist != null && playlist.size() > 0)
                    {
                        mPlaylist.addAll(mPlaylist.size(), playlist);
                    }
                }
            }

            // Clearing the field signals completion to the wait loop in doSavePlaylistSetting and
            // to deinit.
            mGetPlaylistThread = null;
        }
    });

    /**
     * Built with no Looper argument, so it is bound to the looper of the thread that creates the
     * fragment.
     */
    private Handler mMessageProgress = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Messages handled off the main looper are ignored, so any UI work here runs on the
            // main thread.
            if (Looper.myLooper() == Looper.getMainLooper())
            {
                QBU_DialogMgr.getInstance().closeDialog();
                switch (msg.what)
                {
                    case MESSAGE_NEWPLAYLIST_SUCCESS:
                        // Marks the playlist page for refresh so the new playlist appears when
                        // that page is shown again.
                        CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.PLAYLIST, true);
                        if (mPreviousFragmentCase == CommonDefineValue.FragmentCase.SAVE_PLAYLIST)
                        {
                            // When this page was opened from the save-playlist page, that page is
                            // told to finish as well after this one closes.
                            SavePlaylistFragment.setFinishAfterNewPlaylistSuccess(true);
                        }
                        if (mActivity != null)
                        {
                            // Leaves this page first, then shows the confirmation toast; the toast
                            // reads mActivity without a null check.
                            mActivity.onBackPressed();
                        }
                        CommonResource.toastMessage(mActivity, mActivity.getString(R.string.add_to_playlist), Toast.LENGTH_SHORT);
                        break;
                    case MESSAGE_NEWPLAYLIST_FAILED:
                        CommonResource.toastMessage(mActivity, mActivity.getString(R.string.str_failed), Toast.LENGTH_SHORT);
                        break;
                    case MESSAGE_NEWPLAYLIST_FAILED_FILE_OUTOF_MAX_NUMBER:
                        CommonResource.toastMessage(mActivity, mActivity.getString(R.string.the_maximum_number_of_songs_in_a_playlist), Toast.LENGTH_SHORT);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * A null file list becomes an empty list, so the 600-entry check never reads a null list; a
     * non-null playlist here means init skips the server fetch.
     */
    public void setInfo(ArrayList<QCL_AudioEntry> playlist, ArrayList<QCL_AudioEntry> fileData)
    {
        mPlaylist = playlist;
        mArrayFileData = fileData == null ? new ArrayList<QCL_AudioEntry>() : fileData;
    }
}
