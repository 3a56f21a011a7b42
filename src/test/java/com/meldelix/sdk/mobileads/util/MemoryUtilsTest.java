package com.meldelix.sdk.mobileads.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        try {
            assertEquals(true, measure(0).get("IS_WITHIN_MEMORY_THRESHOLD"));

            Map<String, Object> belowUse = measure(1);
            assertTrue((Long) belowUse.get("USED_PSS") > 1024);
            assertEquals(false, belowUse.get("IS_WITHIN_MEMORY_THRESHOLD"));

            assertEquals(true, measure(1024 * 1024).get("IS_WITHIN_MEMORY_THRESHOLD"));
        } finally {
            MeldelixAdsManager.setMemoryThreshold(0);
        }
    }
}
