package com.chartboost.heliumsdk.ad;

/**
 * Stand-in for the Helium SDK's common ad type (Helium is an ad network SDK, not part of this
 * project): what every full-screen Helium ad offers.
 */
public interface HeliumAd {

    void load();

    boolean readyToShow();

    void show();

    void destroy();
}
