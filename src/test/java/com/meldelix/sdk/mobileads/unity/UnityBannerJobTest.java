/*
 * Drives a banner the way Unity would, through UnityHelper static calls on the Unity thread, while
 * reading views on the main thread through UnityTestHost helpers. setFrame wraps the banner in a
 * RelativeLayout under the activity's content view, and copies x, y, width and height into the
 * wrapper's FrameLayout margins and size. Showing makes both views visible and reports
 * OnBannerAdFailedToDisplay, both when the line item has no banner adapter and when there is no
 * fill. Hiding and destroying hide and detach the wrapper, and the banner impression details stay
 * empty throughout.
 */
package com.meldelix.sdk.mobileads.unity;

import static com.meldelix.sdk.mobileads.unity.UnityTestHost.call;
import static com.meldelix.sdk.mobileads.unity.UnityTestHost.onMainThread;
import static com.meldelix.sdk.mobileads.unity.UnityTestHost.onUnityThread;
import static com.meldelix.sdk.mobileads.unity.UnityTestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.meldelix.sdk.mobileads.BannerView;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/**
 * Instrumentation-test looper mode runs the test on a thread apart from the main looper. This lets
 * the helpers block while they wait on work posted to the main thread.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class UnityBannerJobTest {

    @Rule
    public final UnityTestHost mHost = new UnityTestHost();

    @Test
    public void unityPlacesABannerThatFailsWithoutAnAdapterOrFill() throws Exception {
        mHost.assignHeliumMediator();
        mHost.adEngine.setLineItems("banner", List.of(new JSONObject().put("lineItemId", 5)
            .put("adSlotType", "Banner").put("contents", new JSONArray().put(new JSONObject()
                .put("contentClass", "THIRDPARTY").put("vic", "placement")))));
        mHost.start();
        // The impression details are an empty string before any banner has been shown.
        assertEquals("", UnityHelper.getLastBannerImpressionDetails(mHost.activity));

        BannerView banner = onUnityThread(() -> UnityHelper.createBannerView(mHost.activity, "banner", 320, 50));
        assertNotNull(banner);
        // Unity messages identify the banner by its hashCode written as a decimal string.
        String id = String.valueOf(banner.hashCode());
        setFrame(banner, 0, 100, 320, 50);
        // The wrapper is read only after setFrame, because setFrame is what placed the banner
        // inside it.
        RelativeLayout wrapper = onMainThread(() -> (RelativeLayout) banner.getParent());
        assertSame(onMainThread(() -> mHost.activity.findViewById(android.R.id.content)),
            onMainThread(wrapper::getParent));
        assertFrame(wrapper, 0, 100, 320, 50);
        setFrame(banner, 10, 200, 300, 40);
        // A second setFrame moves and resizes the same wrapper rather than creating a new one.
        assertFrame(wrapper, 10, 200, 300, 40);

        // Shown: the slot's line item reaches the view, which has no banner adapter to render it.
        call(() -> UnityHelper.showBannerAd(banner));
        assertEquals(View.VISIBLE, (int) onMainThread(wrapper::getVisibility));
        assertEquals(View.VISIBLE, (int) onMainThread(banner::getVisibility));
        // The failure message's only argument is the banner id.
        assertEquals(id, waitFor("OnBannerAdFailedToDisplay"));
        assertEquals("banner", mHost.adEngine.getRequests("selectAds").get(0)
            .getJSONObject("params").getString("adSlotName"));
        // Waits until the ad engine receives a failedLoad event whose cause is AdapterFailed.
        mHost.waitForEvent("failedLoad", "cause", "AdapterFailed");

        call(() -> UnityHelper.hide(banner));
        assertEquals(View.GONE, (int) onMainThread(wrapper::getVisibility));

        // No fill fails the same way.
        mHost.adEngine.setLineItems("banner", Collections.emptyList());
        call(() -> UnityHelper.showBannerAd(banner));
        // The count of 2 waits for a second OnBannerAdFailedToDisplay, this time for the empty
        // slot.
        assertEquals(id, waitFor("OnBannerAdFailedToDisplay", 2));
        // Each show issues its own selectAds request, so two shows make two requests.
        assertEquals(2, mHost.adEngine.getRequests("selectAds").size());

        call(() -> UnityHelper.destroyBannerAd(banner));
        // Destroying the banner removes the wrapper from the content view.
        assertNull(onMainThread(wrapper::getParent));
        assertEquals("", UnityHelper.getLastBannerImpressionDetails(mHost.activity));
    }

    private void setFrame(BannerView banner, int x, int y, int width, int height) throws Exception {
        call(() -> UnityHelper.setFrame(mHost.activity, banner, x, y, width, height));
    }

    private static void assertFrame(View wrapper, int x, int y, int width, int height) throws Exception {
        FrameLayout.LayoutParams params = onMainThread(() -> (FrameLayout.LayoutParams) wrapper.getLayoutParams());
        // All four values are compared as one list, so a mismatch shows every value at once.
        assertEquals(List.of(x, y, width, height),
            List.of(params.leftMargin, params.topMargin, params.width, params.height));
    }
}
