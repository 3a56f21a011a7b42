/*
 * Immutable bundle of the four contexts, stored by reference as given. The constructor checks
 * nothing, so even the required user context may be null, and the other getters return null when a
 * feature is not set up.
 */
package com.meldelix.sdk.mobileads.config;

/**
 * The contexts a host passes to MeldelixAdsManager.start. Only the user context is required.
 */
public class ZadeContext {

    private final UserContext mUserContext;
    private final EOSContext mEOSContext;
    private final AmazonPrebidContext mAmazonPrebidContext;
    private final RadxContext mRadxContext;

    public ZadeContext(UserContext userContext, EOSContext eosContext,
        AmazonPrebidContext amazonPrebidContext, RadxContext radxContext) {
        mUserContext = userContext;
        mEOSContext = eosContext;
        mAmazonPrebidContext = amazonPrebidContext;
        mRadxContext = radxContext;
    }

    public UserContext getUserContext() {
        return mUserContext;
    }

    public EOSContext getEOSContext() {
        return mEOSContext;
    }

    public AmazonPrebidContext getAmazonPrebidContext() {
        return mAmazonPrebidContext;
    }

    public RadxContext getRadxContext() {
        return mRadxContext;
    }
}
