/*
 * Routes MoPub's process-wide rewarded-ad callbacks to the rewarded creative adapter registered
 * for each ad unit ID. A single lazily created instance registers itself as the MoPubRewardedAds
 * listener. Adapters add themselves when constructed and remove themselves when destroyed. Each
 * callback looks up its adapter by ad unit ID and forwards to the method of the same name;
 * callbacks for IDs with no registered adapter are logged and dropped.
 */
package com.meldelix.sdk.mobileads.mopubintegration;

import androidx.annotation.NonNull;

import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedAdListener;
import com.mopub.mobileads.MoPubRewardedAds;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manager class to forward rewarded Ads delegate calls directly to CreativeAdapter
 * This Listener is setup when a new MoPubRewardedCreativeAdapter is created and
 * listens to all MoPubRewardedAds requests call backs
 */
public class MoPubRewardedAdListenerManager implements MoPubRewardedAdListener {
    private static final String LOG_TAG = MoPubRewardedAdListenerManager.class.getSimpleName();

    private static volatile MoPubRewardedAdListenerManager sInstance = null;
    /**
     * One adapter per ad unit ID, and a later registration under the same ID replaces the earlier
     * one. ConcurrentHashMap rejects null keys, so a null ad unit ID throws on put or get.
     */
    private Map<String, MoPubRewardedCreativeAdapter> mAdapterMap = new ConcurrentHashMap<String, MoPubRewardedCreativeAdapter>();

    private MoPubRewardedAdListenerManager() {
        // Registration happens in the constructor, so it runs once, when getInstance first builds
        // the instance.
        MoPubRewardedAds.setRewardedAdListener(this);
    }

    public static MoPubRewardedAdListenerManager getInstance() {
        // Double-checked locking; the volatile field ensures a thread skipping the lock sees a
        // fully constructed instance.
        if (sInstance == null) {
            synchronized (MoPubRewardedAdListenerManager.class) {
                if (sInstance == null) {
                    sInstance = new MoPubRewardedAdListenerManager();
                }
            }
        }
        return sInstance;
    }

    public void setCreativeAdapterForAdUnitId(String adUnitId, MoPubRewardedCreativeAdapter creativeAdapter) {
        mAdapterMap.put(adUnitId, creativeAdapter);
    }

    /**
     * Removes the id's entry only while it still holds the given adapter, so destroying an adapter
     * leaves a newer adapter stored under the same id registered.
     */
    public void removeCreativeAdapterForAdUnitId(String adUnitId, MoPubRewardedCreativeAdapter creativeAdapter) {
        if (mAdapterMap.containsKey(adUnitId)) {
            mAdapterMap.remove(adUnitId, creativeAdapter);
        }
    }

    @Override
    public void onRewardedAdLoadSuccess(String adUnitId) {
        AdLog.i(LOG_TAG, "onRewardedAdLoadSuccess");
        // Each single-ID callback follows this pattern: look up the adapter and forward, or skip
        // silently when none is registered.
        MoPubRewardedCreativeAdapter adapter = mAdapterMap.get(adUnitId);
        if (adapter != null) {
            adapter.onRewardedAdLoadSuccess(adUnitId);
        }
    }

    @Override
    public void onRewardedAdLoadFailure(String adUnitId, MoPubErrorCode errorCode) {
        AdLog.e(LOG_TAG, "onRewardedAdLoadFailure, error code = " + errorCode);
        MoPubRewardedCreativeAdapter adapter = mAdapterMap.get(adUnitId);
        if (adapter != null) {
            adapter.onRewardedAdLoadFailure(adUnitId, errorCode);
        }
    }

    @Override
    public void onRewardedAdStarted(String adUnitId) {
        AdLog.i(LOG_TAG, "onRewardedAdStarted");
        MoPubRewardedCreativeAdapter adapter = mAdapterMap.get(adUnitId);
        if (adapter != null) {
            adapter.onRewardedAdStarted(adUnitId);
        }
    }

    @Override
    public void onRewardedAdShowError(String adUnitId, MoPubErrorCode errorCode) {
        AdLog.e(LOG_TAG, "onRewardedAdShowError");
        MoPubRewardedCreativeAdapter adapter = mAdapterMap.get(adUnitId);
        if (adapter != null) {
            adapter.onRewardedAdShowError(adUnitId, errorCode);
        }
    }

    @Override
    public void onRewardedAdClicked(@NonNull String adUnitId) {
        AdLog.d(LOG_TAG, "onRewardedAdClicked");
        MoPubRewardedCreativeAdapter adapter = mAdapterMap.get(adUnitId);
        if (adapter != null) {
            adapter.onRewardedAdClicked(adUnitId);
        }
    }

    @Override
    public void onRewardedAdClosed(String adUnitId) {
        AdLog.d(LOG_TAG, "onRewardedAdClosed");
        MoPubRewardedCreativeAdapter adapter = mAdapterMap.get(adUnitId);
        if (adapter != null) {
            adapter.onRewardedAdClosed(adUnitId);
        }
    }

    @Override
    public void onRewardedAdCompleted(Set<String> adUnitIds, MoPubReward moPubReward) {
        AdLog.d(LOG_TAG, "onRewardedAdCompleted");
        // A completion may name several ad units at once; every one with a registered adapter
        // receives the same reward object.
        Iterator<String> iterator = adUnitIds.iterator();
        while (iterator.hasNext()) {
            String adUnitId = iterator.next();
            MoPubRewardedCreativeAdapter adapter = mAdapterMap.get(adUnitId);
            if (adapter != null) {
                adapter.onRewardedAdCompleted(adUnitId, moPubReward);
            }
        }
    }

}
