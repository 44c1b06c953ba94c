package com.zendavel.chromecast;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;

import java.util.UUID;

/**
 * Helpers of ChromeCastManager: the MediaInfo sent to the receiver for a CastMediaItem, and the id
 * that tells this device's casts apart from other senders'.
 */
public class CastUtils {

	private static final String PREFERENCES_NAME = "chromecast_preferences";
	private static final String KEY_UNIQUE_ID = "unique_id";

	/**
	 * The item's URL, MIME type and title, with the sender's device id ("uniqueID") and package
	 * ("appPackageName") as metadata, so getContentChange can tell who put the content on the
	 * receiver. The media type follows the MIME type. Both content types (streamed or served local
	 * file) reach the receiver as a buffered HTTP stream, so contentType changes nothing here.
	 */
	public static MediaInfo buildMediaInfo(Context context, CastMediaItem item, int contentType, String uniqueId, String appPackageName) {
		String mimeType = item.getMimeType() != null ? item.getMimeType() : "";
		int mediaType = MediaMetadata.MEDIA_TYPE_GENERIC;
		if (mimeType.startsWith("audio/")) {
			mediaType = MediaMetadata.MEDIA_TYPE_MUSIC_TRACK;
		} else if (mimeType.startsWith("video/")) {
			mediaType = MediaMetadata.MEDIA_TYPE_MOVIE;
		} else if (mimeType.startsWith("image/")) {
			mediaType = MediaMetadata.MEDIA_TYPE_PHOTO;
		}
		MediaMetadata metadata = new MediaMetadata(mediaType);
		metadata.putString(MediaMetadata.KEY_TITLE, item.getTitle());
		metadata.putString("uniqueID", uniqueId);
		metadata.putString("appPackageName", appPackageName);
		if (item.getImageUrl() != null && item.getImageUrl().length() > 0) {
			metadata.addImage(new WebImage(Uri.parse(item.getImageUrl())));
		}
		return new MediaInfo.Builder(item.getFileUrl())
				.setContentType(mimeType)
				.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
				.setMetadata(metadata)
				.build();
	}

	/**
	 * The device's ANDROID_ID; where there is none, a random id made once and kept in the
	 * preferences.
	 */
	public static String getUniqueID(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id != null && id.length() > 0) {
			return id;
		}
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		id = preferences.getString(KEY_UNIQUE_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			preferences.edit().putString(KEY_UNIQUE_ID, id).apply();
		}
		return id;
	}
}
