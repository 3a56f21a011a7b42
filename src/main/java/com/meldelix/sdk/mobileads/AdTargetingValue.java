/*
 * Wraps a single string, which may be null. toString returns that same string, so the value prints
 * as itself.
 */
package com.meldelix.sdk.mobileads;

/**
 * One targeting value sent with ad requests.
 */
public class AdTargetingValue {

    private final String mValue;

    public AdTargetingValue(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
