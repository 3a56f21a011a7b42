package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the Google Play Billing library (a billing service of Google Play, not rebuilt
 * here). What BillingClient.launchBillingFlow is asked to sell: either one product of the
 * catalogue as SkuDetails (older API) or a list of ProductDetailsParams, each a product and,
 * for a subscription, the token of the offer to buy; and the buyer's obfuscated account id.
 */
public final class BillingFlowParams {

    private final SkuDetails mSkuDetails;
    private final List<ProductDetailsParams> mProductDetailsParamsList;
    private final String mObfuscatedAccountId;

    private BillingFlowParams(SkuDetails skuDetails, List<ProductDetailsParams> productDetailsParamsList,
            String obfuscatedAccountId) {
        mSkuDetails = skuDetails;
        mProductDetailsParamsList = productDetailsParamsList;
        mObfuscatedAccountId = obfuscatedAccountId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    SkuDetails getSkuDetails() {
        return mSkuDetails;
    }

    List<ProductDetailsParams> getProductDetailsParamsList() {
        return mProductDetailsParamsList;
    }

    String getObfuscatedAccountId() {
        return mObfuscatedAccountId;
    }

    public static final class Builder {

        private SkuDetails mSkuDetails;
        private List<ProductDetailsParams> mProductDetailsParamsList;
        private String mObfuscatedAccountId;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            mSkuDetails = skuDetails;
            return this;
        }

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
            mProductDetailsParamsList = productDetailsParamsList;
            return this;
        }

        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            mObfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        public BillingFlowParams build() {
            // Builds even with no product given, whereas the library's build throws
            // IllegalArgumentException.
            return new BillingFlowParams(mSkuDetails, mProductDetailsParamsList, mObfuscatedAccountId);
        }
    }

    public static final class ProductDetailsParams {

        private final ProductDetails mProductDetails;
        private final String mOfferToken;

        private ProductDetailsParams(ProductDetails productDetails, String offerToken) {
            mProductDetails = productDetails;
            mOfferToken = offerToken;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        ProductDetails getProductDetails() {
            return mProductDetails;
        }

        String getOfferToken() {
            return mOfferToken;
        }

        public static final class Builder {

            private ProductDetails mProductDetails;
            private String mOfferToken;

            public Builder setProductDetails(ProductDetails productDetails) {
                mProductDetails = productDetails;
                return this;
            }

            public Builder setOfferToken(String offerToken) {
                mOfferToken = offerToken;
                return this;
            }

            public ProductDetailsParams build() {
                // Builds with no ProductDetails set, which the library's build rejects.
                return new ProductDetailsParams(mProductDetails, mOfferToken);
            }
        }
    }
}
