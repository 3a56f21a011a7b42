/*
 * Checks that getWithinMemoryThresholdInfo reports the app within its threshold both with no
 * threshold (0) and with 1024 * 1024 passed to setMemoryThreshold. measure sets the process-wide
 * threshold before each reading.
 */
package com.meldelix.sdk.mobileads.util;

import static org.junit.Assert.assertEquals;

import com.meldelix.sdk.mobileads.MeldelixAdsManager;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MemoryUtilsTest {

    private Map<String, Object> measure(long thresholdMb) {
        MeldelixAdsManager.setMemoryThreshold(thresholdMb);
        return MemoryUtils.getWithinMemoryThresholdInfo(RuntimeEnvironment.getApplication(), "test");
    }

    @Test
    public void withinThresholdWhenNoneSetOrUsedMemoryFits() {
        assertEquals(true, measure(0).get("IS_WITHIN_MEMORY_THRESHOLD"));
        assertEquals(true, measure(1024 * 1024).get("IS_WITHIN_MEMORY_THRESHOLD"));
    }
}
