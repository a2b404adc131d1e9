/*
 * Wraps org.json so that a failed parse yields an empty JSONObject and a failed put only logs a
 * warning, so callers never handle JSONException.
 */
package com.calteren.cyrino.core.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    public static JSONObject parseObject(String string) {
        try {
            return new JSONObject(string);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            JMCoreLog.w("JsonUtils put error:" + e.getMessage());
        }
    }
}
