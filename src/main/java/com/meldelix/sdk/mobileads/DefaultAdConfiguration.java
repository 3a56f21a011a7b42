package com.meldelix.sdk.mobileads;

import android.os.HandlerThread;

import com.meldelix.sdk.mobileads.auth.ZapAnonymousAuthorization;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The session's identity (app id and client id from the factory, the anonymous zid, the player
 * id) and the values of the ad engine's configuration, which keep their defaults until the engine
 * names others.
 */
public class DefaultAdConfiguration implements AdConfiguration {

    private static final String LOG_TAG = DefaultAdConfiguration.class.getSimpleName();

    /**
     * Fixed; getSnid returns it whatever the configuration says.
     */
    private static final int SNID = 24;

    /**
     * The prestitial load interval of line items that name none, until the engine's configuration
     * gives another.
     */
    static final int DEFAULT_PRESTITIAL_LOAD_INTERVAL_SECONDS = 30;

    /**
     * Keys that updateWithJson reads from the engine's configuration object.
     */
    interface Json {
        String RETRY_INTERSTITIAL_LOAD = "retryInterstitialLoad";
        String RETRY_PRESTITIAL_LOAD = "retryPrestitialLoad";
        String RETRY_REWARDED_LOAD = "retryRewardedLoad";
        String DEFAULT_PRESTITIAL_LOAD_INTERVAL_SECONDS = "defaultPrestitialLoadIntervalSeconds";
        String STAND_IN_AD_SLOT_NAMES = "standInAdSlotNames";
    }

    /**
     * Each field is volatile, so a value written on one thread is seen by readers on others. The
     * fields are written one at a time, not as a group.
     */
    private volatile AdRemoteService mRemoteService;
    private volatile AdReportService mReportService;
    private volatile String mAppId;
    private volatile int mClientId;
    private volatile boolean mRetryInterstitialLoad;
    private volatile boolean mRetryPrestitialLoad;
    private volatile boolean mRetryRewardedLoad;
    private volatile int mDefaultPrestitialLoadIntervalSeconds = DEFAULT_PRESTITIAL_LOAD_INTERVAL_SECONDS;
    /**
     * Starts empty rather than null. updateWithJson replaces the list instead of changing it, so a
     * list a caller already holds stays as it was.
     */
    private volatile List<String> mStandInAdSlotNames = Collections.emptyList();

    /**
     * The configuration does no work on the shared thread; it takes it as the other services do.
     */
    public DefaultAdConfiguration(HandlerThread handlerThread) {
    }

    @Override
    public AdRemoteService getRemoteService() {
        return mRemoteService;
    }

    @Override
    public void setRemoteService(AdRemoteService remoteService) {
        mRemoteService = remoteService;
    }

    @Override
    public AdReportService getReportService() {
        return mReportService;
    }

    @Override
    public void setReportService(AdReportService reportService) {
        mReportService = reportService;
    }

    @Override
    public String getAppId() {
        return mAppId;
    }

    @Override
    public void setAppId(String appId) {
        mAppId = appId;
    }

    @Override
    public int getClientId() {
        return mClientId;
    }

    @Override
    public void setClientId(int clientId) {
        mClientId = clientId;
    }

    @Override
    public int getSnid() {
        return SNID;
    }

    @Override
    public String getZid() {
        // Not cached; each call asks ZapAnonymousAuthorization again, so a changed zid shows up at
        // once.
        return ZapAnonymousAuthorization.getZid();
    }

    @Override
    public String getPlayerId() {
        // Read from the manager singleton on every call rather than stored here.
        return MeldelixAdsManager.getInstance().getAlternatePlayerId();
    }

    @Override
    public boolean shouldRetryInterstitialLoad() {
        return mRetryInterstitialLoad;
    }

    @Override
    public boolean shouldRetryPrestitialLoad() {
        return mRetryPrestitialLoad;
    }

    @Override
    public boolean shouldRetryRewardedLoad() {
        return mRetryRewardedLoad;
    }

    @Override
    public int getDefaultPrestitialLoadIntervalSeconds() {
        return mDefaultPrestitialLoadIntervalSeconds;
    }

    @Override
    public List<String> getStandInAdSlotNames() {
        return mStandInAdSlotNames;
    }

    /**
     * Values the configuration leaves out keep what they were.
     */
    @Override
    public void updateWithJson(JSONObject configuration) {
        // optBoolean falls back to the current value when the key is absent and also when its
        // value is not a boolean or a "true"/"false" string. So {"retryInterstitialLoad": 1}
        // leaves the flag unchanged.
        mRetryInterstitialLoad = configuration.optBoolean(Json.RETRY_INTERSTITIAL_LOAD, mRetryInterstitialLoad);
        mRetryPrestitialLoad = configuration.optBoolean(Json.RETRY_PRESTITIAL_LOAD, mRetryPrestitialLoad);
        mRetryRewardedLoad = configuration.optBoolean(Json.RETRY_REWARDED_LOAD, mRetryRewardedLoad);
        // optInt truncates numbers and parses numeric strings, so 45.7 becomes 45. Any other value
        // keeps the current interval.
        mDefaultPrestitialLoadIntervalSeconds = configuration.optInt(
            Json.DEFAULT_PRESTITIAL_LOAD_INTERVAL_SECONDS, mDefaultPrestitialLoadIntervalSeconds);

        // Only an actual array replaces the list, and an empty array clears it. A missing key, or
        // a value that is not an array, keeps the old names.
        JSONArray slotNames = configuration.optJSONArray(Json.STAND_IN_AD_SLOT_NAMES);
        if (slotNames != null) {
            List<String> names = new ArrayList<>();
            for (int i = 0; i < slotNames.length(); i++) {
                // optString gives non-string elements as text, so 7 becomes "7".
                names.add(slotNames.optString(i));
            }
            mStandInAdSlotNames = names;
        }

        // Checking first skips building the log string when logging is off.
        if (AdLog.isEnabled()) {
            AdLog.d(LOG_TAG, "Ad engine configuration applied: " + configuration);
        }
    }
}
