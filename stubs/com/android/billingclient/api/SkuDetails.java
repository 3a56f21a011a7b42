package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the Google Play Billing library (a billing service of Google Play, not rebuilt
 * here). A product of the stand-in's catalogue as the older querySkuDetailsAsync describes it:
 * one price and, for a subscription, one billing period, taken from the recurring phase of the
 * subscription's offer.
 */
public final class SkuDetails {

    private final ProductDetails mProduct;

    SkuDetails(ProductDetails product) {
        mProduct = product;
    }

    public String getSku() {
        return mProduct.getProductId();
    }

    public String getType() {
        return mProduct.getProductType();
    }

    public String getTitle() {
        return mProduct.getTitle();
    }

    public String getDescription() {
        return mProduct.getDescription();
    }

    public String getPrice() {
        // This is formatted here from the micros for the US locale; the library's SkuDetails
        // returns the price text that Google Play sends.
        return price().getFormattedPrice();
    }

    public long getPriceAmountMicros() {
        return price().getPriceAmountMicros();
    }

    public String getPriceCurrencyCode() {
        return price().getPriceCurrencyCode();
    }

    /**
     * The billing period of a subscription in ISO 8601, e.g. "P1M"; empty for an in-app product.
     */
    public String getSubscriptionPeriod() {
        ProductDetails.PricingPhase phase = recurringPhase();
        return phase != null ? phase.getBillingPeriod() : "";
    }

    private ProductDetails.Price price() {
        ProductDetails.PricingPhase phase = recurringPhase();
        return phase != null ? phase : mProduct.getOneTimePurchaseOfferDetails();
    }

    private ProductDetails.PricingPhase recurringPhase() {
        List<ProductDetails.SubscriptionOfferDetails> offers = mProduct.getSubscriptionOfferDetails();
        if (offers == null) {
            return null;
        }
        List<ProductDetails.PricingPhase> phases = offers.get(0).getPricingPhases().getPricingPhaseList();
        return phases.get(phases.size() - 1);
    }
}
