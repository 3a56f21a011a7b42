/*
 * Callbacks a rewarded ad sends to the app. Most pass the controller itself so the app can read
 * its surface, result and reward state, while load failure and memory warnings pass only the
 * surface name.
 */
package com.meldelix.sdk.mobileads;

public interface RewardedAdDelegate {

    void onLoadedAd(RewardedController controller);

    void onFailedToLoadAd(String surfaceName);

    void onDismissedAd(RewardedController controller);

    void onFailedToDisplayAd(RewardedController controller);

    void onDisplayedAd(RewardedController controller);

    void onClickedAd(RewardedController controller);

    void onExpiredAd(RewardedController controller);

    void onFailedMemoryThreshold(String surfaceName, String memoryLeakMessage, String logDetails);
}
