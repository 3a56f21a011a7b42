package com.android.billingclient.api;

/**
 * Stand-in for the Google Play Billing library (a billing service of Google Play, not rebuilt
 * here). The outcome of one request to the stand-in: a response code from
 * BillingClient.BillingResponseCode and a message that explains it.
 */
public final class BillingResult {

    private final int mResponseCode;
    private final String mDebugMessage;

    BillingResult(int responseCode, String debugMessage) {
        mResponseCode = responseCode;
        mDebugMessage = debugMessage;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public String getDebugMessage() {
        return mDebugMessage;
    }

    @Override
    public String toString() {
        return "Response Code: " + mResponseCode + ", Debug Message: " + mDebugMessage;
    }
}
