package com.chartboost.heliumsdk.ad;

import android.os.Handler;
import android.os.Looper;

import com.chartboost.heliumsdk.HeliumSdk;

import java.util.HashMap;

/**
 * Part of the Helium SDK stand-in (Helium is an ad network SDK, not part of this project): the
 * steps shared by its interstitial and rewarded ads. A load caches the ad, or fails when the SDK
 * was not started; a show plays the cached ad as a user who watches it and closes it. Every
 * callback is posted on the main looper, and none is delivered once the ad is destroyed.
 */
abstract class HeliumFullscreenAd implements HeliumAd {

    /**
     * The callbacks of the interstitial and rewarded listeners. A null error means success.
     */
    interface Listener {

        void didCache(String placementName, HeliumAdError error);

        void didReceiveWinningBid(String placementName, HashMap<String, String> winningBidInfo);

        void didClick(String placementName, HeliumAdError error);

        void didClose(String placementName, HeliumAdError error);

        void didShow(String placementName, HeliumAdError error);
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    final String mPlacementName;
    private final Listener mListener;
    private boolean mCached;
    private boolean mDestroyed;

    HeliumFullscreenAd(String placementName, Listener listener) {
        mPlacementName = placementName;
        mListener = listener;
    }

    public void load() {
        final HeliumAdError error = HeliumSdk.isStarted()
            ? null
            : new HeliumAdError("Helium SDK is not started");
        post(new Runnable() {
            @Override
            public void run() {
                mCached = error == null;
                mListener.didCache(mPlacementName, error);
            }
        });
    }

    public boolean readyToShow() {
        return mCached && !mDestroyed;
    }

    /**
     * Plays the cached ad: shown, then what the watching user earns (null for nothing), then
     * closed. A cached ad plays once.
     */
    void play(Runnable watched) {
        mCached = false;
        post(new Runnable() {
            @Override
            public void run() {
                mListener.didShow(mPlacementName, null);
            }
        });
        if (watched != null) {
            post(watched);
        }
        post(new Runnable() {
            @Override
            public void run() {
                mListener.didClose(mPlacementName, null);
            }
        });
    }

    @Override
    public void destroy() {
        mDestroyed = true;
        mCached = false;
    }

    private void post(final Runnable step) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDestroyed) {
                    step.run();
                }
            }
        });
    }
}
