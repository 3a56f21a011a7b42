/*
 * Process-wide singleton that reports impressions of the SDK's own ads. initialize stores the
 * AdsDelegate. trackImpression flattens the line item, the adapter's network and revenue details
 * and the surface into one JSON object, wrapped as MeldelixImpressionData with the fixed source.
 * Until a delegate is set, trackImpression returns without reading its arguments.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.json.JSONObjectBuilder;
import com.meldelix.sdk.mobileads.model.LineItem;

/**
 * Hands the details of each impression of the SDK's own ads to the app's AdsDelegate
 * (didTrackImpression).
 */
public final class MeldelixFirstPartyAdsImpressionTracker {

    /**
     * The source named in every impression this tracker reports.
     */
    private static final String SOURCE = "meldelix";

    private static final MeldelixFirstPartyAdsImpressionTracker INSTANCE = new MeldelixFirstPartyAdsImpressionTracker();

    private volatile AdsDelegate mAdsDelegate;

    private MeldelixFirstPartyAdsImpressionTracker() {
    }

    public static MeldelixFirstPartyAdsImpressionTracker getInstance() {
        return INSTANCE;
    }

    /**
     * Sets the delegate that receives the impressions; null stops them.
     */
    public void initialize(AdsDelegate adsDelegate) {
        mAdsDelegate = adsDelegate;
    }

    /**
     * Reports one impression of the ad shown through the adapter on the surface (null for none).
     */
    public void trackImpression(LineItem ad, CreativeAdapter adapter, String surfaceName) {
        // Read once, so the null check and the call use the same delegate even if initialize runs
        // concurrently.
        AdsDelegate delegate = mAdsDelegate;
        if (delegate == null) {
            return;
        }

        // adSlotType is turned into text with String.valueOf; the other values go in as the
        // getters return them, and a null surfaceName is passed to the builder as is.
        JSONObjectBuilder data = new JSONObjectBuilder()
            .put("adSlotName", ad.getAdSlotName())
            .put("adSlotType", String.valueOf(ad.getAdSlotType()))
            .put("lineItemId", ad.getLineItemId())
            .put("impressionId", ad.getImpressionId())
            .put("surfaceName", surfaceName)
            .put("adGroupId", adapter.getAdGroupId())
            .put("adGroupName", adapter.getAdGroupName())
            .put("adUnitFormat", adapter.getAdUnitFormat())
            .put("country", adapter.getCountry())
            .put("creativeId", adapter.getCreativeId())
            .put("networkName", adapter.getNetworkName())
            .put("networkType", adapter.getNetworkType())
            .put("precision", adapter.getPrecision())
            .put("revenue", adapter.getRevenue());
        // The JSON is serialized here, so the delegate receives a string rather than the object
        // itself.
        delegate.didTrackImpression(new MeldelixImpressionData(SOURCE, data.getJSONObject().toString()));
    }
}
