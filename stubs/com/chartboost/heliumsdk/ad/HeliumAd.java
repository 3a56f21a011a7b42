package com.chartboost.heliumsdk.ad;

/**
 * Stand-in for the Helium SDK's common ad type (Helium is an ad network SDK, not part of this
 * project): what the project does with any Helium ad.
 */
public interface HeliumAd {

    void destroy();
}
