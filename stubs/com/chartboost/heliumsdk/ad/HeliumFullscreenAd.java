package com.chartboost.heliumsdk.ad;

import android.os.Handler;
import android.os.Looper;

import com.chartboost.heliumsdk.HeliumSdk;

/**
 * Part of the Helium SDK stand-in (Helium is an ad network SDK, not part of this project): the
 * steps shared by its interstitial and rewarded ads. A load caches the ad, or fails when the SDK
 * was not started; a show plays the ad as a user who watches it and closes it. Every callback is
 * posted on the main looper, and none is delivered once the ad is destroyed.
 */
abstract class HeliumFullscreenAd implements HeliumAd {

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    final String mPlacementName;
    private boolean mCached;
    private boolean mDestroyed;

    HeliumFullscreenAd(String placementName) {
        mPlacementName = placementName;
    }

    @Override
    public void load() {
        final HeliumAdError error = HeliumSdk.isStarted()
            ? null
            : new HeliumAdError("Helium SDK is not started");
        post(new Runnable() {
            @Override
            public void run() {
                mCached = error == null;
                didCache(error);
            }
        });
    }

    @Override
    public boolean readyToShow() {
        return mCached && !mDestroyed;
    }

    /**
     * Plays the cached ad: shown, then what the watching user earns (null for nothing), then
     * closed.
     */
    void play(Runnable watched) {
        if (!readyToShow()) {
            post(new Runnable() {
                @Override
                public void run() {
                    didShow(new HeliumAdError("No ad cached for placement " + mPlacementName));
                }
            });
            return;
        }

        // A cached ad plays once.
        mCached = false;
        post(new Runnable() {
            @Override
            public void run() {
                didShow(null);
            }
        });
        if (watched != null) {
            post(watched);
        }
        post(new Runnable() {
            @Override
            public void run() {
                didClose(null);
            }
        });
    }

    @Override
    public void destroy() {
        mDestroyed = true;
        mCached = false;
    }

    void post(final Runnable step) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDestroyed) {
                    step.run();
                }
            }
        });
    }

    abstract void didCache(HeliumAdError error);

    abstract void didShow(HeliumAdError error);

    abstract void didClose(HeliumAdError error);
}
