/*
 * Process-wide static holder that turns library initialization outcomes into track calls through
 * the host's AdsTrackDelegate. The host records the app id and library versions with the setters,
 * sets the callback, and later calls trackRadxInitialized. The recorded values are joined into one
 * build string that is sent with each call. All fields are volatile, so setters and tracking may
 * run on different threads, and values set after a track call only affect later calls.
 */
package com.meldelix.sdk.mobileads;

/**
 * Turns the SDK's third-party library events into track calls through the track callback that
 * the host set. Nothing is sent while no callback is set.
 */
public final class MeldelixAdsTracker {

    private static final String RADX_CATEGORY = "ads_radx";
    private static final String INITIALIZE_LIBRARY_ACTION = "initialize_library";
    private static final String STATUS_SUCCESS = "success";
    private static final String STATUS_FAILED = "failed";

    private static volatile String sAppId;
    private static volatile String sRadxSdkVersion;
    private static volatile String sPrebidMobileSdkVersion;
    private static volatile AdsTrackDelegate sTrackCallback;

    private MeldelixAdsTracker() {
    }

    public static void setAppId(String appId) {
        sAppId = appId;
    }

    public static void setRadxSdkVersion(String version) {
        sRadxSdkVersion = version;
    }

    public static void setPrebidMobileSdkVersion(String version) {
        sPrebidMobileSdkVersion = version;
    }

    public static void setTrackCallback(AdsTrackDelegate callback) {
        sTrackCallback = callback;
    }

    /**
     * One "ads_radx" / "initialize_library" track call: status "success" or "failed", the failure
     * reason, log source "radx:<account id>", no connection type, the milliseconds since
     * startTimeMs, and the app id and library versions recorded at start.
     */
    public static void trackRadxInitialized(String radxAccountId, long startTimeMs,
        boolean success, String failureReason) {
        // Read once, so a concurrent setTrackCallback(null) cannot clear it between the check and
        // the call.
        AdsTrackDelegate callback = sTrackCallback;
        if (callback == null) {
            return;
        }

        // Elapsed wall-clock time as text: a start of 1000 with a current time of 1450 gives
        // "450".
        String timeTaken = String.valueOf(System.currentTimeMillis() - startTimeMs);
        callback.makeTrackCall(RADX_CATEGORY, INITIALIZE_LIBRARY_ACTION,
            success ? STATUS_SUCCESS : STATUS_FAILED, failureReason, "radx:" + radxAccountId,
            null, timeTaken, getDeviceBuild());
    }

    /**
     * E.g. "app=123;radx=1.13.0;prebid=1.12.0", leaving out what is not recorded; null when
     * nothing is.
     */
    private static String getDeviceBuild() {
        StringBuilder build = new StringBuilder();
        appendPart(build, "app", sAppId);
        appendPart(build, "radx", sRadxSdkVersion);
        appendPart(build, "prebid", sPrebidMobileSdkVersion);
        // Null rather than an empty string when no value was recorded.
        return build.length() > 0 ? build.toString() : null;
    }

    private static void appendPart(StringBuilder build, String name, String value) {
        if (value == null) {
            return;
        }
        // The separator goes only between parts, so a lone recorded prebid version "2.0" gives
        // "prebid=2.0" with no leading ';'.
        if (build.length() > 0) {
            build.append(';');
        }
        build.append(name).append('=').append(value);
    }
}
