/*
 * Holds a fixed app id and a mutable slot array that stays null until setPrebidSlotData is called.
 */
package com.meldelix.sdk.mobileads.config;

import org.json.JSONArray;

/**
 * Amazon prebid setup: the app id from the host and the slot data that the "zade_amazon"
 * assignment supplies at start.
 */
public class AmazonPrebidContext {

    private final String mAmazonAppId;
    private JSONArray mPrebidSlotData;

    public AmazonPrebidContext(String amazonAppId) {
        mAmazonAppId = amazonAppId;
    }

    public String getAmazonAppId() {
        return mAmazonAppId;
    }

    public JSONArray getPrebidSlotData() {
        return mPrebidSlotData;
    }

    /**
     * Keeps the caller's array itself, so later edits to it show through getPrebidSlotData.
     */
    public void setPrebidSlotData(JSONArray prebidSlotData) {
        mPrebidSlotData = prebidSlotData;
    }
}
