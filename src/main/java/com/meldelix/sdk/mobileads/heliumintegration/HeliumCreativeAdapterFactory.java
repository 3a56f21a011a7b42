/*
 * Maps an ad slot type to a new Helium creative adapter. It pulls the line item, delegate and
 * report service out of the parameter map with the inherited helpers, and for rewarded ads the ad
 * configuration too. Each call builds a fresh adapter, and callers must handle the null returned
 * for types that have no adapter.
 */
package com.meldelix.sdk.mobileads.heliumintegration;

import com.meldelix.sdk.mobileads.CreativeAdapter;
import com.meldelix.sdk.mobileads.CreativeAdapterFactory;
import com.meldelix.sdk.mobileads.CreativeAdapterType;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Map;

/**
 * Builds the Helium creative adapters; loaded by class name through
 * CreativeAdapterFactory.getCreativeAdapterFactoryClassName. There is no Helium banner adapter.
 */
public class HeliumCreativeAdapterFactory extends CreativeAdapterFactory {

    private static final String LOG_TAG = HeliumCreativeAdapterFactory.class.getSimpleName();

    /**
     * Returns null for a type that has no Helium adapter.
     */
    public static CreativeAdapter instantiate(final CreativeAdapterType type, final Map<String, Object> creativeAdapterParameters) {
        // Interstitial and Prestitial fall through to the same adapter. A null type throws
        // NullPointerException here, before any parameter is read.
        switch (type) {
            case Interstitial:
            case Prestitial:
                return new HeliumInterstitialCreativeAdapter(getLineItem(creativeAdapterParameters),
                        getCreativeAdapterDelegate(creativeAdapterParameters),
                        getAdReportService(creativeAdapterParameters));
            case Rewarded:
                return new HeliumRewardedCreativeAdapter(getLineItem(creativeAdapterParameters),
                        getCreativeAdapterDelegate(creativeAdapterParameters),
                        getAdReportService(creativeAdapterParameters),
                        getAdConfiguration(creativeAdapterParameters));
            // Banner, and any other type without a case, ends here.
            default:
                AdLog.e(LOG_TAG, "No Helium creative adapter for type " + type);
                return null;
        }
    }
}
