/*
 * Relays banner failure, display and click events to the named Unity object. Each message carries
 * the banner view's hashCode as decimal text, which may be negative. A callback does nothing when
 * either the view or the object name is null. Load events send nothing and the volume query
 * returns 0.
 */
package com.meldelix.sdk.mobileads.unity;

import com.meldelix.sdk.mobileads.BannerAdDelegate;
import com.meldelix.sdk.mobileads.BannerView;

public class UnityBannerAdDelegate implements BannerAdDelegate, UnityNativeInterface {

    private String m_unityObjectName;
    private BannerView m_bannerView;

    public UnityBannerAdDelegate(BannerView bannerView, String unityObjectName) {
        this.m_bannerView = bannerView;
        this.m_unityObjectName = unityObjectName;
    }

    @Override
    public float getVolumeForExpandedBannerAd (String placement) {
        // Returns 0 for every placement.
        return 0f;
    }

    @Override
    public void onLoadedAd(String placement) {}

    @Override
    public void onFailedAd(String placement) {
        if (m_bannerView != null && m_unityObjectName != null) {
            int bannerViewId = m_bannerView.hashCode();
            UnityHelper.sendMessageInBackground(m_unityObjectName, "OnBannerAdFailedToDisplay", String.valueOf(bannerViewId));
        }
    }

    @Override
    public void onDisplayedAd(String placement) {
        if (m_bannerView != null && m_unityObjectName != null) {
            // Display is reported only if isShown() is true when the callback runs; otherwise the
            // event is dropped, not retried later.
            if (m_bannerView.isShown()) {
                int bannerViewId = m_bannerView.hashCode();
                UnityHelper.sendMessageInBackground(m_unityObjectName, "OnBannerAdDisplayed", String.valueOf(bannerViewId));
            }
        }
    }

    @Override
    public void onClickedAd(String placement) {
        if (m_bannerView != null && m_unityObjectName != null) {
            int bannerViewId = m_bannerView.hashCode();
            UnityHelper.sendMessageInBackground(m_unityObjectName, "OnBannerAdClicked", String.valueOf(bannerViewId));
        }
    }

    @Override
    public void onFailedMemoryThreshold(String placement, String message) {
        if (m_bannerView != null && m_unityObjectName != null) {
            int bannerViewId = m_bannerView.hashCode();
            // Uses the same event name as onFailedAd, with the id on both sides of the colon, e.g.
            // "42:42". The message argument is not forwarded.
            UnityHelper.sendMessageInBackground(m_unityObjectName, "OnBannerAdFailedToDisplay", String.valueOf(bannerViewId) + ":" + String.valueOf(bannerViewId));
        }
    }
}
