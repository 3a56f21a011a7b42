package com.chartboost.heliumsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Stand-in for the core of the Helium ad network SDK (ad network SDKs are not rebuilt in this
 * project); only the members the project calls. start marks the SDK started when it has an app id
 * and an app signature and tells its listener on the main looper; the privacy settings are kept
 * so they can be read back.
 */
public final class HeliumSdk {

    private static final String VERSION = "standin-1.0";

    private static volatile boolean sStarted = false;
    private static volatile boolean sUserHasGivenConsent = false;
    private static volatile boolean sCCPAConsent = false;

    private HeliumSdk() {
    }

    /**
     * An empty app id or app signature fails the start: the listener gets an error and the SDK
     * keeps its started state.
     */
    public static void start(Context context, String appId, String appSignature,
        final HeliumSdkListener listener) {
        final Error error;
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appSignature)) {
            error = new Error("Helium start failed: empty app id or app signature");
        } else {
            sStarted = true;
            error = null;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.didInitialize(error);
            }
        });
    }

    public static boolean isStarted() {
        return sStarted;
    }

    public static String getVersion() {
        return VERSION;
    }

    /**
     * GDPR: whether the user has given consent to personalised ads.
     */
    public static void setUserHasGivenConsent(boolean consent) {
        sUserHasGivenConsent = consent;
    }

    public static boolean hasUserGivenConsent() {
        return sUserHasGivenConsent;
    }

    /**
     * CCPA: true when the user allows the sale of personal information (has not opted out).
     */
    public static void setCCPAConsent(boolean consent) {
        sCCPAConsent = consent;
    }

    public static boolean hasCCPAConsent() {
        return sCCPAConsent;
    }
}
