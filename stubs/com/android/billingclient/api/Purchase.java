package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Google Play Billing library (a billing service of Google Play, not rebuilt
 * here). A purchase as Google Play reports it: the purchase JSON exactly as signed, and the
 * Base64 signature over it. The stand-in never makes one: only a test builds and signs a
 * purchase and hands it to BillingClient.addPurchase.
 *
 * The JSON read here holds "purchaseToken", "productId" and "purchaseState" (0 completed,
 * 4 pending).
 */
public final class Purchase {

    private final String mOriginalJson;
    private final String mSignature;
    private final JSONObject mParsedJson;

    /**
     * @throws JSONException when the purchase JSON cannot be parsed
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mParsedJson = new JSONObject(jsonPurchaseInfo);
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getPurchaseToken() {
        return mParsedJson.optString("purchaseToken");
    }

    /**
     * This accessor is package-private and gives one id; the library's Purchase gives a purchase's
     * product ids as a list through getProducts.
     */
    String getProductId() {
        return mParsedJson.optString("productId");
    }

    /**
     * One of PurchaseState's values, read from the JSON's "purchaseState".
     */
    public int getPurchaseState() {
        switch (mParsedJson.optInt("purchaseState", -1)) {
            case 0:
                return PurchaseState.PURCHASED;
            case 4:
                return PurchaseState.PENDING;
            default:
                return PurchaseState.UNSPECIFIED_STATE;
        }
    }

    public static final class PurchaseState {

        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }
}
