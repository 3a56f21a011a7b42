package com.chartboost.heliumsdk.ad;

/**
 * Stand-in for the Helium SDK's interstitial listener (Helium is an ad network SDK, not part of
 * this project): the callbacks of HeliumFullscreenAd.Listener, on the main thread.
 */
public interface HeliumInterstitialAdListener extends HeliumFullscreenAd.Listener {
}
