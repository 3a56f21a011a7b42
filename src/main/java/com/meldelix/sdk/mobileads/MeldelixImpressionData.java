/*
 * Immutable pair of strings handed to the app for each tracked impression: the source that
 * reported it and its details, already serialized as JSON text.
 */
package com.meldelix.sdk.mobileads;

/**
 * One tracked impression for the app: where it came from and its details as JSON text.
 */
public class MeldelixImpressionData {

    private final String mSource;
    private final String mImpressionData;

    public MeldelixImpressionData(String source, String impressionData) {
        mSource = source;
        mImpressionData = impressionData;
    }

    public String getSource() {
        return mSource;
    }

    public String getImpressionData() {
        return mImpressionData;
    }
}
