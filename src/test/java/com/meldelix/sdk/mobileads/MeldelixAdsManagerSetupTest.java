package com.meldelix.sdk.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.config.RadxContext;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start's optional setups, run directly (they are private steps of start()) so that each rule
 * needs no session.
 */
@RunWith(RobolectricTestRunner.class)
public class MeldelixAdsManagerSetupTest {

    private final List<String> mCalls = new ArrayList<>();

    @Before
    public void setUp() {
        MeldelixAdsManager.setTrackCallback((category, action, status, message, source, connection,
            time, build) -> mCalls.add(category + ":" + status + ":" + message + ":" + source));
    }

    @Test
    public void prebidSetupFailsOnMissingInvalidOrUnparsableSlotData() throws Exception {
        JSONObject slot = new JSONObject().put("name", "gam").put("ad_unit", "u1")
            .put("amazon_uuid", "s1").put("height", 0).put("width", 0);
        assertTrue(setupPrebid(new JSONArray().put(slot)));
        assertTrue(MeldelixAdsManager.isAmazonPrebidEnabled());

        assertFalse(setupPrebid(null));
        assertFalse(setupPrebid(new JSONArray().put(slot)
            .put(new JSONObject(slot.toString()).put("ad_unit", "u2").put("width", -1))));
        assertFalse(setupPrebid(new JSONArray().put(new JSONObject(slot.toString()).put("width", "wide"))));
        assertFalse(MeldelixAdsManager.isAmazonPrebidEnabled());
        assertNull(MeldelixAdsManager.getAmazonPrebidConfigData());
        assertEquals(Arrays.asList(
            "ads_prebid:failed:zade: config-data missing:amazon:amzn",
            "ads_prebid:failed:zade: config-data invalid:amazon:amzn",
            "ads_prebid:failed:zade: config-data parsing exception:amazon:amzn"), mCalls);
    }

    @Test
    public void radxDisabledByTheClientTracksNothing() throws Exception {
        MeldelixAdsManager.getInstance().mOptions = new ClientConfigOptions();
        Method setup = MeldelixAdsManager.class.getDeclaredMethod("setupRadxConfigData", RadxContext.class);
        setup.setAccessible(true);
        setup.invoke(MeldelixAdsManager.getInstance(), new RadxContext("{\"account\":\"a1\"}"));
        assertTrue(mCalls.toString(), mCalls.isEmpty());
    }

    private static boolean setupPrebid(JSONArray slotData) throws Exception {
        Method setup = MeldelixAdsManager.class.getDeclaredMethod("setupAmazonPrebidData",
            String.class, JSONArray.class);
        setup.setAccessible(true);
        return (Boolean) setup.invoke(MeldelixAdsManager.getInstance(), "amzn", slotData);
    }
}
