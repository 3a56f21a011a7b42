/*
 * Parses the token answer as soon as the ApiResult base has read it, turning the data object into
 * an AnonymousSession or null. Data that is not an object, or a missing or mistyped field, gives
 * null instead of throwing, and the JSON error is logged.
 */
package com.meldelix.sdk.mobileads.auth;

import android.util.Log;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.service.ApiResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer of IssueTokenCall: data {"zid", "token", "expiresAt" (epoch seconds)} becomes an
 * AnonymousSession of the app.
 */
public class IssueTokenResult extends ApiResult {

    private static final String LOG_TAG = IssueTokenResult.class.getSimpleName();

    /**
     * Keys of the data object; readSession needs all three, and a missing one gives a null
     * session.
     */
    interface IssueTokenResultKey {
        String Zid = "zid";
        String Token = "token";
        String ExpiresAt = "expiresAt";
    }

    private final AnonymousSession mSession;

    public IssueTokenResult(SimpleHttpResponse response, String appId) {
        super(response);

        // getData comes from the ApiResult base, so the super call must run first; parsing once
        // here leaves getSession a plain field read.
        mSession = readSession(appId, getData());
    }

    private static AnonymousSession readSession(String appId, Object data) {
        // Covers data that is null or not an object, such as an array.
        if (!(data instanceof JSONObject)) {
            return null;
        }
        JSONObject json = (JSONObject) data;
        try {
            // getLong also accepts a numeric string, e.g. "42"; the expiry is passed on as given,
            // in seconds, with no conversion to milliseconds.
            return new AnonymousSession(
                appId,
                json.getString(IssueTokenResultKey.Zid),
                json.getString(IssueTokenResultKey.Token),
                json.getLong(IssueTokenResultKey.ExpiresAt));
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Exception parsing IssueTokenResult", e);
            return null;
        }
    }

    /**
     * The issued session, or null when the call failed.
     */
    public AnonymousSession getSession() {
        return mSession;
    }
}
