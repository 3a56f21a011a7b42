/*
 * Wraps the given attribute map by reference, with no copy or null check, so the getter returns
 * the very map passed in.
 */
package com.meldelix.sdk.mobileads.config;

import java.util.Map;

/**
 * User attributes that go with the EOS experiment assignment request.
 */
public class EOSContext {

    private final Map<String, String> mAttributes;

    public EOSContext(Map<String, String> attributes) {
        mAttributes = attributes;
    }

    public Map<String, String> getAttributes() {
        return mAttributes;
    }
}
