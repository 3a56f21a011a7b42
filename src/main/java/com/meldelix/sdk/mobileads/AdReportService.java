/*
 * Declares one method per kind of ad event: impressions, clicks, failed loads and displays, and
 * rewarded funnel steps. It also covers processed credits, custom content events and memory stats,
 * each recorded locally for later sending. start takes the session's context, and pause and resume
 * bracket the session.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;

import com.meldelix.sdk.mobileads.customcontent.CustomContent;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.LineItem;

/**
 * Records the SDK's ad events locally and sends them to the ad engine.
 */
public interface AdReportService {

    /**
     * Called by the factory's start with the session's context.
     */
    void start(Context context);

    /**
     * The controllers pass a null surfaceName for banners and, for full-screen ads, the surface
     * given to show.
     */
    void reportImpression(LineItem ad, String surfaceName);

    void reportClick(LineItem ad, String url);

    /**
     * Called once for every failed attempt, so a full-screen controller trying two slots with a
     * retry can report up to four failures for one precache.
     */
    void reportFailedLoad(String adSlotName, AdEvent.FailedLoadAdCause cause, String message);

    void reportFailedDisplay(LineItem ad, AdEvent.FailedAdCause cause, String message);

    /**
     * A rewarded-ad funnel event (didNotOfferAd, didPrompt, ...) with its optional url slug.
     */
    void reportEvent(String adSlotName, LineItem ad, AdEvent.Type type, String urlSlug);

    void reportCreditProcessed(IncentivizedCredit credit);

    /**
     * A custom content item's displayed, clicked (with the url) or failed-to-display (with the
     * cause and message) event.
     */
    void reportCustomContentEvent(CustomContent content, AdEvent.Type type, String url,
        AdEvent.FailedAdCause cause, String message);

    void reportMemoryStats(String adSlotName, LineItem ad, AdEvent.MemoryState state,
        Long usedPss, Long availablePss, long memoryThreshold, Long thresholdPss,
        Long totalDeviceMemory, String message);

    void pause();

    void resume();
}
