/*
 * Dismisses the transfer summary notification by its generated ID and turns that notification off
 * for later: it saves show_transfer_status_notification as false and clears the SystemConfig flag
 * in memory.
 */
package com.zendavel.qmusic.transferstatus;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.setting.SystemConfig;
import com.lanmetro.debugtools.DebugLog;

public class NotificationIntentReceiver extends BroadcastReceiver {
	@Override  
    public void onReceive(Context context, Intent intent) { 
		DebugLog.log("onReceive start");
		if(context==null){
			return;
		}
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(CommonResource.generateNotificationID(context.getPackageName()+"transfer_summary_id"));
		// commit() writes synchronously, so the setting is saved before onReceive returns.
		context.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE).edit().putBoolean("show_transfer_status_notification", false).commit();
		SystemConfig.DISPLAY_TRANSFER_NOTIFICATION_BAR = false;
	}
}
