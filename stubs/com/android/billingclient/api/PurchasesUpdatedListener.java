package com.android.billingclient.api;

/**
 * Stand-in for the Google Play Billing library (a billing service of Google Play, not rebuilt
 * here). Hears how a purchase flow launched with BillingClient.launchBillingFlow ended; the
 * stand-in's flows always end unpaid, with USER_CANCELED and no purchases.
 */
public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, java.util.List<Purchase> purchases);
}
