package com.chartboost.heliumsdk.ad;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Helium SDK's rewarded ad (Helium is an ad network SDK, not part of this
 * project): as the interstitial, and a user who watches it earns the reward before closing it.
 * The custom data set on it is kept per placement so that the caller playing the ad network's
 * part can read what the ad would have carried.
 */
public class HeliumRewardedAd extends HeliumFullscreenAd {

    private static final Map<String, String> sCustomData = Collections.synchronizedMap(new HashMap<String, String>());

    private final HeliumRewardedAdListener mListener;

    public HeliumRewardedAd(String placementName, HeliumRewardedAdListener listener) {
        super(placementName, listener);
        mListener = listener;
    }

    /**
     * The custom data last set on a rewarded ad of that placement, or null.
     */
    public static String getCustomData(String placementName) {
        return sCustomData.get(placementName);
    }

    public void setCustomData(String customData) {
        sCustomData.put(mPlacementName, customData);
    }

    public void show() {
        play(new Runnable() {
            @Override
            public void run() {
                // The stand-in has no reward configured per placement, so the reward text is empty.
                mListener.didReceiveReward(mPlacementName, "");
            }
        });
    }
}
