package com.chartboost.heliumsdk.ad;

/**
 * Stand-in for the Helium SDK's interstitial ad (Helium is an ad network SDK, not part of this
 * project): one placement's full-screen ad, reporting to its listener on the main looper.
 */
public class HeliumInterstitialAd extends HeliumFullscreenAd {

    public HeliumInterstitialAd(String placementName, HeliumInterstitialAdListener listener) {
        super(placementName, listener);
    }

    public void show() {
        play(null);
    }
}
