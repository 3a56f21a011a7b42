/*
 * Drives one banner slot from its visibility. onViewShown starts a selectAds request, and the
 * first line item is checked with BaseInterstitialController.validateLineItem and handed to a
 * Banner creative adapter built through DefaultAdFactory. onLoadedAd places the adapter's content
 * in this frame and reports the impression once the view is actually shown. mRequestPending,
 * mAdapter and mAdLoaded decide together what a show, a hide or a late callback may do, and every
 * failure path runs releaseAd before the delegate's onFailedAd, so the next onViewShown starts
 * over.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.List;
import java.util.Map;

/**
 * The view of a banner slot. Once shown it asks the remote service for the slot's line items and
 * loads the first through the banner creative adapter that the mediator's adapter factory builds
 * (up to the maximum size); the loaded adapter's content is shown inside this view. Failures end
 * in the BannerAdDelegate's onFailedAd.
 */
public class BannerView extends FrameLayout implements AdContainer, CreativeAdapterDelegate, SelectAdsListener {

    private static final String LOG_TAG = BannerView.class.getSimpleName();

    private final Activity mActivity;
    private final AdControllerParameters mParameters;
    private final int mMaxAdWidthDp;
    private final int mMaxAdHeightDp;
    private BannerAdDelegate mDelegate;
    private LineItem mAd;
    private CreativeAdapter mAdapter;
    private TextView mCloseButton;
    /**
     * Set only by the current adapter's onLoadedAd; mAdapter non-null with this false means a load
     * is still in progress.
     */
    private boolean mAdLoaded;
    /**
     * Makes reportDisplayedIfShown record at most one impression per loaded ad; releaseAd clears
     * it for the next ad.
     */
    private boolean mImpressionReported;
    /**
     * True from the selectAds call until its answer arrives or the view is hidden or destroyed;
     * any answer arriving while it is false is dropped.
     */
    private boolean mRequestPending;
    /**
     * Never cleared once set, so onViewShown and both selectAds callbacks do nothing afterwards.
     */
    private boolean mDestroyed;

    BannerView(Activity activity, AdControllerParameters params, int maxAdWidthDp, int maxAdHeightDp) {
        super(activity);
        mActivity = activity;
        mParameters = params;
        mMaxAdWidthDp = maxAdWidthDp;
        mMaxAdHeightDp = maxAdHeightDp;
    }

    public void setDelegate(BannerAdDelegate delegate) {
        mDelegate = delegate;
    }

    private String getAdSlotName() {
        // Only the first name is ever used; unlike the full-screen controller, a banner never
        // moves on to a later slot.
        return mParameters.mAdSlotNames[0];
    }

    /**
     * The view became visible: requests an ad unless it has one, or reports the loaded ad shown.
     */
    public void onViewShown() {
        if (mDestroyed) {
            return;
        }
        // An adapter already exists: if it has loaded, the view may now be on screen, so the
        // impression check runs again; if it is still loading, it is left to finish.
        if (mAdapter != null) {
            if (mAdLoaded) {
                reportDisplayedIfShown();
            }
            return;
        }
        // Avoids a second selectAds when the view is shown again before the first answer has
        // arrived.
        if (mRequestPending) {
            return;
        }

        mRequestPending = true;
        if (AdLog.isEnabled()) { AdLog.d(LOG_TAG, "Requesting ads for " + getAdSlotName()); }
        mParameters.mRemoteService.selectAds(getAdSlotName(), this);
    }

    /**
     * The view was hidden: an answer still on its way is dropped and a load in progress stops.
     */
    public void onViewHidden() {
        mRequestPending = false;
        // Only an unfinished load is released; a loaded banner is kept, so the next onViewShown
        // can report its impression without a new request.
        if (mAdapter != null && !mAdLoaded) {
            releaseAd();
        }
    }

    /**
     * Releases the ad; no delegate call follows.
     */
    public void destroy() {
        // Set first, so that a selectAds answer still on its way is dropped by the checks in both
        // selectAds callbacks.
        mDestroyed = true;
        mRequestPending = false;
        releaseAd();
        // Cleared after releaseAd, so no delegate call can follow the destroy.
        mDelegate = null;
    }

    void onCallerActivityPause() {
        if (mAdapter != null) {
            mAdapter.onCallerActivityPause();
        }
    }

    void onCallerActivityResume() {
        if (mAdapter != null) {
            mAdapter.onCallerActivityResume();
        }
    }

    @Override
    public void onSelectAdsSuccess(String adSlotName, List<LineItem> lineItems) {
        // Drops stale answers that arrive after destroy, after onViewHidden cleared the pending
        // flag, or for a slot other than this view's.
        if (mDestroyed || !mRequestPending || !getAdSlotName().equals(adSlotName)) {
            return;
        }
        mRequestPending = false;
        if (lineItems == null || lineItems.isEmpty()) {
            handleLoadFailure(AdEvent.FailedLoadAdCause.NoFill, "No ads for slot " + adSlotName);
            return;
        }

        final LineItem ad = lineItems.get(0);
        // Uses the same checks as full-screen ads: the line item must be non-null, have the slot
        // type in mAdSlotType and hold at least one content.
        final AdValidation validation = BaseInterstitialController.validateLineItem(ad, mParameters.mAdSlotType);
        if (!validation.isValid()) {
            handleLoadFailure(AdEvent.FailedLoadAdCause.InvalidAd, validation.errorMessage);
            return;
        }

        final Map<String, Object> parameters = DefaultAdFactory.createCreativeAdapterParameters(mParameters, ad, this);
        // The maximum size in dp reaches the adapter through the parameter map, on top of the
        // common parameters the factory builds.
        parameters.put(CreativeAdapterFactory.CreativeAdapterFactoryMaxAdWidth, mMaxAdWidthDp);
        parameters.put(CreativeAdapterFactory.CreativeAdapterFactoryMaxAdHeight, mMaxAdHeightDp);
        final CreativeAdapter adapter = DefaultAdFactory.instantiateCreativeAdapter(CreativeAdapterType.Banner, parameters);
        if (adapter == null) {
            handleLoadFailure(AdEvent.FailedLoadAdCause.AdapterFailed, "No banner creative adapter for line item " + ad.getLineItemId());
            return;
        }
        final AdValidation adapterValidation = adapter.validateAd();
        if (!adapterValidation.isValid()) {
            // The adapter was never stored in mAdapter, so it has to be destroyed here; the
            // releaseAd inside handleLoadFailure would not reach it.
            adapter.destroyAd();
            handleLoadFailure(AdEvent.FailedLoadAdCause.InvalidAd, adapterValidation.errorMessage);
            return;
        }

        // Stored before loadAd, so a callback the adapter makes during loadAd already matches
        // mAdapter.
        mAd = ad;
        mAdapter = adapter;
        adapter.loadAd(mActivity);
    }

    @Override
    public void onSelectAdsFailure(String adSlotName, String errorMessage) {
        if (mDestroyed || !mRequestPending || !getAdSlotName().equals(adSlotName)) {
            return;
        }
        mRequestPending = false;
        // Every selectAds failure is reported with the NetworkError cause, whatever its message
        // says.
        handleLoadFailure(AdEvent.FailedLoadAdCause.NetworkError, errorMessage);
    }

    /**
     * Reports first, then releases, then tells the delegate. onFailedAd therefore runs on an empty
     * view with no pending request, and a call to onViewShown from it starts a new request.
     */
    private void handleLoadFailure(AdEvent.FailedLoadAdCause cause, String message) {
        if (AdLog.isEnabled()) { AdLog.i(LOG_TAG, "Banner load failed for " + getAdSlotName() + " (" + cause + "): " + message); }
        mParameters.mReportService.reportFailedLoad(getAdSlotName(), cause, message);
        releaseAd();
        if (mDelegate != null) {
            mDelegate.onFailedAd(getAdSlotName());
        }
    }

    /**
     * Returns the view to its empty state: the adapter is destroyed, the ad and both flags are
     * cleared, and every child view, including the close button, is removed.
     */
    private void releaseAd() {
        if (mAdapter != null) {
            mAdapter.destroyAd();
        }
        mAdapter = null;
        mAd = null;
        mAdLoaded = false;
        mImpressionReported = false;
        removeAllViews();
        mCloseButton = null;
    }

    /**
     * The first time the loaded ad is on screen: the impression is reported and recorded.
     */
    private void reportDisplayedIfShown() {
        // isShown is false while this view or any of its ancestors is not visible, so a banner
        // that loads off screen waits for the next onViewShown or onDisplayedDirectAd.
        if (mImpressionReported || !isShown()) {
            return;
        }
        mImpressionReported = true;
        // Banners have no surface, so null is passed here and also to the local storage and the
        // tracker below.
        mParameters.mReportService.reportImpression(mAd, null);
        mParameters.mLocalStorage.recordImpression(mActivity, mAd, mAdapter, null);
        if (mDelegate != null) {
            mDelegate.onDisplayedAd(getAdSlotName());
        }
        MeldelixFirstPartyAdsImpressionTracker.getInstance().trackImpression(mAd, mAdapter, null);
    }

    @Override
    public void onLoadedAd(CreativeAdapter adapter) {
        // Callbacks from an adapter that was released or replaced are ignored.
        if (adapter != mAdapter) {
            return;
        }
        mAdLoaded = true;
        if (mDelegate != null) {
            mDelegate.onLoadedAd(getAdSlotName());
        }

        // Removes earlier children, a close button among them, before the content is added
        // centered; showAd is called only after the content is in place.
        removeAllViews();
        mCloseButton = null;
        final View content = adapter.getContent();
        if (content != null) {
            addView(content, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        adapter.showAd(this);
        // If the view is already visible, the impression is reported at once; otherwise it waits
        // for onViewShown or the adapter's onDisplayedDirectAd.
        reportDisplayedIfShown();
    }

    @Override
    public void onFailedToLoadAd(CreativeAdapter adapter, String errorMessage) {
        if (adapter == mAdapter) {
            handleLoadFailure(AdEvent.FailedLoadAdCause.AdapterFailed, errorMessage);
        }
    }

    @Override
    public void onDisplayedDirectAd(CreativeAdapter adapter) {
        if (adapter == mAdapter) {
            reportDisplayedIfShown();
        }
    }

    @Override
    public void onFailedToDisplayDirectAd(CreativeAdapter adapter) {
        if (adapter != mAdapter) {
            return;
        }
        // Unlike a load failure, this is reported as a failed display of the known line item, and
        // then the view is emptied.
        mParameters.mReportService.reportFailedDisplay(mAd, AdEvent.FailedAdCause.DisplayFailed,
                "The creative adapter failed to display the banner");
        releaseAd();
        if (mDelegate != null) {
            mDelegate.onFailedAd(getAdSlotName());
        }
    }

    /**
     * The ad is gone; the next onViewShown requests another.
     */
    @Override
    public void onDirectAdClosed(CreativeAdapter adapter) {
        if (adapter == mAdapter) {
            releaseAd();
        }
    }

    @Override
    public void onClickedAd(CreativeAdapter adapter) {
        if (adapter != mAdapter) {
            return;
        }
        // The click report uses the line item's redirect URL, not a URL coming from the adapter.
        mParameters.mReportService.reportClick(mAd, mAd.getRedirectURL());
        if (mDelegate != null) {
            mDelegate.onClickedAd(getAdSlotName());
        }
    }

    @Override
    public void onCreativeAdapterRequestClose(CreativeAdapter adapter) {
        if (adapter == mAdapter) {
            releaseAd();
        }
    }

    /**
     * Banners earn no credit.
     */
    @Override
    public void onIncentivizedAdCredit() {
        AdLog.e(LOG_TAG, "Credit reported for banner " + getAdSlotName() + " ignored");
    }

    /**
     * A banner stays until its view is destroyed, unless its adapter shows the close button.
     */
    @Override
    public boolean isCloseAllowed() {
        return false;
    }

    @Override
    public void openURL(String url) {
        BaseInterstitialController.openUrl(mActivity, url);
    }

    /**
     * Shows a close button over the ad's top right corner; it asks the adapter to close.
     */
    @Override
    public void showCloseButton() {
        // Created at most once per loaded ad, because releaseAd and onLoadedAd drop it, and reused
        // on later calls while it is still present.
        if (mCloseButton == null) {
            mCloseButton = new TextView(getContext());
            mCloseButton.setText("\u00D7");
            mCloseButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads mAdapter at click time, so a tap after the ad was released does
                    // nothing.
                    if (mAdapter != null) {
                        mAdapter.requestClose();
                    }
                }
            });
            addView(mCloseButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }
        mCloseButton.setVisibility(View.VISIBLE);
        // bringToFront on each call keeps the button above the ad content.
        mCloseButton.bringToFront();
    }

    @Override
    public void hideCloseButton() {
        if (mCloseButton != null) {
            mCloseButton.setVisibility(View.GONE);
        }
    }
}
