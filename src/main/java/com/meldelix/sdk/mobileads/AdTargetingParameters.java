package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Targeting parameters by key. Changed on the caller's thread and read when an ad request is
 * built, so every method is synchronized.
 */
public class AdTargetingParameters {

    private static final String LOG_TAG = AdTargetingParameters.class.getSimpleName();

    private final Map<String, AdTargetingValue> mParameters = new LinkedHashMap<>();

    /**
     * Adds the parameter, replacing any value already held under the key.
     */
    public synchronized void put(String key, AdTargetingValue value) {
        mParameters.put(key, value);
    }

    public synchronized void remove(String key) {
        mParameters.remove(key);
    }

    public synchronized void clear() {
        mParameters.clear();
    }

    /**
     * The parameters as key → value string; a parameter without a value is left out.
     */
    public synchronized JSONObject toJson() {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, AdTargetingValue> entry : mParameters.entrySet()) {
            AdTargetingValue value = entry.getValue();
            try {
                json.put(entry.getKey(), value != null ? value.getValue() : null);
            } catch (JSONException e) {
                AdLog.e(LOG_TAG, "Failed to add targeting parameter " + entry.getKey(), e);
            }
        }
        return json;
    }
}
