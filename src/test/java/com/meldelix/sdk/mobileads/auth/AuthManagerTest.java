/*
 * Tests AuthManager against a local ApiStandInServer and against an inline provider. The first
 * test shows that a user id stored in shared preferences survives a simulated process restart: the
 * provider's static singleton and storage are nulled through reflection, and the second start
 * registers nothing. It also shows that a failed refresh leaves the held zid unchanged. The second
 * test drives the manager's own HandlerThread looper in paused time to check that a retry waits
 * RETRY_DELAY_MS before it authenticates again. Results on the server path are posted to the main
 * looper, so the polling loops idle it until a deadline passes.
 */
package com.meldelix.sdk.mobileads.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Looper;

import com.meldelix.sdk.mobileads.service.ApiCall;
import com.meldelix.standin.ApiStandInServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthManagerTest {

    private static final String APP_ID = "test-app";

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void storedUserIdSkipsRegistration() throws Exception {
        ApiStandInServer server = ApiStandInServer.start();
        try {
            // Every ApiCall is pointed at the local server, and this must happen before the first
            // start.
            ApiCall.setApiBaseUrl(server.getBaseUrl());
            AnonymousSession first = startAndWait(new AuthManager(newProcessProvider()));

            // A new process: a fresh provider and storage over the same shared preferences.
            ZapAnonymousAuthorization provider = newProcessProvider();
            AnonymousSession second = startAndWait(new AuthManager(provider));
            assertEquals(first.getZid(), second.getZid());
            // A single registration across two starts proves that the second start reused the
            // stored id.
            assertEquals(1, server.getRegistrationCount());
            assertEquals(second.getZid(), ZapAnonymousAuthorization.getZid());

            // A refresh that fails keeps the session the provider holds.
            server.stop();
            AtomicReference<AnonymousSessionResult> failed = new AtomicReference<>();
            provider.authenticateAnonymousUser(mContext, failed::set);
            // The loop polls at most 1000 times with 10 ms sleeps, about 10 seconds. Each pass
            // idles the main looper so that the posted result is delivered.
            for (int i = 0; i < 1000 && failed.get() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // The failed result carries no session, yet the static zid still holds the second
            // session's value.
            assertNull(failed.get().getSession());
            assertEquals(second.getZid(), ZapAnonymousAuthorization.getZid());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aRetryAuthenticatesAgainAfterTheDelay() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // Answers on the caller's thread.
        AuthManager manager = new AuthManager((context, block) -> block.onComplete(new AnonymousSessionResult(
            new AnonymousSession(APP_ID, String.valueOf(calls.incrementAndGet()), "t", Long.MAX_VALUE / 2000), null)));
        Session session = new Session();
        manager.start(mContext, false, session);
        // mHandlerThread is private, so its looper is fetched by reflection. This lets the test
        // run the manager's queued work under a controlled clock.
        Field thread = AuthManager.class.getDeclaredField("mHandlerThread");
        thread.setAccessible(true);
        Looper authLooper = ((HandlerThread) thread.get(manager)).getLooper();
        shadowOf(authLooper).idle();
        assertEquals("1", session.mSession.getZid());

        // The cached session is not reused.
        manager.start(mContext, true, session);
        // Idling to one millisecond short of the delay runs nothing, so calls stays at 1. The
        // extra millisecond then fires the retry, which produces zid "2".
        shadowOf(authLooper).idleFor(Duration.ofMillis(AuthManager.RETRY_DELAY_MS - 1));
        assertEquals(1, calls.get());
        shadowOf(authLooper).idleFor(Duration.ofMillis(1));
        assertEquals("2", session.mSession.getZid());
    }

    /**
     * Both fields are static. Setting them to null makes getSharedInstance build a fresh provider
     * and storage over the same shared preferences, as a new process would.
     */
    private static ZapAnonymousAuthorization newProcessProvider() throws Exception {
        for (String name : new String[] {"sSharedInstance", "sStorage"}) {
            Field field = ZapAnonymousAuthorization.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        return ZapAnonymousAuthorization.getSharedInstance(APP_ID);
    }

    /**
     * Starts the manager and waits (bounded) for its session; the provider posts its result to
     * the main looper, which is idled here.
     */
    private AnonymousSession startAndWait(AuthManager manager) throws InterruptedException {
        Session session = new Session();
        manager.start(mContext, false, session);
        // The 10-second bound makes a lost callback fail the assertTrue below instead of hanging
        // the test.
        long deadline = System.currentTimeMillis() + 10000;
        while (session.mSession == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(session.mSession != null);
        return session.mSession;
    }

    /**
     * Collects the session the manager reports. The field is volatile so that the polling loop
     * sees a write made on another thread.
     */
    private static class Session extends AbstractAuthCallback {
        volatile AnonymousSession mSession;

        Session() {
            super(false);
        }

        @Override
        public void onError(String error) {
            // Throwing here fails the test on any authentication error.
            throw new AssertionError(error);
        }

        @Override
        public void onSuccess(AnonymousSession session) {
            mSession = session;
        }
    }
}
