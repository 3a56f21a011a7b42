package com.android.billingclient.api;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the Google Play Billing library (a billing service of Google Play, not rebuilt
 * here). One product of the stand-in's catalogue, as BillingClient.registerInAppProduct or
 * BillingClient.registerSubscription entered it: an in-app product carries a one-time price, a
 * subscription carries its offer, with an offer token and one recurring pricing phase.
 */
public final class ProductDetails {

    private final String mProductId;
    private final String mProductType;
    private final String mTitle;
    private final String mDescription;
    private final OneTimePurchaseOfferDetails mOneTimePurchaseOfferDetails;
    private final List<SubscriptionOfferDetails> mSubscriptionOfferDetails;

    ProductDetails(String productId, String productType, String title, String description,
            OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails,
            List<SubscriptionOfferDetails> subscriptionOfferDetails) {
        mProductId = productId;
        mProductType = productType;
        mTitle = title;
        mDescription = description;
        mOneTimePurchaseOfferDetails = oneTimePurchaseOfferDetails;
        mSubscriptionOfferDetails = subscriptionOfferDetails;
    }

    public String getProductId() {
        return mProductId;
    }

    public String getProductType() {
        return mProductType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * The price of an in-app product; null for a subscription.
     */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return mOneTimePurchaseOfferDetails;
    }

    /**
     * The offers of a subscription; null for an in-app product.
     */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return mSubscriptionOfferDetails;
    }

    /**
     * A price in micros of a currency, shown to a user formatted for the US locale, e.g. "$0.99".
     */
    static class Price {

        private final long mPriceAmountMicros;
        private final String mPriceCurrencyCode;

        Price(long priceAmountMicros, String priceCurrencyCode) {
            mPriceAmountMicros = priceAmountMicros;
            mPriceCurrencyCode = priceCurrencyCode;
        }

        /**
         * Formats the micros itself for the US locale with the currency's usual decimals, e.g.
         * 990000 micros of "USD" become 0.990000 and then "$0.99"; the library's getFormattedPrice
         * instead returns the price text that Google Play sends.
         */
        public String getFormattedPrice() {
            NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
            Currency currency = Currency.getInstance(mPriceCurrencyCode);
            format.setCurrency(currency);
            format.setMinimumFractionDigits(currency.getDefaultFractionDigits());
            format.setMaximumFractionDigits(currency.getDefaultFractionDigits());
            return format.format(BigDecimal.valueOf(mPriceAmountMicros, 6));
        }

        public long getPriceAmountMicros() {
            return mPriceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return mPriceCurrencyCode;
        }
    }

    public static final class OneTimePurchaseOfferDetails extends Price {

        OneTimePurchaseOfferDetails(long priceAmountMicros, String priceCurrencyCode) {
            super(priceAmountMicros, priceCurrencyCode);
        }
    }

    public static final class SubscriptionOfferDetails {

        private final String mOfferToken;
        private final PricingPhases mPricingPhases;

        SubscriptionOfferDetails(String offerToken, PricingPhases pricingPhases) {
            mOfferToken = offerToken;
            mPricingPhases = pricingPhases;
        }

        /**
         * The token that BillingFlowParams.ProductDetailsParams must carry to buy this offer.
         */
        public String getOfferToken() {
            return mOfferToken;
        }

        public PricingPhases getPricingPhases() {
            return mPricingPhases;
        }
    }

    /**
     * The phases of an offer in the order they are billed; the last one recurs.
     */
    public static final class PricingPhases {

        private final List<PricingPhase> mPricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            mPricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return mPricingPhaseList;
        }
    }

    public static final class PricingPhase extends Price {

        private final String mBillingPeriod;

        PricingPhase(long priceAmountMicros, String priceCurrencyCode, String billingPeriod) {
            super(priceAmountMicros, priceCurrencyCode);
            mBillingPeriod = billingPeriod;
        }

        /**
         * The length of one billing period in ISO 8601, e.g. "P1M".
         */
        public String getBillingPeriod() {
            return mBillingPeriod;
        }
    }
}
