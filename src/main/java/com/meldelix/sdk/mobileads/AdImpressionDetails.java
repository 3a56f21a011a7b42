/*
 * Wraps one impression as a JSONObject, either built once in the first constructor or taken as
 * given in the second. toString serializes that object, so the text can be parsed and passed back
 * to the JSON constructor to recreate the details.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.json.JSONObjectBuilder;

import org.json.JSONObject;

/**
 * What is known of one ad impression: network, revenue, ad unit format, slot, line item,
 * creative, impression id, surface and time (epoch milliseconds). toString() gives it as JSON.
 */
public class AdImpressionDetails {

    /**
     * The key names used in the JSON text; code that reads the text back has to use the same
     * names.
     */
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

    /**
     * lineItemId and timeMillis are primitives, so their keys are always written; a line item id
     * of 0, for example, still appears as 0.
     */
    AdImpressionDetails(String networkName, Double revenue, String adUnitFormat, String adSlotName,
                        long lineItemId, String creativeId, String impressionId, String surfaceName,
                        long timeMillis) {
        // A null value leaves its key out.
        mJson = new JSONObjectBuilder()
            .put(Json.NETWORK_NAME, networkName)
            .put(Json.REVENUE, revenue)
            .put(Json.AD_UNIT_FORMAT, adUnitFormat)
            .put(Json.AD_SLOT_NAME, adSlotName)
            .put(Json.LINE_ITEM_ID, lineItemId)
            .put(Json.CREATIVE_ID, creativeId)
            .put(Json.IMPRESSION_ID, impressionId)
            .put(Json.SURFACE_NAME, surfaceName)
            .put(Json.TIME, timeMillis)
            .getJSONObject();
    }

    /**
     * Details read back from their JSON text.
     */
    AdImpressionDetails(JSONObject json) {
        // The reference is stored as given, so later changes to that object show up in toString.
        mJson = json;
    }

    @Override
    public String toString() {
        return mJson.toString();
    }
}
