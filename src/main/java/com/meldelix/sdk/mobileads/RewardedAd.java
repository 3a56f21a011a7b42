/*
 * Public contract of a rewarded ad: precache, check isAvailable, show on an activity and surface,
 * and report the offer funnel steps, each after the first naming a URL slug.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;

/**
 * A full-screen ad that earns the player a credit when watched.
 */
public interface RewardedAd {

    void setDelegate(RewardedAdDelegate delegate);

    void precache();

    boolean isAvailable();

    void show(Activity activity, String surfaceName);

    String offerImageUrl();

    void didNotOfferAd();

    void didPrompt(String urlSlug);

    void didPromptAccept(String urlSlug);

    void didSurface(String urlSlug);

    void didSurfaceClick(String urlSlug);

    void destroy();
}
