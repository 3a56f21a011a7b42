/*
 * Single-method contract for anonymous sign-in; AuthManager hands its provider to each AuthHandler
 * it builds.
 */
package com.meldelix.sdk.mobileads.auth;

import android.content.Context;

import com.meldelix.sdk.mobileads.execution.CompletionBlock;

/**
 * Authenticates the device's anonymous player. The result is posted to the completion block on a
 * thread other than the caller's.
 */
public interface AnonymousAuthorizationProvider {

    void authenticateAnonymousUser(Context context, CompletionBlock<AnonymousSessionResult> completionBlock);
}
