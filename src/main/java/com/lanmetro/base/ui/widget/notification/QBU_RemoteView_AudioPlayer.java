/*
 * Builds one RemoteViews for the audio player notification, mapping each argument to a view of the
 * notification layout and each of the four intents to a button.
 */
package com.lanmetro.base.ui.widget.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import com.lanmetro.base.ui.R;

/**
 * Content of the audio player notification: app icon, song title and artist (file name when the
 * title is empty), previous / play-pause / next / close buttons, and a spinner while buffering.
 */
public class QBU_RemoteView_AudioPlayer {

    public static RemoteViews createRemoteView(Context context, boolean isBuffering, boolean isPlaying, int iconResId,
                                               String title, String fileName, String artist,
                                               PendingIntent previousIntent, PendingIntent nextIntent,
                                               PendingIntent playPauseIntent, PendingIntent closeIntent) {
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.qbu_notification_audio_player);
        remoteView.setImageViewResource(R.id.qbu_notification_audio_player_icon, iconResId);
        // A null or empty title shows the file name instead.
        remoteView.setTextViewText(R.id.qbu_notification_audio_player_title, title != null && !title.isEmpty() ? title : fileName);
        remoteView.setTextViewText(R.id.qbu_notification_audio_player_artist, artist);
        // While playing the button shows pause, otherwise play, so it shows what a tap would do.
        remoteView.setImageViewResource(R.id.qbu_notification_audio_player_play_pause,
                isPlaying ? R.drawable.qbu_ic_pause_notify : R.drawable.qbu_ic_play_notify);
        // While buffering, the spinner takes the play/pause button's place; the button keeps its
        // click intent and reappears in a view built with isBuffering false.
        remoteView.setViewVisibility(R.id.qbu_notification_audio_player_play_pause, isBuffering ? View.GONE : View.VISIBLE);
        remoteView.setViewVisibility(R.id.qbu_notification_audio_player_buffering, isBuffering ? View.VISIBLE : View.GONE);
        remoteView.setOnClickPendingIntent(R.id.qbu_notification_audio_player_previous, previousIntent);
        remoteView.setOnClickPendingIntent(R.id.qbu_notification_audio_player_next, nextIntent);
        remoteView.setOnClickPendingIntent(R.id.qbu_notification_audio_player_play_pause, playPauseIntent);
        remoteView.setOnClickPendingIntent(R.id.qbu_notification_audio_player_close, closeIntent);
        return remoteView;
    }
}
