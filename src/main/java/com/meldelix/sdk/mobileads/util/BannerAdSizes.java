/*
 * Holds banner size constants in dp.
 */
package com.meldelix.sdk.mobileads.util;

/**
 * Banner sizes in dp.
 */
public final class BannerAdSizes {

    /**
     * The width of the standard 320x50 banner. MeldelixAdsManager uses it as both the maximum
     * width and the maximum height, so a standard banner fits.
     */
    public static final int STANDARD_BANNER_SIZE = 320;

    /**
     * The private constructor keeps this constant holder from being instantiated.
     */
    private BannerAdSizes() {
    }
}
