/*
 * String helpers for the UI. One group reads a resource string in a requested language without
 * changing the activity's own configuration. Another group substitutes localized unknown labels
 * for empty values. The rest fall back from an audio title to its file name, and make a directory
 * path end with a slash.
 */
package com.zendavel.qmusic.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.commonbase.CommonDefineValue.FragmentCase;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;

import java.util.Locale;

public class StringUtil {
	// @parm resID = use R.string.xxx as param, use keyname as language parameter.
	public static String getStringByLocal(Activity activity, int resID, String keyname) {
    	String result = "";
    	
    	// for Android 4.2 (version code 17)
    	if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1) {
    		result = getStringByLocalPlus17(activity, resID, keyname);
    	} else {
    		result = getStringByLocalBefore17(activity, resID, keyname);
    	}
    	
    	return result;
    }
	
	@TargetApi(17)
    private static String getStringByLocalPlus17(Activity activity, int resID, String keyname) {
        // The configuration is copied, so the activity's own configuration and resources keep
        // their locale; only the derived context sees the new one.
        Configuration conf = new Configuration(activity.getResources().getConfiguration());
		conf.setLocale(new Locale(keyname));
		Context localizedContext = activity.createConfigurationContext(conf);
		
		return localizedContext.getResources().getString(resID);
    }
	
	@SuppressWarnings("deprecation")
	private static String getStringByLocalBefore17(Context context, int resId, String local) {
	  Resources currentResources = context.getResources();
	  AssetManager assets = currentResources.getAssets();
	  DisplayMetrics metrics = currentResources.getDisplayMetrics();
	  Configuration config = new Configuration(currentResources.getConfiguration());
	  Locale locale = new Locale(local);
	  // This changes the process-wide default locale during the lookup; the previous default is
	  // restored before the method returns.
	  Locale previousLocale = Locale.getDefault();
	  Locale.setDefault(locale);
	  config.locale = locale;
	  // Building a separate Resources with the altered configuration leaves the context's
	  // resources untouched.
	  Resources defaultResources = new Resources(assets, metrics, config);
	  String string = defaultResources.getString(resId);
	  Locale.setDefault(previousLocale);
	  new Resources(assets, metrics, currentResources.getConfiguration());
	  return string;
	}
	
	/**
	 * A null context returns str unchanged, even when it is null or empty.
	 */
	public static String cvtEmptyString(Context context, String str){
		if(context != null && (str == null || str.isEmpty()))
			return context.getString(R.string.str_unknown);
		else
			return str;
	}
	
	/**
	 * Only the local album, artist and genre screens get an unknown label; any other screen turns
	 * an empty value into an empty string.
	 */
	public static String cvtEmptyString(Context context, String str, FragmentCase fragmentCase){
		if(context != null && (str == null || str.isEmpty())){
			switch(fragmentCase){
				case LOCAL_ALBUM:
					return context.getString(R.string.unknown_album);
				case LOCAL_ARTIST:
					return context.getString(R.string.unknown_artist);
				case LOCAL_GENRE:
					return context.getString(R.string.unknown_genre);
				default:
					return "";
			}
		}
		else
			return str;
	}
	
	public static String cvtEmptyString(Context context, String str, String type){
		if(context != null && (str == null || str.isEmpty())){
			// Types are matched exactly against lowercase words, so "Album" falls through to the
			// empty-string result.
			if (type.equals("album")) {
				return context.getString(R.string.unknown_album);
			} else if (type.equals("artist")) {
				return context.getString(R.string.unknown_artist);
			} else if (type.equals("genre")) {
				return context.getString(R.string.unknown_genre);
			} else {					
				return "";
			}
		}
		else
			return str;
	}
	
	/**
	 * Returns an empty string only for a null entry; a null or empty title falls back to the file
	 * name as stored.
	 */
	public static String getAudioTitle(QCL_AudioEntry audioItem) {
		if (audioItem==null)
			return "";
		
		String qaudioTitle = audioItem.getTitle();
		if (qaudioTitle==null || qaudioTitle.isEmpty()) {
			qaudioTitle = audioItem.getFileName();
		}
		return qaudioTitle;
	}
	
	/**
	 * For example, "/music" becomes "/music/", "/music/" is returned as is, and null or empty
	 * gives an empty string.
	 */
	public static String formatDir(String path) {
		if (path==null || path.isEmpty()) 
			return "";
		
		if (path.charAt(path.length() - 1) != '/')
			path = path + "/";
		return path;
	}
}
