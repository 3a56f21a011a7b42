/*
 * Plugs the token endpoint into the shared ApiCall flow: a URL on the API base, a three-field JSON
 * body and a result parser. The app id is passed on to IssueTokenResult, because the parsed data
 * holds only zid, token and expiry.
 */
package com.meldelix.sdk.mobileads.auth;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.service.ApiCall;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for a session token for a registered anonymous user of an app.
 */
public class IssueTokenCall extends ApiCall<IssueTokenResult> {

    private static final String PATH = "/auth/issueToken";

    private final String mAppId;
    private final String mUserId;
    private final String mDeviceId;

    public IssueTokenCall(String appId, String userId, String deviceId) {
        mAppId = appId;
        mUserId = userId;
        mDeviceId = deviceId;
    }

    @Override
    protected String getUrl() {
        return getApiBaseUrl() + PATH;
    }

    @Override
    protected JSONObject buildBody() throws JSONException {
        // JSONObject.put with a null value removes the key instead of failing, so a null id sends
        // a body with fewer than three fields.
        return new JSONObject()
            .put("appId", mAppId)
            .put("userId", mUserId)
            .put("deviceId", mDeviceId);
    }

    @Override
    protected IssueTokenResult createResult(SimpleHttpResponse response) {
        return new IssueTokenResult(response, mAppId);
    }
}
