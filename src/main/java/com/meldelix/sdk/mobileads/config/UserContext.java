/*
 * Collects targeting values in one AdTargetingParameters instance keyed by name; the reward and
 * feature setters are shortcuts that write fixed keys into that same instance. Because custom
 * parameters share it, a custom key named "rewardEnabled" or "optionalFeatures" collides with the
 * matching setter's entry.
 */
package com.meldelix.sdk.mobileads.config;

import android.text.TextUtils;

import com.meldelix.sdk.mobileads.AdTargetingParameters;
import com.meldelix.sdk.mobileads.AdTargetingValue;

import java.util.List;

/**
 * What the host knows about the player. Its targeting parameters, including the reward and
 * optional-feature flags, travel with each ad request.
 */
public class UserContext {

    private static final String REWARD_ENABLED_KEY = "rewardEnabled";
    private static final String OPTIONAL_FEATURES_KEY = "optionalFeatures";

    private final AdTargetingParameters mActiveParameters = new AdTargetingParameters();
    private String mAlternatePlayerId;

    public void addCustomTargetingParameter(String key, AdTargetingValue value) {
        mActiveParameters.put(key, value);
    }

    /**
     * The live parameters: later changes show up in the object returned.
     */
    public AdTargetingParameters getActiveParameters() {
        return mActiveParameters;
    }

    /**
     * A player id that replaces the session's zid where the SDK names the player; null for none.
     */
    public String getAlternatePlayerId() {
        return mAlternatePlayerId;
    }

    public void setAlternatePlayerId(String alternatePlayerId) {
        mAlternatePlayerId = alternatePlayerId;
    }

    public void setRewardEnabled(boolean rewardEnabled) {
        // Stored as text: true becomes "true" and false becomes "false".
        mActiveParameters.put(REWARD_ENABLED_KEY,
            new AdTargetingValue(String.valueOf(rewardEnabled)));
    }

    /**
     * Sent comma-joined, e.g. "sendRequest,other".
     */
    public void setOptionalFeatures(List<String> features) {
        // An empty list gives an empty string, and a null list throws from TextUtils.join.
        mActiveParameters.put(OPTIONAL_FEATURES_KEY,
            new AdTargetingValue(TextUtils.join(",", features)));
    }
}
