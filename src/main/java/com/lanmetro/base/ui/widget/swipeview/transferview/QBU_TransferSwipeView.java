/*
 * Binds one transfer to a swipeable row and turns taps on it into listener calls. The child views
 * are looked up once in onFinishInflate, so every setter and show...Status call needs inflation to
 * have finished first. setData stores the entry with its row and group positions, and each action
 * listener receives those positions later. A recycled row must get setData again, or its taps
 * report the previous transfer's positions. Each show...Status method calls showStatus, which
 * records whether the row is transferring and which actions are visible. Sizes, speed and progress
 * are pushed separately by the caller.
 */
package com.lanmetro.base.ui.widget.swipeview.transferview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.widget.swipeview.QBU_SwipeView;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_FileItem;

/**
 * One row of the download / upload list (layout qbu_transfer_list_swipeview): file icon and name,
 * NAS, target folder, status, progress, sizes, speed and start time in front; the actions that fit
 * the status (open, resume, pause, retry, remove) behind, uncovered by swiping the row left.
 */
public class QBU_TransferSwipeView extends QBU_SwipeView {
    /**
     * The entry from the last setData; getData returns it as a QCL_FileItem.
     */
    private QCL_AudioEntry mData = null;
    /**
     * Passed to each action listener as (group, row). They are read when the tap happens, so the
     * latest setData wins.
     */
    private int mPosition = 0;
    private int mGroupPosition = 0;
    /**
     * Written only by showStatus; true only after showTransferringStatus and until another status
     * is shown.
     */
    private boolean mTransfering = false;
    /**
     * Both sizes are kept so that updateSize can redraw the text for both whenever either one is
     * set.
     */
    private long mTotalSize = 0;
    private long mTransferedSize = 0;

    /**
     * Looked up in onFinishInflate and null before that, so the setters below expect a row
     * inflated from its layout.
     */
    private ImageView mImage;
    private TextView mFileName;
    private TextView mNasName;
    private TextView mTargetPath;
    private TextView mStatus;
    private ProgressBar mProgress;
    private TextView mSize;
    private TextView mAverageSpeed;
    private TextView mStartTime;
    /**
     * The actions behind the front view. showStatus decides which of them are visible.
     */
    private View mActionOpen;
    private View mActionPlay;
    private View mActionPause;
    private View mActionRetry;
    private View mActionRemove;

    public QBU_TransferSwipeView(Context context) {
        super(context);
    }

    public QBU_TransferSwipeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QBU_TransferSwipeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mImage = (ImageView) findViewById(R.id.qbu_transfer_image);
        mFileName = (TextView) findViewById(R.id.qbu_transfer_file_name);
        mNasName = (TextView) findViewById(R.id.qbu_transfer_nas_name);
        mTargetPath = (TextView) findViewById(R.id.qbu_transfer_target_path);
        mStatus = (TextView) findViewById(R.id.qbu_transfer_status);
        mProgress = (ProgressBar) findViewById(R.id.qbu_transfer_progress);
        mSize = (TextView) findViewById(R.id.qbu_transfer_size);
        mAverageSpeed = (TextView) findViewById(R.id.qbu_transfer_average_speed);
        mStartTime = (TextView) findViewById(R.id.qbu_transfer_start_time);
        mActionOpen = findViewById(R.id.qbu_transfer_action_open);
        mActionPlay = findViewById(R.id.qbu_transfer_action_play);
        mActionPause = findViewById(R.id.qbu_transfer_action_pause);
        mActionRetry = findViewById(R.id.qbu_transfer_action_retry);
        mActionRemove = findViewById(R.id.qbu_transfer_action_remove);
    }

    /** The transfer shown, its row position and its group (section) in the list. */
    public void setData(QCL_AudioEntry data, int position, int groupPosition) {
        mData = data;
        mPosition = position;
        mGroupPosition = groupPosition;
    }

    public QCL_FileItem getData() {
        return mData;
    }

    /** True while the row shows a running transfer (showTransferringStatus). */
    public boolean isTransfering() {
        return mTransfering;
    }

    public void setImage(Drawable drawable) {
        mImage.setImageDrawable(drawable);
    }

    public void setFileName(String fileName) {
        mFileName.setText(fileName);
    }

    public void setNasName(String nasName) {
        mNasName.setText(nasName);
    }

    public void setTextTargetPath(String targetPath) {
        mTargetPath.setText(targetPath);
    }

    public void setTextStartTime(String startTime) {
        mStartTime.setText(startTime);
    }

    public void setTextStatus(int resId) {
        mStatus.setText(resId);
    }

    public void setTextStatus(String status) {
        mStatus.setText(status);
    }

    public void setTextStatusColor(int colorResId) {
        // The argument must be a color resource id, not a color value; ContextCompat.getColor
        // resolves it against this row's context.
        mStatus.setTextColor(ContextCompat.getColor(getContext(), colorResId));
    }

    public void setTextTransferColor(int colorResId) {
        mSize.setTextColor(ContextCompat.getColor(getContext(), colorResId));
    }

    public void setTextAverageSpeedColor(int colorResId) {
        mAverageSpeed.setTextColor(ContextCompat.getColor(getContext(), colorResId));
    }

    /** Percent done, 0..100. */
    public void setProgress(int progress) {
        // The value is set as given; ProgressBar itself clamps it to the range 0..max.
        mProgress.setProgress(progress);
    }

    /** Bytes per second; a negative value (unknown) shows nothing. */
    public void setAverageSpeed(float bytesPerSecond) {
        // The float is truncated to a long before Formatter.formatFileSize scales it to a unit;
        // for example, 2048.7 is formatted as 2048 bytes, and the string resource wraps the
        // result.
        mAverageSpeed.setText(bytesPerSecond < 0 ? ""
                : getContext().getString(R.string.qbu_transfer_speed, Formatter.formatFileSize(getContext(), (long) bytesPerSecond)));
    }

    public void setTextTotalSize(long totalSize) {
        mTotalSize = totalSize;
        updateSize();
    }

    public void setTextTransferedSize(long transferedSize) {
        mTransferedSize = transferedSize;
        updateSize();
    }

    private void updateSize() {
        // Negative sizes are clamped to 0 before formatting. For example, a total of -1 with 500
        // transferred formats the sizes as 500 B and 0 B.
        mSize.setText(getContext().getString(R.string.qbu_transfer_size, Formatter.formatFileSize(getContext(), Math.max(0, mTransferedSize)),
                Formatter.formatFileSize(getContext(), Math.max(0, mTotalSize))));
    }

    public void setSelectedListener(final QBU_TransferItemSelectedListener listener) {
        // Only the front view gets the click, so taps on the uncovered actions never reach this
        // listener. A second call replaces the first, and the listener must not be null, because
        // it is called when the tap happens.
        getSwipeFrontView().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.notifyItemSelected(QBU_TransferSwipeView.this);
            }
        });
    }

    public void setTransferItemOpenActionNotifyListener(QBU_TransferActionNotifyListener listener) {
        setActionListener(mActionOpen, listener);
    }

    public void setTransferItemPlayActionNotifyListener(QBU_TransferActionNotifyListener listener) {
        setActionListener(mActionPlay, listener);
    }

    public void setTransferItemPauseActionNotifyListener(QBU_TransferActionNotifyListener listener) {
        setActionListener(mActionPause, listener);
    }

    public void setTransferItemRetryActionNotifyListener(QBU_TransferActionNotifyListener listener) {
        setActionListener(mActionRetry, listener);
    }

    public void setTransferItemRemoveActionNotifyListener(QBU_TransferActionNotifyListener listener) {
        setActionListener(mActionRemove, listener);
    }

    /**
     * Shared by the five action setters. Each tap first closes the swipe, so the row is back in
     * front before the listener acts, then reports the positions read at tap time. A null listener
     * would fail only when the action is tapped.
     */
    private void setActionListener(View action, final QBU_TransferActionNotifyListener listener) {
        action.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSwipeView();
                listener.actionExecuted(mGroupPosition, mPosition, QBU_TransferSwipeView.this);
            }
        });
    }

    /** Shows the progress line or not, and which actions the row offers. */
    private void showStatus(boolean transfering, boolean open, boolean play, boolean pause, boolean retry) {
        mTransfering = transfering;
        // Progress and speed show only while transferring. GONE, rather than INVISIBLE, lets the
        // layout close the gap they leave.
        mProgress.setVisibility(transfering ? View.VISIBLE : View.GONE);
        mAverageSpeed.setVisibility(transfering ? View.VISIBLE : View.GONE);
        mActionOpen.setVisibility(open ? View.VISIBLE : View.GONE);
        mActionPlay.setVisibility(play ? View.VISIBLE : View.GONE);
        mActionPause.setVisibility(pause ? View.VISIBLE : View.GONE);
        mActionRetry.setVisibility(retry ? View.VISIBLE : View.GONE);
        // Remove is offered in every status.
        mActionRemove.setVisibility(View.VISIBLE);
    }

    public void showWaitingStatus() {
        // Waiting differs from transferring only in the progress line; both offer pause.
        showStatus(false, false, false, true, false);
    }

    public void showTransferringStatus() {
        showStatus(true, false, false, true, false);
    }

    /**
     * Only a finished download offers open; a finished upload offers remove alone.
     */
    public void showDownloadSuccessStatus() {
        showStatus(false, true, false, false, false);
    }

    public void showUploadSuccessStatus() {
        showStatus(false, false, false, false, false);
    }

    public void showTransferFailedStatus() {
        showStatus(false, false, false, false, true);
    }

    /**
     * Offers the same actions as the stopped status: play and remove.
     */
    public void showTransferFailedWifiOnlyStatus() {
        showStatus(false, false, true, false, false);
    }

    public void showTransferStoppedStatus() {
        showStatus(false, false, true, false, false);
    }

    /**
     * Offers only remove, like a finished upload.
     */
    public void showTransferSkippedStatus() {
        showStatus(false, false, false, false, false);
    }
}
