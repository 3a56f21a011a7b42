/*
 * Runs anonymous authentication for one app id as a process-wide singleton.
 * authenticateAnonymousUser queues each caller's completion block and starts a request only when
 * none is in progress. With a stored anonymous user id it issues a token directly; otherwise it
 * registers the device first, saves the returned user id, then issues a token. onResult posts the
 * shared result to every queued block through MainThreadExecutor and clears the queue so the next
 * call starts afresh. The static getters read the cached session and return an empty string, or
 * null for the ApiToken, until a token call succeeds.
 */
package com.meldelix.sdk.mobileads.auth;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.execution.MainThreadExecutor;
import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;
import com.meldelix.sdk.mobileads.service.ApiToken;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class ZapAnonymousAuthorization implements AnonymousAuthorizationProvider {

    /**
     * Bound to the first app id passed to getSharedInstance; later calls with a different id get
     * null.
     */
    private static ZapAnonymousAuthorization sSharedInstance;
    /**
     * Created from the first Context passed to getStorage; later contexts are ignored.
     */
    private static ZapAnonymousAuthorizationStorage sStorage;

    private static final String LOG_TAG = ZapAnonymousAuthorization.class.getSimpleName();

    private final String mAppId;

    /**
     * Volatile because getApiToken reads it without holding the lock that the other static getters
     * use.
     */
    private volatile AnonymousSession session;

    /**
     * Callers waiting on the current request; only authenticateAnonymousUser and onResult touch
     * it, and both are synchronized on this instance.
     */
    private final List<CompletionBlock<AnonymousSessionResult>> mCompletionBlocks
        = new ArrayList<CompletionBlock<AnonymousSessionResult>>();

    private boolean mRequestInProgress = false;

    private ZapAnonymousAuthorization(String applicationId) {
        mAppId = applicationId;
    }

    public static synchronized String getAnonymousZid() {
        // Joins the session's snid and zid with a colon; for example, snid 24 and zid "abc" give
        // "24:abc".
        if ((sSharedInstance == null) || (sSharedInstance.session == null)) {
            return "";
        } else {
            int snid = sSharedInstance.session.getSnid();
            String anonymousZid = sSharedInstance.session.getZid();

            StringBuilder out = new StringBuilder(Integer.toString(snid));
            out.append(":");
            out.append(anonymousZid);
            return out.toString();
        }
    }

    //Returns null if the API Token is not ready
    public static ApiToken getApiToken() {
        // Copies the instance and session into locals so the null checks and the final call see
        // the same objects even if the session is replaced meanwhile.
        final ZapAnonymousAuthorization instance = sSharedInstance;
        if (instance != null) {
            final AnonymousSession currentSession = instance.session;
            if (currentSession != null) {
                return currentSession.getApiToken();
            }
        }
        return null;
    }

    public static synchronized String getPlayerId(Context context) {
        if ((sSharedInstance == null) || (sSharedInstance.session == null)) {
            return "";
        } else {
            // May return a player id found in client storage rather than the anonymous zid; see
            // AnonymousSession.getPlayerIdFromClientStorage.
            return sSharedInstance.session.getPlayerIdFromClientStorage(context);
        }
    }


    public static synchronized ZapAnonymousAuthorization getSharedInstance(String application_id) {

        // TextUtils.isEmpty rejects both null and an empty id before any instance is created.
        if (TextUtils.isEmpty(application_id)) {
            Log.e(LOG_TAG, "Empty appID was passed.");
            return null;
        }

        if (sSharedInstance == null) {
            sSharedInstance = new ZapAnonymousAuthorization(application_id);

        }

        if (!application_id.equals(sSharedInstance.mAppId)) {
            Log.e(
                LOG_TAG,
                "Cannot change ZapAnonymousAuthorization appId from " +
                sSharedInstance.mAppId +
                " to " +
                application_id + ". Returning null instead."
            );
            return null;
        }

        return sSharedInstance;
    }

    static synchronized ZapAnonymousAuthorizationStorage getStorage(Context context) {
        if (sStorage == null) {
            sStorage = new ZapAnonymousAuthorizationStorage(context);

        }
        return sStorage;
    }

    public static synchronized String getZid() {
        if ((sSharedInstance == null) || (sSharedInstance.session == null)) {
            return "";
        } else {
            return sSharedInstance.session.getZid();
        }
    }

    @Override
    public synchronized void authenticateAnonymousUser(Context context, CompletionBlock<AnonymousSessionResult> completionBlock) {
        authenticateAnonymousUser(ServiceThreadPoolExecutor.getSharedThreadPool(), context, completionBlock);
    }

    public synchronized void authenticateAnonymousUser(final Executor executor, Context context, CompletionBlock<AnonymousSessionResult> completionBlock) {
        // The block is queued before the in-progress check, so a caller arriving mid-request
        // receives the same result as the caller that started it.
        mCompletionBlocks.add(completionBlock);
        if (mRequestInProgress) {
            return;
        }
        mRequestInProgress = true;

        final ZapAnonymousAuthorizationStorage storage = getStorage(context);
        final String deviceId = storage.getDeviceId();
        final String anonymousUserId = storage.getAnonymousUserId();

        // A stored user id means registration already succeeded on this device, so only a token is
        // needed.
        if (anonymousUserId != null) {
            callIssueToken(executor, anonymousUserId, deviceId);
        } else {
            callRegisterDevice(executor, deviceId, storage);
        }
    }

    void callIssueToken(final Executor executor, final String anonymousUserId, final String deviceId) {
        final IssueTokenCall issueTokenCall = new IssueTokenCall(mAppId, anonymousUserId, deviceId);
        if (AdLog.isEnabled()) {
            AdLog.i(LOG_TAG, "ZADE: starting Issue token call");
        }

        issueTokenCall.execute(executor, new CompletionBlock<IssueTokenResult>() {
            @Override
            public void onComplete(IssueTokenResult result) {
                AnonymousSessionResult sessionResult = new AnonymousSessionResult(result.getSession(),result.getErrorMessage());
                // The session is in place before the results are posted. As in AuthHandler, a
                // failed result leaves the previous session in place.
                if (sessionResult.getSession() != null) {
                    session = sessionResult.getSession();
                }
                // Called on failure as well, so queued callers get the error and the in-progress
                // flag is reset.
                onResult(sessionResult);
            }
        });
    }

    void callRegisterDevice(final Executor executor, final String deviceId, final ZapAnonymousAuthorizationStorage storage) {

        final RegisterDeviceCall registerDeviceCall = new RegisterDeviceCall(deviceId);
        registerDeviceCall.execute(executor, new CompletionBlock<RegisterDeviceResult>() {
            @Override
            public void onComplete(final RegisterDeviceResult result) {
                final String userId = result.getUserId();
                if (userId != null) {
                    // Persisted before the token call, so a later attempt skips registration even
                    // if issuing the token fails.
                    storage.setAnonymousUserId(userId);
                    callIssueToken(executor, userId, deviceId);
                } else {
                    // A registration failure ends the request here with the API's error message
                    // and no session.
                    onResult(new AnonymousSessionResult(null, result.getErrorMessage()));
                }
            }
        });
    }

    synchronized void onResult(AnonymousSessionResult result) {
        // Each block gets the same result object, posted to the main thread rather than called on
        // the current thread.
        for (int i = 0; i < mCompletionBlocks.size(); i++) {
            MainThreadExecutor.postResult(result, mCompletionBlocks.get(i));
        }
        mCompletionBlocks.clear();
        // Clearing the flag lets the next authenticateAnonymousUser call start a new request
        // instead of only queueing.
        mRequestInProgress = false;
    }


}
