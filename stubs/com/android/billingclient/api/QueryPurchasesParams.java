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

        private Builder() {
        }

        public Builder setProductType(String productType) {
            mProductType = productType;
            return this;
        }

        /**
         * @throws IllegalArgumentException when no product type was set
         */
        public QueryPurchasesParams build() {
            if (mProductType == null) {
                throw new IllegalArgumentException("Product type must be set");
            }
            return new QueryPurchasesParams(mProductType);
        }
    }
}
