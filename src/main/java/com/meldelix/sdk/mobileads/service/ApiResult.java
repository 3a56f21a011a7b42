/*
 * Turns a SimpleHttpResponse into either data or an error; success means only that no error
 * message was set.
 */
package com.meldelix.sdk.mobileads.service;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The parsed answer of an API call: a JSON object whose "data" member carries the result, or
 * whose "error" member carries {"code", "message"}.
 */
public class ApiResult {

    private final Object mData;
    private final String mErrorCode;
    private final String mErrorMessage;

    public ApiResult(SimpleHttpResponse response) {
        Object data = null;
        String errorCode = null;
        String errorMessage = null;
        // No body means either no answer or an error status without a stream. The transport
        // message is used when there is one, otherwise a text such as HTTP 503.
        if (response.getBody() == null) {
            errorMessage = response.getErrorMessage() != null
                ? response.getErrorMessage() : "HTTP " + response.getStatusCode();
        } else {
            try {
                JSONObject json = new JSONObject(response.getBody());
                JSONObject error = json.optJSONObject("error");
                // An error member wins even on a 2xx status. Without a message it reads, for
                // example, HTTP 200, yet it still counts as a failure.
                if (error != null) {
                    errorCode = error.optString("code", null);
                    errorMessage = error.optString("message", "HTTP " + response.getStatusCode());
                } else if (!response.isSuccessful()) {
                    errorMessage = "HTTP " + response.getStatusCode();
                } else {
                    // A successful answer with no data member still succeeds, and getData then
                    // returns null.
                    data = json.opt("data");
                }
            } catch (JSONException e) {
                // A body that is not a JSON object ends here, even on a 2xx status.
                errorMessage = "Invalid response: " + e.getMessage();
            }
        }

        mData = data;
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public Object getData() {
        return mData;
    }

    public String getErrorCode() {
        return mErrorCode;
    }

    /**
     * Null when the call succeeded.
     */
    public String getErrorMessage() {
        return mErrorMessage;
    }

    public boolean isSuccessful() {
        return mErrorMessage == null;
    }
}
