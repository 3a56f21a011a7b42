/*
 * Keeps targeting key-value pairs in insertion order in a single map guarded by the object's own
 * lock. toJson turns them into a JSON object when an ad request is built.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.json.JSONObjectBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Targeting parameters by key. Changed on the caller's thread and read when an ad request is
 * built, so every method is synchronized.
 */
public class AdTargetingParameters {

    /**
     * A LinkedHashMap keeps first-insertion order, and replacing a key's value keeps its place, so
     * toJson lists keys in the order they were first added.
     */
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
        JSONObjectBuilder json = new JSONObjectBuilder();
        for (Map.Entry<String, AdTargetingValue> entry : mParameters.entrySet()) {
            AdTargetingValue value = entry.getValue();
            // A null AdTargetingValue and a value holding a null string both pass null here, so in
            // either case the key is left out.
            json.put(entry.getKey(), value != null ? value.getValue() : null);
        }
        return json.getJSONObject();
    }
}
