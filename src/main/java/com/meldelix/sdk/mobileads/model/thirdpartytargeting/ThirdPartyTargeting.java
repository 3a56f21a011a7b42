/*
 * Collects per-network targeting items in a map keyed by network key.
 */
package com.meldelix.sdk.mobileads.model.thirdpartytargeting;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Third-party targeting items by network key.
 */
public class ThirdPartyTargeting {

    private final Map<String, ThirdPartyTargetingItem> mItems = new LinkedHashMap<>();

    /**
     * Adds the item, replacing any item already held under the key.
     */
    public void add(String key, ThirdPartyTargetingItem item) {
        // LinkedHashMap keeps first-insertion order, so a replaced item keeps its original
        // position.
        mItems.put(key, item);
    }
}
