/*
 * Plain mutable set of four independent boolean flags with a getter and setter each; Java field
 * defaults make every flag false until a setter runs. Nothing is synchronized or volatile, so a
 * value set on one thread is only reliably seen on another after some other happens-before edge.
 */
package com.meldelix.sdk.mobileads.config;

/**
 * Switches the host sets for a session; all off by default.
 */
public class ClientConfigOptions {

    private boolean mNetworksTestModeEnabled;
    private boolean mDevelopmentModeEnabled;
    private boolean mRadxEnabled;
    private boolean mRetryExpiredInterstitialEnabled;

    public boolean isNetworksTestModeEnabled() {
        return mNetworksTestModeEnabled;
    }

    public void setNetworksTestModeEnabled(boolean enabled) {
        mNetworksTestModeEnabled = enabled;
    }

    public boolean isDevelopmentModeEnabled() {
        return mDevelopmentModeEnabled;
    }

    public void setDevelopmentModeEnabled(boolean enabled) {
        mDevelopmentModeEnabled = enabled;
    }

    public boolean isRadxEnabled() {
        return mRadxEnabled;
    }

    public void setRadxEnabled(boolean enabled) {
        mRadxEnabled = enabled;
    }

    public boolean isRetryExpiredInterstitialEnabled() {
        return mRetryExpiredInterstitialEnabled;
    }

    public void setRetryExpiredInterstitialEnabled(boolean enabled) {
        mRetryExpiredInterstitialEnabled = enabled;
    }
}
