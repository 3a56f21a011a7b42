package com.meldelix.sdk.mobileads.auth;

import android.content.Context;
import android.os.HandlerThread;

import com.meldelix.sdk.mobileads.util.AdLog;

/**
 * Keeps the SDK's anonymous session. Refreshes run in an AuthHandler on a looper of their own,
 * because the handler blocks its looper while it waits for the provider.
 */
public class AuthManager implements AuthProvider {

    private static final String LOG_TAG = AuthManager.class.getSimpleName();

    /*
     * The caller starts again with cleared credentials after every error and never gives up, so
     * each retry waits longer: 5 s, then doubling up to 5 minutes. A successful retry or a fresh
     * start goes back to 5 s.
     */
    static final long FIRST_RETRY_DELAY_MS = 5000;
    static final long MAX_RETRY_DELAY_MS = 5 * 60 * 1000;

    private final AnonymousAuthorizationProvider mProvider;

    private HandlerThread mHandlerThread;
    private AuthHandler mHandler;
    private long mRetryDelayMs = FIRST_RETRY_DELAY_MS;

    public AuthManager(AnonymousAuthorizationProvider provider) {
        mProvider = provider;
    }

    /**
     * Refreshes the session and reports to the callback. With clearCredentials the cached session
     * is not reused and the refresh runs after the retry delay.
     */
    public synchronized void start(Context context, boolean clearCredentials, AbstractAuthCallback callback) {
        if (mHandler == null) {
            mHandlerThread = new HandlerThread("MeldelixAuth");
            mHandlerThread.start();
            mHandler = new AuthHandler(context, mProvider, mHandlerThread.getLooper());
        }

        if (clearCredentials) {
            long delay = mRetryDelayMs;
            mRetryDelayMs = Math.min(mRetryDelayMs * 2, MAX_RETRY_DELAY_MS);
            if (AdLog.isEnabled()) {
                AdLog.d(LOG_TAG, "Retrying authentication in " + delay + " ms");
            }
            mHandler.refreshLater(new RetryCallback(callback), delay);
        } else {
            mRetryDelayMs = FIRST_RETRY_DELAY_MS;
            mHandler.refreshNow(callback);
        }
    }

    @Override
    public synchronized AnonymousSession getSession() {
        return mHandler != null ? mHandler.getUserSession() : null;
    }

    @Override
    public synchronized void refreshSession(AbstractAuthCallback callback) {
        if (mHandler == null) {
            callback.onError("AuthManager was not started");
            return;
        }
        mHandler.refreshNow(callback);
    }

    /**
     * Drops pending refreshes. The looper stays, so a later start reuses it.
     */
    public synchronized void shutdown() {
        if (mHandler != null) {
            mHandler.shutdown();
        }
    }

    private synchronized void onRetrySucceeded() {
        mRetryDelayMs = FIRST_RETRY_DELAY_MS;
    }

    /**
     * Forces the refresh, so that the cached session is not reused, and passes the result on.
     */
    private class RetryCallback extends AbstractAuthCallback {

        private final AbstractAuthCallback mCallback;

        RetryCallback(AbstractAuthCallback callback) {
            super(true);
            mCallback = callback;
        }

        @Override
        public void onError(String error) {
            mCallback.onError(error);
        }

        @Override
        public void onSuccess(AnonymousSession session) {
            onRetrySucceeded();
            mCallback.onSuccess(session);
        }
    }
}
