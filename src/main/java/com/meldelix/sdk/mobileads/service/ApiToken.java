package com.meldelix.sdk.mobileads.service;

/**
 * What authorizes a call to the API on behalf of one player: the social network id and user id
 * (zid) the token was issued for, and the token itself.
 */
public class ApiToken {

    private final int mSnid;
    private final String mAppId;
    private final String mZid;
    private final String mUserId;
    private final String mAuthToken;

    public ApiToken(int snid, String appId, String zid, String userId, String authToken) {
        mSnid = snid;
        mAppId = appId;
        mZid = zid;
        mUserId = userId;
        mAuthToken = authToken;
    }

    public int getSnid() {
        return mSnid;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getZid() {
        return mZid;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getAuthToken() {
        return mAuthToken;
    }
}
