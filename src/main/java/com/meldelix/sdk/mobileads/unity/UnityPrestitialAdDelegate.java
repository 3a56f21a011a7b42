/*
 * Forwards prestitial ad events to the named Unity object. Every message starts with the ad
 * object's hashCode, and only the memory-threshold event adds anything after it. Placement is
 * never sent. Each callback requires both the ad and the object name to be non-null. The order of
 * the two checks differs between methods, but the outcome is the same.
 */
package com.meldelix.sdk.mobileads.unity;

import com.meldelix.sdk.mobileads.PrestitialAd;
import com.meldelix.sdk.mobileads.PrestitialAdDelegate;

public class UnityPrestitialAdDelegate implements PrestitialAdDelegate, UnityNativeInterface {

    private String m_unityObjectName;
    /**
     * The ad whose hashCode is sent as the id in every message. It is set once in the constructor.
     */
    private PrestitialAd m_prestitialAd;

    public UnityPrestitialAdDelegate(PrestitialAd prestitialAd, String unityObjectName) {
        this.m_prestitialAd = prestitialAd;
        this.m_unityObjectName = unityObjectName;
    }

    @Override
    public float getVolumeForAd (String placement) {
        // Returns 0 for every placement.
        return 0f;
    }

    @Override
    public void onLoadedAd(String placement) {
        if (m_prestitialAd != null && m_unityObjectName != null) {
            // prestitialAdId holds the ad object's hashCode. It is the same for every event of
            // one ad.
            int prestitialAdId = this.m_prestitialAd.hashCode();
            UnityHelper.sendMessageInBackground(m_unityObjectName, "OnPrestitialAdLoaded", String.valueOf(prestitialAdId));
        }
    }

    @Override
    public void onFailedToLoadAd(String placement) {
        if (m_prestitialAd != null && m_unityObjectName != null) {
            int prestitialAdId = this.m_prestitialAd.hashCode();
            // Carries the same bare id as the loaded event; only the event name differs.
            UnityHelper.sendMessageInBackground(m_unityObjectName, "OnPrestitialAdFailedToLoad", String.valueOf(prestitialAdId));
        }
    }

    @Override
    public void onSkippedAd(String placement) {
        if(m_unityObjectName != null && m_prestitialAd != null) {
            int prestitialAdId = this.m_prestitialAd.hashCode();
            // e.g. an ad with hashCode 42 sends "42".
            UnityHelper.sendMessageInBackground(m_unityObjectName, "OnPrestitialAdSkipped", String.valueOf(prestitialAdId));
        }
    }

    @Override
    public void onSkippedAdLoad(String placement) {
        if(m_unityObjectName != null && m_prestitialAd != null) {
            int prestitialAdId = this.m_prestitialAd.hashCode();
            // Uses the same event name as onSkippedAd, so Unity receives identical messages for a
            // skipped display and a skipped load.
            UnityHelper.sendMessageInBackground(m_unityObjectName, "OnPrestitialAdSkipped", String.valueOf(prestitialAdId));
        }
    }

    @Override
    public void onDismissedAd(String placement, boolean rewardCreditGranted) {
        if (m_prestitialAd != null && m_unityObjectName != null) {
            int prestitialAdId = this.m_prestitialAd.hashCode();
            // rewardCreditGranted is not forwarded; the dismissal message is only the id.
            UnityHelper.sendMessageInBackground(m_unityObjectName, "OnPrestitialAdDismissed", String.valueOf(prestitialAdId));
        }
    }

    @Override
    public void onFailedToDisplayAd(String placement) {
        if (m_prestitialAd != null && m_unityObjectName != null) {
            int prestitialAdId = this.m_prestitialAd.hashCode();
            // Display failure and load failure use different event names but identical id-only
            // payloads.
            UnityHelper.sendMessageInBackground(m_unityObjectName, "OnPrestitialAdFailedToDisplay", String.valueOf(prestitialAdId));
        }
    }

    @Override
    public void onDisplayedAd(String placement) {
        if (m_prestitialAd != null && m_unityObjectName != null) {
            int prestitialAdId = this.m_prestitialAd.hashCode();
            // Display, click and dismissal events are sent whenever the guard passes; there is no
            // visibility check like the one in the banner delegate.
            UnityHelper.sendMessageInBackground(m_unityObjectName, "OnPrestitialAdDisplayed", String.valueOf(prestitialAdId));
        }
    }

    @Override
    public void onClickedAd(String placement) {
        if (m_prestitialAd != null && m_unityObjectName != null) {
            int prestitialAdId = this.m_prestitialAd.hashCode();
            // As with the other events, the id is the ad's hashCode as decimal text and may be
            // negative.
            UnityHelper.sendMessageInBackground(m_unityObjectName, "OnPrestitialAdClicked", String.valueOf(prestitialAdId));
        }
    }

    @Override
    public void onFailedMemoryThreshold(String message, String placement) {
        if(m_unityObjectName != null && m_prestitialAd != null) {
            int prestitialAdId = this.m_prestitialAd.hashCode();
            // Payload is "id:message". placement is not sent, and a null message appears as "null".
            UnityHelper.sendMessageInBackground(m_unityObjectName, "OnPrestitialAdFailedMemoryThreshold", String.valueOf(prestitialAdId) + ":" +message);
        }
    }

}
