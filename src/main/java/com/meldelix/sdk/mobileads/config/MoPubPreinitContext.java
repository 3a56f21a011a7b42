/*
 * Holds the ad unit id and the per-network settings used in MoPub set-up. The id falls back to a
 * placeholder when the given one is null or empty. The settings are a map from a network key to a
 * map of string pairs, parsed from JSON with Jackson or taken as given. getPreInitializedNetworks
 * reports the outer keys of that map.
 */
package com.meldelix.sdk.mobileads.config;

import android.text.TextUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MoPubPreinitContext {

	private static final String LOG_TAG = "MoPubPreinitContext";

	/**
	 * Placeholder that both constructors store when they get a null or empty ad unit id.
	 */
	private static final String DEFAULT_INIT_AD_UNIT_ID = "YOUR_MOPUB_AD_UNIT_ID";

	private String mAdUnitId;

	private Map<String, Map<String, String>> mMediatedNetworkConfigurations;

	public MoPubPreinitContext(String mopubInitAdUnitId, String mediatedNetworkConfigurationsJson) {

		if (TextUtils.isEmpty(mopubInitAdUnitId)) {
			mAdUnitId = DEFAULT_INIT_AD_UNIT_ID;
		} else {
			mAdUnitId = mopubInitAdUnitId;
		}

		// A JSON string that cannot be parsed leaves an empty map here rather than null.
		mMediatedNetworkConfigurations = deserializeMediatedNetworkConfigurations(mediatedNetworkConfigurationsJson);

	}

	public MoPubPreinitContext(String mopubInitAdUnitId, Map<String, Map<String, String>> mediatedNetworkConfigurations) {

		if (TextUtils.isEmpty(mopubInitAdUnitId)) {
			mAdUnitId = DEFAULT_INIT_AD_UNIT_ID;
		} else {
			mAdUnitId = mopubInitAdUnitId;
		}

		// The map is stored as given and may be null; getPreInitializedNetworks handles that case.
		mMediatedNetworkConfigurations = mediatedNetworkConfigurations;

	}

	public String getAdUnitId() {
		return mAdUnitId;
	}

	/**
	 * Unlike the constructors, this setter applies no default, so a null or empty id is stored as
	 * is.
	 */
	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public Map<String, Map<String, String>> getMediatedNetworkConfigurations() {
		return mMediatedNetworkConfigurations;
	}

	public void setMediatedNetworkConfigurations(Map<String, Map<String, String>> mediatedNetworkConfigurations) {
		mMediatedNetworkConfigurations = mediatedNetworkConfigurations;
	}

	/**
	 * Returns the outer map keys in the map's iteration order, or an empty array when no map is
	 * set, so callers never get null here.
	 */
	public String[] getPreInitializedNetworks() {
		if (mMediatedNetworkConfigurations != null) {
			return mMediatedNetworkConfigurations.keySet().toArray(new String[0]);
		} else {
			return new String[0];
		}
	}

	private Map<String, Map<String, String>> deserializeMediatedNetworkConfigurations(String mediatedNetworkConfigsJson) {

		// This empty map is what the method returns when readValue throws.
		Map<String, Map<String, String>> mediatedNetworkConfigurations = new HashMap<>();

		ObjectMapper mapper = new ObjectMapper();
		TypeReference<Map<String, Map<String, String>>> mediatedNetworkConfigsType = new TypeReference<Map<String, Map<String, String>>>() {};

		try {
			// Jackson's parse and mapping errors extend IOException, so malformed JSON or a wrong
			// shape lands in the catch below. An example of a wrong shape is a network whose value
			// is an array instead of an object.
			mediatedNetworkConfigurations = mapper.readValue(mediatedNetworkConfigsJson, mediatedNetworkConfigsType);
		} catch (IOException e) {
			AdLog.d(LOG_TAG, "Failed to convert mediatedNetworkConfigsJson into Map<String, Map<String, String>> mediatedNetworkConfigurations during MoPubPreinitContext initialization.");
		}

		return mediatedNetworkConfigurations;
	}

}
