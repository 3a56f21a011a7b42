/*
 * Loads and shows a MoPub banner through a MoPubView and passes the view's callbacks on to the
 * delegate and the report service. loadAd picks exactly one path in this order: a Radx bid fetch,
 * the Nimbus dynamic-price loader found by reflection, an Amazon prebid fetch that later calls
 * internalLoadAd, or a direct load. initializeMoPubBannerView builds a fresh view before each load
 * and destroys any earlier one. The view field is the shared state. The reporting getters read
 * from it or from its impression data, so call them only after a view exists.
 */
package com.meldelix.sdk.mobileads.mopubintegration;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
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

public class MoPubBannerCreativeAdapter extends BaseMoPubCreativeAdapter implements MoPubView.BannerAdListener {
    private static final String LOG_TAG = "MoPubBannerCreativeAdapter";

    private MoPubView mMoPubBannerView;

    /**
     * Starts at 0 and is set from the view's refresh interval in onBannerLoaded.
     */
    private int mRotationInterval = 0;

    /**
     * Derived once from the targeting size; it is used both when a view is set up and when a
     * reused view reloads.
     */
    private MoPubView.MoPubAdSize mMaxMoPubAdSize;

    MoPubBannerCreativeAdapter(LineItem lineItem, CreativeAdapterDelegate delegate, AdReportService reportService, AdTargetingParameters targetingParams, int rotationInterval, int targetingSize) {
        super(lineItem, delegate, reportService, targetingParams);

        mMaxMoPubAdSize = MoPubView.MoPubAdSize.valueOf(targetingSize);
    }

    @Override
    public View getContent() {
        return mMoPubBannerView;
    }

    @Override
    public void cancelLoadAd() {
        // Does nothing until a view has been created.
        if (mMoPubBannerView != null)
            mMoPubBannerView.cancelLoadAd();
    }

    @Override
    public void resetCancelFlag() {
        if (mMoPubBannerView != null)
            mMoPubBannerView.resetCancelFlag();
    }

    @Override
    public void loadAd(final Context activityContext) {
        // Keywords and ad unit id are read once, before the branch, from the base class helpers.
        final String keywords = getKeywords();
        final String adUnitId = mContent.getVic();

        // The flags are checked in this order, so Radx wins over Nimbus and Amazon when several
        // are on.
        if (RadxHelper.isRadxEnabled()) {
            // A false return means no delegate is set, so nothing is loaded.
            if (!initializeMoPubBannerView(activityContext, keywords)) {
                return;
            }

            // Load directly when no Radx bid fetch was started
            if (!RadxHelper.fetchRadxBids(activityContext, this)) {
                mMoPubBannerView.loadAd();
            }
        } else if (MeldelixAdsManager.isNimbusEnabled) {
            if (!initializeMoPubBannerView(activityContext, keywords)) {
                return;
            }
            // Any failure here, such as a missing class or a bad cast, is logged and reported to
            // the delegate as a load failure.
            try {
                ((NimbusAdLoader) Class.forName(mNimbusDynamicPriceClass).newInstance()).loadBannerAd(activityContext, mMoPubBannerView);
            } catch (Exception e) {
                AdLog.e(LOG_TAG, "Nimbus banner dynamic price loadAd error message = " + e.getMessage());
                mDelegate.onFailedToLoadAd(this, e.getMessage());
            }

        } else if (MeldelixAdsManager.isAmazonPrebidEnabled) {
            // On this path no view exists yet. The fetcher hands back a keyword string, and
            // internalLoadAd then builds the view with it and loads.
            MeldelixMoPubAmazonPrebidFetcher fetcher = new MeldelixMoPubAmazonPrebidFetcher(mAd.getAdSlotType(), adUnitId, mAd.getRequestId());

            fetcher.performPrebidAdLoad(keywords, new MeldelixMoPubAmazonPrebidFetcher.FetcherCallback() {
                @Override
                public void onResult(String keywordParam) {
                    internalLoadAd(activityContext, keywordParam);
                }
            });
        } else {
            // Direct path with the targeting keywords unchanged.
            internalLoadAd(activityContext, keywords);
        }
    }

    /**
     * Public so that the prebid callback can reach it; it builds a new view and loads it at once.
     */
    public void internalLoadAd(Context activityContext, String keywordParam){
        if (!initializeMoPubBannerView(activityContext, keywordParam)) {
            return;
        }

        mMoPubBannerView.loadAd();
    }


    private boolean initializeMoPubBannerView(Context context, String keywords) {

        // Each load starts from a fresh view, and the previous one is destroyed first.
        if (mMoPubBannerView != null) {
            mMoPubBannerView.destroy();
        }

        if (mDelegate == null) {
            return false;
        }

        mMoPubBannerView = new MoPubView(context);

        // The delegate gets the view before it is configured or loaded.
        mDelegate.onCreatedView(mMoPubBannerView, this);

        mMoPubBannerView.setBannerAdListener(this);
        mMoPubBannerView.setAdUnitId(mContent.getVic());
        // Autorefresh is off, so the view loads only when this adapter calls loadAd. The refresh
        // interval is still read on load and stored as the rotation interval.
        mMoPubBannerView.setAutorefreshEnabled(false);
        mMoPubBannerView.setAdSize(mMaxMoPubAdSize);
        mMoPubBannerView.setKeywords(keywords);
        return true;
    }

    @Override
    public void destroyAd() {
        if (mMoPubBannerView != null) {
            mMoPubBannerView.destroy();
            // The listener is cleared after destroy so that no further banner callbacks reach this
            // adapter.
            mMoPubBannerView.setBannerAdListener(null);
            mMoPubBannerView = null;
        }

        super.destroyAd();
    }

    @Override
    public void showAd(AdContainer container) {
        // The container is kept even without a view; the ad is shown only when a view exists.
        mContainer = container;

        if (mMoPubBannerView != null) {
            mContainer.showAd(mMoPubBannerView);
            onAdVisible();
        }
    }

    public int getRotationInterval() {
        return mRotationInterval;
    }

    @Override
    public void onReusedAd(LineItem lineItem) {
        AdLog.i(LOG_TAG, "onReusedAd");

        if (mMoPubBannerView != null) {
            // On reuse the existing view reloads with the same maximum size instead of being
            // rebuilt; without a view nothing happens.
            mMoPubBannerView.loadAd(mMaxMoPubAdSize);
        }
    }

    @Override
    public void onBannerClicked(MoPubView moPubView) {
        AdLog.i(LOG_TAG, "onBannerClicked");

        if (mDelegate != null) {
            mDelegate.onClickedAd(this);
        }

        // The click is reported whether or not a delegate is set.
        mReportService.reportClick(mAd, null);
        mReportService.reportClickDetails(mAd, getNetworkRequestID(), getNetworkType(), getAdGroupId());
    }

    @Override
    public void onBannerCollapsed(MoPubView moPubView) {
        AdLog.d(LOG_TAG, "onBannerCollapsed");
        mReportService.reportBannerCollapseDetails(mAd, getNetworkRequestID(), getNetworkType(), getAdGroupId());
    }

    @Override
    public void onBannerExpanded(MoPubView moPubView) {
        AdLog.d(LOG_TAG, "onBannerExpanded");
        mReportService.reportBannerExpandDetails(mAd, getNetworkRequestID(), getNetworkType(), getAdGroupId());
    }

    @Override
    public void onBannerFailed(MoPubView moPubView, MoPubErrorCode errorCode) {
        AdLog.e(LOG_TAG, "onBannerFailed, error code = " + errorCode);

        if (mDelegate != null) {
            // The error code's enum constant name is the failure message passed to the delegate.
            mDelegate.onFailedToLoadAd(this, errorCode.name());
        }
    }

    @Override
    public void onBannerLoaded(MoPubView moPubView) {
        AdLog.i(LOG_TAG, "onBannerLoaded");

        // Stored before the delegate is told, so getRotationInterval already holds the new value
        // during onLoadedAd.
        mRotationInterval = moPubView.getRefreshInterval();

        mDelegate.onLoadedAd(this);
    }

    @Override
    public String getNetworkRequestID(){
        // MoPub's request id
        return mMoPubBannerView.getRequestID();
    }

    /**
     * Get the network type for the ad
     * @return the network adapter name used to load the ad.
     */
    @Override
    public String getNetworkType() {
        // This overrides the base class's fixed "MoPub" with the view's base ad class name, so it
        // needs a view.
        return mMoPubBannerView.getBaseAdClassName();
    }

    /**
     * Returns the MoPub ad group id, taken from the impression data if present,
     * otherwise from the banner view.
     */
    @Override
    public String getAdGroupId() {
        // If the impression data has no ad group id, or the helper returns no data, the id falls
        // back to the view's own value.
        String value = getAdGroupIdFromImpData();
        if (TextUtils.isEmpty(value)) {
            value = mMoPubBannerView.getAdGroupId();
        }

        return value;
    }


    private String getAdGroupIdFromImpData() {
        String value = null;
        // Each impression-data getter below returns null when the helper yields no impression data
        // for the current view.
        ImpressionData impressionData = MoPubAdHelper.getImpressionData(mMoPubBannerView);
        if (impressionData != null) {
            value = impressionData.getAdGroupId();
        }

        return value;
    }


    /**
     * The publisher revenue from the impression data.
     */
    @Override
    public Double getRevenue() {
        // Boxed Double, so a missing value is null rather than 0.
        Double value = null;
        ImpressionData impressionData = MoPubAdHelper.getImpressionData(mMoPubBannerView);
        if (impressionData != null) {
            value = impressionData.getPublisherRevenue();
        }

        return value;
    }

    /**
     * Name of the ad group (line item) associated with this ad.
     */
    @Override
    public String getAdGroupName() {
        String value = null;
        ImpressionData impressionData = MoPubAdHelper.getImpressionData(mMoPubBannerView);
        if (impressionData != null) {
            value = impressionData.getAdGroupName();
        }

        return value;
    }


    /**
     * The precision of how accurate revenue is calculated
     */
    @Override
    public String getPrecision() {
        String value = null;
        ImpressionData impressionData = MoPubAdHelper.getImpressionData(mMoPubBannerView);
        if (impressionData != null) {
            value = impressionData.getPrecision();
        }

        return value;
    }

    /**
     * The country where the ad is shown
     */
    @Override
    public String getCountry() {
        String value = null;
        ImpressionData impressionData = MoPubAdHelper.getImpressionData(mMoPubBannerView);
        if (impressionData != null) {
            value = impressionData.getCountry();
        }

        return value;
    }

    /**
     * Name of the network that has served the ad.
     */
    @Override
    public String getNetworkName() {
        String value = null;
        ImpressionData impressionData = MoPubAdHelper.getImpressionData(mMoPubBannerView);
        if (impressionData != null) {
            value = impressionData.getNetworkName();
        }

        return value;
    }

    /**
     * The ad unit format of the ad.
     */
    @Override
    public String getAdUnitFormat() {
        String value = null;
        ImpressionData impressionData = MoPubAdHelper.getImpressionData(mMoPubBannerView);
        if (impressionData != null) {
            value = impressionData.getAdUnitFormat();
        }

        return value;
    }

    @Override
    public Object getAdObject() {
        // Exposes the banner view itself, or null before a view exists or after destroyAd.
        return mMoPubBannerView;
    }

    @Override
    public Map getKeywordsMap(boolean radxOverride) {
        // Without a view, null is passed for conversion; the radxOverride flag is not used here.
        String keyword = mMoPubBannerView != null ? mMoPubBannerView.getKeywords() : null;
        // The view's keyword string is converted by MoPubUtils.
        return MoPubUtils.convertMoPubKeywordsToMap(keyword);
    }

    @Override
    public void loadAdForRadx(int width, int height, boolean withOverrides) {
        // Width or height of zero or less leaves that minimum unchanged; a view must already
        // exist, and withOverrides is not read.
        if (width > 0) {
            mMoPubBannerView.setMinimumWidth(width);
        }

        if (height > 0) {
            mMoPubBannerView.setMinimumHeight(height);
        }

        mMoPubBannerView.loadAd();
    }
}
