/*
 * Immutable holder for one authentication outcome, handed to a provider's completion block; both
 * fields are fixed at construction and nothing checks that only one of them is set.
 */
package com.meldelix.sdk.mobileads.auth;

/**
 * The outcome of one anonymous authentication: a session, or null and the reason.
 */
public class AnonymousSessionResult {

    private final AnonymousSession mSession;
    private final String mErrorMessage;

    public AnonymousSessionResult(AnonymousSession session, String errorMessage) {
        mSession = session;
        mErrorMessage = errorMessage;
    }

    /**
     * Null when authentication failed.
     */
    public AnonymousSession getSession() {
        return mSession;
    }

    /**
     * Meant to be read when getSession is null; it may itself be null, since the constructor
     * stores whatever it is given.
     */
    public String getErrorMessage() {
        return mErrorMessage;
    }
}
