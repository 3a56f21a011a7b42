package com.chartboost.heliumsdk.ad;

/**
 * Stand-in for the Helium SDK's interstitial ad (Helium is an ad network SDK, not part of this
 * project): one placement's full-screen ad, reporting to its listener on the main looper.
 */
public class HeliumInterstitialAd extends HeliumFullscreenAd {

    private final HeliumInterstitialAdListener mListener;

    public HeliumInterstitialAd(String placementName, HeliumInterstitialAdListener listener) {
        super(placementName);
        mListener = listener;
    }

    @Override
    public void show() {
        play(null);
    }

    @Override
    void didCache(HeliumAdError error) {
        mListener.didCache(mPlacementName, error);
    }

    @Override
    void didShow(HeliumAdError error) {
        mListener.didShow(mPlacementName, error);
    }

    @Override
    void didClose(HeliumAdError error) {
        mListener.didClose(mPlacementName, error);
    }
}
