/*
 * Looks up a public method once and invokes it on demand, logging errors and turning them into
 * null or a caller-given default.
 */
package com.meldelix.sdk.mobileads.reflection;

import com.meldelix.sdk.mobileads.util.AdLog;

import java.lang.reflect.Method;

/**
 * A public method looked up by name and parameter types; a null target invokes a static method.
 */
public class ReflectionMethod {

    private static final String LOG_TAG = ReflectionMethod.class.getSimpleName();

    private final Method mMethod;

    public ReflectionMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes)
        throws NoSuchMethodException {
        // Unlike ReflectionConstructor, a missing method throws here, and a null class throws
        // NullPointerException; getMethod also finds inherited public methods.
        mMethod = clazz.getMethod(methodName, parameterTypes);
    }

    public Object invokeObject(Object target, Object... args) {
        try {
            // A void method also yields null, so a null result does not by itself mean failure.
            return mMethod.invoke(target, args);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Failed to invoke " + mMethod.getName(), e);
            return null;
        }
    }

    /**
     * Returns defaultValue when the call fails or does not return a Boolean.
     */
    public boolean invokeBoolean(Object target, boolean defaultValue, Object... args) {
        Object result = invokeObject(target, args);
        // A method that returns the String "true" gives defaultValue, not true, because only a
        // Boolean result is used.
        return result instanceof Boolean ? (Boolean) result : defaultValue;
    }
}
