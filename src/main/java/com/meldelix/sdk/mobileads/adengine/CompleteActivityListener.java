/*
 * Callback pair for one complete-activity request: success carries the granted reward, failure an
 * error code and message.
 */
package com.meldelix.sdk.mobileads.adengine;

import com.meldelix.sdk.mobileads.model.IncentivizedReward;

/**
 * Receives the ad engine's answer to a complete-activity call for a credit.
 */
public interface CompleteActivityListener {

    void onCompleteActivitySuccess(IncentivizedReward reward);

    void onCompleteActivityFailure(String errorCode, String errorMsg);
}
