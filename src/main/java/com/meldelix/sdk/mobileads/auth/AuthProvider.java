package com.meldelix.sdk.mobileads.auth;

/**
 * Gives the API calls the current session.
 */
public interface AuthProvider {

    /**
     * The current session, or null before the first successful authentication.
     */
    AnonymousSession getSession();
}
