/*
 * Resolves an optional class by name and turns its absence into null instead of an exception.
 */
package com.meldelix.sdk.mobileads.reflection;

import com.meldelix.sdk.mobileads.util.AdLog;

/**
 * Loads optional classes by name.
 */
public final class ReflectionClass {

    private static final String LOG_TAG = ReflectionClass.class.getSimpleName();

    private ReflectionClass() {
    }

    /**
     * Returns null when the class is not present.
     */
    public static Class<?> load(String className) {
        try {
            // Class.forName also runs static initializers. A LinkageError from them, or from a
            // missing dependency, is treated like an absent class and logged only at debug level.
            return Class.forName(className);
        } catch (ClassNotFoundException | LinkageError e) {
            AdLog.d(LOG_TAG, "Class not found: " + className);
            return null;
        }
    }
}
