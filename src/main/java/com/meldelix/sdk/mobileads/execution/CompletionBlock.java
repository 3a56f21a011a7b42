/*
 * Generic callback that the executors and API calls use to hand back a typed result.
 */
package com.meldelix.sdk.mobileads.execution;

/**
 * Receives the result of an asynchronous operation.
 */
public interface CompletionBlock<T> {

    void onComplete(T result);
}
