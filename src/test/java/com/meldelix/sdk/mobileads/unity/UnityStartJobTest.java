package com.meldelix.sdk.mobileads.unity;

import static com.meldelix.sdk.mobileads.unity.UnityTestHost.APP_ID;
import static com.meldelix.sdk.mobileads.unity.UnityTestHost.CLIENT_ID;
import static com.meldelix.sdk.mobileads.unity.UnityTestHost.messages;
import static com.meldelix.sdk.mobileads.unity.UnityTestHost.onUnityThread;
import static com.meldelix.sdk.mobileads.unity.UnityTestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.auth.ZapAnonymousAuthorization;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.config.UserContext;
import com.meldelix.sdk.mobileads.config.ZadeContext;
import com.meldelix.sdk.mobileads.mediator.MediatorType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class UnityStartJobTest {

    private UnityTestHost mHost;

    @After
    public void tearDown() {
        mHost.stop();
    }

    @Test
    public void unityStartsTheSessionOnceWithTheAssignedMediator() throws Exception {
        mHost = new UnityTestHost();
        mHost.assignHeliumMediator();

        // An empty app id is only logged and leaves the SDK unstarted.
        onUnityThread(() -> {
            UnityHelper.start(mHost.activity, new ZadeContext(new UserContext(), null, null, null),
                ZapAnonymousAuthorization.getSharedInstance(APP_ID), "", CLIENT_ID,
                new ClientConfigOptions(), "2022.3");
            return null;
        });
        assertFalse(UnityHelper.isStarted());

        mHost.start();
        assertEquals("zade:Session start was successful!", messages("OnSessionStartSuccess").get(0));
        assertEquals("com.chartboost.heliumsdk.HeliumSdk:standin-1.0",
            waitFor("OnMediatorSdkInitializationFinished"));
        assertTrue(UnityHelper.isStarted());
        assertEquals(MediatorType.HELIUM, MeldelixAdsManager.getInstance().getMediatorType());
        assertTrue(UnityHelper.getAnonymousZid().matches("24:\\d+"));

        // A second start does nothing.
        mHost.start();
        assertEquals(1, messages("OnSessionStartSuccess").size());
        assertEquals(1, mHost.server.getRegistrationCount());
    }
}
