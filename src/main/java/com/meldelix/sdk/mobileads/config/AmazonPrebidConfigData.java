/*
 * Immutable value object for one prebid slot; every field is fixed in the constructor and the
 * class exposes only getters. It does no parsing or checking of its own, so sizes can be zero or
 * negative if the source data is.
 */
package com.meldelix.sdk.mobileads.config;

/**
 * One Amazon prebid ad unit entry of the "zade_amazon" slot data.
 */
public class AmazonPrebidConfigData {

    private final String mMediatorName;
    private final String mAdUnitId;
    private final String mAmazonAppId;
    private final String mSlotUuid;
    private final int mHeight;
    private final int mWidth;

    /**
     * Height comes before width in this parameter list, so callers must not swap the two ints.
     */
    public AmazonPrebidConfigData(String mediatorName, String adUnitId, String amazonAppId,
        String slotUuid, int height, int width) {
        mMediatorName = mediatorName;
        mAdUnitId = adUnitId;
        mAmazonAppId = amazonAppId;
        mSlotUuid = slotUuid;
        mHeight = height;
        mWidth = width;
    }

    public String getMediatorName() {
        return mMediatorName;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public String getAmazonAppId() {
        return mAmazonAppId;
    }

    /**
     * The entry's "amazon_uuid".
     */
    public String getSlotUuid() {
        return mSlotUuid;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getWidth() {
        return mWidth;
    }
}
