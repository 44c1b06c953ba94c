/*
 * Shows a tappable download summary panel with the incomplete count and transfer rate, and opens
 * DownloadCenterActivity when it is tapped. On resume it gets the download service from the
 * manager, starting the service if none exists, and after 500 ms a handler message registers a
 * transfer listener and does a first refresh. On pause it unregisters the listener and drops any
 * pending messages. Transfer callbacks are merged through one Handler, so a burst of callbacks
 * within 250 ms causes one refresh.
 */
package com.zendavel.qmusic.transferstatus;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.commonbase.BaseActionBarActivity;
import com.lanmetro.base.wrapper.utility.QBW_NetworkUtil;
import com.lanmetro.debugtools.DebugLog;

public class TransferStatusActivity extends BaseActionBarActivity {

    private View mRelativeLayoutSummaryInfo_Download;
    private TextView mTextViewIncompleteCount_Download;
    private TextView mTextViewTransferRate_Download;

    private View mViewDownloadInfo;

    private DownloadService mDownloadService = null;
    private DownloadManager mDownloadManger = null;

    private boolean mTurnOnDownloadInfo = true;
    /**
     * Throttles updates: if a what-1 refresh is already queued the callback is dropped. The count
     * and speed arguments are ignored because the refresh reads the service's summary instead.
     */
    private DownloadService.OnDownloadTransferListener mOnDownloadTransferListener = new DownloadService.OnDownloadTransferListener() {
        @Override
        public void onDownloadTransfer(int downloadingCount, float speed) {
            DebugLog.log("TransferStatusSummary: OnDownloadTransferListener");
            if(summaryInfoHandler.hasMessages(1)){
                return;
            }
            summaryInfoHandler.sendEmptyMessageDelayed(1, 250);
        }
    };

    // what 0: start processing summary info, what 1: delayed download status refresh
    private Handler summaryInfoHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch(message.what){
                case 0:
                    registerProcessListener(true);
                    refreshDownloadStatus();
                    break;
                case 1:
                    refreshDownloadStatus();
                    break;
            }
            // Clears any other queued message with the same what, so duplicates posted before this
            // one ran don't trigger a second refresh.
            summaryInfoHandler.removeMessages(message.what);
            return true;
        }
    });

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_transfer_status;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState){
        super.initMainFrameControl(savedInstanceState);

        init();
        setActionBarDisplayHomeAsUpEnabled(true);

        if (mActionBar != null)
            mActionBar.setTitle(R.string.qbu_background_task);

        // startProcessSummaryInfo uses this manager without a null check, so it must be set before
        // onResume reaches that call.
        mDownloadManger = DownloadManager.initialize(mActivity, mSelServer);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops listening and cancels both message kinds, so no refresh touches the views while
        // paused.
        startProcessSummaryInfo(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        QBW_NetworkUtil.updateNetworkInfo(mContext);
        startProcessSummaryInfo(true);
    }

    @Override
    protected boolean processBackPressed(){
        return false;
    }

    @Override
    protected void showChromecastDeviceName(boolean show) {
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The cast menu item is hidden on this screen. The lookup may return null if the menu
        // lacks that item.
        MenuItem mediaRouteItem = menu.findItem(R.id.media_route_menu_item);
        if (mediaRouteItem != null)
            mediaRouteItem.setVisible(false);

        return super.onPrepareOptionsMenu(menu);
    }

    private void init() {
        try {
            mRelativeLayoutSummaryInfo_Download = findViewById(R.id.include_summary_info_download);
            if (mRelativeLayoutSummaryInfo_Download != null) {
                mTextViewIncompleteCount_Download = (TextView)mRelativeLayoutSummaryInfo_Download.findViewById(R.id.textView_IncompleteCount);
                mTextViewTransferRate_Download = (TextView)mRelativeLayoutSummaryInfo_Download.findViewById(R.id.textView_TransferRate);
                // Placeholder rate shown until the first refresh arrives.
                if ( mTextViewTransferRate_Download != null)
                    mTextViewTransferRate_Download.setText("0KB/s");

                mRelativeLayoutSummaryInfo_Download.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, DownloadCenterActivity.class);
                        // FLAG_ACTIVITY_CLEAR_TOP brings an existing DownloadCenterActivity
                        // forward and finishes the activities above it, instead of stacking a new
                        // copy.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });

                mViewDownloadInfo = findViewById(R.id.view_DownloadInfo);
                // mTurnOnDownloadInfo starts true and is never reassigned in this class, so this
                // view is shown.
                mViewDownloadInfo.setVisibility(mTurnOnDownloadInfo ? View.VISIBLE : View.GONE);
            }
        }
        catch (Exception e) {
            // Any lookup failure is only logged, which leaves the affected view fields null.
            DebugLog.log(e);
        }
    }

    private void startProcessSummaryInfo(boolean start){
        if(start){
            // The delay before message 0 gives a newly started service time to appear.
            // refreshDownloadStatus fetches it again if this read returned null.
            mDownloadService = mDownloadManger.getDownloadService();
            if ( mDownloadService == null){
                mDownloadManger.startDownloadService(this);
            }
            summaryInfoHandler.sendEmptyMessageDelayed(0, 500);
        }else{
            registerProcessListener(false);
            // Removes both message kinds: 0 is a pending start and 1 is a pending refresh.
            int[] handlerWhatArray={0, 1};
            for(int handlerWhat: handlerWhatArray) {
                summaryInfoHandler.removeMessages(handlerWhat);
            }
        }
    }

    /**
     * Both branches pass the same listener instance and differ only in the boolean flag.
     */
    private void registerProcessListener(boolean register){
        if( register ){
            if( mDownloadManager != null ){
                mDownloadManager.setOnDownloadTransferListener(mOnDownloadTransferListener, true);
            }
        }else{
            if( mDownloadManager != null ){
                mDownloadManager.setOnDownloadTransferListener(mOnDownloadTransferListener, false);
            }
        }
    }

    private void refreshDownloadStatus(){
        // Retries the lookup because the service may have been started after onResume.
        if( mDownloadService == null ){
            mDownloadService = mDownloadManger.getDownloadService();
        }
        if( mDownloadService == null ){
            return;
        }
        SummaryInfo summaryInfo = mDownloadService.getDownloadStatusInfo();
        // With no service or no summary yet, the views keep their previous text.
        if( summaryInfo == null ){
            return;
        }

        mTextViewIncompleteCount_Download.setText( summaryInfo.getIncompleteCount() );
        mTextViewTransferRate_Download.setText( summaryInfo.getTransferRate() );
    }
}
