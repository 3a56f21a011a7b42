/*
 * Plugs the registerDevice endpoint into the ApiCall flow: the device id is the only body field,
 * and all parsing is left to RegisterDeviceResult. Unlike the EOS assignments call, it does not
 * override getApiToken.
 */
package com.meldelix.sdk.mobileads.auth;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.service.ApiCall;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the device and gets the anonymous user id the server keeps for it.
 */
public class RegisterDeviceCall extends ApiCall<RegisterDeviceResult> {

    private static final String PATH = "/auth/registerDevice";

    private final String mDeviceId;

    public RegisterDeviceCall(String deviceId) {
        mDeviceId = deviceId;
    }

    @Override
    protected String getUrl() {
        return getApiBaseUrl() + PATH;
    }

    @Override
    protected JSONObject buildBody() throws JSONException {
        return new JSONObject().put("deviceId", mDeviceId);
    }

    @Override
    protected RegisterDeviceResult createResult(SimpleHttpResponse response) {
        return new RegisterDeviceResult(response);
    }
}
