package com.android.billingclient.api;

/**
 * Stand-in for the Google Play Billing library (a billing service of Google Play, not rebuilt
 * here). Names the product type (BillingClient.ProductType) whose purchases
 * BillingClient.queryPurchasesAsync lists.
 */
public final class QueryPurchasesParams {

    private final String mProductType;

    private QueryPurchasesParams(String productType) {
        mProductType = productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    String getProductType() {
        return mProductType;
    }

    public static final class Builder {

        private String mProductType;

        public Builder setProductType(String productType) {
            mProductType = productType;
            return this;
        }

        public QueryPurchasesParams build() {
            // There is no check here; the library throws IllegalArgumentException when no product
            // type is set.
            return new QueryPurchasesParams(mProductType);
        }
    }
}
