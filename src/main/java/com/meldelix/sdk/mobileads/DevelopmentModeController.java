package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.util.AdLog;

/**
 * Development mode, switched on by ClientConfigOptions: it turns on the SDK's log.
 */
public final class DevelopmentModeController {

    private static final String LOG_TAG = DevelopmentModeController.class.getSimpleName();

    private static volatile boolean sStarted = false;

    private DevelopmentModeController() {
    }

    public static void start() {
        AdLog.setEnabled(true);
        sStarted = true;
        AdLog.d(LOG_TAG, "Development mode started.");
    }

    public static boolean isStarted() {
        return sStarted;
    }
}
