/*
 * Parses one line item from the ad engine's JSON into fields read through getters: identifiers,
 * slot name and type, price, redirect and image URLs, its creatives as AdContent objects,
 * watch-to-earn localization strings and the signed reward fields. Parsing never throws on missing
 * or mistyped members; they fall back to 0, null or an empty list. Only the slot type field can be
 * reassigned after construction.
 */
package com.meldelix.sdk.mobileads.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One ad that the ad engine selected for a slot, as it arrives in the engine's answer.
 */
public class LineItem {

    public enum AdSlotType {
        Banner,
        Interstitial,
        Prestitial,
        Preroll,
        Rewarded
    }

    private final long mLineItemId;
    private final long mCreativeId;
    private final String mAdSlotName;
    private AdSlotType mAdSlotType;
    private final String mImpressionId;
    private final String mRequestId;
    private final double mCPM;
    private final String mRedirectURL;
    private final String mOfferImageUrl;
    private final int mPrestitialLoadInterval;
    private final List<AdContent> mAdContents = new ArrayList<>();
    private final Map<String, String> mWatchToEarnLocalizationMap;
    private final String mRewardClaim;
    private final String mRewardClaimSignature;
    private final String mProviderPayload;
    private final String mProviderPayloadSignature;

    /**
     * An unknown or missing slot type is read as null, which validation rejects.
     */
    public LineItem(JSONObject json) {
        mLineItemId = json.optLong("lineItemId");
        mCreativeId = json.optLong("creativeId");
        // Absent string members stay null rather than empty, so callers must null-check the slot
        // name, ids, URLs and reward fields.
        mAdSlotName = json.optString("adSlotName", null);
        AdSlotType adSlotType = null;
        try {
            // A missing adSlotType gives an empty string, which valueOf rejects just as it rejects
            // an unknown or differently cased name such as "banner".
            adSlotType = AdSlotType.valueOf(json.optString("adSlotType"));
        } catch (IllegalArgumentException e) {
            // left null
        }
        mAdSlotType = adSlotType;
        mImpressionId = json.optString("impressionId", null);
        mRequestId = json.optString("requestId", null);
        // A missing or non-numeric cpm reads as 0, as do missing ids and a missing
        // prestitialLoadInterval.
        mCPM = json.optDouble("cpm", 0);
        mRedirectURL = json.optString("redirectUrl", null);
        mOfferImageUrl = json.optString("offerImageUrl", null);
        mPrestitialLoadInterval = json.optInt("prestitialLoadInterval");

        JSONArray contents = json.optJSONArray("contents");
        // Entries that are not JSON objects are skipped, so the list can be shorter than the
        // array; the kept entries follow the array's order. With no contents array the list stays
        // empty, never null.
        if (contents != null) {
            for (int i = 0; i < contents.length(); i++) {
                JSONObject content = contents.optJSONObject(i);
                if (content != null) {
                    mAdContents.add(new AdContent(content));
                }
            }
        }

        JSONObject localization = json.optJSONObject("watchToEarnLocalization");
        // The map is null when the member is absent but empty when it is an empty object. Every
        // value is stored as a string, and the HashMap keeps no key order.
        if (localization != null) {
            mWatchToEarnLocalizationMap = new HashMap<>();
            Iterator<String> keys = localization.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                mWatchToEarnLocalizationMap.put(key, localization.optString(key));
            }
        } else {
            mWatchToEarnLocalizationMap = null;
        }

        mRewardClaim = json.optString("rewardClaim", null);
        mRewardClaimSignature = json.optString("rewardClaimSignature", null);
        mProviderPayload = json.optString("providerPayload", null);
        mProviderPayloadSignature = json.optString("providerPayloadSignature", null);
    }

    public long getLineItemId() {
        return mLineItemId;
    }

    public long getCreativeId() {
        return mCreativeId;
    }

    public String getAdSlotName() {
        return mAdSlotName;
    }

    public AdSlotType getAdSlotType() {
        return mAdSlotType;
    }

    /**
     * The one mutable field; it replaces the slot type parsed from JSON, including the null left
     * by an unknown type.
     */
    public void setAdSlotType(AdSlotType adSlotType) {
        mAdSlotType = adSlotType;
    }

    public String getImpressionId() {
        return mImpressionId;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public double getCPM() {
        return mCPM;
    }

    public String getRedirectURL() {
        return mRedirectURL;
    }

    public String getOfferImageUrl() {
        return mOfferImageUrl;
    }

    public int getPrestitialLoadInterval() {
        return mPrestitialLoadInterval;
    }

    /**
     * Returns the internal list itself, so a caller's changes alter this line item.
     */
    public List<AdContent> getAdContents() {
        return mAdContents;
    }

    public Map<String, String> getWatchToEarnLocalizationMap() {
        return mWatchToEarnLocalizationMap;
    }

    public String getRewardClaim() {
        return mRewardClaim;
    }

    public String getRewardClaimSignature() {
        return mRewardClaimSignature;
    }

    public String getProviderPayload() {
        return mProviderPayload;
    }

    public String getProviderPayloadSignature() {
        return mProviderPayloadSignature;
    }
}
