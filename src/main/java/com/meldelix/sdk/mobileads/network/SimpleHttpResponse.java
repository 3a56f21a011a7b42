/*
 * Carries one HTTP exchange's outcome from SimpleHttpClient to ApiResult as immutable values. The
 * body is null both after a failed connection and when an error status came with no error stream.
 */
package com.meldelix.sdk.mobileads.network;

/**
 * The status code and body of one HTTP exchange. A request that never got an answer has status
 * code 0 and the reason in getErrorMessage().
 */
public class SimpleHttpResponse {

    private final int mStatusCode;
    private final String mBody;
    private final String mErrorMessage;

    public SimpleHttpResponse(int statusCode, String body, String errorMessage) {
        mStatusCode = statusCode;
        mBody = body;
        mErrorMessage = errorMessage;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getBody() {
        return mBody;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public boolean isSuccessful() {
        // Only 2xx counts as success: 0, 304 and 404 all give false.
        return mStatusCode >= 200 && mStatusCode < 300;
    }
}
