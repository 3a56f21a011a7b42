/*
 * Serializes session refreshes on the Looper it is given: refreshNow and refreshLater post a
 * refresh message carrying an optional callback, and handleMessage runs it on that Looper's
 * thread. A refresh reuses the cached mUserSession unless the callback forces a refresh or none
 * exists yet. Otherwise it asks the provider to authenticate and blocks the Looper thread on the
 * AnonymousAuthListener's latch until onComplete fires. onComplete caches a successful session,
 * notifies the callback and releases the latch, and shutdown queues a message that drops every
 * pending refresh.
 */
package com.meldelix.sdk.mobileads.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.concurrent.CountDownLatch;

public class AuthHandler extends Handler {

    private static final String LOG_TAG = AuthHandler.class.getSimpleName();

    private static final int MSG_SHUTDOWN = 0;
    private static final int MSG_REFRESH_TOKEN = 1;

    /**
     * Written by AnonymousAuthListener.onComplete on success and never cleared here, so a failed
     * refresh leaves the previous session cached.
     */
    private AnonymousSession mUserSession = null;

    private final Context mContext;
    private AnonymousAuthorizationProvider mProvider;


    public AuthHandler(Context context, AnonymousAuthorizationProvider provider, Looper looper) {
        super(looper);
        // Keeps the application context, so the handler does not hold a reference to whatever
        // shorter-lived Context was passed in.
        mContext = context.getApplicationContext();
        mProvider = provider;
    }

    protected void authenticateUser(final AnonymousAuthListener authListener) {
        // Without a provider the listener completes immediately with an error, so the later
        // waitForResults returns false without blocking.
        if (mProvider == null) {
            authListener.onComplete(new AnonymousSessionResult(null, "AuthProvider is null"));
            return;
        }

        mProvider.authenticateAnonymousUser(mContext, authListener);
    }

    /**
     * A message whose obj is not an AbstractAuthCallback is treated as having no callback.
     */
    protected AbstractAuthCallback extractAuthCallback(Message msg) {
        final Object obj = msg.obj;
        return obj != null && obj instanceof AbstractAuthCallback
            ? (AbstractAuthCallback) obj
            : null;
    }

    public AnonymousSession getUserSession() {
        return mUserSession;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_SHUTDOWN:
                if (AdLog.isEnabled()) {
                    AdLog.d(LOG_TAG, "Received shutdown message");
                }
                // Removes every queued message, delayed refreshes included; messages queued ahead
                // of the shutdown have already been handled.
                removeCallbacksAndMessages(null);
                break;

            case MSG_REFRESH_TOKEN:
                final AbstractAuthCallback callback = extractAuthCallback(msg);
                refreshSessionAndNotifyListener(callback);
                break;
        }
    }

    /**
     * delayTime is in milliseconds, as Handler.sendMessageDelayed expects, and false means the
     * message could not be queued.
     */
    public boolean refreshLater(AbstractAuthCallback callback, long delayTime) {
        return sendMessageDelayed(obtainMessage(MSG_REFRESH_TOKEN, callback), delayTime);
    }

    public boolean refreshNow(AbstractAuthCallback callback) {
        return sendMessage(obtainMessage(MSG_REFRESH_TOKEN, callback));
    }

    /**
     * @return true if the session was refreshed and can be reused, false otherwise.
     */
    protected boolean refreshSessionAndNotifyListener(final AbstractAuthCallback callback) {
        // Parsed as (callback non-null and forcing refresh) or (no cached session): a null
        // callback reuses an existing session, while a missing session triggers authentication
        // whatever the callback says.
        if (callback != null && callback.shouldForceRefresh() || mUserSession == null) {
            // refresh token
            if (AdLog.isEnabled()) {
                AdLog.d(LOG_TAG, "Refreshing session...");
            }
            final AnonymousAuthListener authListener = new AnonymousAuthListener(callback);
            authenticateUser(authListener);

            // Blocks this Looper thread until the provider reports back, so later refresh messages
            // wait in the queue behind this one.
            return waitForResults(authListener);
        } else {
            // token already in place and no special need to force a refresh
            // just notify callback
            if (AdLog.isEnabled()) {
                AdLog.d(LOG_TAG, "Session already available");
            }

            // Returns true even with a null callback, because a cached session exists.
            if (callback != null) {
                callback.onSuccess(mUserSession);
            }

            return true;
        }
    }

    public boolean shutdown() {
        return sendEmptyMessage(MSG_SHUTDOWN);
    }

    protected boolean waitForResults(AnonymousAuthListener authListener) {
        if (AdLog.isEnabled()) {
            AdLog.d(LOG_TAG, "Waiting for session refresh result...");
        }

        if (authListener.waitForResult()) {
            if (AdLog.isEnabled()) {
                AdLog.d(LOG_TAG, "Session refresh succeeded");
            }
            return true;
        }

        if (AdLog.isEnabled()) {
            AdLog.d(LOG_TAG, "Session refresh failed");
        }
        return false;
    }

    protected class AnonymousAuthListener implements CompletionBlock<AnonymousSessionResult> {

        private AbstractAuthCallback mAuthCallback;
        private CountDownLatch mDoneSignal;
        private boolean mResult;

        public AnonymousAuthListener(AbstractAuthCallback authCallback) {
            mAuthCallback = authCallback;
            mDoneSignal = new CountDownLatch(1);
            mResult = false;
        }

        @Override
        public void onComplete(AnonymousSessionResult sessionInfo) {
            // The session field is set before the callback runs, so getUserSession already returns
            // the new session from inside the callback.
            final AnonymousSession session = sessionInfo.getSession();
            if (session != null) {
                mResult = true;
                mUserSession = session;
            } else {
                mResult = false;
            }

            // countDown sits in finally so the waiting Looper thread is released even if the
            // callback throws.
            try {
                if (mAuthCallback != null) {
                    // we have an auth callback listening for the result
                    if (session == null) {
                        mAuthCallback.onError(sessionInfo.getErrorMessage());
                    } else {
                        mAuthCallback.onSuccess(session);
                    }
                }
            } finally {
                mDoneSignal.countDown();
            }
        }

        /**
         * If interrupted, stops waiting and returns mResult as it stands, which is false unless
         * onComplete has already set it.
         */
        public boolean waitForResult() {
            try {
                mDoneSignal.await();
            } catch (InterruptedException e) {
                if (AdLog.isEnabled()) {
                    AdLog.w(LOG_TAG, "Done signal interrupted: " + e);
                }
            }
            return mResult;
        }

    };

}
