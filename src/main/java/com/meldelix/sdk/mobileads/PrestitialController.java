/*
 * Throttles and reports on loads of one interstitial-style ad slot and forwards each lifecycle
 * event to an optional PrestitialAdDelegate, keyed by the slot name. Showing an ad records the
 * earliest time that slot may load again, in a static map that every instance shares. precache
 * reads that time and may skip the load. When the memory feature is on, precache also reports
 * memory before and after the load and can fail the load on the memory threshold.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;

import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.MemoryUtils;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PrestitialController extends InterstitialController
        implements PrestitialAd, SelectAdsListener {

    private static final String LOG_TAG = PrestitialController.class.getSimpleName();
    /**
     * Next permitted load time per slot name, shared by all instances for the life of the process;
     * a slot with no entry may always load.
     */
    private static Map<String, Date> mNextAllowedLoad = Collections.synchronizedMap(new HashMap<String, Date>());

    PrestitialAdDelegate mAdDelegate;

    public PrestitialController(final Activity activity, final PrestitialControllerParameters params) {
        super(activity, params);
    }

    @Override
    protected boolean canRetryLoadForConfiguration(AdConfiguration config) {
        return config.shouldRetryPrestitialLoad();
    }

    @Override
    public void destroy() {
        super.destroy();
        // The delegate is kept while the destroy is deferred, so notifications sent later still
        // reach it.
        if (!mDestroyDeferred) {
            mAdDelegate = null;
        }
    }

    @Override
    public float getVolumeForAd() {
        // Without a delegate the ad plays at full volume.
        if (mAdDelegate == null) { return 1.0f; }
        return mAdDelegate.getVolumeForAd(getAdSlotName());
    }

    @Override
    void notifyDelegateDismissedAd() {
        if (mAdDelegate != null) { mAdDelegate.onDismissedAd(getAdSlotName(), mRewardCreditGranted); }
    }

    @Override
    void notifyDelegateDisplayedAd() {
        if (mAdDelegate != null) { mAdDelegate.onDisplayedAd(getAdSlotName()); }

        // Example: an interval of 30 makes the next load allowed 30000 ms from now, and an
        // interval of 0 or less falls back to the configured default in seconds.
        int interval = mAdResult.ad.getPrestitialLoadInterval();
        if (interval <= 0) {
            interval = getConfiguration().getDefaultPrestitialLoadIntervalSeconds();
        }
        mNextAllowedLoad.put(getAdSlotName(), new Date((System.currentTimeMillis() + (interval * 1000L))));
    }

    @Override
    void notifyDelegateFailedMemoryThreshold(String message) {
        if (mAdDelegate != null) { mAdDelegate.onFailedMemoryThreshold(message, getAdSlotName()); }
    }

    @Override
    void notifyDelegateFailedToDisplayAd(boolean wasReady) {
        if (mAdDelegate != null) { mAdDelegate.onFailedToDisplayAd(getAdSlotName()); }
    }

    @Override
    void notifyDelegateFailedToLoadAd() {
        if (mAdDelegate != null) { mAdDelegate.onFailedToLoadAd(getAdSlotName()); }
    }

    @Override
    void notifyDelegateLoadedAd() {
        if (mAdDelegate != null) { mAdDelegate.onLoadedAd(getAdSlotName());}
    }

    @Override
    void notifyDelegateSkippedAd() {
        if (mAdDelegate != null) { mAdDelegate.onSkippedAd(getAdSlotName());}
    }

    void notifyDelegateSkippedLoad() {
        if (mAdDelegate != null) { mAdDelegate.onSkippedAdLoad(getAdSlotName()); }
    }

    @Override
    public void onClickedAd(CreativeAdapter adapter) {
        if (mAdDelegate != null) {
            mAdDelegate.onClickedAd(getAdSlotName());
        }
        super.onClickedAd(adapter);
    }

    @Override
    public void precache(){
        Date now = new Date();
        // The saved time and the current time are both read before the memory check and used after
        // it.
        Date nextAllowedLoad = mNextAllowedLoad.get(getAdSlotName());

        if (MeldelixAdsManager.memoryFeatureEnabled) {
            AdLog.m(LOG_TAG, "precaching " + getAdSlotName(), getActivityContext());
            HashMap<String, Object> params = MemoryUtils.getWithinMemoryThresholdInfo(getActivityContext(), "Precaching " + getAdSlotName());
            getReportService().reportMemoryStats(getAdSlotName(),
                    null,
                    AdEvent.MemoryState.BeforePrecache,
                    (Long)params.get("USED_PSS"),
                    (Long)params.get("AVAILABLE_PSS"),
                    MeldelixAdsManager.getMemoryThreshold(),
                    (Long)params.get("THRESHOLD_PSS"),
                    (Long)params.get("TOTAL_DEVICE_MEM"),
                    (String)params.get("MESSAGE"));

            // The stats are reported whenever the memory feature is on, but the load is failed
            // only when the threshold check is also enabled and the device is over it.
            if(MeldelixAdsManager.isMemoryThresholdEnabled() && !(Boolean)params.get("IS_WITHIN_MEMORY_THRESHOLD")) {
                handleAdLoadFailure(AdEvent.FailedLoadAdCause.MemoryThreshold,
                        (String)params.get("MESSAGE"));
                return;
            }
        }

        // Loads are skipped until now is strictly after the stored time. Example: shown at T with
        // a 30 s interval, a precache at T+10 s is skipped and one at T+31 s loads.
        if (nextAllowedLoad != null && now.after(nextAllowedLoad) != true) {
            AdLog.i(LOG_TAG, "Prestitial load skipped.");
            notifyDelegateSkippedLoad();
        } else {
            super.precache();
            if (MeldelixAdsManager.memoryFeatureEnabled) {
                HashMap<String, Object> params = MemoryUtils.getWithinMemoryThresholdInfo(getActivityContext(), "After precaching " + getAdSlotName());
                getReportService().reportMemoryStats(getAdSlotName(),
                        null,
                        AdEvent.MemoryState.AfterPrecache,
                        (Long)params.get("USED_PSS"),
                        (Long)params.get("AVAILABLE_PSS"),
                        MeldelixAdsManager.getMemoryThreshold(),
                        (Long)params.get("THRESHOLD_PSS"),
                        (Long)params.get("TOTAL_DEVICE_MEM"),
                        (String)params.get("MESSAGE"));
            }
        }
    }

    @Override
    void reset() {
        // A load still in progress while the display waits for it has its display state set to
        // IDLE and its completion flag cleared before the base reset runs.
        if (mLoadState == BaseInterstitialController.Interstitial.LoadState.LOADING_AD
                && mDisplayState == BaseInterstitialController.Interstitial.DisplayState.WAITING_FOR_AD) {
            mDisplayState = BaseInterstitialController.Interstitial.DisplayState.IDLE;
            mAdCompleted = false;
        }
        super.reset();
    }

    @Override
    public void setDelegate(PrestitialAdDelegate delegate) {
        mAdDelegate = delegate;
    }

    @Override
    protected boolean shouldShowAd() {
        return true;
    }

    @Override
    public void showIfAvailable() {
        // With nothing loading or loaded, the delegate hears a skipped ad instead of a display
        // attempt.
        if (mLoadState == BaseInterstitialController.Interstitial.LoadState.IDLE) {
            if (AdLog.isEnabled()) { AdLog.i(LOG_TAG, "An attempt to show an ad was made, but no ad was loading or loaded"); }
            notifyDelegateSkippedAd();
            return;
        }

        show(null, true, null);
    }

    @Override
    protected AdValidation validateAdModel(LineItem ad) {
        // Interstitial line items are relabelled as Prestitial before the base validation, and a
        // null item is passed through to it unchanged.
        if (ad != null && LineItem.AdSlotType.Interstitial.equals(ad.getAdSlotType())) {
            ad.setAdSlotType(LineItem.AdSlotType.Prestitial);
        }
        return super.validateAdModel(ad);
    }

}
