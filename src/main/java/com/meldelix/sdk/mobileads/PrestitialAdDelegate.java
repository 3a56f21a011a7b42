/*
 * Callbacks a prestitial sends to the app, each naming the slot. getVolumeForAd lets the app
 * choose the volume, and onDismissedAd says whether a reward credit was granted.
 * onFailedMemoryThreshold takes the message before the slot.
 */
package com.meldelix.sdk.mobileads;

public interface PrestitialAdDelegate {

    float getVolumeForAd(String placement);

    void onLoadedAd(String placement);

    void onFailedToLoadAd(String placement);

    void onSkippedAd(String placement);

    /**
     * The load was skipped because the slot's load interval has not passed.
     */
    void onSkippedAdLoad(String placement);

    void onDismissedAd(String placement, boolean rewardCreditGranted);

    void onFailedToDisplayAd(String placement);

    void onDisplayedAd(String placement);

    void onClickedAd(String placement);

    void onFailedMemoryThreshold(String message, String placement);
}
