package com.meldelix.sdk.mobileads.unity;

/**
 * Marks the classes that form the native side of the Unity bridge.
 */
public interface UnityNativeInterface {
}
