/*
 * Static helper that wraps the main looper in a single lazily made Handler; postResult is post
 * with the callback call wrapped in a Runnable.
 */
package com.meldelix.sdk.mobileads.execution;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts results to the main thread.
 */
public final class MainThreadExecutor {

    private static Handler sHandler;

    private MainThreadExecutor() {
    }

    /**
     * Synchronized so two threads posting at once still share one Handler; because it binds to the
     * main looper, it can be created from any thread.
     */
    private static synchronized Handler getHandler() {
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        return sHandler;
    }

    public static void post(Runnable runnable) {
        getHandler().post(runnable);
    }

    public static <T> void postResult(final T result, final CompletionBlock<T> completionBlock) {
        post(new Runnable() {
            @Override
            public void run() {
                completionBlock.onComplete(result);
            }
        });
    }
}
