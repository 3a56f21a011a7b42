/*
 * Static-only switch for development mode: start enables AdLog first, so the debug line that
 * follows is already written to the log.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.util.AdLog;

/**
 * Development mode, switched on by ClientConfigOptions: it turns on the SDK's log.
 */
public final class DevelopmentModeController {

    private static final String LOG_TAG = DevelopmentModeController.class.getSimpleName();

    private DevelopmentModeController() {
    }

    public static void start() {
        AdLog.setEnabled(true);
        AdLog.d(LOG_TAG, "Development mode started.");
    }
}
