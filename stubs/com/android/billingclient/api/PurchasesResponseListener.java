package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the Google Play Billing library (a billing service of Google Play, not rebuilt
 * here). Hears the purchases the user owns of one product type, from
 * BillingClient.queryPurchasesAsync. The list handed over may be changed by its receiver.
 */
public interface PurchasesResponseListener {

    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
