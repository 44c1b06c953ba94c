/*
 * Shows a compact playback bar for the shared AudioPlayerManager: a thumbnail, a title line, an
 * artist line, a progress bar, and play, pause, previous, next and close buttons. onCreateView
 * finds the server, binds this view to the manager, and registers for player status callbacks,
 * sleep-timer messages and EventBus events. onDestroyView undoes these registrations and nulls the
 * manager, so later callbacks that check for null do nothing. Status codes from the manager go
 * through playerStatusChangeListener into visibility, text, thumbnail, progress and button
 * updates. Most view changes are posted with runOnUiThread, and most steps log exceptions instead
 * of throwing them.
 */
package com.zendavel.qmusic.audioplayer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.SleepManager;
import com.zendavel.qmusic.common.SleepManagerSingleton;
import com.zendavel.qmusic.common.StringUtil;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;
import com.zendavel.qmusic.nowplaying.NowPlayingFragment;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_MessageEvent;
import com.lanmetro.debugtools.DebugLog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class MiniPlayerFragment extends Fragment {
    private View mRootView = null;
    private View mPlayerPlay = null;
    private View mPlayerPause = null;
    private View mPlayerPrevious = null;
    private View mPlayerNext = null;
    private View mPlayerClose = null;
    private ImageView mPlayerThumbnail = null;
    private TextView mMainInfo = null;
    private TextView mSlaveInfo = null;

    private Activity mActivity = null;
    private ProgressBar mThumbnailLoading = null;
    private ProgressBar mCurrentPlaybackPos = null;
    private ProgressBar mLoadingProgress = null;

    private AudioPlayerManager mPlayerManager = null;

    /**
     * Host callback told about every show or hide. It stays null until setOnVisibilityListener is
     * called, and in that case only this fragment's own view changes.
     */
    private AudioPlayerManager.MiniPlayerViewCallback mMiniPlayerViewCallback = null;
    private QCL_Server mServer = null;
    private SleepManager mSleepManager = null;

    /**
     * The audio entry whose thumbnail was last requested. mChangeThumbnailHandler compares it by
     * reference so that it reloads the image only when the entry object changes.
     */
    private QCL_AudioEntry mCurrentPlaybackFile = null;
    /**
     * Handler for the waiting dialog. setPlayerCtrlBtnStatus sends it message 1 or message 2, and
     * only in Chromecast output mode.
     */
    private Handler mLoadingHandler = null;
    /**
     * True between onPause and onResume. While it is true, setPlayerCtrlBtnStatus sends no
     * waiting-dialog messages.
     */
    private boolean mViewIsPauseState = false;
    /**
     * Set by status 21 and cleared by statuses 17, 22 and 23. While it is true, the loading
     * spinner stays visible whatever status arrives.
     */
    private boolean mDeviceConnecting = false;

    public MiniPlayerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both initUI and every later findViewById rely on this root, so nothing else is set up if
        // inflation gives null.
        mRootView = inflater.inflate(R.layout.fragment_mini_player, container, false);
        if(mRootView == null){
            return null;
        }

        mActivity = getActivity();
        Intent intent = mActivity.getIntent();
        // The launching intent's "server" extra takes priority. The drawer activity's server is
        // the fallback, and with neither source mServer stays null when it reaches
        // AudioPlayerManager.initialize.
        if (intent.hasExtra("server")) {
            mServer = (QCL_Server) intent.getParcelableExtra("server");
        } else {
            if (mActivity instanceof MainNavigationDrawerActivity) {
                mServer = ((MainNavigationDrawerActivity) mActivity).getServer();
            }
        }

        // Views must be found before the manager gets the root view and before any status callback
        // can touch the buttons.
        initUI();
        mPlayerManager = AudioPlayerManager.initialize(mActivity, mServer);
        mPlayerManager.setOnPlayerStatusChangeListener(playerStatusChangeListener);
        mPlayerManager.setMiniPlayerView(mActivity, mRootView, this);
        mSleepManager = SleepManagerSingleton.getSleepManager();
        // The sleep manager reports timer events to sleepHandlerMessage. onDestroyView destroys it
        // again.
        mSleepManager.create(mActivity.getApplicationContext(), sleepHandlerMessage);

        mLoadingHandler = QBU_DialogManagerV2.getWaitingDialogHandler(mActivity, "", false, null);
        // register
        EventBus.getDefault().register(this);
        return mRootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Finds the views again and reattaches the click listener. Repeating this is harmless
        // because each call only overwrites the same fields and listeners.
        initUI();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPlayerManager != null) {
            // Attaches the listener again in case it was removed while the fragment was away.
            mPlayerManager.setOnPlayerStatusChangeListener(playerStatusChangeListener);
        }

        // The pause flag is cleared first, so that the status pushed at the end of this method can
        // drive the Chromecast waiting dialog.
        mViewIsPauseState = false;
        updatePlaybackProgressPos();
        mChangeThumbnailHandler.sendEmptyMessage(0);
        changeMusicInfo();
        // resume control button status
        setPlayerCtrlBtnStatus(mPlayerManager.getPlayerStatus());
    }

    @Override
    public void onPause() {
        super.onPause();
        mViewIsPauseState = true;
    }

    @Override
    public void onDestroyView() {
        if (mPlayerManager != null) {
            // Removes the listener before the manager reference is dropped. Otherwise the manager
            // would keep calling into a destroyed view.
            mPlayerManager.removePlayerStatusChangeListener(playerStatusChangeListener);
        }

        if(mSleepManager != null){
            mSleepManager.destroy();
        }

        mPlayerManager = null;
        // Clearing this makes the next thumbnail message load the image again, even if the entry
        // has not changed.
        mCurrentPlaybackFile = null;

        // unregister
        EventBus.getDefault().unregister(this);

        super.onDestroyView();
    }

    /**
     * Called by EventBus. Only a message whose what is 8 triggers a refresh of the title and
     * artist text, and a null event is ignored.
     */
    public void onEvent(QCL_MessageEvent messageEvent) {
        if (messageEvent != null) {
            if (messageEvent.message.what == 8) {
                changeMusicInfo();
            }
        }
    }

    /**
     * Passes hardware key presses to the manager. It returns false, meaning not handled, once the
     * view is destroyed.
     */
    public boolean keyDownEvent(int keyCode, KeyEvent event) {
        if(mPlayerManager != null){
            return mPlayerManager.keyDownEvent(keyCode, event);
        }

        return false;
    }

    public void setOnVisibilityListener(AudioPlayerManager.MiniPlayerViewCallback callback) {
        mMiniPlayerViewCallback = callback;
    }

    /**
     * Decides the first visibility from the manager's status. For statuses 0 and 3 the bar shows
     * only when the now-playing list has entries, for statuses 1 and 2 it always shows, and any
     * other status leaves visibility as it is. In every case it then syncs the buttons, the text
     * and the thumbnail.
     */
    public void initMiniPlayerStatus() {
        if (mPlayerManager != null) {
            switch (mPlayerManager.getPlayerStatus()) {
                case 0:
                case 3:
                    // check now playing list count
                    ArrayList<QCL_AudioEntry> audioList = mPlayerManager.getNowPlayingList();
                    if (audioList != null && audioList.size() > 0) {
                        showMiniPlayer();
                    }

                    break;
                case 1:
                case 2:
                    showMiniPlayer();
                    break;
                default:
                    break;
            }
            setPlayerCtrlBtnStatus(mPlayerManager.getPlayerStatus());
            changeMusicInfo();
            mChangeThumbnailHandler.sendEmptyMessage(0);
        }
    }

    /**
     * The visibility change is posted to the UI thread, but the host callback runs at once on the
     * calling thread. So the callback can fire before the view is actually gone.
     */
    public void hideMiniPlayer() {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mRootView.setVisibility(View.GONE);
                }
            });
        }

        if (mMiniPlayerViewCallback != null) {
            mMiniPlayerViewCallback.hideMiniPlayerView();
        }
    }

    /**
     * Besides posting the visibility change, it refreshes the thumbnail and the text so that a
     * newly shown bar does not show old track data.
     */
    public void showMiniPlayer() {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mRootView.setVisibility(View.VISIBLE);
                }
            });
        }

        if (mMiniPlayerViewCallback != null) {
            mMiniPlayerViewCallback.showMiniPlayerView();
        }

        mChangeThumbnailHandler.sendEmptyMessage(0);
        changeMusicInfo();
    }

    public void checkMiniPlayerShowHide() {
        // The bar is visible only when the now-playing list is non-empty. A null manager or a null
        // or empty list hides it.
        if (mPlayerManager != null && mPlayerManager.getNowPlayingList() != null && mPlayerManager.getNowPlayingList().size() > 0) {
            showMiniPlayer();
        } else {
            hideMiniPlayer();
        }
    }

    /**
     * The order matters. The list is saved, with keepData passed through, before playback stops
     * and the list is cleared, because clearing first would leave nothing to save.
     */
    public void close(boolean keepData) {
        if (mPlayerManager != null) {
            mPlayerManager.saveNowPlayingList(keepData);
            mPlayerManager.stop(0);
            mPlayerManager.clearNowPlayingList(0);
        }

        if (mActivity instanceof MainNavigationDrawerActivity) {
            Fragment fragment = ((MainNavigationDrawerActivity) mActivity).getVisibleFragmentFromMainContainer();
            // A visible NowPlayingFragment is refreshed so that it does not keep showing the list
            // that was just cleared.
            if (fragment instanceof NowPlayingFragment) {
                ((NowPlayingFragment) fragment).forceRefreshUI();
            }
        }
        hideMiniPlayer();
    }

    private void initUI(){
        mPlayerThumbnail = (ImageView) mRootView.findViewById(R.id.view_mini_player_thumbnail);
        mPlayerPrevious = mRootView.findViewById(R.id.mini_player_previous);
        mPlayerPlay = mRootView.findViewById(R.id.mini_player_play);
        mPlayerPause = mRootView.findViewById(R.id.mini_player_pause);
        mPlayerNext = mRootView.findViewById(R.id.mini_player_next);
        mPlayerClose = mRootView.findViewById(R.id.mini_player_close);

        mPlayerThumbnail.setOnClickListener(onClickEvent);
        mPlayerPrevious.setOnClickListener(onClickEvent);
        mPlayerPlay.setOnClickListener(onClickEvent);
        mPlayerPause.setOnClickListener(onClickEvent);
        mPlayerNext.setOnClickListener(onClickEvent);
        mPlayerClose.setOnClickListener(onClickEvent);

        mMainInfo = (TextView) mRootView.findViewById(R.id.view_main_info);
        mSlaveInfo = (TextView) mRootView.findViewById(R.id.view_slave_info);
        // Selecting the text views is what lets single-line TextViews with marquee ellipsizing
        // scroll long titles.
        mMainInfo.setSelected(true);
        mSlaveInfo.setSelected(true);
        mMainInfo.setOnClickListener(onClickEvent);
        mSlaveInfo.setOnClickListener(onClickEvent);
        mThumbnailLoading = (ProgressBar) mRootView.findViewById(R.id.player_thumbnail_loading);
        mCurrentPlaybackPos = (ProgressBar) mRootView.findViewById(R.id.mini_player_current_playback_pos);
        mCurrentPlaybackPos.setProgress(0);

        mLoadingProgress = (ProgressBar) mRootView.findViewById(R.id.loadingProgress);
        // The spinner starts hidden. setPlayerCtrlBtnStatus shows it for status 4, or while a
        // device is connecting.
        mLoadingProgress.setVisibility(View.GONE);
        mLoadingProgress.setOnClickListener(onClickEvent);

    }
    private void startPlayerActivity() {
        Intent in = new Intent();
        in.setClass(mActivity, AudioPlayerActivity.class);
        // Passes the same server on, so the full player reads it the same way onCreateView does
        // here.
        in.putExtra("server", mServer);
        startActivity(in);
    }

    private void changeMusicInfo() {

        if (mActivity != null && mPlayerManager != null) {
            try {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This runs later on the UI thread and reads mPlayerManager again. If
                        // onDestroyView has nulled it by then, the exception is caught and logged
                        // here.
                        try {
                            // title
                            String titleName = mPlayerManager.getTitleName();
                            titleName = StringUtil.cvtEmptyString(mActivity, titleName);
                            mMainInfo.setText(titleName);

                            // artist
                            String albumOrArtistName = null;
                            // The second line shows the artist of the current entry. With no
                            // current entry, null is passed to cvtEmptyString.
                            QCL_AudioEntry song = mPlayerManager.getCurrentPlaybackFile();
                            if (song != null) {
                                albumOrArtistName = song.getArtist();
                            }
                            albumOrArtistName = StringUtil.cvtEmptyString(mActivity, albumOrArtistName);
                            mSlaveInfo.setText(albumOrArtistName);

                        } catch (Exception e) {
                            DebugLog.log(e);
                        }
                    }
                });
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    }

    private AudioPlayerStatusListener playerStatusChangeListener = new AudioPlayerStatusListener() {

        @Override
        public void onPlayerStatusChanged(int i) {

            // Each status code chooses which parts of the bar to refresh. Any code not listed here
            // still reaches the setPlayerCtrlBtnStatus call after the switch.
            switch (i) {
                // For status 11, the bar's visibility is checked again before the progress and
                // thumbnail are refreshed.
                case 11: {
                    // check is visiable
                    checkMiniPlayerShowHide();
                    // change thumbnail
                    updatePlaybackProgressPos();
                    mChangeThumbnailHandler.sendEmptyMessage(0);
                    break;
                }
                case 8:
                // Statuses 8 and 12 refresh the text, thumbnail and progress together. The break
                // sits outside the braces but still ends this case.
                case 12: {
                    changeMusicInfo();
                    mChangeThumbnailHandler.sendEmptyMessage(0);
                    updatePlaybackProgressPos();
                }
                break;
                case 14: {
                    hideMiniPlayer();
                    break;
                }
                case 13: {
                    updatePlaybackProgressPos();
                    break;
                }
                case 4: {
                    updatePlaybackProgressPos();
                    changeMusicInfo();
                    mChangeThumbnailHandler.sendEmptyMessage(0);
                    checkMiniPlayerShowHide();
                    break;
                }
                // Status 3 refreshes everything and then sets the progress to zero. The maximum
                // set by updatePlaybackProgressPos is kept, and the progress value is overwritten.
                case 3: {
                    updatePlaybackProgressPos();
                    changeMusicInfo();
                    mChangeThumbnailHandler.sendEmptyMessage(0);
                    resetProgress();
                    checkMiniPlayerShowHide();
                    break;
                }
                // Status 0 resets the progress and shows or hides the bar based only on whether
                // the now-playing list is empty.
                case 0: {
                    resetProgress();
                    checkMiniPlayerShowHide();
                    break;
                }
                case 21: {
                    mDeviceConnecting = true;
                    break;
                }
                case 22:
                case 23: {
                    mDeviceConnecting = false;
                    break;
                }
                // Status 17 clears the connecting flag so the spinner can hide. The Bluetooth
                // failure dialog appears only when AudioPlayerActivity is not visible.
                case 17: {
                    // close UI loading
                    mDeviceConnecting = false;
                    // check is now is audio player activity
                    if (!AudioPlayerActivity.isVisible()) {
                        CommonResource.showBluetoothConnectionFailedDialog(mActivity);
                    }
                }
            }
            // Runs for every status code, including those the switch ignores, so the buttons and
            // spinner always follow the latest status.
            setPlayerCtrlBtnStatus(i);
        }

        @Override
        public void notifyChange(int changeType) {
            // Only change type 65536 is handled. It shows the bar and refreshes previous and next,
            // but only when the now-playing list has entries.
            if(changeType == 65536) {
                if(mPlayerManager != null) {
                    if (mPlayerManager.getNowPlayingList() != null && mPlayerManager.getNowPlayingList().size() > 0) {
                        showMiniPlayer();
                        checkPlayerButtonStatus();
                    }
                }
            }
        }

    };

    /**
     * Image-load callbacks that switch the thumbnail spinner. It is shown when loading starts and
     * hidden on failure, completion or cancel, with each change posted to the UI thread.
     */
    private ImageLoadingListener loadImageListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
            if (mActivity != null) {
                try {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (mThumbnailLoading != null) {
                                    mThumbnailLoading.setVisibility(View.VISIBLE);
                                }
                            } catch (Exception e) {
                                DebugLog.log(e);
                            }
                        }
                    });
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            if (mActivity != null) {
                try {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (mThumbnailLoading != null) {
                                    mThumbnailLoading.setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                                DebugLog.log(e);
                            }
                        }
                    });
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (mActivity != null) {
                try {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (mThumbnailLoading != null) {
                                    mThumbnailLoading.setVisibility(View.GONE);
                                }
                                // Redraws the target view so that the newly loaded bitmap appears.
                                view.invalidate();
                            } catch (Exception e) {
                                DebugLog.log(e);
                            }
                        }
                    });
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            if (mActivity != null) {
                try {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (mThumbnailLoading != null) {
                                    mThumbnailLoading.setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                                DebugLog.log(e);
                            }
                        }
                    });
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        }
    };

    /**
     * Gets sleep-timer messages from the SleepManager. The Handler uses the looper of the thread
     * that builds this fragment.
     */
    private Handler sleepHandlerMessage = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Messages are acted on only when handled on the main looper. Any message is consumed
            // by returning true, even when nothing is done.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                switch (msg.what) {
                    // Message 1 pauses playback, and does nothing once the manager has been
                    // released.
                    case 1: {
                        if(mPlayerManager != null){
                            mPlayerManager.pause();
                        }
                    }
                    break;
                    default:
                        break;
                }
            }
            return true;
        }
    });

    private void setPlayerCtrlBtnStatus(final int status) {
        if (mActivity == null) {
            return;
        }
        try {
            // With no manager the mode defaults to streaming, so the Chromecast dialog branch is
            // skipped.
            int mode = mPlayerManager != null ? mPlayerManager.getOutputMode() : AudioPlayerService.OUTPUTMODE_STREAMING;

            // Chromecast mode drives the waiting dialog. PREPARING sends message 1, and the five
            // settled statuses listed below send message 2. Other statuses send nothing.
            if (mode == AudioPlayerService.OUTPUTMODE_CHROMECAST && !mViewIsPauseState) {
                if (status == MusicPlayerInterface.PLAYER_STATUS_PREPARING) {
                    mLoadingHandler.sendEmptyMessage(1);
                } else if (status == MusicPlayerInterface.PLAYER_STATUS_PREPARED ||
                        status == MusicPlayerInterface.PLAYER_STATUS_PLAYING ||
                        status == MusicPlayerInterface.PLAYER_STATUS_STOP ||
                        status == MusicPlayerInterface.PLAYER_STATUS_NONE ||
                        status == MusicPlayerInterface.PLAYER_STATUS_PAUSED) {

                    mLoadingHandler.sendEmptyMessage(2);
                }
            }

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // check Play/Pause button status
                        switch (status) {
                            case MusicPlayerInterface.PLAYER_STATUS_NONE:
                            case MusicPlayerInterface.PLAYER_STATUS_PAUSED:
                            case MusicPlayerInterface.PLAYER_STATUS_STOP: {
                                mPlayerPlay.setEnabled(true);
                                mPlayerPause.setEnabled(true);
                                mPlayerPlay.setVisibility(View.VISIBLE);
                                mPlayerPause.setVisibility(View.GONE);
                                checkPlayerButtonStatus();
                            }
                            break;
                            // While preparing, pause is shown but both buttons are disabled, so
                            // taps are ignored until the player settles.
                            case MusicPlayerInterface.PLAYER_STATUS_PREPARING: {
                                mPlayerPlay.setEnabled(false);
                                mPlayerPause.setEnabled(false);
                                mPlayerPlay.setVisibility(View.GONE);
                                mPlayerPause.setVisibility(View.VISIBLE);
                                break;
                            }
                            case MusicPlayerInterface.PLAYER_STATUS_PLAYING:
                            case MusicPlayerInterface.PLAYER_STATUS_PREPARED: {
                                mPlayerPlay.setEnabled(true);
                                mPlayerPause.setEnabled(true);
                                mPlayerPlay.setVisibility(View.GONE);
                                mPlayerPause.setVisibility(View.VISIBLE);
                                checkPlayerButtonStatus();
                            }
                            break;
                            default:
                                break;
                        }

                        // check device loading status
                        if (mDeviceConnecting) {
                            mLoadingProgress.setVisibility(View.VISIBLE);
                        } else {
                            // check loading UI status
                            switch (status) {
                                // These raw status codes control only the spinner. Status 4 shows
                                // it, the listed group hides it, and any other code leaves it
                                // unchanged.
                                case 4: {
                                    mLoadingProgress.setVisibility(View.VISIBLE);
                                    break;
                                }
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 5:
                                case 22:
                                case 23:
                                case 13: {
                                    mLoadingProgress.setVisibility(View.GONE);
                                }
                            }
                        }


                    } catch (Exception e) {
                        DebugLog.log(e);
                    }
                }
            });
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * If the previous or next view is missing, initUI finds the views again before they are used.
     */
    private void checkPlayerButtonStatus() {
        // check retry
        if (mPlayerPrevious == null || mPlayerNext == null) {
            // retry find view
            initUI();
        }

        try {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mPlayerManager != null){
                        // Previous and next are enabled from hasPrevious and hasNext. For example,
                        // on the last track of the list, next is disabled while previous stays
                        // enabled.
                        mPlayerNext.setEnabled(mPlayerManager.hasNext());
                        mPlayerPrevious.setEnabled(mPlayerManager.hasPrevious());
                    }
                }
            });

        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    private View.OnClickListener onClickEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.mini_player_play:
                    mPlayerManager.play();
                    break;
                case R.id.mini_player_pause:
                    mPlayerManager.pause();
                    break;
                case R.id.mini_player_previous:
                    mPlayerManager.previous();
                    break;
                case R.id.mini_player_next:
                    mPlayerManager.next();
                    break;
                // Closes without keeping data, then calls the manager's no-argument
                // clearNowPlayingList as well.
                case R.id.mini_player_close: // clear all
                    close(false);

                    if(mPlayerManager != null) {
                        mPlayerManager.clearNowPlayingList();
                    }
                    break;
                case R.id.view_mini_player_thumbnail:
                case R.id.view_main_info:
                case R.id.view_slave_info:
                // Tapping the thumbnail, either text line or the spinner opens the full player.
                case R.id.loadingProgress:
                    startPlayerActivity();
                    break;
            }
        }
    };

    /**
     * The thumbnail is reloaded only when the manager's current entry is a different object from
     * the one last requested. This makes the many sendEmptyMessage(0) calls cheap when the track
     * has not changed.
     */
    private Handler mChangeThumbnailHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (mActivity != null && mPlayerManager != null) {
                try {
                    if (mCurrentPlaybackFile != mPlayerManager.getCurrentPlaybackFile()) {
                        mCurrentPlaybackFile = mPlayerManager.getCurrentPlaybackFile();
                        // The image loader draws into mPlayerThumbnail using the shared
                        // ImageLoader instance from CommonResource.
                        ImageLoader loader = CommonResource.getImageLoaderInstance(getContext());
                        CommonResource.imageLoaderDisplayImage(getContext(), loader, mCurrentPlaybackFile, mPlayerThumbnail, false, 4);
                    }
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }

            return true;
        }
    });

    /**
     * Sets the bar's maximum to the track duration and its progress to the current position. An
     * empty list or no current entry leaves both at zero.
     */
    private void updatePlaybackProgressPos() {
        if (mPlayerManager == null)
            return;
        int currentPos = 0;
        int duration = 0;
        // bar no data
        if (mPlayerManager.getNowPlayingList() != null && mPlayerManager.getNowPlayingList().size() > 0) {

            if (mPlayerManager.getCurrentPlaybackFile() != null) {

                currentPos = mPlayerManager.getCurrentPosition();
                duration = mPlayerManager.getDuration();
                // A zero duration with a non-negative position is turned into -1 and -1. For
                // example, duration 0 and position 0 become -1 and -1, and the bar is then set to
                // max 0 and progress 0.
                if (duration == 0) {
                    if (currentPos >= 0) {
                        duration = -1;
                        currentPos = -1;
                    }
                }
            }
        }

        if (duration == -1 && currentPos == -1) {
            mCurrentPlaybackPos.setMax(0);
            mCurrentPlaybackPos.setProgress(0);
        } else {
            // In the normal case, a duration of 240000 and a position of 60000 fill a quarter of
            // the bar.
            mCurrentPlaybackPos.setMax(duration);
            mCurrentPlaybackPos.setProgress(currentPos);
        }
    }

    private void resetProgress() {
        // Only the progress is zeroed. The maximum stays as it was.
        if (mCurrentPlaybackPos != null) {
            mCurrentPlaybackPos.setProgress(0);
        }
    }
}
