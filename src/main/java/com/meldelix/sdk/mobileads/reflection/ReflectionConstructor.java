/*
 * Wraps a public constructor lookup and call so that every failure, from a null class to an
 * exception inside the constructor, ends as null with an error log.
 */
package com.meldelix.sdk.mobileads.reflection;

import com.meldelix.sdk.mobileads.util.AdLog;

import java.lang.reflect.Constructor;

/**
 * A constructor looked up by its parameter types. With no class, or no such constructor, invoke
 * returns null.
 */
public class ReflectionConstructor {

    private static final String LOG_TAG = ReflectionConstructor.class.getSimpleName();

    private final Constructor<?> mConstructor;

    public ReflectionConstructor(Class<?> clazz, Class<?>... parameterTypes) {
        Constructor<?> constructor = null;
        if (clazz != null) {
            try {
                // getConstructor finds only public constructors; with no parameter types it looks
                // for the no-argument one.
                constructor = clazz.getConstructor(parameterTypes);
            } catch (NoSuchMethodException e) {
                AdLog.e(LOG_TAG, "No such constructor in " + clazz.getName());
            }
        }
        mConstructor = constructor;
    }

    public Object invoke(Object... args) {
        if (mConstructor == null) {
            return null;
        }
        try {
            // Exceptions thrown inside the constructor arrive wrapped in InvocationTargetException
            // and are caught here too, so callers get null rather than a crash.
            return mConstructor.newInstance(args);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Failed to construct " + mConstructor.getDeclaringClass().getName(), e);
            return null;
        }
    }
}
