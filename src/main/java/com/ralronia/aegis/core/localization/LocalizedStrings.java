package com.ralronia.aegis.core.localization;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.TreeMap;

/**
 * The strings the SDK has shown, each read from the app's resources and kept under its key.
 */
public enum LocalizedStrings {
    INSTANCE;

    private final Map<String, String> strings = new TreeMap<>();

    /**
     * Reads the resource on every call and records it under key. A later call with the same key
     * overwrites the earlier value.
     */
    public synchronized String getString(Context context, String key, int resId) {
        String value = context.getString(resId);
        strings.put(key, value);
        return value;
    }

    /**
     * Holds every string shown so far, taken from the map, which is sorted by key.
     */
    public synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, String> entry : strings.entrySet()) {
            json.put(entry.getKey(), entry.getValue());
        }
        return json;
    }
}
