/*
 * Lazily creates one background looper and an AuthHandler bound to it, then sends each start call
 * to either an immediate or a delayed refresh on that handler. The handler keeps the cached
 * session, so getSession just reads it through, and before the first start it returns null. Every
 * public method synchronizes on the manager, so concurrent starts still create the thread and
 * handler only once.
 */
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

    /**
     * Package-private so code in this package can use the same delay that start applies when
     * clearCredentials is set.
     */
    static final long RETRY_DELAY_MS = 5000;

    private final AnonymousAuthorizationProvider mProvider;

    private HandlerThread mHandlerThread;
    /**
     * Null until the first start and never cleared by shutdown, so a non-null handler is how
     * getSession and shutdown know a looper exists.
     */
    private AuthHandler mHandler;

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
            if (AdLog.isEnabled()) {
                AdLog.d(LOG_TAG, "Retrying authentication in " + RETRY_DELAY_MS + " ms");
            }
            // The caller's callback is wrapped so the delayed refresh skips the cached session,
            // while results still reach the original callback.
            mHandler.refreshLater(new RetryCallback(callback), RETRY_DELAY_MS);
        } else {
            mHandler.refreshNow(callback);
        }
    }

    @Override
    public synchronized AnonymousSession getSession() {
        return mHandler != null ? mHandler.getUserSession() : null;
    }

    /**
     * Drops pending refreshes. The looper stays, so a later start reuses it.
     */
    public synchronized void shutdown() {
        if (mHandler != null) {
            mHandler.shutdown();
        }
    }

    /**
     * Forces the refresh, so that the cached session is not reused, and passes the result on.
     */
    private static class RetryCallback extends AbstractAuthCallback {

        private final AbstractAuthCallback mCallback;

        RetryCallback(AbstractAuthCallback callback) {
            // The true flag is all RetryCallback adds; the two overrides only forward to the
            // wrapped callback.
            super(true);
            mCallback = callback;
        }

        @Override
        public void onError(String error) {
            mCallback.onError(error);
        }

        @Override
        public void onSuccess(AnonymousSession session) {
            mCallback.onSuccess(session);
        }
    }
}
