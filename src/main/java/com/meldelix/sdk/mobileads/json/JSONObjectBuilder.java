/*
 * Wraps a JSONObject so that values can be added in a chain without handling JSONException; a
 * failed put is logged at error level and the builder carries on.
 */
package com.meldelix.sdk.mobileads.json;

import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a JSONObject without checked exceptions: a value that cannot be put is logged and left
 * out.
 */
public class JSONObjectBuilder {

    private static final String LOG_TAG = JSONObjectBuilder.class.getSimpleName();

    private final JSONObject mJSONObject = new JSONObject();

    /**
     * Returns this for chaining. In org.json a NaN or infinite number, or a null key, makes put
     * throw, so that entry is skipped.
     */
    public JSONObjectBuilder put(String key, Object value) {
        try {
            mJSONObject.put(key, value);
        } catch (JSONException e) {
            AdLog.e(LOG_TAG, "Failed to put " + key, e);
        }
        return this;
    }

    /**
     * Returns the live object, so later puts through this builder still change it.
     */
    public JSONObject getJSONObject() {
        return mJSONObject;
    }
}
