/*
 * Shows the current play queue in the shared list/grid base and keeps it in step with the player.
 * onStart obtains the AudioPlayerManager for mServer and registers a status listener, and onStop
 * removes it, so the listener is registered only between start and stop. Status changes and
 * list-change notifications are posted to the UI thread, where they close or show a progress
 * dialog or refresh the list. onResume fires the same refresh event, so each return to the page
 * reloads the list. Detail requests build a DetailFragment whose buttons depend on whether the
 * entry is a local file.
 */
package com.zendavel.qmusic.nowplaying;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ActionMode;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.audioplayer.AudioPlayerStatusListener;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.CommonListGridFragment;
import com.zendavel.qmusic.detailinfo.DetailFragment;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

public class NowPlayingFragment extends CommonListGridFragment
{
    private final static String TAG = "NowPlayingFragment - ";
    /**
     * Null until onStart assigns it; the status handler checks it before reading the now-playing
     * list.
     */
    private AudioPlayerManager mPlayerManager = null;

    private ActionMode.Callback mActionModeCallback = new ActionModeCallback()
    {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            mode.getMenuInflater().inflate(R.menu.now_playing_multi_select_menu, menu);
            return true;
        }
    };

    public NowPlayingFragment()
    {
        init(CommonDefineValue.FragmentCase.NOW_PLAYING);
        setFragmentActionModeCallback(mActionModeCallback);
    }

    @Override
    protected boolean init(ViewGroup container)
    {
        super.init(container);

        View viewPath = mRootView.findViewById(R.id.view_Path);
        viewPath.setVisibility(View.GONE);

        return true;
    }

    @Override
    public String getActionBarTitleString()
    {
        return getActivity().getString(R.string.str_now_playing);
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.now_playing_menu, menu);
        checkVersionForSearchInMenu(menu);
    }

    /**
     * Both handlers post their work with runOnUiThread, so dialog and list changes run on the main
     * thread.
     */
    private AudioPlayerStatusListener playerStatusChangeListener = new AudioPlayerStatusListener()
    {
        @Override
        public void onPlayerStatusChanged(final int status)
        {
            // An exception while posting, such as a null mActivity, is logged and that status is
            // dropped.
            try
            {
                mActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        DebugLog.log(TAG + "status: " + status);
                        // Most handled statuses only close any open progress dialog; 21 opens one,
                        // 3 may also refresh, and unlisted values do nothing.
                        switch (status)
                        {
                            case 0:
                                QBU_DialogMgr.getInstance().closeDialog();
                                break;

                            case 1:
                            case 2:
                                QBU_DialogMgr.getInstance().closeDialog();
                                break;
                            case 5:
                            case 22:
                            case 23:
                                QBU_DialogMgr.getInstance().closeDialog();
                                break;

                            case 21:
                                QBU_DialogManagerV2.showColorfulProgressDialog(mActivity, null);
                                break;

                            // Refreshes only when the manager is null or its queue is null or
                            // empty; a non-empty queue just closes the dialog.
                            case 3:
                                if(mPlayerManager != null)
                                {
                                    ArrayList<QCL_AudioEntry> nowPlayingList = mPlayerManager.getNowPlayingList();
                                    if(null == nowPlayingList || nowPlayingList.isEmpty())
                                    {
                                        forceRefreshUI();
                                    }
                                }
                                else
                                {
                                    forceRefreshUI();
                                }
                                QBU_DialogMgr.getInstance().closeDialog();
                                break;
                        }
                    }
                });
            }
            catch (Exception ex)
            {
                DebugLog.log(ex);
            }
        }

        @Override
        public void notifyChange(int actionCode)
        {
            // 65536: the now playing list has changed
            if (actionCode == 65536)
            {
                // Reuses the same refresh click handler that onResume calls, with no view passed.
                mActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        enterRefreshEvent.onClick(null);
                    }
                });
            }
        }
    };

    @Override
    public void onStart()
    {
        super.onStart();
        // initialize is called on every start with the current mServer, and the listener is
        // registered here and removed in onStop.
        mPlayerManager = AudioPlayerManager.initialize(mActivity, mServer);
        mPlayerManager.setOnPlayerStatusChangeListener(playerStatusChangeListener);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        enterRefreshEvent.onClick(null);
    }

    @Override
    public void onStop()
    {
        // mPlayerManager stays null if onStart never assigned it; the listener is removed before
        // super.onStop runs.
        if (null != mPlayerManager)
        {
            mPlayerManager.removePlayerStatusChangeListener(playerStatusChangeListener);
        }
        super.onStop();
    }

    @Override
    protected void createDetailFragment(QCL_Server server, QCL_AudioEntry audioFile)
    {
        // Buttons are added in the order 0, then 3 and 4 only for entries that are not local
        // files, then 9.
        DetailFragment detailFragment = new DetailFragment(server, mFragmentPageCase, audioFile, onDetailClickListener);

        detailFragment.addButton(Integer.valueOf(0));

        if (!audioFile.isLocalFile())
        {
            detailFragment.addButton(Integer.valueOf(3));
            detailFragment.addButton(Integer.valueOf(4));
        }
        detailFragment.addButton(Integer.valueOf(9));

        // The built fragment is passed to the host callback, which decides how to show it.
        mFragmentCallback.onDetailClicked(detailFragment);
    }

    @Override
    protected int getIdFragmentContentLayout()
    {
        return R.layout.fragment_audio_list_manager;
    }

    @Override
    protected boolean hasFragmentOptionsMenu()
    {
        return true;
    }
}
