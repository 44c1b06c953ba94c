package com.zendavel.qmusic.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanmetro.debugtools.DebugLog;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a list of strings (search history) under one key of the app's preferences, as a JSON array.
 */
public class SharedPrefsStrListUtil {

    private static final String PREFERENCE_NAME = "qmusic_preferences";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored list, or an empty one when the key holds nothing.
     */
    public static List<String> getStrListValue(Context context, String key) {
        List<String> list = new ArrayList<>();
        String value = getPreferences(context).getString(key, null);
        if (value != null) {
            try {
                JSONArray array = new JSONArray(value);
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.getString(i));
                }
            } catch (JSONException e) {
                DebugLog.log(e);
            }
        }
        return list;
    }

    public static void putStrListValue(Context context, String key, List<String> list) {
        getPreferences(context).edit().putString(key, new JSONArray(list).toString()).apply();
    }

    public static void removeStrList(Context context, String key) {
        getPreferences(context).edit().remove(key).apply();
    }
}
