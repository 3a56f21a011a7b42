package com.meldelix.sdk.mobileads.model.thirdpartytargeting;

/**
 * One third-party network's targeting, as its ThirdPartyTargetingItemSerializer parsed it.
 */
public interface ThirdPartyTargetingItem {
}
