/*
 * Keeps one shared instance that switches delivery of media-button broadcasts to
 * MediaButtonIntentReceiver on or off. init must run first with a context. turnOnOffHeadsetControl
 * then registers or unregisters the receiver with AudioManager and enables or disables the
 * receiver component.
 */
package com.zendavel.qmusic.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import com.zendavel.qmusic.audioplayer.MediaButtonIntentReceiver;
import com.lanmetro.debugtools.DebugLog;

public class HeadsetControlManager {

    private static HeadsetControlManager mThis = null;
    private AudioManager mAudioManager = null;
    private ComponentName mHeadsetRemoteControlResponder = null;
    private Context mContext = null;

    public static synchronized HeadsetControlManager getSingletonObject() {
        if(mThis == null) {
            mThis = new HeadsetControlManager();
        }

        return mThis;
    }

    public void init(Context context) {
        // Keeps the application context, which lives as long as the process, so the singleton
        // holds on to no shorter-lived component.
        mContext = context.getApplicationContext();
    }

    public boolean turnOnOffHeadsetControl(boolean turnOn) {
        // Calls made before init log a message and return false without changing anything.
        if(mContext == null) {
            DebugLog.log("Headset control manager is not init");
            return false;
        }

        // The audio manager and the component name are built once and reused by later calls.
        if(mAudioManager == null) {
            mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        }

        if(mHeadsetRemoteControlResponder == null) {
            mHeadsetRemoteControlResponder = new ComponentName(mContext.getPackageName(), MediaButtonIntentReceiver.class.getName());
        }

        if(turnOn) {
            mAudioManager.registerMediaButtonEventReceiver(mHeadsetRemoteControlResponder);
        }
        else {
            mAudioManager.unregisterMediaButtonEventReceiver(mHeadsetRemoteControlResponder);
        }

        // A disabled component is never started by the system for its broadcasts. DONT_KILL_APP
        // keeps the running process alive while the setting changes.
        mContext.getPackageManager().setComponentEnabledSetting(mHeadsetRemoteControlResponder, turnOn ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        return true;
    }
}
