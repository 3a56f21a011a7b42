/*
 * Adapts BaseInterstitialController to the InterstitialAd interface. The base class drives loading
 * and showing and calls the notifyDelegate* hooks. This class forwards those hooks to the
 * InterstitialAdDelegate with the slot name from getAdSlotName and the surface held in
 * mSurfaceName. Each hook checks the delegate for null, because it may never have been set or may
 * have been cleared by destroy. Whether a failed load is retried is decided by the configuration's
 * interstitial flag.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;

/**
 * An interstitial ad: BaseInterstitialController's load and show, told to an
 * InterstitialAdDelegate with the slot and the surface the ad was shown on.
 */
public class InterstitialController extends BaseInterstitialController implements InterstitialAd {

    private InterstitialAdDelegate mAdDelegate;

    public InterstitialController(final Activity activity, final AdControllerParameters params) {
        super(activity, params);
    }

    @Override
    public void setDelegate(InterstitialAdDelegate delegate) {
        mAdDelegate = delegate;
    }

    @Override
    public void show(String surfaceName) {
        show(null, false, surfaceName);
    }

    @Override
    public String offerImageUrl() {
        // Null until a load has produced an ad result.
        return mAdResult == null ? null : mAdResult.ad.getOfferImageUrl();
    }

    @Override
    protected boolean canRetryLoadForConfiguration(AdConfiguration config) {
        return config.shouldRetryInterstitialLoad();
    }

    @Override
    public void destroy() {
        super.destroy();
        // A deferred destroy keeps the delegate until the ad has closed.
        if (!mDestroyDeferred) {
            mAdDelegate = null;
        }
    }

    /**
     * The delegate's volume for the surface; full volume without a delegate.
     */
    public float getVolumeForAd() {
        // Reads whatever surface is currently held in mSurfaceName, so the answer follows the
        // surface of the current showing.
        return mAdDelegate == null ? 1.0f : mAdDelegate.getVolumeForAd(mSurfaceName);
    }

    @Override
    public void onClickedAd(CreativeAdapter adapter) {
        // The delegate hears of the click before the base class handles it.
        if (mAdDelegate != null) { mAdDelegate.onClickedAd(getAdSlotName(), mSurfaceName); }
        super.onClickedAd(adapter);
    }

    @Override
    void notifyDelegateDismissedAd() {
        // The isIncentivized value sent to the delegate is mRewardCreditGranted, so it tells
        // whether a reward credit was granted for this showing.
        if (mAdDelegate != null) { mAdDelegate.onDismissedAd(getAdSlotName(), mRewardCreditGranted, mSurfaceName); }
    }

    @Override
    void notifyDelegateDisplayedAd() {
        if (mAdDelegate != null) { mAdDelegate.onDisplayedAd(getAdSlotName(), mSurfaceName); }
    }

    @Override
    void notifyDelegateFailedMemoryThreshold(String message) {
        if (mAdDelegate != null) { mAdDelegate.onFailedMemoryThreshold(getAdSlotName(), message, mSurfaceName); }
    }

    @Override
    void notifyDelegateFailedToDisplayAd(boolean wasReady) {
        // wasReady is not passed on; the delegate gets the same reward flag it gets on dismissal.
        if (mAdDelegate != null) { mAdDelegate.onFailedToDisplayAd(getAdSlotName(), mRewardCreditGranted, mSurfaceName); }
    }

    @Override
    void notifyDelegateFailedToLoadAd() {
        if (mAdDelegate != null) { mAdDelegate.onFailedToLoadAd(getAdSlotName()); }
    }

    @Override
    void notifyDelegateLoadedAd() {
        if (mAdDelegate != null) { mAdDelegate.onLoadedAd(getAdSlotName()); }
    }

    @Override
    void notifyDelegateSkippedAd() {
        if (mAdDelegate != null) { mAdDelegate.onSkippedAd(getAdSlotName()); }
    }
}
