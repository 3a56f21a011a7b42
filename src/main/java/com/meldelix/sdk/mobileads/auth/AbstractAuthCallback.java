/*
 * Callback for a session refresh: onError or onSuccess receives the outcome, and the constructor's
 * flag makes AuthHandler re-authenticate even when a session exists.
 */
package com.meldelix.sdk.mobileads.auth;

public abstract class AbstractAuthCallback {
    private boolean mForceRefresh;

    public AbstractAuthCallback(boolean forceRefresh) {
        mForceRefresh = forceRefresh;
    }

    public abstract void onError(String error);

    public abstract void onSuccess(AnonymousSession session);

    public boolean shouldForceRefresh() {
        return mForceRefresh;
    }

}
