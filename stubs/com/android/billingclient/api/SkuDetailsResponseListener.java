package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the Google Play Billing library (a billing service of Google Play, not rebuilt
 * here). Hears the products of the stand-in's catalogue that matched the older
 * BillingClient.querySkuDetailsAsync.
 */
public interface SkuDetailsResponseListener {

    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
