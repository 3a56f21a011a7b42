/*
 * Adapts a MoPub interstitial to the SDK's creative-adapter contract: it loads one interstitial
 * for the line item's ad unit, shows it when asked and turns MoPub's callbacks into delegate
 * events and click reports. loadAd picks one of four load paths from global flags (RadxHelper,
 * isNimbusEnabled, isAmazonPrebidEnabled, or a plain keyword load). Each path goes through
 * initializeMoPubInterstitial, which replaces any earlier interstitial before loading. The
 * mIsPresenting flag, set by showDirectAd, decides whether a later failure callback counts as a
 * load failure or a display failure. Reporting getters read the current interstitial and its
 * impression data, and return null or empty values when there is none.
 */
package com.meldelix.sdk.mobileads.mopubintegration;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.network.ImpressionData;
import com.meldelix.sdk.mobileads.AdContainer;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdTargetingParameters;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.amazon.MeldelixMoPubAmazonPrebidFetcher;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Map;

/**
 * Creative Adapter for MoPub interstitial ads.
 */
public class MoPubInterstitialCreativeAdapter extends BaseMoPubCreativeAdapter implements MoPubInterstitial.InterstitialAdListener {
    private static final String LOG_TAG = MoPubInterstitialCreativeAdapter.class.getSimpleName();

    /**
     * Volatile, so a reference written while loading is seen by callbacks and getters on other
     * threads; it stays null until the first initialization and becomes null again after
     * destroyAd.
     */
    private volatile MoPubInterstitial mMoPubInterstitial;
    /**
     * True from showDirectAd until dismissal or failure, so onInterstitialFailed can tell a
     * display failure from a load failure.
     */
    private boolean mIsPresenting = false;

    MoPubInterstitialCreativeAdapter(LineItem ad, CreativeAdapterDelegate delegate, AdReportService adReportService, AdTargetingParameters targetParams) {
        super(ad, delegate, adReportService, targetParams);
    }

    @Override
    public void cancelLoadAd() {
        // Cancel and reset are forwarded to the current interstitial and do nothing before the
        // first load or after destroyAd.
        if (mMoPubInterstitial != null) {
            mMoPubInterstitial.cancelLoadAd();
        }
    }

    @Override
    public void resetCancelFlag() {
        if (mMoPubInterstitial != null) {
            mMoPubInterstitial.resetCancelFlag();
        }
    }

    @Override
    public void loadAd(final Context context) {
        // Keywords are computed once before branching; in the prebid path the fetcher hands back
        // the keywords to load with, which may differ from these.
        String keywords = this.getKeywords();
        final String adUnitId = mContent.getVic();

        // The first enabled flag wins, checked in the order RadxHelper, Nimbus, then Amazon
        // prebid. If initialization fails because there is no delegate, the path returns with no
        // callback.
        if (RadxHelper.isRadxEnabled()) {

            if (!initializeMoPubInterstitial(context, keywords)) {
                return;
            }

            // A false result from fetchRadxBids means no bid fetch took over, so the interstitial
            // is loaded straight away with the plain keywords.
            if (!RadxHelper.fetchRadxBids(context, this)) {
                mMoPubInterstitial.load();
            }
        } else if (MeldelixAdsManager.isNimbusEnabled) {
            if (!initializeMoPubInterstitial(context, keywords)) {
                return;
            }

            try {
                // The loader is looked up by class name at runtime, so this file builds without
                // it. Any failure, including an absent class, is logged and reported to the
                // delegate as a load failure.
                NimbusAdLoader nimbusAdLoader = (NimbusAdLoader) Class.forName(mNimbusDynamicPriceClass).newInstance();
                nimbusAdLoader.loadInterstitialAd(context, mMoPubInterstitial);
            } catch (Exception e) {
                AdLog.e(LOG_TAG, "Nimbus interstitial dynamic price loadAd error message = " + e.getMessage());
                mDelegate.onFailedToLoadAd(this, e.getMessage());
            }
        } else if (MeldelixAdsManager.isAmazonPrebidEnabled) {
            // The prebid path creates the interstitial only inside the callback, after the fetch
            // has finished.
            MeldelixMoPubAmazonPrebidFetcher fetcher = new MeldelixMoPubAmazonPrebidFetcher(mAd.getAdSlotType(), adUnitId, mAd.getRequestId());
            fetcher.performPrebidAdLoad(keywords, new MeldelixMoPubAmazonPrebidFetcher.FetcherCallback() {

                @Override
                public void onResult(String keywords) {
                    internalLoadAd(context, keywords);
                }
            });
        } else {
            internalLoadAd(context, keywords);
        }
    }


    /**
     * Shared end of the prebid and plain paths: it builds a fresh interstitial with the given
     * keywords and starts loading, and it does nothing when there is no delegate.
     */
    public void internalLoadAd(Context context, String keywords) {
        if (!initializeMoPubInterstitial(context, keywords)) {
            return;
        }

        mMoPubInterstitial.load();
    }

    /**
     * Returns false only when there is no delegate. The cast requires the context to be an
     * Activity, or it throws ClassCastException.
     */
    private boolean initializeMoPubInterstitial (Context context, String keywords) {

        // An earlier interstitial is destroyed before the field is replaced, so it cannot keep
        // running under this adapter as its listener.
        if (mMoPubInterstitial != null) {
            mMoPubInterstitial.destroy();
        }

        if (mDelegate == null) {
            return false;
        }

        mMoPubInterstitial = new MoPubInterstitial((Activity) context, mContent.getVic());
        mMoPubInterstitial.setInterstitialAdListener(this);
        mMoPubInterstitial.setKeywords(keywords);

        return true;
    }

    @Override
    public void destroyAd() {
        if (mMoPubInterstitial != null) {
            mMoPubInterstitial.destroy();
            mMoPubInterstitial = null;
        }
        super.destroyAd();
    }

    /**
     * Does nothing; this adapter displays its ad only through showDirectAd.
     */
    @Override
    public void showAd(AdContainer adContainer) {
    }

    @Override
    public void showDirectAd(String surfaceName) {
        if (mMoPubInterstitial != null) {
            // The flag is set before show() so that a failure reported while showing is routed to
            // onFailedToDisplayDirectAd. Without a loaded interstitial the call does nothing.
            mIsPresenting = true;
            mMoPubInterstitial.show();
        }
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
        AdLog.d(LOG_TAG, "onInterstitialClicked");
        if (mDelegate != null) {
            mDelegate.onClickedAd(this);
        }
        mReportService.reportClick(this.mAd, null);
        mReportService.reportClickDetails(mAd, getNetworkRequestID(), getNetworkType(), getAdGroupId());
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        AdLog.d(LOG_TAG, "onInterstitialDismissed");
        mDelegate.onDirectAdClosed(this);
        mIsPresenting = false;
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        AdLog.e(LOG_TAG, "onInterstitialFailed, error code = " + errorCode);
        // A failure after showDirectAd is a display failure and clears the flag. Otherwise it is a
        // load failure reported with the error code's enum name.
        if (mIsPresenting) {
            mDelegate.onFailedToDisplayDirectAd(this);
            mIsPresenting = false;
        } else {
            mDelegate.onFailedToLoadAd(this, errorCode.name());
        }
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        AdLog.i(LOG_TAG, "onInterstitialLoaded");
        mDelegate.onLoadedAd(this);
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
        AdLog.d(LOG_TAG, "onInterstitialShown");
        mDelegate.onDisplayedDirectAd(this);
    }

    @Override
    public String getNetworkRequestID() {
        // Gives an empty string when there is no interstitial, while getNetworkType gives null in
        // that case.
        return (mMoPubInterstitial != null ? mMoPubInterstitial.getRequestID() : "");
    }

    @Override
    public String getNetworkType() {
        return (mMoPubInterstitial != null ? mMoPubInterstitial.getBaseAdClassName() : null);
    }

    @Override
    public String getAdGroupId() {
        // The impression data's ad group ID is used when it is non-empty. Otherwise the
        // interstitial's own value is used, or "" when there is no interstitial.
        String adGroupId = getAdGroupIdFromImpData();
        if (!TextUtils.isEmpty(adGroupId)) {
            return adGroupId;
        }

        return (mMoPubInterstitial != null ? mMoPubInterstitial.getAdGroupId() : "");
    }

    private String getAdGroupIdFromImpData() {
        ImpressionData impressionData = getImpressionData();
        return (impressionData != null ? impressionData.getAdGroupId() : null);
    }

    @Override
    @Nullable
    public Double getRevenue() {
        Double revenue = null;
        ImpressionData impressionData = getImpressionData();
        if (impressionData != null) {
            revenue = impressionData.getPublisherRevenue();
        }

        return revenue;
    }

    @Override
    public String getAdGroupName() {
        String adGroupName = null;
        ImpressionData impressionData = getImpressionData();
        if (impressionData != null) {
            adGroupName = impressionData.getAdGroupName();
        }

        return adGroupName;
    }

    @Override
    public String getPrecision() {
        String precision = null;
        ImpressionData impressionData = getImpressionData();
        if (impressionData != null) {
            precision = impressionData.getPrecision();
        }

        return precision;
    }

    @Override
    public String getCountry() {
        String country = null;
        ImpressionData impressionData = getImpressionData();
        if (impressionData != null) {
            country = impressionData.getCountry();
        }

        return country;
    }

    @Override
    public String getNetworkName() {
        String networkName = null;
        ImpressionData impressionData = getImpressionData();
        if (impressionData != null) {
            networkName = impressionData.getNetworkName();
        }

        return networkName;
    }

    @Override
    public String getAdUnitFormat() {
        String adUnitFormat = null;
        ImpressionData impressionData = getImpressionData();
        if (impressionData != null) {
            adUnitFormat = impressionData.getAdUnitFormat();
        }

        return adUnitFormat;
    }

    @Override
    @Nullable
    public Object getAdObject() {
        return mMoPubInterstitial;
    }

    @Override
    public Map getKeywordsMap(boolean radxOverride) {
        // Keywords come from the live interstitial, so the map reflects what was last set on it,
        // or whatever the converter makes of null before any load.
        String moPubKeywords = mMoPubInterstitial != null ? mMoPubInterstitial.getKeywords() : null;
        return MoPubUtils.convertMoPubKeywordsToMap(moPubKeywords);
    }

    @Override
    public void loadAdForRadx(int targetWidth, int targetHeight, boolean withOverrides) {
        mMoPubInterstitial.load();
    }

    /**
     * Every impression-data getter above goes through here, so each returns null when no
     * interstitial exists or when MoPubAdHelper has no data for it.
     */
    private ImpressionData getImpressionData() {
        return mMoPubInterstitial != null ? MoPubAdHelper.getImpressionData(mMoPubInterstitial) : null;
    }
}
