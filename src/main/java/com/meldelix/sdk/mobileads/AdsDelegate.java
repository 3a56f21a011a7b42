/*
 * The app's listener for session start success or failure, rewarded credits, tracked impressions
 * and the end of the mediator SDK's initialization. There are no default methods, so every
 * callback must be implemented.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.IncentivizedCredit;

/**
 * Receives the SDK's session, credit, impression and mediator events.
 */
public interface AdsDelegate {

    void sessionStartSuccessful(String appId, String sessionId);

    void sessionStartFailure(String appId, String error);

    /**
     * A rewarded ad earned a credit; it stays queued until MeldelixAdsManager.onProcessedCredit.
     */
    void processCredit(IncentivizedCredit credit);

    void didTrackImpression(MeldelixImpressionData data);

    void mediatorSdkInitializationFinished(String mediatorClassName, String version);
}
