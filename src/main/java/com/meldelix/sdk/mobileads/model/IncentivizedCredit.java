/*
 * Holds the identifiers and signed strings of one earned reward as immutable fields. The full
 * constructor takes them in the form the line item carries them. The short constructor reuses the
 * same fields for the processed-credit form, so a getter's name does not always describe the value
 * it returns.
 */
package com.meldelix.sdk.mobileads.model;

/**
 * A reward that a rewarded ad earned, with the reward claim and provider payload that the ad
 * engine signed; the engine checks the signatures when the activity is completed.
 */
public class IncentivizedCredit {

    private final String mImpressionId;
    private final String mAdSlotName;
    private final String mSurfaceName;
    private final String mRewardClaim;
    private final String mRewardClaimSignature;
    private final String mProviderPayload;
    private final String mProviderPayloadSignature;

    public IncentivizedCredit(String impressionId, String adSlotName, String surfaceName,
        String rewardClaim, String rewardClaimSignature, String providerPayload,
        String providerPayloadSignature) {
        mImpressionId = impressionId;
        mAdSlotName = adSlotName;
        mSurfaceName = surfaceName;
        mRewardClaim = rewardClaim;
        mRewardClaimSignature = rewardClaimSignature;
        mProviderPayload = providerPayload;
        mProviderPayloadSignature = providerPayloadSignature;
    }

    /**
     * The form the processed-credit call takes: the session (impression) id, the wallet (slot),
     * the amount claimed, the completed activity id and the claim's HMAC signature.
     */
    public IncentivizedCredit(String sessionId, String walletName, String currencyAmount,
        String caId, String hmacSignature) {
        // Field mapping of this form: sessionId becomes the impression id, walletName the slot
        // name, currencyAmount the reward claim, hmacSignature the claim signature and caId the
        // provider payload. The surface name and the payload signature stay null. For example, new
        // IncentivizedCredit("s1", "coins", "50", "ca9", "sig") returns "ca9" from
        // getProviderPayload and "50" from getRewardClaim.
        this(sessionId, walletName, null, currencyAmount, hmacSignature, caId, null);
    }

    public String getImpressionId() {
        return mImpressionId;
    }

    public String getAdSlotName() {
        return mAdSlotName;
    }

    public String getSurfaceName() {
        return mSurfaceName;
    }

    public String getRewardClaim() {
        return mRewardClaim;
    }

    public String getRewardClaimSignature() {
        return mRewardClaimSignature;
    }

    public String getProviderPayload() {
        return mProviderPayload;
    }

    public String getProviderPayloadSignature() {
        return mProviderPayloadSignature;
    }
}
