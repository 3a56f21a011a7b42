/*
 * Callbacks that let a creative adapter report load, direct-display, click, close and credit
 * events to its owner. The owner also answers whether closing is allowed and opens URLs for the
 * adapter.
 */
package com.meldelix.sdk.mobileads;

/**
 * Receives a creative adapter's events; the ad controllers and the banner view implement it.
 */
public interface CreativeAdapterDelegate {

    void onLoadedAd(CreativeAdapter adapter);

    void onFailedToLoadAd(CreativeAdapter adapter, String errorMessage);

    void onDisplayedDirectAd(CreativeAdapter adapter);

    void onFailedToDisplayDirectAd(CreativeAdapter adapter);

    void onDirectAdClosed(CreativeAdapter adapter);

    void onClickedAd(CreativeAdapter adapter);

    void onCreativeAdapterRequestClose(CreativeAdapter adapter);

    void onIncentivizedAdCredit();

    boolean isCloseAllowed();

    void openURL(String url);
}
