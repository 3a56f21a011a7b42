/*
 * Checks that starting with a stored anonymous user id the server never registered sends
 * OnSessionStartFailure with the app id and the server's error text. The SDK must then report
 * itself unstarted. The user id is written to shared preferences before the start, so the SDK
 * reads it while starting.
 */
package com.meldelix.sdk.mobileads.unity;

import static com.meldelix.sdk.mobileads.unity.UnityTestHost.APP_ID;
import static com.meldelix.sdk.mobileads.unity.UnityTestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.config.UserContext;
import com.meldelix.sdk.mobileads.config.ZadeContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class UnitySessionFailureJobTest {

    @Rule
    public final UnityTestHost mHost = new UnityTestHost();

    @Test
    public void aRefusedTokenTellsUnityTheSessionFailed() throws Exception {
        // A user id that this server never registered.
        mHost.activity.getSharedPreferences("meldelix_api_data", 0).edit()
            .putString("meldelix_anonymous_user", "999").commit();

        // startWithAppId is used because start waits for a success message that never comes here.
        mHost.startWithAppId(APP_ID, new ZadeContext(new UserContext(), null, null, null), new ClientConfigOptions());
        assertEquals(APP_ID + ":Unknown user id", waitFor("OnSessionStartFailure"));
        assertFalse(UnityHelper.isStarted());
    }
}
