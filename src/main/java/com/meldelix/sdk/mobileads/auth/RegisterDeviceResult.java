/*
 * Parses a device registration response: ApiResult wraps the HTTP response, and the constructor
 * pulls the "userId" string out of its data. A null user id is treated as failure by
 * ZapAnonymousAuthorization, which then reports the error message instead of issuing a token.
 */
package com.meldelix.sdk.mobileads.auth;

import android.util.Log;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.service.ApiResult;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterDeviceResult extends ApiResult {

    private static final String LOG_TAG = RegisterDeviceResult.class.getSimpleName();

    interface RegisterDeviceResultKey {
        String UserId = "userId";
    }

    private final String mUserId;

    public RegisterDeviceResult(SimpleHttpResponse response) {
        super(response);

        // init from data
        mUserId = readUserId(getData());
    }

    /**
     * Anything other than a JSONObject, null included, gives a null user id.
     */
    public static String readUserId(Object data) {
        if (data instanceof JSONObject) {
            JSONObject json = (JSONObject) data;
            return readUserIdFromJSON(json);
        }
        return null;
    }

    public static String readUserIdFromJSON(JSONObject json) {
        String userId = null;
        try {
            // A missing key throws; the exception is only logged, and null is returned.
            userId = json.getString(RegisterDeviceResultKey.UserId);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Exception parsing RegisterDeviceResult", e);
        }
        return userId;
    }

    public String getUserId() {
        return mUserId;
    }

}
