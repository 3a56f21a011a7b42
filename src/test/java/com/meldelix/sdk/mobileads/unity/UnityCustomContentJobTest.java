/*
 * Runs custom content end to end from the Unity side. A loader created on the Unity thread loads
 * slot "cc" from the host's ad engine, and the items return to Unity as one pipe-separated
 * message: the loader id, the slot, then one "lineItemId:slot:base64 payload" entry per item. The
 * test then checks null and empty slots, and the display, click and failure tracking by line item
 * id against the impression ids held in UnityHelper.sCustomContentLineItemMap. It checks that a
 * click opens an https url only when a registered activity handles it. Finally, destroying the
 * content and the loader removes them from UnityHelper's static collections.
 */
package com.meldelix.sdk.mobileads.unity;

import static com.meldelix.sdk.mobileads.unity.UnityTestHost.call;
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
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class UnityCustomContentJobTest {

    @Rule
    public final UnityTestHost mHost = new UnityTestHost();

    @Test
    public void unityLoadsTracksHandlesAndDestroysCustomContent() throws Exception {
        // The payload is long enough that its base64 may span several lines, which the MIME
        // decoder below tolerates.
        JSONObject offer = new JSONObject().put("title", "an offer long enough to wrap its base64 in lines");
        JSONObject badge = new JSONObject().put("badge", 1);
        mHost.adEngine.setCustomContent("cc", List.of(new JSONObject().put("lineItemId", 11).put("payload", offer),
            new JSONObject().put("lineItemId", 12).put("payload", badge)));
        mHost.start();
        UnityHelper.enableLog(true);

        UnityCustomContentDelegate loader = onUnityThread(UnityHelper::createCustomContentLoader);
        String id = String.valueOf(loader.hashCode());
        call(() -> UnityHelper.loadCustomContent(mHost.activity, loader, "cc"));
        // The message is expected to be "id|cc|entry11|entry12", four fields in all.
        String[] loaded = waitFor("OnCustomContentLoaded").split("\\|");
        assertEquals(List.of(id, "cc"), List.of(loaded[0], loaded[1]));
        assertEquals(4, loaded.length);
        JSONObject[] payloads = {offer, badge};
        for (int i = 0; i < 2; i++) {
            // A limit of 3 keeps the payload field whole. The trim below drops surrounding
            // whitespace left by the line wrapping.
            String[] item = loaded[i + 2].split(":", 3);
            assertEquals((11 + i) + ":cc", item[0] + ":" + item[1]);
            // The decoded bytes must equal the exact JSON text of each payload, in load order.
            assertEquals(payloads[i].toString(), new String(Base64.getMimeDecoder().decode(item[2].trim()), "UTF-8"));
        }

        // A null slot is only logged; a slot with no items fails.
        call(() -> UnityHelper.loadCustomContent(mHost.activity, loader, null));
        assertTrue(logged("MeldelixAdsManager", "slotName for loadCustomContent == null"));
        call(() -> UnityHelper.loadCustomContent(mHost.activity, loader, "empty"));
        assertEquals(id + "|empty|No custom content for the slot", waitFor("OnCustomContentFailedToLoad"));
        // Only "cc" and "empty" reached the ad engine; the null slot sent no request.
        assertEquals(2, mHost.adEngine.getRequests("customContent").size());

        // The map is keyed by Long line item ids. The impression ids are read now so the tracked
        // events can be matched against them.
        String imp11 = UnityHelper.sCustomContentLineItemMap.get(11L).getImpressionId();
        String imp12 = UnityHelper.sCustomContentLineItemMap.get(12L).getImpressionId();
        // The tracking calls take the line item id as a string, which is then looked up as a Long.
        call(() -> UnityHelper.trackDisplayedCustomContent("11"));
        call(() -> UnityHelper.trackClickedCustomContent("11", "https://example.com/a"));
        call(() -> UnityHelper.trackFailedToDisplayCustomContent("12", "broken"));
        // The events reach the ad engine asynchronously, so the test waits for all three.
        UnityTestHost.waitUntil("the three events", () -> events().size() == 3);
        // The failure's cause arrives as DisplayFailed, not as the "broken" text passed in. The
        // display event carries an empty url.
        assertEquals(List.of("Displayed:11:" + imp11 + "::", "Clicked:11:" + imp11 + ":https://example.com/a:",
            "FailedToDisplay:12:" + imp12 + "::DisplayFailed"), events());

        // An https url opens in the activity that handles it; one that nothing handles fails.
        String url = "https://example.com/offer";
        // Package manager changes run on the main thread. The block returns null only because
        // onMainThread takes a value-returning callable.
        onMainThread(() -> {
            ComponentName browser = new ComponentName("com.example.browser", "Main");
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addDataScheme("https");
            // Registering an ACTION_VIEW filter for the https scheme gives the url a handler to
            // resolve to.
            shadowOf(mHost.activity.getPackageManager()).addActivityIfNotPresent(browser);
            shadowOf(mHost.activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
            return null;
        });
        call(() -> UnityHelper.trackAndHandleClickedCustomContent("11", url));
        // A handled click reports id, slot, line item id and url.
        assertEquals(id + "|cc|11|" + url, waitFor("OnHandledClick"));
        Intent opened = onMainThread(() -> shadowOf(mHost.activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW + " " + url, opened.getAction() + " " + opened.getDataString());
        // No activity handles the zzz scheme, so the click fails and its message adds the reason.
        call(() -> UnityHelper.trackAndHandleClickedCustomContent("11", "zzz://none"));
        assertEquals(id + "|cc|11|zzz://none|No activity can open the url", waitFor("OnFailedHandleClick"));

        // After its entry is removed, tracking for 11 finds no content and only logs.
        call(() -> UnityHelper.destroyCustomContent("11"));
        assertFalse(UnityHelper.sCustomContentLineItemMap.containsKey(11L));
        call(() -> UnityHelper.trackFailedToDisplayCustomContent("11", "gone"));
        assertTrue(logged("UnityHelper", "custom content was null"));

        call(() -> UnityHelper.destroyCustomContentLoader(loader));
        // customContentDelegateArrayList holds the loaders, and destroying the loader takes it
        // out.
        assertFalse(UnityHelper.customContentDelegateArrayList.contains(loader));
    }

    private static boolean logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.equals(message));
    }

    /** The custom content events the ad engine took, as "type:lineItemId:impressionId:url:cause". */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (JSONObject e : mHost.adEngine.getReceivedEvents()) {
            // substring(13) strips the 13-character "customContent" prefix, so
            // "customContentClicked" becomes "Clicked".
            if (e.optString("type").startsWith("customContent")) {
                events.add(e.optString("type").substring(13) + ":" + e.optLong("lineItemId") + ":"
                    + e.optString("impressionId") + ":" + e.optString("url") + ":" + e.optString("cause"));
            }
        }
        return events;
    }
}
