/*
 * Mutable pair of a mediator type and raw context text. The text is stored unparsed and parsed
 * again on every getContextJson call, so a malformed string is only noticed, and logged, when it
 * is read.
 */
package com.meldelix.sdk.mobileads.config;

import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The mediator of the session and its context, a JSON string such as
 * {"appId": "...", "appSignature": "..."} for Helium.
 */
public class MediatorContext {

    private static final String LOG_TAG = MediatorContext.class.getSimpleName();

    private MediatorType mMediatorType;
    private String mContextJsonString;

    public MediatorType getMediatorType() {
        return mMediatorType;
    }

    public void setMediatorType(MediatorType mediatorType) {
        mMediatorType = mediatorType;
    }

    public void setContextJsonString(String contextJsonString) {
        mContextJsonString = contextJsonString;
    }

    /**
     * The context parsed; null when there is none or it is not a JSON object.
     */
    public JSONObject getContextJson() {
        // No context set is a normal case and is not logged, unlike malformed text below.
        if (mContextJsonString == null) {
            return null;
        }
        try {
            // Each call returns a fresh object, so changes made to it never reach the stored
            // string.
            return new JSONObject(mContextJsonString);
        } catch (JSONException e) {
            AdLog.e(LOG_TAG, "Invalid mediator context JSON", e);
            return null;
        }
    }

    /**
     * For logs: the type and whether a context is set (the context holds credentials).
     */
    @Override
    public String toString() {
        return "MediatorContext{mediatorType=" + mMediatorType + ", hasContext="
            + (mContextJsonString != null) + "}";
    }
}
