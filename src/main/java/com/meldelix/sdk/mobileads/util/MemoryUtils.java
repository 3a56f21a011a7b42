/*
 * Measures the process's heap use and the device's memory and compares that use with
 * MeldelixAdsManager's threshold. It returns the figures in a string-keyed map that AdLog.m and
 * other callers read by key.
 */
package com.meldelix.sdk.mobileads.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import com.meldelix.sdk.mobileads.MeldelixAdsManager;

import java.util.HashMap;
import java.util.Locale;

/**
 * Measures the process's memory use against MeldelixAdsManager's memory threshold.
 */
public final class MemoryUtils {

    private static final String USED_PSS = "USED_PSS";
    private static final String AVAILABLE_PSS = "AVAILABLE_PSS";
    private static final String THRESHOLD_PSS = "THRESHOLD_PSS";
    private static final String TOTAL_DEVICE_MEM = "TOTAL_DEVICE_MEM";
    private static final String MESSAGE = "MESSAGE";
    private static final String IS_WITHIN_MEMORY_THRESHOLD = "IS_WITHIN_MEMORY_THRESHOLD";

    private static final long KB = 1024;

    private MemoryUtils() {
    }

    /**
     * All sizes in KB (Long): USED_PSS is the process's memory in use (Java heap in use plus native
     * heap allocated), AVAILABLE_PSS and TOTAL_DEVICE_MEM the device's available and total memory,
     * THRESHOLD_PSS the threshold. The threshold (MeldelixAdsManager.getMemoryThreshold()) is in MB;
     * 0 means none. IS_WITHIN_MEMORY_THRESHOLD (Boolean) is true when there is no threshold or the
     * memory in use is at most the threshold. MESSAGE is the given message with the figures.
     */
    public static HashMap<String, Object> getWithinMemoryThresholdInfo(Context context,
        String message) {
        ActivityManager.MemoryInfo deviceMemory = new ActivityManager.MemoryInfo();
        ActivityManager activityManager =
            (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Fills deviceMemory in place with the device's available and total memory in bytes.
        activityManager.getMemoryInfo(deviceMemory);

        Runtime runtime = Runtime.getRuntime();
        long javaHeapUsed = runtime.totalMemory() - runtime.freeMemory();
        // Integer division truncates to whole KB. For example, a 60 MiB Java heap plus 20 MiB of
        // native heap is 83,886,080 bytes, so usedKb is 81,920.
        long usedKb = (javaHeapUsed + Debug.getNativeHeapAllocatedSize()) / KB;
        long availableKb = deviceMemory.availMem / KB;
        long totalKb = deviceMemory.totalMem / KB;
        long thresholdMb = MeldelixAdsManager.getMemoryThreshold();
        // With a 100 MB threshold, thresholdKb is 102,400, so the 81,920 KB above is within it; a
        // threshold of 0 passes any usage.
        long thresholdKb = thresholdMb * KB;
        boolean withinThreshold = thresholdMb == 0 || usedKb <= thresholdKb;

        // Locale.US keeps the digits ASCII whatever the device locale.
        String fullMessage = String.format(Locale.US,
            "%s (used %d KB, available %d KB, threshold %d KB, device total %d KB, within threshold %b)",
            message, usedKb, availableKb, thresholdKb, totalKb, withinThreshold);

        HashMap<String, Object> info = new HashMap<>();
        // The values are boxed Longs except the String message and the Boolean flag, so callers
        // must cast to match.
        info.put(USED_PSS, usedKb);
        info.put(AVAILABLE_PSS, availableKb);
        info.put(THRESHOLD_PSS, thresholdKb);
        info.put(TOTAL_DEVICE_MEM, totalKb);
        info.put(MESSAGE, fullMessage);
        info.put(IS_WITHIN_MEMORY_THRESHOLD, withinThreshold);
        return info;
    }
}
