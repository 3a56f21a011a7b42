/*
 * A single callback that carries every field of a track call as a string.
 */
package com.meldelix.sdk.mobileads;

/**
 * Receives the SDK's third-party track calls.
 */
public interface AdsTrackDelegate {

    void makeTrackCall(String category, String counterName, String level, String param1,
        String param2, String param3, String extraData, String deviceType);
}
