/*
 * Shared base for MoPub-backed creative adapters. It reports every ad as reusable, rotatable and
 * directly clickable. It ignores explicit clicks and visibility changes, and it adds an ad unit id
 * check on top of the parent's validation. Keywords come from the ad's third-party targeting entry
 * under "mopub". The AdConfiguration getters fall back to null or 0 when no configuration is held.
 * getAdObject, getKeywordsMap and loadAdForRadx are empty defaults that subclasses such as the
 * banner adapter override.
 */
package com.meldelix.sdk.mobileads.mopubintegration;

import android.text.TextUtils;

import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdTargetingParameters;
import com.meldelix.sdk.mobileads.AdValidation;
import com.meldelix.sdk.mobileads.BaseCreativeAdapter;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.model.thirdpartytargeting.ThirdPartyTargeting;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Map;

public abstract class BaseMoPubCreativeAdapter extends BaseCreativeAdapter {
	private final static String LOG_TAG = "BaseMoPubCreativeAdapter";
	private final static String AD_NETWORK_TYPE_MOPUB = "MoPub";

	/**
	 * Class name that a subclass loads by reflection and casts to NimbusAdLoader for the Nimbus
	 * dynamic-price path.
	 */
	protected final String mNimbusDynamicPriceClass = "com.mopub.MeldelixNimbusAdLoader";

	/**
	 * The parent receives null in place of the targeting parameters; this form also passes no
	 * AdConfiguration.
	 */
	BaseMoPubCreativeAdapter(LineItem lineItem, CreativeAdapterDelegate delegate, AdReportService reportService, AdTargetingParameters targetingParams) {
		super(lineItem, delegate, reportService, null);
	}

	BaseMoPubCreativeAdapter(LineItem lineItem, CreativeAdapterDelegate delegate, AdReportService reportService, AdTargetingParameters targetingParams, AdConfiguration adConfiguration) {
		super(lineItem, delegate, reportService, null, adConfiguration);
	}

	@Override
	public boolean isSafeToReuse() {
		return true;
	}

	@Override
	public boolean isSafeToRotate() {
		return true;
	}

	/**
	 * {@inheritDoc}
	 * @return Whether or not the ad can be directly clicked.
	 */
	@Override
	public boolean isDirect() {
		return true;
	}

	@Override
	public void doExplicitClick() {
		if (AdLog.isEnabled()) {
			AdLog.i(LOG_TAG, "Explicit click not supported by MoPub creative adapters");
		}
	}

	@Override
	public void onAdVisible() {
		// noop
	}

	@Override
	public void onAdHidden() {
		// noop
	}

	@Override
	public AdValidation validateAd() {
		// The parent's checks run first, and an invalid result is returned unchanged.
		AdValidation result = super.validateAd();

		if (!result.isValid()) {
			return result;
		}

		// The getVic value is what subclasses pass to the MoPub view as its ad unit id, so an
		// empty value gets an error message. Only errorMessage is set here; whether that makes the
		// result invalid depends on AdValidation.
		String adUnitId = mContent.getVic();
		if (result.isValid() && TextUtils.isEmpty(adUnitId)) {
			result.errorMessage = "mopub ad unit id is missing";
		}

		return result;
	}

	/**
	 * Returns null when the ad has no third-party targeting or no "mopub" entry; otherwise it
	 * returns that entry's keyword string.
	 */
	protected String getKeywords() {
		ThirdPartyTargeting thirdPartyTargeting = mAd.getThirdPartyTargeting();
		if (thirdPartyTargeting == null) {
			return null;
		}

		MoPubTargetingItem moPubTargetingItem = thirdPartyTargeting.get("mopub", MoPubTargetingItem.class);
		if (moPubTargetingItem == null) {
			return null;
		}

		return moPubTargetingItem.getKeywords();
	}

	@Override
	public String getNetworkType() {
		return AD_NETWORK_TYPE_MOPUB;
	}

	@Override
	public String getCreativeId() { return null; }

	/**
	 * These getters return null or 0 when no AdConfiguration is held, so callers must treat 0 as
	 * "not configured".
	 */
	public String getPlayerId() { return mAdConfiguration == null ? null : mAdConfiguration.getPlayerId(); }

	public int getSnid() { return mAdConfiguration == null ? 0 : mAdConfiguration.getSnid(); }

	public String getZid() { return mAdConfiguration == null ? null : mAdConfiguration.getZid(); }

	public String getAppId() { return mAdConfiguration == null ? null : mAdConfiguration.getAppId(); }

	public int getClientId() { return mAdConfiguration == null ? 0 : mAdConfiguration.getClientId(); }

	@Override
	public String getAdGroupId() {
		// An empty string rather than null; the banner subclass overrides this with impression
		// data or view values.
		return "";
	}

	/**
	 * Defaults for adapters without a Radx-capable view; the banner adapter overrides all three.
	 */
	public Object getAdObject() {
		return null;
	}

	public Map getKeywordsMap(boolean radxOverride) {
		return null;
	}

	public void loadAdForRadx(int width, int height, boolean withOverrides) {}
}
