/*
 * Holds the bearer token that ApiCall.executeNow sends in the Authorization header when a subclass
 * returns it from getApiToken.
 */
package com.meldelix.sdk.mobileads.service;

/**
 * What authorizes a call to the API on behalf of one player. It is issued for a social network id,
 * app and user (zid); calls send only the token itself.
 */
public class ApiToken {

    private final String mAuthToken;

    public ApiToken(int snid, String appId, String zid, String userId, String authToken) {
        mAuthToken = authToken;
    }

    public String getAuthToken() {
        return mAuthToken;
    }
}
