/*
 * Builds the content of a transfer-status notification and the text that summarises a transfer.
 * createRemoteView loads a fixed layout into RemoteViews and fills in its title, message and icon.
 * The two getTransferStatusMessageString overloads build a message string from per-category
 * counts, which a caller can pass in as msg.
 */
package com.lanmetro.base.ui.widget.notification;

import android.content.Context;
import android.util.Log;
import android.widget.RemoteViews;

import com.lanmetro.base.ui.R;

public class QBU_RemoteView_TransferStatus
{
    public static RemoteViews createRemoteView(Context context, String msg, int resDrawable)
    {
        // Stays null if building the view throws, so a caller gets null instead of an exception
        // and must check for it.
        RemoteViews remoteView = null;
        try
        {
            remoteView = new RemoteViews(context.getPackageName(), R.layout.qbu_notification_base_transfer_status_summary);
            // The title is always the fixed background-task string; only the message and the icon
            // change from call to call.
            remoteView.setTextViewText(R.id.qbu_base_notification_transferStatus_textView_Title, context.getString(R.string.qbu_background_task));
            remoteView.setTextViewText(R.id.qbu_base_notification_transferStatus_textView_Message, msg);
            remoteView.setImageViewResource(R.id.qbu_base_notification_transferStatus_imageView_Qicon, resDrawable);
        }
        catch (Exception e)
        {
            Log.e("QBU_TransferStatusView", "Create Fail, Exception :" + e);
        }
        return remoteView;
    }

    public static String getTransferStatusMessageString(Context context, int download, int success_download, int upload, int success_upload, int auto, int success_auto)
    {
        String part = "";
        String message = "";

        // A category appears only when its total is positive and its success count is not
        // negative. For example, download=5 and success_download=3 give the download label, the
        // comma string, a space and "3/5".
        if (download>0&&success_download>=0)
        {
            part = context.getResources().getString(R.string.download) + context.getResources().getString(R.string.comma) + " " + success_download + "/" + download;
            message += part;
        }

        if (upload>0&&success_upload>=0)
        {
            part = context.getResources().getString(R.string.upload) + context.getResources().getString(R.string.comma) + " " + success_upload + "/" + upload;
            // Each part after the first is joined with a comma and two spaces. When every total is
            // zero or negative the result is the empty string.
            message +=  message.equals("")? part: ",  "+  part;
        }

        if (auto>0&&success_auto>=0)
        {
            part = context.getResources().getString(R.string.auto_upload) + context.getResources().getString(R.string.comma) + " " + success_auto + "/" + auto;
            message +=  message.equals("")? part: ",  "+  part;
        }

        return message;
    }

    /**
     * Joins its parts the same way as the overload above, but shows each positive count on its
     * own. For example, upload=2 gives the upload label, the comma string, a space and "2".
     */
    public static String getTransferStatusMessageString(Context context, int download,int upload,int auto)
    {
        String part = "";
        String message = "";

        if (download>0)
        {
            part = context.getResources().getString(R.string.download) + context.getResources().getString(R.string.comma) + " " + download;
            message += part;
        }

        if (upload>0)
        {
            part = context.getResources().getString(R.string.upload) + context.getResources().getString(R.string.comma) + " " + upload;
            message +=  message.equals("")? part: ",  "+  part;
        }

        if (auto>0)
        {
            part = context.getResources().getString(R.string.auto_upload) + context.getResources().getString(R.string.comma) + " " + auto;
            message +=  message.equals("")? part: ",  "+  part;
        }

        return message;
    }
}
