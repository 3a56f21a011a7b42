package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands the details of each impression of the SDK's own ads to the app's AdsDelegate
 * (didTrackImpression).
 */
public final class MeldelixFirstPartyAdsImpressionTracker {

    private static final String LOG_TAG = MeldelixFirstPartyAdsImpressionTracker.class.getSimpleName();

    /**
     * The source named in every impression this tracker reports.
     */
    public static final String SOURCE = "meldelix";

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
        AdsDelegate delegate = mAdsDelegate;
        if (delegate == null) {
            return;
        }

        try {
            JSONObject data = new JSONObject();
            data.put("adSlotName", ad.getAdSlotName());
            data.put("adSlotType", String.valueOf(ad.getAdSlotType()));
            data.put("lineItemId", ad.getLineItemId());
            data.put("impressionId", ad.getImpressionId());
            data.put("surfaceName", surfaceName);
            data.put("adGroupId", adapter.getAdGroupId());
            data.put("adGroupName", adapter.getAdGroupName());
            data.put("adUnitFormat", adapter.getAdUnitFormat());
            data.put("country", adapter.getCountry());
            data.put("creativeId", adapter.getCreativeId());
            data.put("networkName", adapter.getNetworkName());
            data.put("networkType", adapter.getNetworkType());
            data.put("precision", adapter.getPrecision());
            data.put("revenue", adapter.getRevenue());
            delegate.didTrackImpression(new MeldelixImpressionData(SOURCE, data.toString()));
        } catch (JSONException e) {
            AdLog.e(LOG_TAG, "Failed to build the impression data of " + ad.getImpressionId(), e);
        }
    }
}
