/*
 * Asks the user to confirm moving every incomplete download task to a new folder while the
 * download service is busy. On confirmation it does the move on a background thread. The listener
 * hears of the start, the completion, a cancellation, or a failure to start the thread.
 */
package com.zendavel.qmusic.common;

import android.content.Context;
import android.content.DialogInterface;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.transferstatus.DownloadService;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.sdcard.QCL_StorageHelper;
import com.lanmetro.debugtools.DebugLog;

public class AlertDialogProcess {

    public static void changeAllIncompletedTaskDownloadPath(Context context, String downloadFolderPath, QCL_Server server, DownloadService downloadService, ItemProcessListenerInterface listener, boolean downloadContinue) {
        // When the service is null or idle, no dialog is shown and no listener callback fires, so
        // callers must not wait for one.
        if(downloadService!=null && downloadService.isWorking()){
            String message = context.getString(R.string.download_status_has_download_task_message);

            // A folder the app cannot write to does not stop the dialog; the message only gains a
            // note.
            if(QCL_StorageHelper.canWrite(context, downloadFolderPath)==false){
                message = message + " ("+context.getString(R.string.note_download_folder_path_does_not_have_write_permission)+")";
            }

            QBU_DialogManagerV2.showMessageDialog3(context, context.getString(R.string.warning), message, false, "", null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Dismissing first takes the dialog off screen while the path change runs.
                    dialog.dismiss();

                    try{
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // onProcessingStarted and onProcessingComplete run on the worker
                                // thread, not the thread that showed the dialog, so a listener
                                // that touches views must switch threads itself.
                                if(listener!=null) {
                                    listener.onProcessingStarted();
                                }

                                if(downloadService!=null) {
                                    downloadService.changeAllIncompletedTaskDownloadPath(downloadFolderPath, downloadContinue);
                                }

                                if(listener!=null) {
                                    listener.onProcessingComplete();
                                }
                            }
                        }).start();
                    }
                    catch (Exception e) {
                        // This block covers only creating and starting the thread. An exception
                        // thrown inside run() is not caught here, so it never reaches
                        // onProcessingFailed.
                        DebugLog.log(e);
                        if(listener!=null) {
                            listener.onProcessingFailed(new FailedReason(FailedReason.FailedType.UNKNOWN, e));
                        }
                    }
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if(listener!=null) {
                        listener.onProcessingCancelled();
                    }
                }
            });
        }
    }
}
