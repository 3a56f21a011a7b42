/*
 * Preloads line items for the ad slots that the configuration lists, once the ad engine's
 * configuration has arrived. start hands a task to the remote service's runAfterConfiguration;
 * that task reads the slot names and calls loadStandInAds for each, which fills the remote
 * service's per-slot cache.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;

import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.List;

/**
 * Stand-in ad loading: the line items of the slots that the ad engine's configuration names for
 * it are loaded ahead into the remote service's cache, so that a later precache of such a slot is
 * served from the cache without a request.
 */
public class DefaultAdStandInLoadService {

    private static final String LOG_TAG = DefaultAdStandInLoadService.class.getSimpleName();

    private final AdConfiguration mConfiguration;

    public DefaultAdStandInLoadService(AdConfiguration configuration) {
        mConfiguration = configuration;
    }

    /**
     * Starts the loading once the configuration has arrived. The loaded line items stay in the
     * cache until the slot is asked for, so neither the context nor the delegate is needed.
     */
    public void start(Context context, AdsDelegate delegate) {
        // The remote service is taken from the configuration when start runs, not at construction.
        final AdRemoteService remoteService = mConfiguration.getRemoteService();
        remoteService.runAfterConfiguration(new Runnable() {
            @Override
            public void run() {
                List<String> slotNames = mConfiguration.getStandInAdSlotNames();
                if (AdLog.isEnabled()) {
                    AdLog.i(LOG_TAG, "Stand-in ad load for slots " + slotNames);
                }
                // loadStandInAds skips slots already cached or loading, so a repeated start adds
                // no second request for them.
                for (String slotName : slotNames) {
                    remoteService.loadStandInAds(slotName);
                }
            }
        });
    }
}
