package com.chartboost.heliumsdk.ad;

import java.util.HashMap;

/**
 * Stand-in for the Helium SDK's rewarded listener (Helium is an ad network SDK, not part of this
 * project). A null error means success. Calls arrive on the main thread.
 */
public interface HeliumRewardedAdListener {

    void didCache(String placementName, HeliumAdError error);

    void didReceiveWinningBid(String placementName, HashMap<String, String> winningBidInfo);

    void didClick(String placementName, HeliumAdError error);

    void didClose(String placementName, HeliumAdError error);

    void didShow(String placementName, HeliumAdError error);

    void didReceiveReward(String placementName, String reward);
}
