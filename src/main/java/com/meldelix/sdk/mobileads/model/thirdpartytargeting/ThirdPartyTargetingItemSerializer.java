package com.meldelix.sdk.mobileads.model.thirdpartytargeting;

import org.json.JSONObject;

/**
 * Parses one third-party network's targeting; built by ThirdPartyTargetingSerializer by class
 * name with a public no-argument constructor.
 */
public interface ThirdPartyTargetingItemSerializer {

    /**
     * Returns null when the JSON does not hold a valid item.
     */
    ThirdPartyTargetingItem fromJSON(JSONObject json);
}
