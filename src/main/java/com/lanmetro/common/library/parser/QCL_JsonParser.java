package com.lanmetro.common.library.parser;

import com.lanmetro.debugtools.DebugLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads values out of a JSON object given as text; text that is not a JSON object reads as an
 * empty object.
 */
public class QCL_JsonParser {
    private JSONObject mJson;

    public QCL_JsonParser(String jsonString) {
        try {
            mJson = new JSONObject(jsonString);
        } catch (JSONException | NullPointerException e) {
            DebugLog.log("QCL_JsonParser: not a JSON object: " + e);
            mJson = new JSONObject();
        }
    }

    /** Whether the tag is present with a non-null value. */
    public boolean hasTagValue(String tag) {
        return mJson.has(tag) && !mJson.isNull(tag);
    }

    /** The tag's value as an array; an empty array when it is missing or not an array. */
    public JSONArray getJsonArray(String tag) {
        JSONArray array = mJson.optJSONArray(tag);
        return array != null ? array : new JSONArray();
    }
}
