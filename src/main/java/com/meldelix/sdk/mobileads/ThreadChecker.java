/*
 * Holder for the main thread reference; it is volatile so every thread sees it once it is set.
 */
package com.meldelix.sdk.mobileads;

/**
 * The main (UI) thread, recorded by MeldelixAdsManager.start.
 */
public final class ThreadChecker {

    public static volatile Thread MAIN_THREAD;

    private ThreadChecker() {
    }
}
