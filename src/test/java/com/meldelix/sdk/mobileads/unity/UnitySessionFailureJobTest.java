package com.meldelix.sdk.mobileads.unity;

import static com.meldelix.sdk.mobileads.unity.UnityTestHost.APP_ID;
import static com.meldelix.sdk.mobileads.unity.UnityTestHost.CLIENT_ID;
import static com.meldelix.sdk.mobileads.unity.UnityTestHost.onUnityThread;
import static com.meldelix.sdk.mobileads.unity.UnityTestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.meldelix.sdk.mobileads.auth.ZapAnonymousAuthorization;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.config.UserContext;
import com.meldelix.sdk.mobileads.config.ZadeContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class UnitySessionFailureJobTest {

    private UnityTestHost mHost;

    @After
    public void tearDown() {
        mHost.stop();
    }

    @Test
    public void aRefusedTokenTellsUnityTheSessionFailed() throws Exception {
        mHost = new UnityTestHost();
        // A user id that this server never registered.
        mHost.activity.getSharedPreferences("meldelix_api_data", 0).edit()
            .putString("meldelix_anonymous_user", "999").commit();

        onUnityThread(() -> {
            UnityHelper.start(mHost.activity, new ZadeContext(new UserContext(), null, null, null),
                ZapAnonymousAuthorization.getSharedInstance(APP_ID), APP_ID, CLIENT_ID,
                new ClientConfigOptions(), "2022.3");
            return null;
        });
        assertEquals(APP_ID + ":Unknown user id", waitFor("OnSessionStartFailure"));
        assertFalse(UnityHelper.isStarted());
    }
}
