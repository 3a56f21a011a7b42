package com.chartboost.heliumsdk.ad;

/**
 * Stand-in for the Helium SDK's rewarded listener (Helium is an ad network SDK, not part of this
 * project): the callbacks of HeliumFullscreenAd.Listener and the reward, on the main thread.
 */
public interface HeliumRewardedAdListener extends HeliumFullscreenAd.Listener {

    void didReceiveReward(String placementName, String reward);
}
