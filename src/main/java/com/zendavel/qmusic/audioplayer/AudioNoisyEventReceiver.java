package com.zendavel.qmusic.audioplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.lanmetro.debugtools.DebugLog;

/**
 * Pauses playback when audio is about to become noisy (headphones unplugged, Bluetooth output
 * lost): AudioPlayerService registers it for ACTION_AUDIO_BECOMING_NOISY, and it sends the service
 * its pause command.
 */
public class AudioNoisyEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            DebugLog.log("AudioNoisyEventReceiver: audio becoming noisy, pause playback");
            Intent pauseIntent = new Intent(context, AudioPlayerService.class);
            pauseIntent.putExtra(AudioPlayerService.CMD_NAME, AudioPlayerService.CMD_PAUSE);
            context.startService(pauseIntent);
        }
    }
}
