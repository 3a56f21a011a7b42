/*
 * Declares the ad engine calls. start begins the configuration request, and runAfterConfiguration
 * queues main-thread work behind it. selectAds fetches a slot's line items for a
 * SelectAdsListener, and loadStandInAds fills the cache that selectAds reads first. Targeting
 * parameters, the URL override, pause and resume shape later requests, and reportEvents is how
 * stored events reach the ad engine.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.Context;

import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.customcontent.CustomContentDelegate;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.service.ApiResult;

import org.json.JSONArray;

/**
 * The ad engine's calls. Results reach listeners on the main thread.
 */
public interface AdRemoteService {

    /**
     * Called by the factory's start with the session's context.
     */
    void start(Context context);

    void setReportService(AdReportService reportService);

    void setAdEngineUrlOverride(String adEngineUrl);

    void addGlobalContextParameter(String key, AdTargetingValue value);

    void removeGlobalContextParameter(String key);

    void removeAllGlobalContextParameters();

    /**
     * Asks for the slot's line items, or serves them from the cache that stand-in loading filled.
     */
    void selectAds(String adSlotName, SelectAdsListener listener);

    /**
     * Asks for the slot's line items and keeps them in the cache that selectAds serves from. A
     * selectAds of the slot made while this request runs waits for it.
     */
    void loadStandInAds(String adSlotName);

    /**
     * Runs the task on the main thread once the ad engine's configuration call, made by start, has
     * finished (at once when it already has).
     */
    void runAfterConfiguration(Runnable task);

    /**
     * Sends stored events to the ad engine; the completion block runs on a service thread.
     */
    void reportEvents(JSONArray events, CompletionBlock<ApiResult> completionBlock);

    void completeActivity(IncentivizedCredit credit, CompleteActivityListener listener);

    void loadCustomContent(Activity activity, String adSlotName, CustomContentDelegate delegate);

    void pause();

    void resume();
}
