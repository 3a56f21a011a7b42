/*
 * Checks the Unity start path in three steps that share one process-wide SDK state. An empty app
 * id leaves the SDK unstarted. A start with null client config options succeeds and initializes
 * the assigned Helium mediator. A repeated start sends no second success message and registers no
 * second user.
 */
package com.meldelix.sdk.mobileads.unity;

import static com.meldelix.sdk.mobileads.unity.UnityTestHost.messages;
import static com.meldelix.sdk.mobileads.unity.UnityTestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.config.UserContext;
import com.meldelix.sdk.mobileads.config.ZadeContext;
import com.meldelix.sdk.mobileads.mediator.MediatorType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class UnityStartJobTest {

    @Rule
    public final UnityTestHost mHost = new UnityTestHost();

    @Test
    public void unityStartsTheSessionOnceWithTheAssignedMediator() throws Exception {
        mHost.assignHeliumMediator();

        // An empty app id is only logged and leaves the SDK unstarted.
        mHost.startWithAppId("", new ZadeContext(new UserContext(), null, null, null), new ClientConfigOptions());
        assertFalse(UnityHelper.isStarted());

        // Unity may pass no client config options.
        mHost.start(new ZadeContext(new UserContext(), null, null, null), null);
        // Read without waiting, since start has already waited for this success message.
        assertEquals("zade:Session start was successful!", messages("OnSessionStartSuccess").get(0));
        assertEquals("com.chartboost.heliumsdk.HeliumSdk:standin-1.0",
            waitFor("OnMediatorSdkInitializationFinished"));
        assertTrue(UnityHelper.isStarted());
        assertEquals(MediatorType.HELIUM, MeldelixAdsManager.getInstance().getMediatorType());
        // The anonymous zid must match 24: followed by one or more digits.
        assertTrue(UnityHelper.getAnonymousZid().matches("24:\\d+"));

        // A second start does nothing.
        mHost.start();
        assertEquals(1, messages("OnSessionStartSuccess").size());
        // The server counts registrations; one here shows the second start made no new one.
        assertEquals(1, mHost.server.getRegistrationCount());
    }
}
