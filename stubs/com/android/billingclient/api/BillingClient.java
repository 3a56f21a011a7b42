package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Google Play Billing library (a billing service of Google Play, not rebuilt
 * here). startConnection always succeeds. Queries answer from one catalogue of products that
 * its caller registers (registerInAppProduct, registerSubscription). The stand-in takes no
 * payment: it holds no purchases, and a launched purchase flow returns OK but ends unpaid, so
 * the PurchasesUpdatedListener hears USER_CANCELED with no purchases. Only a test's own call to
 * addPurchase, with a purchase it built and signed, gives the user a purchase, which queries
 * then list and consumeAsync / acknowledgePurchase accept.
 *
 * Listeners are called on the calling thread before the request returns. Every client shares
 * one lock, held while a request runs and its listener is called, so results reach their
 * listeners one at a time, as they would from a single billing service.
 */
public class BillingClient {

    private static final Object sLock = new Object();
    private static final Map<String, ProductDetails> sCatalogue = new HashMap<>();
    private static final List<Purchase> sPurchases = new ArrayList<>();

    private final PurchasesUpdatedListener mPurchasesUpdatedListener;
    private boolean mReady;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        mPurchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        // The context is ignored here, while the library's builder keeps it and its build throws
        // when none was given.
        return new Builder();
    }

    /**
     * Adds an in-app product with a one-time price to the catalogue, replacing any product with
     * the same id.
     */
    public static void registerInAppProduct(String productId, String title, String description,
            long priceAmountMicros, String priceCurrencyCode) {
        synchronized (sLock) {
            sCatalogue.put(productId, new ProductDetails(productId, ProductType.INAPP, title, description,
                    new ProductDetails.OneTimePurchaseOfferDetails(priceAmountMicros, priceCurrencyCode), null));
        }
    }

    /**
     * Adds a subscription to the catalogue, replacing any product with the same id. Its one offer,
     * with the token, bills the price every billingPeriod (ISO 8601, e.g. "P1M").
     */
    public static void registerSubscription(String productId, String title, String description,
            long priceAmountMicros, String priceCurrencyCode, String billingPeriod, String offerToken) {
        List<ProductDetails.SubscriptionOfferDetails> offers = Collections.singletonList(
                new ProductDetails.SubscriptionOfferDetails(offerToken, new ProductDetails.PricingPhases(
                        Collections.singletonList(new ProductDetails.PricingPhase(priceAmountMicros,
                                priceCurrencyCode, billingPeriod)))));
        synchronized (sLock) {
            sCatalogue.put(productId, new ProductDetails(productId, ProductType.SUBS, title, description, null, offers));
        }
    }

    /**
     * Gives the user a purchase that a test built and signed. Queries list it under the type its
     * product has in the catalogue (in-app when that product is not registered).
     */
    public static void addPurchase(Purchase purchase) {
        synchronized (sLock) {
            sPurchases.add(purchase);
        }
    }

    /**
     * Empties the catalogue and removes every purchase.
     */
    public static void reset() {
        synchronized (sLock) {
            sCatalogue.clear();
            sPurchases.clear();
        }
    }

    public boolean isReady() {
        synchronized (sLock) {
            return mReady;
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        synchronized (sLock) {
            mReady = true;
            // The library instead binds to the billing service in the background and reports setup
            // later, on the main thread, possibly with an error code.
            listener.onBillingSetupFinished(ok());
        }
    }

    public void endConnection() {
        synchronized (sLock) {
            mReady = false;
        }
    }

    /**
     * Every feature is supported while connected.
     */
    public BillingResult isFeatureSupported(String feature) {
        // The feature argument is ignored, while the library answers FEATURE_NOT_SUPPORTED for
        // features the device's Play Store lacks.
        synchronized (sLock) {
            return connectionResult();
        }
    }

    /**
     * Answers with the catalogue's products that match both the id and the type of a requested
     * product; unknown ids are left out. Every query answers nothing while not connected.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        synchronized (sLock) {
            List<ProductDetails> found = new ArrayList<>();
            for (QueryProductDetailsParams.Product product : params.getProductList()) {
                ProductDetails details = listed(product.getProductId(), product.getProductType());
                if (mReady && details != null) {
                    found.add(details);
                }
            }
            listener.onProductDetailsResponse(connectionResult(), found);
        }
    }

    /**
     * The older form of queryProductDetailsAsync: the catalogue's products of the requested
     * type whose ids are listed.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        synchronized (sLock) {
            List<SkuDetails> found = new ArrayList<>();
            for (String sku : params.getSkusList()) {
                ProductDetails details = listed(sku, params.getSkuType());
                if (mReady && details != null) {
                    found.add(new SkuDetails(details));
                }
            }
            listener.onSkuDetailsResponse(connectionResult(), found);
        }
    }

    /**
     * Answers with a new list of the purchases that tests added, of the requested type.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        synchronized (sLock) {
            List<Purchase> found = new ArrayList<>();
            for (Purchase purchase : sPurchases) {
                if (mReady && typeOf(purchase).equals(params.getProductType())) {
                    found.add(purchase);
                }
            }
            listener.onQueryPurchasesResponse(connectionResult(), found);
        }
    }

    /**
     * Checks the request against the catalogue and answers OK, or ITEM_UNAVAILABLE for a product
     * not in the catalogue, or DEVELOPER_ERROR for a subscription bought by ProductDetails without
     * its offer token. A launched flow ends at once without payment: the PurchasesUpdatedListener
     * hears USER_CANCELED with no purchases.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        synchronized (sLock) {
            if (!mReady) {
                return disconnected();
            }
            SkuDetails sku = params.getSkuDetails();
            BillingFlowParams.ProductDetailsParams product = sku != null ? null : params.getProductDetailsParamsList().get(0);
            String productId = sku != null ? sku.getSku() : product.getProductDetails().getProductId();
            ProductDetails listed = sCatalogue.get(productId);
            if (listed == null) {
                return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "Product not in the catalogue: " + productId);
            }
            if (product != null && ProductType.SUBS.equals(listed.getProductType())
                    && !listed.getSubscriptionOfferDetails().get(0).getOfferToken().equals(product.getOfferToken())) {
                return new BillingResult(BillingResponseCode.DEVELOPER_ERROR,
                        "No offer with token " + product.getOfferToken() + " for subscription " + productId);
            }
            // The library shows the Play Store's purchase screen and calls this listener only
            // after the user acts; here it is called before launchBillingFlow returns.
            mPurchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED,
                    "Purchase flow for " + productId + " (account " + params.getObfuscatedAccountId()
                            + ") ended without payment"), null);
            return ok();
        }
    }

    /**
     * Removes the purchase with the token and answers OK, or ITEM_NOT_OWNED when the user holds
     * no such purchase.
     */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        synchronized (sLock) {
            if (!mReady) {
                listener.onConsumeResponse(disconnected(), params.getPurchaseToken());
                return;
            }
            String token = params.getPurchaseToken();
            boolean owned = sPurchases.removeIf(purchase -> purchase.getPurchaseToken().equals(token));
            listener.onConsumeResponse(owned ? ok() : notOwned(token), token);
        }
    }

    /**
     * Answers OK when the user holds a purchase with the token, ITEM_NOT_OWNED otherwise.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        synchronized (sLock) {
            if (!mReady) {
                listener.onAcknowledgePurchaseResponse(disconnected());
                return;
            }
            String token = params.getPurchaseToken();
            // Only ownership is checked and nothing records the acknowledgement, so later queries
            // show the purchase unchanged, while in the library acknowledging changes the
            // purchase's acknowledged state.
            boolean owned = sPurchases.stream().anyMatch(purchase -> purchase.getPurchaseToken().equals(token));
            listener.onAcknowledgePurchaseResponse(owned ? ok() : notOwned(token));
        }
    }

    /**
     * The catalogue's product with the id and type, or null.
     */
    private static ProductDetails listed(String productId, String productType) {
        ProductDetails details = sCatalogue.get(productId);
        return details != null && details.getProductType().equals(productType) ? details : null;
    }

    private static String typeOf(Purchase purchase) {
        ProductDetails listed = sCatalogue.get(purchase.getProductId());
        return listed != null ? listed.getProductType() : ProductType.INAPP;
    }

    private BillingResult connectionResult() {
        return mReady ? ok() : disconnected();
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    private static BillingResult disconnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Billing client is not connected");
    }

    private static BillingResult notOwned(String purchaseToken) {
        return new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "No purchase with token " + purchaseToken);
    }

    public static final class Builder {

        private PurchasesUpdatedListener mListener;
        private boolean mPendingPurchasesEnabled;

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            mPendingPurchasesEnabled = true;
            return this;
        }

        /**
         * @throws IllegalArgumentException without enablePendingPurchases()
         */
        public BillingClient build() {
            if (!mPendingPurchasesEnabled) {
                throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            }
            // A null PurchasesUpdatedListener is accepted here, whereas the library's build throws
            // IllegalArgumentException for it.
            return new BillingClient(mListener);
        }
    }

    public static final class BillingResponseCode {

        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class FeatureType {

        public static final String SUBSCRIPTIONS = "subscriptions";
        public static final String PRODUCT_DETAILS = "productDetails";
    }

    public static final class ProductType {

        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class SkuType {

        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }
}
