/*
 * Public contract of a prestitial: set a delegate, precache, check isLoaded, showIfAvailable, then
 * destroy.
 */
package com.meldelix.sdk.mobileads;

/**
 * A full-screen ad shown at start-up, at most once per load interval of its slot.
 */
public interface PrestitialAd {

    void setDelegate(PrestitialAdDelegate delegate);

    void precache();

    boolean isLoaded();

    void showIfAvailable();

    void destroy();
}
