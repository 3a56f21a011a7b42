/*
 * Adapts MoPub rewarded ads, which MoPub loads and shows through static calls keyed by ad unit ID,
 * to the SDK's creative-adapter contract. The constructor registers the adapter with
 * MoPubRewardedAdListenerManager, which calls back into the public onRewarded* methods; destroyAd
 * unregisters it. Loading goes through MoPubRewardedAds, with keywords and a player ID, unless a
 * Radx bid fetch takes over. Showing attaches Base64-encoded JSON custom data that identifies the
 * app, user and line item. Reporting getters query MoPubRewardedAdsHelper by ad unit ID rather
 * than holding an ad object.
 */
package com.meldelix.sdk.mobileads.mopubintegration;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.mopub.common.MoPubReward;
import com.mopub.mobileads.AdAdapter;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedAdManager;
import com.mopub.mobileads.MoPubRewardedAds;
import com.mopub.network.ImpressionData;
import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdContainer;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdTargetingParameters;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MoPubRewardedCreativeAdapter extends BaseMoPubCreativeAdapter {
    private static final String LOG_TAG = MoPubRewardedCreativeAdapter.class.getSimpleName();

    /**
     * JSON keys of the custom data built in createCustomData; renaming one changes what the show
     * call receives.
     */
    private static final String APP_ID = "appId";
    private static final String CLIENT_ID = "clientId";
    private static final String SN_ID = "snid";
    private static final String ZID = "zid";
    private static final String AD_SLOT_NAME = "adSlotName";
    private static final String LINE_ITEM_ID = "lineItemId";
    private static final String CREATIVE_ID = "creativeId";
    private static final String IMPRESSION_ID = "impressionId";
    private static final String SURFACE_NAME = "surfaceName";

    /**
     * Set by showDirectAd so a load failure arriving while showing is reported as a display
     * failure.
     */
    private boolean mIsPresenting = false;
    /**
     * getAdObject hands out this same map, and getKeywordsMap merges its entries when overrides
     * are requested.
     */
    private Map<String, String> keywordsOverrideMap = new HashMap<String, String>();

    MoPubRewardedCreativeAdapter(LineItem ad, CreativeAdapterDelegate delegate, AdReportService adReportService, AdTargetingParameters targetParams, AdConfiguration adConfig) {
        super(ad, delegate, adReportService, targetParams, adConfig);
        // The adapter receives callbacks from the moment it is built. A later adapter with the
        // same ad unit ID takes over that ID's callbacks.
        MoPubRewardedAdListenerManager.getInstance().setCreativeAdapterForAdUnitId(mContent.getVic(), this);
    }

    @Override
    public void loadAd(final Context context) {
        // Without a delegate nothing is loaded and no callback is reported.
        if (mDelegate == null) {
            return;
        }

        // When RadxHelper is enabled and fetchRadxBids returns true, no load is started here;
        // otherwise a plain keyword load is made.
        if (RadxHelper.isRadxEnabled() && RadxHelper.fetchRadxBids(context, this)) {

        } else {
            // The two null arguments leave the remaining RequestParameters fields unset; the
            // player ID is passed through.
            MoPubRewardedAdManager.RequestParameters requestParameters = new MoPubRewardedAdManager.RequestParameters(this.getKeywords(), null, null, this.getPlayerId());
            MoPubRewardedAds.loadRewardedAd(mContent.getVic(), requestParameters);
        }
    }

    @Override
    public void destroyAd() {
        if (mContent != null) {
            MoPubRewardedAdListenerManager.getInstance().removeCreativeAdapterForAdUnitId(mContent.getVic(), this);
        }
        super.destroyAd();
    }

    @Override
    public void showAd(AdContainer adContainer) {
    }

    @Override
    public void showDirectAd(String surfaceName) {
        // The flag is set even when no ad is ready, in which case nothing is shown and no callback
        // follows.
        mIsPresenting = true;

        String adUnitId = mContent.getVic();
        AdLog.i(LOG_TAG, "showDirectAd: adUnitId=" + adUnitId);
        if (MoPubRewardedAds.hasRewardedAd(adUnitId)) {
            // The custom data may be null if building it failed; showing proceeds regardless.
            MoPubRewardedAdsHelper.showRewardedAd(adUnitId, createCustomData(surfaceName), getPlayerId());
        }
    }

    public void onRewardedAdLoadSuccess(String adUnitId) {
        AdLog.i(LOG_TAG, "onRewardedAdLoadSuccess");
        if (mDelegate != null) {
            mDelegate.onLoadedAd(this);
        }
    }

    public void onRewardedAdLoadFailure(String adUnitId, MoPubErrorCode errorCode) {
        AdLog.e(LOG_TAG, "onRewardedAdLoadFailure, error code = " + errorCode);
        if (mDelegate == null) {
            return;
        }

        // Same routing as the interstitial: after showDirectAd a failure counts as a display
        // failure and clears the flag, and otherwise it is reported as a load failure with the
        // error code's name.
        if (mIsPresenting) {
            mDelegate.onFailedToDisplayDirectAd(this);
            mIsPresenting = false;
        } else {
            mDelegate.onFailedToLoadAd(this, errorCode.name());
        }
    }

    public void onRewardedAdStarted(String adUnitId) {
        AdLog.i(LOG_TAG, "onRewardedAdStarted");
        if (mDelegate != null) {
            mDelegate.onDisplayedDirectAd(this);
        }
    }

    public void onRewardedAdShowError(String adUnitId, MoPubErrorCode errorCode) {
        AdLog.e(LOG_TAG, "onRewardedAdShowError");
        if (mDelegate != null) {
            mDelegate.onFailedToDisplayDirectAd(this);
        }
    }

    public void onRewardedAdClicked(@NonNull String adUnitId) {
        AdLog.d(LOG_TAG, "onRewardedAdClicked");
        if (mDelegate != null) {
            mDelegate.onClickedAd(this);
        }

        mReportService.reportClick(this.mAd, null);
        mReportService.reportClickDetails(mAd, getNetworkRequestID(), getNetworkType(), getAdGroupId());
    }

    public void onRewardedAdClosed(String adUnitId) {
        AdLog.d(LOG_TAG, "onRewardedAdClosed");
        if (mDelegate != null) {
            // The close request is sent before the closed event, so the delegate handles closing
            // the creative before it sees the ad as closed.
            mDelegate.onCreativeAdapterRequestClose(this);
            mDelegate.onDirectAdClosed(this);
        }
    }

    public void onRewardedAdCompleted(String adUnitId, MoPubReward reward) {
        AdLog.d(LOG_TAG, "onRewardedAdCompleted");
        if (mDelegate != null) {
            // The delegate is credited without the MoPub reward's amount or type.
            mDelegate.onIncentivizedAdCredit();
        }
    }

    @Override
    public void cancelLoadAd() {
    }

    @Override
    public void resetCancelFlag() {
    }

    @Override
    public String getNetworkRequestID() {
        // The ad adapter is looked up by ad unit ID on each call, so the value is null once MoPub
        // no longer holds one for this unit.
        AdAdapter adAdapter = MoPubRewardedAdsHelper.getAdAdapter(mContent.getVic());
        return (adAdapter != null ? adAdapter.getNetworkRequestId() : null);
    }

    @Override
    public String getNetworkType() {
        AdAdapter adAdapter = MoPubRewardedAdsHelper.getAdAdapter(mContent.getVic());
        return (adAdapter != null ? adAdapter.getBaseAdClassName() : null);
    }

    @Override
    public String getAdGroupId() {
        String adGroupId = getAdGroupIdFromImpData();

        // The impression data's ad group ID is preferred when non-empty, then the ad adapter's
        // value; the result may still be null.
        if (adGroupId == null) {
            adGroupId = getAdGroupIdFromAdAdapter();
        }

        return adGroupId;
    }

    @Override
    public Double getRevenue() {
        Double revenue = null;
        ImpressionData impressionData = MoPubRewardedAdsHelper.getImpressionData(mContent.getVic());
        if (impressionData != null) {
            revenue = impressionData.getPublisherRevenue();
        }

        return revenue;
    }

    @Override
    public String getAdGroupName() {
        String adGroupName = null;
        ImpressionData impressionData = MoPubRewardedAdsHelper.getImpressionData(mContent.getVic());
        if (impressionData != null) {
            adGroupName = impressionData.getAdGroupName();
        }

        return adGroupName;
    }

    @Override
    public String getPrecision() {
        String precision = null;
        ImpressionData impressionData = MoPubRewardedAdsHelper.getImpressionData(mContent.getVic());
        if (impressionData != null) {
            precision = impressionData.getPrecision();
        }

        return precision;
    }

    @Override
    public String getCountry() {
        String country = null;
        ImpressionData impressionData = MoPubRewardedAdsHelper.getImpressionData(mContent.getVic());
        if (impressionData != null) {
            country = impressionData.getCountry();
        }

        return country;
    }

    @Override
    public String getNetworkName() {
        String networkName = null;
        ImpressionData impressionData = MoPubRewardedAdsHelper.getImpressionData(mContent.getVic());
        if (impressionData != null) {
            networkName = impressionData.getNetworkName();
        }

        return networkName;
    }

    @Override
    public String getAdUnitFormat() {
        String adUnitFormat = null;
        ImpressionData impressionData = MoPubRewardedAdsHelper.getImpressionData(mContent.getVic());
        if (impressionData != null) {
            adUnitFormat = impressionData.getAdUnitFormat();
        }

        return adUnitFormat;
    }

    /**
     * Unlike the interstitial, this returns the keyword override map rather than an ad object,
     * because MoPub's rewarded API keeps no per-adapter instance here.
     */
    @Override
    public Object getAdObject() {
        return keywordsOverrideMap;
    }

    @Override
    public Map getKeywordsMap(boolean radxOverride) {
        String moPubKeywords = this.getKeywords();
        Map<String, String> keywordsMap = MoPubUtils.convertMoPubKeywordsToMap(moPubKeywords);

        if (radxOverride) {
            // Overrides are added last, so they win on shared keys: base {x=1} with overrides
            // {x=2, y=3} gives {x=2, y=3}.
            keywordsMap.putAll(keywordsOverrideMap);
        }

        return keywordsMap;
    }

    @Override
    public void loadAdForRadx(int targetWidth, int targetHeight, boolean withOverrides) {
        Map<String, String> keywordsMap = getKeywordsMap(withOverrides);
        // The target size is not used; the ad unit is loaded with keywords rebuilt from the map,
        // including overrides when withOverrides is true.
        MoPubRewardedAdManager.RequestParameters requestParameters = new MoPubRewardedAdManager.RequestParameters(MoPubUtils.convertMapToMoPubKeywords(keywordsMap), null, null, this.getPlayerId());
        MoPubRewardedAds.loadRewardedAd(getVic(), requestParameters);
    }

    /**
     * Builds the custom data sent with a show: a JSON object of the app, client and user
     * identifiers, the line item's slot, IDs and impression, plus the surface name.
     */
    private String createCustomData(String surfaceName) {

        try {
            JSONObject customData = new JSONObject();
            customData.put(APP_ID, getAppId());
            customData.put(CLIENT_ID, getClientId());
            customData.put(SN_ID, getSnid());
            customData.put(ZID, getZid());
            customData.put(AD_SLOT_NAME, mAd.getAdSlotName());
            customData.put(LINE_ITEM_ID, mAd.getLineItemId());
            customData.put(CREATIVE_ID, mAd.getCreativeId());
            customData.put(IMPRESSION_ID, mAd.getImpressionId());
            customData.put(SURFACE_NAME, surfaceName);

            // UTF-8 bytes encoded with NO_WRAP, so the value is a single Base64 line with no
            // newlines.
            return Base64.encodeToString(customData.toString().getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Zade failed to build custom data for Rewarded Ads", e);
        }

        return null;
    }

    private String getAdGroupIdFromImpData() {
        ImpressionData impressionData = MoPubRewardedAdsHelper.getImpressionData(mContent.getVic());
        if (impressionData != null && !TextUtils.isEmpty(impressionData.getAdGroupId())) {
            return impressionData.getAdGroupId();
        }
        return null;
    }

    private String getAdGroupIdFromAdAdapter() {
        AdAdapter adAdapter = MoPubRewardedAdsHelper.getAdAdapter(mContent.getVic());
        return (adAdapter != null ? adAdapter.getAdGroupId() : null);
    }
}
