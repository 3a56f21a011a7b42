/*
 * Callbacks an interstitial sends to the app: load results carry the slot name, display events
 * also carry the surface, and getVolumeForAd lets the app choose the volume per surface.
 */
package com.meldelix.sdk.mobileads;

public interface InterstitialAdDelegate {

    float getVolumeForAd(String surfaceName);

    void onLoadedAd(String placement);

    void onFailedToLoadAd(String placement);

    void onSkippedAd(String placement);

    void onDismissedAd(String placement, boolean isIncentivized, String surfaceName);

    void onFailedToDisplayAd(String placement, boolean isIncentivized, String surfaceName);

    void onDisplayedAd(String placement, String surfaceName);

    void onClickedAd(String placement, String surfaceName);

    void onFailedMemoryThreshold(String placement, String message, String surfaceName);
}
