/*
 * Holds the Radx configuration in exactly one of two forms, chosen by the constructor, plus a
 * mutable client id that stays 0 until set. Readers must check both getters, since the form not
 * given is always null.
 */
package com.meldelix.sdk.mobileads.config;

import org.json.JSONObject;

/**
 * Radx configuration, given either as a JSON object or as a JSON string; the client id is set by
 * MeldelixAdsManager.start.
 */
public class RadxContext {

    private final JSONObject mConfigJson;
    private final String mConfigJsonString;
    private int mClientId;

    public RadxContext(JSONObject configJson) {
        mConfigJson = configJson;
        mConfigJsonString = null;
    }

    public RadxContext(String configJsonString) {
        mConfigJson = null;
        mConfigJsonString = configJsonString;
    }

    /**
     * Null when the context was built from a string.
     */
    public JSONObject getConfigJson() {
        return mConfigJson;
    }

    /**
     * Null when the context was built from a JSON object.
     */
    public String getConfigJsonString() {
        return mConfigJsonString;
    }

    public int getClientId() {
        return mClientId;
    }

    /**
     * No range check: any int, including 0 or a negative value, is stored as given.
     */
    public void setClientId(int clientId) {
        mClientId = clientId;
    }
}
