/*
 * Forwards rewarded ad events to the named Unity object. Every message starts with the rewarded
 * ad's hashCode. The controller-based callbacks read the surface name, the impression id and, on
 * dismissal, the reward flag from RewardedController, and join them with ":". Each callback
 * requires both the ad and the object name to be non-null. The controller argument must also be
 * non-null, because it is read as soon as the guard passes.
 */
package com.meldelix.sdk.mobileads.unity;

import com.meldelix.sdk.mobileads.RewardedAd;
import com.meldelix.sdk.mobileads.RewardedAdDelegate;
import com.meldelix.sdk.mobileads.RewardedController;

/**
 *
 * Incentivized (i.e. Rewarded) Ad delegate implementation that forwards the ad callbacks to the
 * unity layer to notify of events that occur with the rewarded ad. This class implements the
 * UnityNativeInterface interface and is used as the interface for the native side of the unity-android bridge.
 *
 */
public class UnityRewardedAdDelegate implements RewardedAdDelegate, UnityNativeInterface {

    private String m_unityObjectName;
    private RewardedAd m_rewardedAd;

    public UnityRewardedAdDelegate(RewardedAd rewardedAd, String unityObjectName) {
        this.m_rewardedAd = rewardedAd;
        this.m_unityObjectName = unityObjectName;
    }

    /**
     * Maps null to "". It is applied to surface names and, in onFailedMemoryThreshold, to
     * logDetails.
     */
    private String formatSurfaceName(String surfaceName){
        return surfaceName==null? "" : surfaceName;
    }

    @Override
    public void onLoadedAd(RewardedController controller) {
        if (m_rewardedAd != null && m_unityObjectName != null) {
            // The impression id is recomputed from the controller's ad result and request id on
            // every callback. It is appended as-is, so a null shows as "null".
            String impressionId = controller.getImpressionId(controller.getAdResult(), controller.getRequestId());
            // rewardedAdId holds the rewarded ad object's hashCode, the same across all events of
            // that ad.
            int rewardedAdId = this.m_rewardedAd.hashCode();
            UnityHelper.sendMessageInBackground(m_unityObjectName, "OnRewardedAdLoaded", String.valueOf(rewardedAdId) + ":" + impressionId);
        }
    }

    @Override
    public void onFailedToLoadAd(String surfaceName) {
        if (m_rewardedAd != null && m_unityObjectName != null) {
            int rewardedAdId = this.m_rewardedAd.hashCode();
            // Only the id is sent; the surfaceName parameter is not included.
            UnityHelper.sendMessageInBackground(m_unityObjectName, "OnRewardedAdFailedToLoad", String.valueOf(rewardedAdId));
        }
    }

    @Override
    public void onDismissedAd(RewardedController controller) {
        if (m_rewardedAd != null && m_unityObjectName != null) {
            String surfaceName = controller.getSurfaceName();
            // The boolean is sent as 1 or 0, e.g. ad 42 with credit granted, surface "shop" and
            // impression "imp7" gives "42:1:shop:imp7".
            int rewardCreditGranted = controller.getRewardCreditGranted() ? 1 : 0;
            String impressionId = controller.getImpressionId(controller.getAdResult(), controller.getRequestId());
            int rewardedAdId = this.m_rewardedAd.hashCode();
            UnityHelper.sendMessageInBackground(m_unityObjectName, "OnRewardedAdDismissed", String.valueOf(rewardedAdId) + ":" + String.valueOf(rewardCreditGranted) + ":" + formatSurfaceName(surfaceName) + ":" + impressionId);
        }
    }

    @Override
    public void onFailedToDisplayAd(RewardedController controller) {
        if (m_rewardedAd != null && m_unityObjectName != null) {
            String surfaceName = controller.getSurfaceName();
            String impressionId = controller.getImpressionId(controller.getAdResult(), controller.getRequestId());
            int rewardedAdId = this.m_rewardedAd.hashCode();
            // Layout is "id:surface:impression"; a null surface leaves an empty slot, e.g.
            // "42::imp7".
            UnityHelper.sendMessageInBackground(m_unityObjectName, "OnRewardedAdFailedToDisplay", String.valueOf(rewardedAdId) + ":" + formatSurfaceName(surfaceName) + ":" + impressionId);
        }
    }

    @Override
    public void onDisplayedAd(RewardedController controller) {
        if (m_rewardedAd != null && m_unityObjectName != null) {
            String surfaceName = controller.getSurfaceName();
            String impressionId = controller.getImpressionId(controller.getAdResult(), controller.getRequestId());
            int rewardedAdId = this.m_rewardedAd.hashCode();
            // Same three-field layout as display failure, so Unity can parse these events the same
            // way.
            UnityHelper.sendMessageInBackground(m_unityObjectName, "OnRewardedAdDisplayed", String.valueOf(rewardedAdId) + ":" + formatSurfaceName(surfaceName) + ":" + impressionId);
        }
    }

    @Override
    public void onClickedAd(RewardedController controller) {
        if (m_rewardedAd != null && m_unityObjectName != null) {
            String surfaceName = controller.getSurfaceName();
            String impressionId = controller.getImpressionId(controller.getAdResult(), controller.getRequestId());
            int rewardedAdId = this.m_rewardedAd.hashCode();
            // Clicks send no reward flag; only dismissal carries one.
            UnityHelper.sendMessageInBackground(m_unityObjectName, "OnRewardedAdClicked", String.valueOf(rewardedAdId) + ":" + formatSurfaceName(surfaceName) + ":" + impressionId);
        }
    }

    @Override
    public void onExpiredAd(RewardedController controller) {
        if (m_rewardedAd != null && m_unityObjectName != null) {
            String surfaceName = controller.getSurfaceName();
            String impressionId = controller.getImpressionId(controller.getAdResult(), controller.getRequestId());
            int rewardedAdId = this.m_rewardedAd.hashCode();
            // Expiry also reads its fields from the controller, so the controller must still
            // return an impression id at expiry.
            UnityHelper.sendMessageInBackground(m_unityObjectName, "OnRewardedAdExpired", String.valueOf(rewardedAdId) + ":" + formatSurfaceName(surfaceName) + ":" + impressionId);
        }
    }

    @Override
    public void onFailedMemoryThreshold(String surfaceName, String memoryLeakMessage, String logDetails) {
        if(m_rewardedAd != null && m_unityObjectName != null) {
            int rewardedAdId = this.m_rewardedAd.hashCode();
            // Layout is "id:surface:logDetails" and memoryLeakMessage is not sent. surfaceName is
            // not null-mapped here, so a null appears as "null", while a null logDetails becomes
            // "".
            UnityHelper.sendMessageInBackground(m_unityObjectName, "OnRewardedAdFailedMemoryThreshold", String.valueOf(rewardedAdId) + ":" + surfaceName + ":" + formatSurfaceName(logDetails));
        }
    }

}
