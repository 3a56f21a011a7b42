package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the Google Play Billing library (a billing service of Google Play, not rebuilt
 * here). Hears the products of the stand-in's catalogue that matched
 * BillingClient.queryProductDetailsAsync.
 */
public interface ProductDetailsResponseListener {

    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
