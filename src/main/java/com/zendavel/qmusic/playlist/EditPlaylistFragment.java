/*
 * Reuses the new-playlist form to edit the existing playlist held in mPlaylistInfo. init leaves
 * the page when mPlaylistInfo is null; otherwise it builds the base form, prefills the name and
 * hides the creation note. Saving shows a progress dialog, fills a PlaylistConfig on the calling
 * thread and calls savePlaylist on a background thread. The outcome returns through
 * mMessageProgress, which closes the dialog and then either navigates back or shows a failure
 * toast.
 */
package com.zendavel.qmusic.playlist;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.qdk.qtshttpapi.musicstation.PlaylistConfig;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;

public class EditPlaylistFragment extends NewPlaylistFragment
{
    /**
     * Message codes from the save thread: 0 when savePlaylist returns 0, 1 for any other result or
     * when no API is available.
     */
    private final int MESSAGE_SAVEPLAYLIST_SUCCESS = 0;
    private final int MESSAGE_SAVEPLAYLIST_FAILED = 1;

    /**
     * Created during field initialisation with no explicit Looper, so it binds to the creating
     * thread's looper; the main-looper check drops messages handled anywhere else.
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
                        //close the panel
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

    public EditPlaylistFragment()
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
        // With no playlist there is nothing to edit, so the page is popped and init returns false.
        if (mPlaylistInfo != null)
        {
            result = super.init(container);
            mPlaylistNameET.setText(mPlaylistInfo.getFileName());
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
        TextView createPlaylistNoteTV = (TextView) rootView.findViewById(R.id.tv_playlist_create_note);
        if (createPlaylistNoteTV != null)
        {
            createPlaylistNoteTV.setVisibility(View.GONE);
        }
    }

    @Override
    protected void doSavePlaylistSetting(String playlistName)
    {
        // Both branches of the worker send a message, and the handler closes this dialog when it
        // receives one.
        QBU_DialogManagerV2.showColorfulProgressDialog(mActivity, null);

        final PlaylistConfig playlistConfig = new PlaylistConfig();
        // The config is filled here, before the worker starts, and the worker only reads it.
        setupPlaylistConfig(playlistConfig, playlistName);

        /* Save playlist config to server */
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Fetched lazily from CommonResource; if it is still null, the failure message is
                // sent straight away.
                if (mMusicStationAPI == null)
                {
                    mMusicStationAPI = CommonResource.getMusicStationAPI();
                }

                if (mMusicStationAPI != null)
                {
                    int saveState;
                    // Result 0 counts as success and any other value as failure; 10 is passed
                    // through as given.
                    int result = mMusicStationAPI.savePlaylist(10, mPlaylistInfo.getLinkID(), playlistConfig);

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
