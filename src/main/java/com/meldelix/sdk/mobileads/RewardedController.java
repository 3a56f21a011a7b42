/*
 * Adapts BaseInterstitialController to RewardedAd. The base class drives load and show and calls
 * the notifyDelegate* hooks. These forward to the RewardedAdDelegate, passing this controller so
 * the app can read its surface, result and reward flag. When the base reports an earned reward
 * through onIncentivizedAdCredit, a credit built from the current ad result is added to the
 * DefaultIncentivizedCreditQueue taken from the parameters. The did* funnel calls go to the report
 * service with the current line item, or null before any load.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;

import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

/**
 * A rewarded ad: BaseInterstitialController's load and show, told to a RewardedAdDelegate. The
 * credit the adapter reports goes to the incentivized credit queue with the reward claim and
 * signatures the ad engine served with the line item; the offer funnel's did* calls are reported
 * to the ad engine.
 */
public class RewardedController extends BaseInterstitialController implements RewardedAd {

    private static final String LOG_TAG = RewardedController.class.getSimpleName();

    private final DefaultIncentivizedCreditQueue mCreditQueue;
    private RewardedAdDelegate mAdDelegate;

    public RewardedController(final Activity activity, final AdControllerParameters params) {
        super(activity, params);
        // The queue comes from the parameters rather than being created here, so every controller
        // given the same queue adds its credits to it.
        mCreditQueue = params.mIncentivizedCreditQueue;
    }

    @Override
    public void setDelegate(RewardedAdDelegate delegate) {
        mAdDelegate = delegate;
    }

    @Override
    public boolean isAvailable() {
        // Availability is the base class's loaded state.
        return isLoaded();
    }

    @Override
    public void show(Activity activity, String surfaceName) {
        show(activity, false, surfaceName);
    }

    @Override
    public String offerImageUrl() {
        return mAdResult == null ? null : mAdResult.ad.getOfferImageUrl();
    }

    @Override
    public void didNotOfferAd() {
        // No URL slug applies here, and before any load reportEvent sends a null line item.
        reportEvent(AdEvent.Type.DidNotOfferAd, null);
    }

    @Override
    public void didPrompt(String urlSlug) {
        reportEvent(AdEvent.Type.DidPrompt, urlSlug);
    }

    @Override
    public void didPromptAccept(String urlSlug) {
        reportEvent(AdEvent.Type.DidPromptAccept, urlSlug);
    }

    @Override
    public void didSurface(String urlSlug) {
        reportEvent(AdEvent.Type.DidSurface, urlSlug);
    }

    @Override
    public void didSurfaceClick(String urlSlug) {
        reportEvent(AdEvent.Type.DidSurfaceClick, urlSlug);
    }

    private void reportEvent(AdEvent.Type type, String urlSlug) {
        // Sends the slot name with the line item of the current result, or null when nothing has
        // loaded.
        getReportService().reportEvent(getAdSlotName(), mAdResult == null ? null : mAdResult.ad, type, urlSlug);
    }

    public AdResult getAdResult() {
        return mAdResult;
    }

    /**
     * The ad engine's request id of the selected line item, or null.
     */
    public String getRequestId() {
        return mAdResult == null ? null : mAdResult.ad.getRequestId();
    }

    /**
     * The impression id of the result's line item; the request id when there is none.
     */
    public String getImpressionId(AdResult adResult, String requestId) {
        // An impression id "i1" gives "i1"; a null result or a null impression id falls back to
        // requestId, which may itself be null.
        if (adResult != null && adResult.ad.getImpressionId() != null) {
            return adResult.ad.getImpressionId();
        }
        return requestId;
    }

    public String getSurfaceName() {
        return mSurfaceName;
    }

    public boolean getRewardCreditGranted() {
        return mRewardCreditGranted;
    }

    /**
     * The watched ad earned its reward: a credit for it joins the queue.
     */
    @Override
    public void onIncentivizedAdCredit() {
        // The base class handles the credit first; the queue is only fed when a result exists.
        super.onIncentivizedAdCredit();
        if (mAdResult == null) {
            AdLog.e(LOG_TAG, "Credit reported without an ad for " + getAdSlotName());
            // Without a result there is no line item to take the reward claim from, so no credit
            // is queued.
            return;
        }
        final LineItem ad = mAdResult.ad;
        // The id chosen here keys the credit queue, so two credits with the same impression id end
        // up as one entry there.
        mCreditQueue.addCredit(new IncentivizedCredit(getImpressionId(mAdResult, getRequestId()),
                getAdSlotName(), mSurfaceName, ad.getRewardClaim(), ad.getRewardClaimSignature(),
                ad.getProviderPayload(), ad.getProviderPayloadSignature()));
    }

    @Override
    protected boolean canRetryLoadForConfiguration(AdConfiguration config) {
        return config.shouldRetryRewardedLoad();
    }

    @Override
    public void destroy() {
        super.destroy();
        // A deferred destroy keeps the delegate until the ad has closed.
        if (!mDestroyDeferred) {
            mAdDelegate = null;
        }
    }

    @Override
    public void onClickedAd(CreativeAdapter adapter) {
        if (mAdDelegate != null) { mAdDelegate.onClickedAd(this); }
        super.onClickedAd(adapter);
    }

    @Override
    void notifyDelegateDismissedAd() {
        if (mAdDelegate != null) { mAdDelegate.onDismissedAd(this); }
    }

    @Override
    void notifyDelegateDisplayedAd() {
        if (mAdDelegate != null) { mAdDelegate.onDisplayedAd(this); }
    }

    @Override
    void notifyDelegateFailedMemoryThreshold(String message) {
        // The same message is passed as both the memory-leak message and the log details.
        if (mAdDelegate != null) { mAdDelegate.onFailedMemoryThreshold(mSurfaceName, message, message); }
    }

    @Override
    void notifyDelegateFailedToDisplayAd(boolean wasReady) {
        if (mAdDelegate != null) { mAdDelegate.onFailedToDisplayAd(this); }
    }

    @Override
    void notifyDelegateFailedToLoadAd() {
        // Load failure passes the surface name, not the controller.
        if (mAdDelegate != null) { mAdDelegate.onFailedToLoadAd(mSurfaceName); }
    }

    @Override
    void notifyDelegateLoadedAd() {
        if (mAdDelegate != null) { mAdDelegate.onLoadedAd(this); }
    }

    /**
     * A rewarded ad that may not be shown now failed to display.
     */
    @Override
    void notifyDelegateSkippedAd() {
        if (mAdDelegate != null) { mAdDelegate.onFailedToDisplayAd(this); }
    }
}
