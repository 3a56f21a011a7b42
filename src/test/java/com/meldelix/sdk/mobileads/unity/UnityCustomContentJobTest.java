package com.meldelix.sdk.mobileads.unity;

import static com.meldelix.sdk.mobileads.unity.UnityTestHost.onMainThread;
import static com.meldelix.sdk.mobileads.unity.UnityTestHost.onUnityThread;
import static com.meldelix.sdk.mobileads.unity.UnityTestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class UnityCustomContentJobTest {

    private UnityTestHost mHost;

    @After
    public void tearDown() {
        mHost.stop();
    }

    @Test
    public void unityLoadsTracksHandlesAndDestroysCustomContent() throws Exception {
        mHost = new UnityTestHost();
        JSONObject offer = new JSONObject().put("title", "an offer long enough to wrap its base64 in lines");
        JSONObject badge = new JSONObject().put("badge", 1);
        mHost.adEngine.setCustomContent("cc", List.of(new JSONObject().put("lineItemId", 11).put("payload", offer),
            new JSONObject().put("lineItemId", 12).put("payload", badge)));
        mHost.start();
        UnityHelper.enableLog(true);

        UnityCustomContentDelegate loader = onUnityThread(UnityHelper::createCustomContentLoader);
        String id = String.valueOf(loader.hashCode());
        onUnityThread(() -> { UnityHelper.loadCustomContent(mHost.activity, loader, "cc"); return null; });
        String[] loaded = waitFor("OnCustomContentLoaded").split("\\|");
        assertEquals(List.of(id, "cc"), List.of(loaded[0], loaded[1]));
        assertEquals(4, loaded.length);
        JSONObject[] payloads = {offer, badge};
        for (int i = 0; i < 2; i++) {
            String[] item = loaded[i + 2].split(":", 3);
            assertEquals((11 + i) + ":cc", item[0] + ":" + item[1]);
            assertEquals(payloads[i].toString(), new String(Base64.getMimeDecoder().decode(item[2].trim()), "UTF-8"));
        }

        // A null slot is only logged; a slot with no items fails.
        onUnityThread(() -> { UnityHelper.loadCustomContent(mHost.activity, loader, null); return null; });
        assertTrue(logged("MeldelixAdsManager", "slotName for loadCustomContent == null"));
        onUnityThread(() -> { UnityHelper.loadCustomContent(mHost.activity, loader, "empty"); return null; });
        assertEquals(id + "|empty|No custom content for the slot", waitFor("OnCustomContentFailedToLoad"));
        assertEquals(2, mHost.adEngine.getRequests("customContent").size());

        String imp11 = UnityHelper.sCustomContentLineItemMap.get(11L).getImpressionId();
        String imp12 = UnityHelper.sCustomContentLineItemMap.get(12L).getImpressionId();
        onUnityThread(() -> { UnityHelper.trackDisplayedCustomContent("11"); return null; });
        onUnityThread(() -> { UnityHelper.trackClickedCustomContent("11", "https://example.com/a"); return null; });
        onUnityThread(() -> { UnityHelper.trackFailedToDisplayCustomContent("12", "broken"); return null; });
        UnityTestHost.waitUntil("the three events", () -> events().size() == 3);
        assertEquals(List.of("Displayed:11:" + imp11 + "::", "Clicked:11:" + imp11 + ":https://example.com/a:",
            "FailedToDisplay:12:" + imp12 + "::DisplayFailed"), events());

        // An https url opens in the activity that handles it; one that nothing handles fails.
        String url = "https://example.com/offer";
        onMainThread(() -> {
            ComponentName browser = new ComponentName("com.example.browser", "Main");
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addDataScheme("https");
            shadowOf(mHost.activity.getPackageManager()).addActivityIfNotPresent(browser);
            shadowOf(mHost.activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
            return null;
        });
        onUnityThread(() -> { UnityHelper.trackAndHandleClickedCustomContent("11", url); return null; });
        assertEquals(id + "|cc|11|" + url, waitFor("OnHandledClick"));
        Intent opened = onMainThread(() -> shadowOf(mHost.activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW + " " + url, opened.getAction() + " " + opened.getDataString());
        onUnityThread(() -> { UnityHelper.trackAndHandleClickedCustomContent("11", "zzz://none"); return null; });
        assertEquals(id + "|cc|11|zzz://none|No activity can open the url", waitFor("OnFailedHandleClick"));

        onUnityThread(() -> { UnityHelper.destroyCustomContent("11"); return null; });
        assertFalse(UnityHelper.sCustomContentLineItemMap.containsKey(11L));
        onUnityThread(() -> { UnityHelper.trackFailedToDisplayCustomContent("11", "gone"); return null; });
        assertTrue(logged("UnityHelper", "custom content was null"));

        onUnityThread(() -> { UnityHelper.destroyCustomContentLoader(loader); return null; });
        assertFalse(UnityHelper.customContentDelegateArrayList.contains(loader));
    }

    private static boolean logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.equals(message));
    }

    /** The custom content events the ad engine took, as "type:lineItemId:impressionId:url:cause". */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (JSONObject e : mHost.adEngine.getReceivedEvents()) {
            if (e.optString("type").startsWith("customContent")) {
                events.add(e.optString("type").substring(13) + ":" + e.optLong("lineItemId") + ":"
                    + e.optString("impressionId") + ":" + e.optString("url") + ":" + e.optString("cause"));
            }
        }
        return events;
    }
}
