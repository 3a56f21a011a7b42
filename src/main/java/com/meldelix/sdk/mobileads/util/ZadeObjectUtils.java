package com.meldelix.sdk.mobileads.util;

/**
 * Conversions of values of unknown type, such as results of reflective calls.
 */
public final class ZadeObjectUtils {

    private ZadeObjectUtils() {
    }

    /**
     * The object's string form, or defaultValue when the object is null.
     */
    public static String getString(Object object, String defaultValue) {
        return object != null ? object.toString() : defaultValue;
    }
}
