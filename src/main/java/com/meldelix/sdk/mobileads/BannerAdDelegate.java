/*
 * Banner callbacks, each naming the placement; BannerView passes its first slot name as that
 * placement.
 */
package com.meldelix.sdk.mobileads;

public interface BannerAdDelegate {

    float getVolumeForExpandedBannerAd(String placement);

    void onLoadedAd(String placement);

    void onFailedAd(String placement);

    void onDisplayedAd(String placement);

    void onClickedAd(String placement);

    void onFailedMemoryThreshold(String placement, String message);
}
