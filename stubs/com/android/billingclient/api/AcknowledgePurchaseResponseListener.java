package com.android.billingclient.api;

/**
 * Stand-in for the Google Play Billing library (a billing service of Google Play, not rebuilt
 * here). Hears the outcome of BillingClient.acknowledgePurchase.
 */
public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
