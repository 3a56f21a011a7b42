/*
 * Holds one reward as type, value, validity and validity signature, built from a JSON string or
 * from the four parts, and written back by toJson with the keys in Json. Whether it has worth is
 * computed once per constructor from the type.
 */
package com.meldelix.sdk.mobileads.model;

import android.text.TextUtils;

import com.meldelix.sdk.mobileads.json.JSONObjectBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class IncentivizedReward {

    private static final String NO_REWARD_TYPE = "NO_REWARD";

    private final String mType;
    private final String mValue;
    private final boolean mHasWorth;

    private final String mValidity;

    private final String mValiditySignature;

    /**
     * Throws JSONException only when json is not a JSON object; optString turns missing keys into
     * "", so {"type":"coins"} leaves value, validity and signature as "".
     */
    public IncentivizedReward(final String json) throws JSONException {
        final JSONObject rewardJson = new JSONObject(json);

        mType = rewardJson.optString(Json.REWARD_TYPE);
        mValue = rewardJson.optString(Json.REWARD_VALUE);
        // A missing type becomes "" here, which counts as having worth, since isWorth excludes
        // only null and NO_REWARD.
        mHasWorth = isWorth(mType);
        mValidity = rewardJson.optString(Json.REWARD_VALIDITY);
        mValiditySignature = rewardJson.optString(Json.REWARD_VALIDITY_SIGNATURE);
    }

    public IncentivizedReward(String type, String value, String validity, String signature) {
        mType = type;
        mValue = value;
        mHasWorth = isWorth(mType);
        mValidity = validity;
        mValiditySignature = signature;
    }

    private boolean isWorth(String type) {
        return type != null && !NO_REWARD_TYPE.equals(type);
    }

    public String getType() {
        return mType;
    }

    public String getValidity() {
        return mValidity;
    }

    public String getValiditySignature() {
        return mValiditySignature;
    }

    public String getValue() {
        return mValue;
    }

    public boolean hasWorth() {
        return mHasWorth;
    }

    public JSONObject toJson() {
        final JSONObjectBuilder jsonBuilder = new JSONObjectBuilder();
        jsonBuilder.put(Json.REWARD_TYPE, getType());
        jsonBuilder.put(Json.REWARD_VALUE, getValue());

        // Validity and signature are written only when non-empty, so readers do not see empty
        // keys; type and value are passed to put unconditionally.
        if (!TextUtils.isEmpty(getValidity())) {
            jsonBuilder.put(Json.REWARD_VALIDITY, getValidity());
        }

        if (!TextUtils.isEmpty(getValiditySignature())) {
            jsonBuilder.put(Json.REWARD_VALIDITY_SIGNATURE, getValiditySignature());
        }

        return jsonBuilder.getJSONObject();
    }

    public interface Json {
        String REWARD_TYPE = "type";
        String REWARD_VALUE = "value";
        String REWARD_VALIDITY = "validity";
        String REWARD_VALIDITY_SIGNATURE = "validitySignature";

        String REWARD_HAS_WORTH = "hasWorth";
    }
}
