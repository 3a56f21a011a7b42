/*
 * Checks that EOSManager gives its listener null when the assignment fetch fails. The session is
 * built by hand rather than obtained from the local server, and the fetch against that server is
 * expected to fail. The listener's answer may be posted to the main looper, so the wait loop idles
 * it until a deadline passes.
 */
package com.meldelix.sdk.mobileads.eos;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.meldelix.sdk.mobileads.auth.AnonymousSession;
import com.meldelix.sdk.mobileads.service.ApiCall;
import com.meldelix.standin.ApiStandInServer;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EOSManagerTest {

    @Test
    public void aFailedFetchGivesTheListenerNull() throws Exception {
        ApiStandInServer server = ApiStandInServer.start();
        try {
            ApiCall.setApiBaseUrl(server.getBaseUrl());
            AnonymousSession session = new AnonymousSession("app", "1", "not-issued", Long.MAX_VALUE / 2000);
            AtomicBoolean gotNull = new AtomicBoolean();
            // The session supplier hands back the same session on every call. The listener records
            // only whether the assignments it got were null.
            new EOSManager().start(() -> session, "app", "1", 1, null, Collections.emptyMap(),
                List.of("zade_mediator"), assignments -> gotNull.set(assignments == null));
            // The 10-second bound turns a listener that is never called into a failed assertion
            // instead of a hang.
            long deadline = System.currentTimeMillis() + 10000;
            while (!gotNull.get() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertTrue(gotNull.get());
        } finally {
            server.stop();
        }
    }
}
