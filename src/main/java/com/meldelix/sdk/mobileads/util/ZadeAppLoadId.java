package com.meldelix.sdk.mobileads.util;

/**
 * The host's app load id, sent with ad requests once a valid one is set.
 */
public enum ZadeAppLoadId {
    INSTANCE;

    /**
     * VALID: the id was kept. INVALID_NULL: no id was given. INVALID_NOT_POSITIVE: the id was 0
     * or negative. An invalid id clears the one kept before.
     */
    public enum ValidationResult {
        VALID,
        INVALID_NULL,
        INVALID_NOT_POSITIVE
    }

    private volatile Long mAppLoadId;

    public ValidationResult set(Long appLoadId) {
        ValidationResult result;
        if (appLoadId == null) {
            result = ValidationResult.INVALID_NULL;
        } else if (appLoadId <= 0) {
            result = ValidationResult.INVALID_NOT_POSITIVE;
        } else {
            result = ValidationResult.VALID;
        }
        mAppLoadId = (result == ValidationResult.VALID) ? appLoadId : null;
        return result;
    }

    /**
     * The valid id last set, or null when none was set or the last one was invalid.
     */
    public Long get() {
        return mAppLoadId;
    }
}
