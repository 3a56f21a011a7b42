/*
 * Public contract of an interstitial: set a delegate, precache, check isLoaded, show on a named
 * surface, then destroy.
 */
package com.meldelix.sdk.mobileads;

/**
 * A full-screen ad for one or more slots, loaded by precache and shown by show.
 */
public interface InterstitialAd {

    void setDelegate(InterstitialAdDelegate delegate);

    void precache();

    boolean isLoaded();

    void show(String surfaceName);

    String offerImageUrl();

    void destroy();
}
