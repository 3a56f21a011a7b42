/*
 * Exercises custom content failure paths with every collaborator replaced by a dynamic proxy. Each
 * proxy logs every call as "method [args]" into one shared list, so the assertions check the exact
 * order of calls. The first test loads through the remote service with no session and waits for
 * the failure to reach the delegate. The second clicks with an empty url and checks that the click
 * is reported, the delegate's failure is called, and no activity starts.
 */
package com.meldelix.sdk.mobileads.customcontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdTargetingParameters;
import com.meldelix.sdk.mobileads.DefaultAdConfiguration;
import com.meldelix.sdk.mobileads.DefaultCacheableAdRemoteService;
import com.meldelix.sdk.mobileads.auth.AuthProvider;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomContentTest {

    /**
     * The list is synchronized because the proxies may run on a background thread while the test
     * thread reads its size.
     */
    private final List<String> mCalls = Collections.synchronizedList(new ArrayList<>());
    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void aFailedAdEngineCallFailsTheLoadWithItsMessage() throws Exception {
        // No session: the call fails before it is sent.
        new DefaultCacheableAdRemoteService(fake(AuthProvider.class), new DefaultAdConfiguration(null), 1,
            new AdTargetingParameters(), "", "2022.3").loadCustomContent(mActivity, "cc", fake(CustomContentDelegate.class));
        long deadline = System.currentTimeMillis() + 5000;
        // Two calls are expected: getSession on the auth provider, then the delegate's failure.
        // The main looper is idled on each pass so that a delivery posted there can run.
        while (mCalls.size() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The proxy answered getSession with null, which is why the load fails with the no-session
        // message and never sends a request.
        assertEquals(List.of("getSession null", "onFailedLoadCustomContent [cc, No session: the player is not authenticated yet]"), mCalls);
    }

    @Test
    public void aClickWithoutUrlIsTrackedAndFailsWithoutOpeningAnything() throws Exception {
        CustomContent content = new CustomContent(mActivity, new JSONObject().put("lineItemId", 4).put("adSlotName", "cc"),
            fake(CustomContentDelegate.class), fake(AdReportService.class));
        // An empty url is passed, so the click is reported first and then rejected.
        content.trackAndHandleClicked("");
        assertEquals(List.of("reportCustomContentEvent [" + content + ", CustomContentClicked, , null, null]",
            "onFailedHandleClick [cc, 4, , The url is empty]"), mCalls);
        // A null result confirms that no activity was launched.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }

    /**
     * Records each call as "method [args]" and answers null.
     */
    private <T> T fake(Class<T> type) {
        // Every proxied method returns null, so getSession yields no session and the delegate
        // callbacks only record themselves.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            mCalls.add(method.getName() + " " + Arrays.toString(args));
            return null;
        }));
    }
}
