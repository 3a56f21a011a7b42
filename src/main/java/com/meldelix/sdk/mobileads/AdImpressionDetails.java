package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What is known of one ad impression: network, revenue, ad unit format, slot, line item,
 * creative, impression id, surface and time (epoch milliseconds). toString() gives it as JSON.
 */
public class AdImpressionDetails {

    private static final String LOG_TAG = AdImpressionDetails.class.getSimpleName();

    interface Json {
        String NETWORK_NAME = "networkName";
        String REVENUE = "revenue";
        String AD_UNIT_FORMAT = "adUnitFormat";
        String AD_SLOT_NAME = "adSlotName";
        String LINE_ITEM_ID = "lineItemId";
        String CREATIVE_ID = "creativeId";
        String IMPRESSION_ID = "impressionId";
        String SURFACE_NAME = "surfaceName";
        String TIME = "time";
    }

    private final JSONObject mJson;

    AdImpressionDetails(String networkName, Double revenue, String adUnitFormat, String adSlotName,
                        long lineItemId, String creativeId, String impressionId, String surfaceName,
                        long timeMillis) {
        mJson = new JSONObject();
        try {
            // A null value leaves its key out.
            mJson.put(Json.NETWORK_NAME, networkName);
            mJson.put(Json.REVENUE, revenue);
            mJson.put(Json.AD_UNIT_FORMAT, adUnitFormat);
            mJson.put(Json.AD_SLOT_NAME, adSlotName);
            mJson.put(Json.LINE_ITEM_ID, lineItemId);
            mJson.put(Json.CREATIVE_ID, creativeId);
            mJson.put(Json.IMPRESSION_ID, impressionId);
            mJson.put(Json.SURFACE_NAME, surfaceName);
            mJson.put(Json.TIME, timeMillis);
        } catch (JSONException e) {
            AdLog.e(LOG_TAG, "Unable to build impression details", e);
        }
    }

    /**
     * Details read back from their JSON text.
     */
    AdImpressionDetails(JSONObject json) {
        mJson = json;
    }

    @Override
    public String toString() {
        return mJson.toString();
    }
}
