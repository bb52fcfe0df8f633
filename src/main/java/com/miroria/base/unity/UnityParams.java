/*
 * Wraps the JSON object that Unity passes as a string and reads it with org.json's opt methods, so
 * a missing key gives false or "" rather than an exception. parse falls back to empty params,
 * getParams to empty nested params, and toBundle copies the top-level keys as strings.
 */
package com.miroria.base.unity;

import android.os.Bundle;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The params string that Unity passes, a JSON object.
 */
public final class UnityParams {

    private final JSONObject mJson;

    private UnityParams(JSONObject json) {
        mJson = json;
    }

    /**
     * On null or bad JSON, logs errorMessage and returns empty params, so that callers go on.
     */
    public static UnityParams parse(String params, String errorMessage) {
        try {
            return new UnityParams(new JSONObject(params));
        } catch (JSONException | NullPointerException e) {
            UnityLogger.e(errorMessage + ": " + params);
            return new UnityParams(new JSONObject());
        }
    }

    public boolean has(String key) {
        return mJson.has(key);
    }

    public boolean getBoolean(String key) {
        return mJson.optBoolean(key);
    }

    public String getString(String key) {
        // A non-string value comes back as its text, so {"level":3} gives "3", which toBundle
        // stores as level=3.
        return mJson.optString(key);
    }

    public UnityParams getParams(String key) {
        final JSONObject json = mJson.optJSONObject(key);
        return new UnityParams(json == null? new JSONObject(): json);
    }

    public Iterator<String> keys() {
        return mJson.keys();
    }

    public Bundle toBundle() {
        final Bundle bundle = new Bundle();
        for (Iterator<String> keys = keys(); keys.hasNext();) {
            final String key = keys.next();
            bundle.putString(key, getString(key));
        }
        return bundle;
    }
}
