/*
 * Runs a two-part state machine for one full-screen ad. mLoadState moves IDLE, LOADING_AD,
 * LOADED_AD through precache, the selectAds answer and the adapter's onLoadedAd. mDisplayState
 * moves from IDLE to WAITING_FOR_AD or DISPLAYING_AD through show, and back to IDLE when the ad
 * closes or fails. Each adapter callback is first checked against mAdResult, so calls from a
 * released adapter are dropped. reset drops the ad and returns loading to IDLE, destroy waits
 * while an ad is on screen, and subclasses supply the retry rule and the notifyDelegate hooks.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.List;

/**
 * Loads and shows one full-screen ad at a time for its slots. precache asks the remote service
 * for the slot's line items, validates the first one and loads it through the creative adapter
 * that the mediator's adapter factory builds; the controller is that adapter's delegate and turns
 * its callbacks into reports and the ad delegate's calls (the notifyDelegate* hooks). Slots are
 * tried in order; when all failed, the load is retried once if the configuration allows it.
 */
public abstract class BaseInterstitialController implements CreativeAdapterDelegate, SelectAdsListener {

    private static final String LOG_TAG = BaseInterstitialController.class.getSimpleName();

    /**
     * The states of the controller's ad.
     */
    public static final class Interstitial {

        public enum LoadState {
            IDLE,
            LOADING_AD,
            LOADED_AD
        }

        public enum DisplayState {
            IDLE,
            /** A show waits for the ad being loaded. */
            WAITING_FOR_AD,
            DISPLAYING_AD
        }

        private Interstitial() {
        }
    }

    /**
     * The selected line item and the creative adapter built for it.
     */
    public static class AdResult {

        public final LineItem ad;
        public final CreativeAdapter adapter;

        AdResult(LineItem ad, CreativeAdapter adapter) {
            this.ad = ad;
            this.adapter = adapter;
        }
    }

    private final AdControllerParameters mParameters;
    private Activity mActivity;
    /**
     * Index into mAdSlotNames of the slot being tried; precache and the retry both set it back to
     * 0.
     */
    private int mAdSlotIndex;
    /**
     * Allows one whole-list retry per precache: with two slots and retry allowed, at most four
     * selectAds calls run.
     */
    private boolean mLoadRetried;
    /**
     * Set by onCallerActivityPause; while it is true, shouldShowAd refuses to show.
     */
    private boolean mPaused;
    private boolean mDestroyed;

    protected Interstitial.LoadState mLoadState = Interstitial.LoadState.IDLE;
    protected Interstitial.DisplayState mDisplayState = Interstitial.DisplayState.IDLE;
    /** The display in progress has ended (the ad was closed). */
    protected boolean mAdCompleted;
    /** destroy was called while the ad was on screen; it completes when the ad closes. */
    protected boolean mDestroyDeferred;
    /**
     * Set by the adapter's onIncentivizedAdCredit and cleared by reset, so it covers only the
     * current ad.
     */
    protected boolean mRewardCreditGranted;
    /**
     * Non-null from a successful selectAds answer until releaseAd; while it is set, a second
     * answer cannot replace the ad.
     */
    protected AdResult mAdResult;
    protected String mSurfaceName;

    protected BaseInterstitialController(final Activity activity, final AdControllerParameters params) {
        mActivity = activity;
        mParameters = params;
    }

    public void precache() {
        if (mDestroyed) {
            AdLog.e(LOG_TAG, "precache called on a destroyed ad");
            return;
        }
        // A load in progress or a loaded ad is kept; precache starts only from IDLE, so calling it
        // twice sends a single request.
        if (mLoadState != Interstitial.LoadState.IDLE) {
            if (AdLog.isEnabled()) { AdLog.i(LOG_TAG, "Ad for " + getAdSlotName() + " is already " + mLoadState); }
            return;
        }

        // Each precache starts again from the first slot, with the retry available once more.
        mAdSlotIndex = 0;
        mLoadRetried = false;
        requestAds();
    }

    private void requestAds() {
        mLoadState = Interstitial.LoadState.LOADING_AD;
        if (AdLog.isEnabled()) { AdLog.d(LOG_TAG, "Requesting ads for " + getAdSlotName()); }
        mParameters.mRemoteService.selectAds(getAdSlotName(), this);
    }

    public boolean isLoaded() {
        return mLoadState == Interstitial.LoadState.LOADED_AD
                && mDisplayState == Interstitial.DisplayState.IDLE;
    }

    @Override
    public void onSelectAdsSuccess(String adSlotName, List<LineItem> lineItems) {
        // Drops stale answers: after destroy, once the load has ended or an ad is already chosen,
        // or for a slot other than the one being tried, such as an answer for slot 0 that arrives
        // after the controller moved on to slot 1.
        if (mDestroyed || mLoadState != Interstitial.LoadState.LOADING_AD || mAdResult != null
                || !getAdSlotName().equals(adSlotName)) {
            return;
        }
        if (lineItems == null || lineItems.isEmpty()) {
            handleAdLoadFailure(AdEvent.FailedLoadAdCause.NoFill, "No ads for slot " + adSlotName);
            return;
        }

        final LineItem ad = lineItems.get(0);
        final AdValidation validation = validateAdModel(ad);
        if (!validation.isValid()) {
            handleAdLoadFailure(AdEvent.FailedLoadAdCause.InvalidAd, validation.errorMessage);
            return;
        }

        // Relies on CreativeAdapterType naming a constant exactly as each slot type is named.
        final CreativeAdapterType type = CreativeAdapterType.valueOf(ad.getAdSlotType().name());
        final CreativeAdapter adapter = DefaultAdFactory.instantiateCreativeAdapter(type,
                DefaultAdFactory.createCreativeAdapterParameters(mParameters, ad, this));
        if (adapter == null) {
            handleAdLoadFailure(AdEvent.FailedLoadAdCause.AdapterFailed, "No creative adapter for " + type);
            return;
        }
        final AdValidation adapterValidation = adapter.validateAd();
        if (!adapterValidation.isValid()) {
            // Destroyed here because it was never stored in mAdResult, which is the only thing
            // releaseAd destroys.
            adapter.destroyAd();
            handleAdLoadFailure(AdEvent.FailedLoadAdCause.InvalidAd, adapterValidation.errorMessage);
            return;
        }

        // Stored before loadAd, so a callback made during loadAd already passes isCurrentAdapter;
        // mLoadState stays LOADING_AD until onLoadedAd.
        mAdResult = new AdResult(ad, adapter);
        adapter.loadAd(getActivityContext());
    }

    @Override
    public void onSelectAdsFailure(String adSlotName, String errorMessage) {
        if (mDestroyed || mLoadState != Interstitial.LoadState.LOADING_AD || mAdResult != null
                || !getAdSlotName().equals(adSlotName)) {
            return;
        }
        handleAdLoadFailure(AdEvent.FailedLoadAdCause.NetworkError, errorMessage);
    }

    /**
     * Reports the failure. A memory threshold failure is told to the delegate as such; any other
     * moves on to the next slot or the retry, and when none is left ends the load.
     */
    void handleAdLoadFailure(AdEvent.FailedLoadAdCause cause, String message) {
        if (AdLog.isEnabled()) { AdLog.i(LOG_TAG, "Load failed for " + getAdSlotName() + " (" + cause + "): " + message); }
        getReportService().reportFailedLoad(getAdSlotName(), cause, message);

        // A memory threshold failure leaves mLoadState and mAdResult as they are and tries no
        // other slot; only the delegate is told.
        if (cause == AdEvent.FailedLoadAdCause.MemoryThreshold) {
            notifyDelegateFailedMemoryThreshold(message);
            return;
        }

        // Destroys the failed adapter and clears mAdResult, so the answer to the next request is
        // accepted.
        releaseAd();
        // With slots {a, b} and retry allowed: a fails and b is tried; b fails and the retry
        // starts again from a; a and then b fail again, and the load ends with reset and
        // notifyDelegateFailedToLoadAd.
        if (mAdSlotIndex + 1 < mParameters.mAdSlotNames.length) {
            mAdSlotIndex++;
            requestAds();
            return;
        }
        if (!mLoadRetried && canRetryLoadForConfiguration(getConfiguration())) {
            mLoadRetried = true;
            mAdSlotIndex = 0;
            requestAds();
            return;
        }

        // reset returns loading to IDLE before the delegate is told, so the delegate can call
        // precache again from within the callback.
        reset();
        notifyDelegateFailedToLoadAd();
    }

    /**
     * Shows the loaded ad on the surface. With waitForAd, a show during the load waits for it;
     * otherwise a show without a loaded ad fails.
     */
    protected void show(Activity activity, boolean waitForAd, String surfaceName) {
        if (mDestroyed) {
            AdLog.e(LOG_TAG, "show called on a destroyed ad");
            return;
        }
        // A null activity keeps the activity given earlier.
        if (activity != null) {
            mActivity = activity;
        }
        // One show at a time: a show made while waiting or displaying is ignored, with no delegate
        // call.
        if (mDisplayState != Interstitial.DisplayState.IDLE) {
            if (AdLog.isEnabled()) { AdLog.i(LOG_TAG, "Ad for " + getAdSlotName() + " is already " + mDisplayState); }
            return;
        }

        // Stored before the checks, so displayAd uses this surface whether it runs now or after a
        // wait.
        mSurfaceName = surfaceName;
        if (!shouldShowAd()) {
            if (AdLog.isEnabled()) { AdLog.i(LOG_TAG, "Ad for " + getAdSlotName() + " skipped"); }
            notifyDelegateSkippedAd();
            return;
        }

        if (mLoadState == Interstitial.LoadState.LOADED_AD) {
            displayAd();
        } else if (mLoadState == Interstitial.LoadState.LOADING_AD && waitForAd) {
            mDisplayState = Interstitial.DisplayState.WAITING_FOR_AD;
            mAdCompleted = false;
        } else {
            // Reached when nothing is loading, or when a load is running and waitForAd is false;
            // the report carries a null line item if none has been chosen yet.
            getReportService().reportFailedDisplay(mAdResult == null ? null : mAdResult.ad,
                    AdEvent.FailedAdCause.NotLoaded, "No ad loaded for " + getAdSlotName());
            // false tells the hook that no ad was ready, in contrast to the true passed by
            // handleDisplayFailure.
            notifyDelegateFailedToDisplayAd(false);
        }
    }

    /**
     * Called only when mLoadState is LOADED_AD, which onLoadedAd sets only while mAdResult holds
     * the adapter, so mAdResult is non-null here.
     */
    private void displayAd() {
        final CreativeAdapter adapter = mAdResult.adapter;
        mDisplayState = Interstitial.DisplayState.DISPLAYING_AD;
        mAdCompleted = false;
        // Only a direct adapter can be shown; any other adapter ends as a display failure, which
        // also resets the controller.
        if (adapter.isDirect()) {
            adapter.showDirectAd(mSurfaceName);
        } else {
            // Full-screen ads show themselves; the controller holds no view to show one in.
            handleDisplayFailure("The creative adapter does not show its ad itself");
        }
    }

    private void handleDisplayFailure(String message) {
        getReportService().reportFailedDisplay(mAdResult.ad, AdEvent.FailedAdCause.DisplayFailed, message);
        // Display returns to IDLE before the delegate is told, so a destroy the delegate calls
        // from this point on is not deferred; reset and any deferred destroy then follow.
        mDisplayState = Interstitial.DisplayState.IDLE;
        notifyDelegateFailedToDisplayAd(true);
        reset();
        finishDeferredDestroy();
    }

    private boolean isCurrentAdapter(CreativeAdapter adapter) {
        return mAdResult != null && mAdResult.adapter == adapter;
    }

    @Override
    public void onLoadedAd(CreativeAdapter adapter) {
        if (!isCurrentAdapter(adapter)) {
            return;
        }
        // Set to loaded even when no show is waiting; isLoaded then reports true until a show
        // begins.
        mLoadState = Interstitial.LoadState.LOADED_AD;
        notifyDelegateLoadedAd();
        // Completes a show made with waitForAd during the load; without one, the ad waits for the
        // next show.
        if (mDisplayState == Interstitial.DisplayState.WAITING_FOR_AD) {
            displayAd();
        }
    }

    @Override
    public void onFailedToLoadAd(CreativeAdapter adapter, String errorMessage) {
        if (isCurrentAdapter(adapter)) {
            handleAdLoadFailure(AdEvent.FailedLoadAdCause.AdapterFailed, errorMessage);
        }
    }

    @Override
    public void onDisplayedDirectAd(CreativeAdapter adapter) {
        if (!isCurrentAdapter(adapter)) {
            return;
        }
        final LineItem ad = mAdResult.ad;
        // The impression is reported, recorded in local storage, passed to the delegate and
        // tracked, each with the surface that was given to show.
        getReportService().reportImpression(ad, mSurfaceName);
        mParameters.mLocalStorage.recordImpression(getActivityContext(), ad, adapter, mSurfaceName);
        notifyDelegateDisplayedAd();
        MeldelixFirstPartyAdsImpressionTracker.getInstance().trackImpression(ad, adapter, mSurfaceName);
    }

    @Override
    public void onFailedToDisplayDirectAd(CreativeAdapter adapter) {
        if (isCurrentAdapter(adapter)) {
            handleDisplayFailure("The creative adapter failed to display the ad");
        }
    }

    /**
     * The ad was closed: the delegate is told, and the controller is ready for the next precache.
     */
    @Override
    public void onDirectAdClosed(CreativeAdapter adapter) {
        // A repeated close is ignored, so the delegate hears of the dismissal only once.
        if (!isCurrentAdapter(adapter) || mAdCompleted) {
            return;
        }
        mAdCompleted = true;
        mDisplayState = Interstitial.DisplayState.IDLE;
        notifyDelegateDismissedAd();
        // reset destroys the adapter after the dismissal has been told, and finishDeferredDestroy
        // then completes any destroy requested during the display.
        reset();
        finishDeferredDestroy();
    }

    @Override
    public void onClickedAd(CreativeAdapter adapter) {
        if (isCurrentAdapter(adapter)) {
            getReportService().reportClick(mAdResult.ad, mAdResult.ad.getRedirectURL());
        }
    }

    /**
     * Direct adapters close their ad themselves and then call onDirectAdClosed; the controller
     * holds no view of its own to close.
     */
    @Override
    public void onCreativeAdapterRequestClose(CreativeAdapter adapter) {
        if (AdLog.isEnabled()) { AdLog.d(LOG_TAG, "Close requested for " + getAdSlotName()); }
    }

    @Override
    public void onIncentivizedAdCredit() {
        // Only recorded here; nothing in this class acts on the credit.
        mRewardCreditGranted = true;
    }

    @Override
    public boolean isCloseAllowed() {
        return true;
    }

    @Override
    public void openURL(String url) {
        openUrl(getActivityContext(), url);
    }

    static void openUrl(Activity activity, String url) {
        try {
            // A URL that no installed app can handle ends in the logged ActivityNotFoundException
            // instead of propagating.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            AdLog.e(LOG_TAG, "No activity to open " + url, e);
        }
    }

    /**
     * Stops the controller and its adapter; no delegate call follows. While the ad is on screen
     * this is deferred until it closes.
     */
    public void destroy() {
        if (mDestroyed) {
            return;
        }
        // While an ad is displaying, only the flag is set; finishDeferredDestroy calls destroy
        // again once the display has ended and this check no longer holds.
        if (mDisplayState == Interstitial.DisplayState.DISPLAYING_AD) {
            mDestroyDeferred = true;
            return;
        }
        // From here on, precache, show and the selectAds callbacks do nothing, and adapter
        // callbacks are dropped because reset clears mAdResult.
        mDestroyed = true;
        mDisplayState = Interstitial.DisplayState.IDLE;
        reset();
    }

    private void finishDeferredDestroy() {
        if (mDestroyDeferred) {
            mDestroyDeferred = false;
            destroy();
        }
    }

    void onCallerActivityPause() {
        // The flag is set even when there is no ad, so a show made after the pause is skipped.
        mPaused = true;
        if (mAdResult != null) {
            mAdResult.adapter.onCallerActivityPause();
        }
    }

    void onCallerActivityResume() {
        mPaused = false;
        if (mAdResult != null) {
            mAdResult.adapter.onCallerActivityResume();
        }
    }

    /**
     * Drops the loaded ad so that the next precache loads a new one.
     */
    void reset() {
        releaseAd();
        // Display state is left as it is; the display paths set it to IDLE themselves before they
        // call reset.
        mLoadState = Interstitial.LoadState.IDLE;
        mRewardCreditGranted = false;
    }

    private void releaseAd() {
        if (mAdResult != null) {
            mAdResult.adapter.destroyAd();
            mAdResult = null;
        }
    }

    /**
     * A line item is valid for the controller when it has the controller's slot type and content.
     */
    protected AdValidation validateAdModel(LineItem ad) {
        return validateLineItem(ad, mParameters.mAdSlotType);
    }

    static AdValidation validateLineItem(LineItem ad, LineItem.AdSlotType adSlotType) {
        final AdValidation validation = new AdValidation();
        // The checks run in order and stop at the first broken rule, so a null line item never
        // reaches getAdSlotType or getAdContents.
        if (ad == null) {
            validation.errorMessage = "No line item";
        } else if (ad.getAdSlotType() != adSlotType) {
            validation.errorMessage = "Line item " + ad.getLineItemId() + " is of slot type "
                    + ad.getAdSlotType() + ", not " + adSlotType;
        } else if (ad.getAdContents().isEmpty()) {
            validation.errorMessage = "Line item " + ad.getLineItemId() + " has no content";
        }
        return validation;
    }

    /**
     * An ad is not shown while the caller's activity is paused.
     */
    protected boolean shouldShowAd() {
        return !mPaused;
    }

    /**
     * Consulted by handleAdLoadFailure only after the last slot has failed and the retry has not
     * yet been used.
     */
    protected abstract boolean canRetryLoadForConfiguration(AdConfiguration config);

    protected String getAdSlotName() {
        // Follows mAdSlotIndex, so log lines, reports and the callback checks all name the slot
        // currently being tried.
        return mParameters.mAdSlotNames[mAdSlotIndex];
    }

    protected Activity getActivityContext() {
        return mActivity;
    }

    protected AdConfiguration getConfiguration() {
        return mParameters.mConfiguration;
    }

    protected AdReportService getReportService() {
        return mParameters.mReportService;
    }

    abstract void notifyDelegateDismissedAd();

    abstract void notifyDelegateDisplayedAd();

    abstract void notifyDelegateFailedMemoryThreshold(String message);

    /**
     * wasReady is true when a loaded ad failed while displaying, and false when show found nothing
     * loaded.
     */
    abstract void notifyDelegateFailedToDisplayAd(boolean wasReady);

    abstract void notifyDelegateFailedToLoadAd();

    abstract void notifyDelegateLoadedAd();

    abstract void notifyDelegateSkippedAd();
}
