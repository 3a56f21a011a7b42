package com.android.billingclient.api;

/**
 * Stand-in for the Google Play Billing library (a billing service of Google Play, not rebuilt
 * here). Names the purchase, by its token, that BillingClient.acknowledgePurchase acknowledges.
 */
public final class AcknowledgePurchaseParams {

    private final String mPurchaseToken;

    private AcknowledgePurchaseParams(String purchaseToken) {
        mPurchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    String getPurchaseToken() {
        return mPurchaseToken;
    }

    public static final class Builder {

        private String mPurchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            mPurchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            // Builds even with no token set, whereas the Play Billing library's build throws
            // IllegalArgumentException.
            return new AcknowledgePurchaseParams(mPurchaseToken);
        }
    }
}
