/*
 * Turns headset and media-key broadcasts into command strings sent to AudioPlayerService through a
 * service-command intent, and pauses playback when audio is about to become noisy. onReceive stops
 * early unless headset control is on and a player manager exists. It then maps the key code to a
 * command and acts only on the first ACTION_DOWN of a press. Static fields carry press state
 * between broadcasts: mDown marks a key as held, mLastClickTime drives the double-press skip on
 * the headset hook, and the handler gets a long-press message while play/pause is held.
 */
package com.zendavel.qmusic.audioplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.zendavel.qmusic.setting.SystemConfig;

public class MediaButtonIntentReceiver extends BroadcastReceiver {

    private static final int MSG_LONGPRESS_TIMEOUT = 1;
    /**
     * Milliseconds that must pass since the last sent click before repeated down events of
     * play/pause post MSG_LONGPRESS_TIMEOUT.
     */
    private static final int LONG_PRESS_DELAY = 1000;

    /**
     * Static so press state survives between broadcasts, each of which may be delivered to a new
     * receiver object. Zero means no click is pending for the double-press check.
     */
    private static long mLastClickTime = 0;
    private static boolean mDown = false;
    private static boolean mLaunched = false;

    /**
     * The callback only sets mLaunched to true. onReceive sets it back to false on each fresh
     * press and removes pending timeouts on key up.
     */
    private static Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_LONGPRESS_TIMEOUT:
                    if(!mLaunched) {
                        mLaunched = true;
                    }
                    break;
            }

            return true;
        }});

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both guards return before any command is built, so with headset control off or no player
        // manager even the noisy-audio pause is skipped.
        if(SystemConfig.HEADSET_CONTROL == false) {
            return;
        }

        if(AudioPlayerManager.getInstance() == null) {
            return;
        }

        String action = intent.getAction();
        String command = null;

        // Audio about to become noisy, for example when a headset is unplugged, sends pause
        // regardless of any key state.
        if(AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
            Intent i = new Intent(context, AudioPlayerService.class);
            i.setAction("com.zendavel.qmusic.mediacenter.audioplayer.servicecommand");
            i.putExtra("command", "pause");
            context.startService(i);
        }
        else if(Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if(event == null) {
                return;
            }

            int keycode = event.getKeyCode();
            int action2 = event.getAction();
            long eventtime = event.getEventTime();

            // Keys outside this switch leave command null, so the broadcast is neither handled nor
            // aborted.
            switch(keycode) {
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    command = "stop";
                    break;

                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    command = "toggleplaypause";
                    break;

                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    command = "next";
                    break;

                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    command = "previous";
                    break;

                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    command = "play";
                    break;

                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    command = "pause";
                    break;

                case KeyEvent.KEYCODE_VOLUME_UP:
                    command = "volume_up";
                    break;

                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    command = "volume_down";
                    break;
            }

            if(command != null) {
                if(action2 == KeyEvent.ACTION_DOWN) {
                    // A down event while mDown is still true is a key repeat. Example: play/pause
                    // sent at 5000 with a repeat at 6100 gives 1100 > 1000, which posts the
                    // long-press message.
                    if(mDown) {
                        if("toggleplaypause".equals(command) && mLastClickTime != 0 && (eventtime - mLastClickTime) > LONG_PRESS_DELAY) {
                            mHandler.sendMessage(mHandler.obtainMessage(MSG_LONGPRESS_TIMEOUT, context));
                        }
                    }
                    else if(event.getRepeatCount() == 0) {
                        // Only a down event with repeat count 0 and no held key reaches here, so
                        // one physical press starts the service once.
                        Intent i = new Intent(context, AudioPlayerService.class);
                        i.setAction("com.zendavel.qmusic.mediacenter.audioplayer.servicecommand");

                        // a second headset hook press within 300 ms skips to the next track
                        if((keycode == KeyEvent.KEYCODE_HEADSETHOOK) && (eventtime - mLastClickTime) < 300) {
                            // Example: a hook press at 5000 sends toggleplaypause and stores 5000.
                            // A second press at 5200 gives 200 < 300, so next is sent instead. The
                            // time is cleared to 0, so a third quick press toggles again rather
                            // than skipping twice.
                            i.putExtra("command", "next");
                            context.startService(i);
                            mLastClickTime = 0;
                        }
                        else {
                            i.putExtra("command", command);
                            context.startService(i);
                            mLastClickTime = eventtime;
                        }

                        // Setting mDown here makes later down events of the same press count as
                        // repeats until the key-up branch clears it.
                        mLaunched = false;
                        mDown = true;
                    }
                }
                else {
                    // Any non-down action ends the press: a pending long-press message is dropped
                    // and the next down counts as a new press.
                    mHandler.removeMessages(MSG_LONGPRESS_TIMEOUT);
                    mDown = false;
                }

                // Aborting an ordered broadcast keeps lower-priority receivers from acting on a
                // key this receiver has already handled.
                if(isOrderedBroadcast()) {
                    abortBroadcast();
                }
            }
        }
    }
}
