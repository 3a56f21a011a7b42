/*
 * Gates Android logging behind two static volatile switches, one for debug, info and warning
 * output and one for memory reports.
 */
package com.meldelix.sdk.mobileads.util;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * The SDK's log. Debug, info and warning lines are written only while logging is enabled; errors
 * are always written. Memory lines (m) are written while memory logging is enabled.
 */
public final class AdLog {

    private static volatile boolean sEnabled = false;
    private static volatile boolean sMemoryLogEnabled = false;

    private AdLog() {
    }

    /**
     * Lets callers skip building costly messages when debug output is off.
     */
    public static boolean isEnabled() {
        return sEnabled;
    }

    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    public static void setMemoryLogEnabled(boolean enabled) {
        sMemoryLogEnabled = enabled;
    }

    public static void d(String tag, String message) {
        if (sEnabled) {
            Log.d(tag, message);
        }
    }

    public static void i(String tag, String message) {
        if (sEnabled) {
            Log.i(tag, message);
        }
    }

    public static void w(String tag, String message) {
        if (sEnabled) {
            Log.w(tag, message);
        }
    }

    public static void e(String tag, String message) {
        // Errors bypass the switch, so they appear even with logging disabled.
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    /**
     * Logs the message followed by the process's memory use, as MemoryUtils measures it.
     */
    public static void m(String tag, String message, Context context) {
        // Memory lines depend only on their own switch, not on setEnabled. The measurement runs
        // only while that switch is on, and only the MESSAGE entry is logged, at info level.
        if (sMemoryLogEnabled) {
            Map<String, Object> info = MemoryUtils.getWithinMemoryThresholdInfo(context, message);
            Log.i(tag, String.valueOf(info.get("MESSAGE")));
        }
    }
}
