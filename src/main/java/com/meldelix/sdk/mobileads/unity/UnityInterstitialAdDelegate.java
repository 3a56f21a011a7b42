/*
 * Every callback requires both the interstitial and the object name to be non-null, and puts the
 * interstitial's hashCode first in its message. Display, dismiss, click and display-failure events
 * append ":" and the surface name, with a null surface sent as empty. The placement string and the
 * incentivized flag are never forwarded.
 */
package com.meldelix.sdk.mobileads.unity;

import com.meldelix.sdk.mobileads.InterstitialAd;
import com.meldelix.sdk.mobileads.InterstitialAdDelegate;

/**
 *
 * Interstitial ad delegate implementation that forwards the ad callbacks to the
 * unity layer to notify of events that occur with the Interstitial ad. This class
 * implements the UnityNativeInterface interface and is used as the interface for
 * the native side of the unity-android bridge.
 *
 */
public class UnityInterstitialAdDelegate implements InterstitialAdDelegate, UnityNativeInterface {

    private String m_unityObjectName;
    /**
     * The ad whose hashCode identifies every event this delegate sends. It is fixed at
     * construction.
     */
    private InterstitialAd m_interstitialAd;

    public UnityInterstitialAdDelegate(InterstitialAd interstitialAd, String unityObjectName) {
        this.m_interstitialAd = interstitialAd;
        this.m_unityObjectName = unityObjectName;
    }

    /**
     * Maps null to "", so a null surface yields "123:" and surface "main" yields "123:main".
     */
    private String formatSurfaceName(String surfaceName){
        return surfaceName==null? "" : surfaceName;
    }

    /**
     * Dereferences m_interstitialAd, so every caller checks it for null first.
     */
    private String getInterstitialObjHashCode(){
        return String.valueOf(this.m_interstitialAd.hashCode());
    }

    @Override
    public float getVolumeForAd (String surfaceName) {
        // Returns 0 for every surface.
        return 0f;
    }

    @Override
    public void onLoadedAd(String placementString) {
        if (m_interstitialAd != null && m_unityObjectName != null) {
            // Load and load-failure events carry only the id, with no surface.
            UnityHelper.sendMessageInBackground(m_unityObjectName, "OnInterstitialAdLoaded", getInterstitialObjHashCode());
        }
    }

    @Override
    public void onFailedToLoadAd(String placementString) {
        if (m_interstitialAd != null && m_unityObjectName != null) {
            // Same id-only payload as onLoadedAd; only the event name tells the two apart.
            UnityHelper.sendMessageInBackground(m_unityObjectName, "OnInterstitialAdFailedToLoad", getInterstitialObjHashCode());
        }

    }

    @Override
    public void onSkippedAd(String placementString) {
        if (m_interstitialAd != null && m_unityObjectName != null) {
            // Skips also send the bare id, since this callback has no surface name.
            UnityHelper.sendMessageInBackground(m_unityObjectName, "OnInterstitialAdSkipped", getInterstitialObjHashCode());
        }

    }

    @Override
    public void onDismissedAd(String placementString, boolean isIncentivized, String surfaceName) {
        if (m_interstitialAd != null && m_unityObjectName != null) {
            // isIncentivized is ignored, so incentivized and plain dismissals produce identical
            // messages.
            UnityHelper.sendMessageInBackground(m_unityObjectName, "OnInterstitialAdDismissed", getInterstitialObjHashCode() + ":" +  formatSurfaceName(surfaceName));
        }

    }

    @Override
    public void onFailedToDisplayAd(String placementString, boolean isIncentivized, String surfaceName) {
        if (m_interstitialAd != null && m_unityObjectName != null) {
            // Same "id:surface" layout as dismiss, display and click, e.g. "123:main".
            UnityHelper.sendMessageInBackground(m_unityObjectName, "OnInterstitialAdFailedToDisplay", getInterstitialObjHashCode()+ ":" + formatSurfaceName(surfaceName));
        }

    }

    @Override
    public void onDisplayedAd(String placementString, String surfaceName) {
        if (m_interstitialAd != null && m_unityObjectName != null) {
            UnityHelper.sendMessageInBackground(m_unityObjectName, "OnInterstitialAdDisplayed", getInterstitialObjHashCode() + ":" + formatSurfaceName(surfaceName));
        }

    }

    @Override
    public void onClickedAd(String placementString, String surfaceName) {
        if (m_interstitialAd != null && m_unityObjectName != null) {
            UnityHelper.sendMessageInBackground(m_unityObjectName, "OnInterstitialAdClicked", getInterstitialObjHashCode() + ":" + formatSurfaceName(surfaceName));
        }
    }

    @Override
    public void onFailedMemoryThreshold(String placementString, String message, String surfaceName) {
        if(m_interstitialAd != null && m_unityObjectName != null){
            // Payload is "id:message:surface". message is not null-mapped, so a null message
            // appears as "null", e.g. "123:null:".
            UnityHelper.sendMessageInBackground(m_unityObjectName, "OnInterstitialAdFailedMemoryThreshold", getInterstitialObjHashCode() + ":" + message + ":" + formatSurfaceName(surfaceName));
        }
    }

}
