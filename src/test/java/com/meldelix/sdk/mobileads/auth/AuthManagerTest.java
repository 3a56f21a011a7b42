package com.meldelix.sdk.mobileads.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthManagerTest {

    private static final String APP_ID = "test-app";

    private ApiStandInServer mServer;
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mServer = ApiStandInServer.start();
        ApiCall.setApiBaseUrl(mServer.getBaseUrl());
        mContext = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void storedUserIdSkipsRegistration() throws Exception {
        Outcome first = startAndWait(new AuthManager(newProcessProvider()));
        assertNotNull(first.mSession);
        assertEquals(1, mServer.getRegistrationCount());

        // A new process: a fresh provider and storage over the same shared preferences.
        Outcome second = startAndWait(new AuthManager(newProcessProvider()));
        assertEquals(first.mSession.getZid(), second.mSession.getZid());
        assertEquals(1, mServer.getRegistrationCount());
    }

    @Test
    public void refusedTokenReachesOnError() throws Exception {
        mContext.getSharedPreferences("meldelix_api_data", Context.MODE_PRIVATE).edit()
            .putString("meldelix_anonymous_user", "unknown-user").commit();

        Outcome outcome = startAndWait(new AuthManager(newProcessProvider()));
        assertNull(outcome.mSession);
        assertEquals("Unknown user id", outcome.mError);
    }

    @Test
    public void retryForcesRefreshAfterGrowingDelay() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // Succeeds once, then refuses; answers on the caller's thread.
        AuthManager manager = new AuthManager((context, block) -> block.onComplete(
            calls.incrementAndGet() == 1
                ? new AnonymousSessionResult(new AnonymousSession(APP_ID, "7", "t", Long.MAX_VALUE / 2000), null)
                : new AnonymousSessionResult(null, "refused")));
        Outcome outcome = new Outcome();
        manager.start(mContext, false, outcome);
        Looper authLooper = authLooper(manager);
        shadowOf(authLooper).idle();
        assertEquals(1, calls.get());

        long delay = AuthManager.FIRST_RETRY_DELAY_MS;
        manager.start(mContext, true, outcome);
        shadowOf(authLooper).idleFor(Duration.ofMillis(delay - 1));
        assertEquals(1, calls.get());
        shadowOf(authLooper).idleFor(Duration.ofMillis(1));
        // Forced: the cached session is not reused.
        assertEquals(2, calls.get());
        assertEquals("refused", outcome.mError);

        manager.start(mContext, true, outcome);
        shadowOf(authLooper).idleFor(Duration.ofMillis(delay));
        assertEquals(2, calls.get());
        shadowOf(authLooper).idleFor(Duration.ofMillis(delay));
        assertEquals(3, calls.get());
    }

    private static ZapAnonymousAuthorization newProcessProvider() throws Exception {
        for (String name : new String[] {"sSharedInstance", "sStorage"}) {
            Field field = ZapAnonymousAuthorization.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        return ZapAnonymousAuthorization.getSharedInstance(APP_ID);
    }

    private static Looper authLooper(AuthManager manager) throws Exception {
        Field field = AuthManager.class.getDeclaredField("mHandlerThread");
        field.setAccessible(true);
        return ((HandlerThread) field.get(manager)).getLooper();
    }

    /**
     * Starts the manager and waits (bounded) for its callback; the provider posts its result to
     * the main looper, which is idled here.
     */
    private Outcome startAndWait(AuthManager manager) throws InterruptedException {
        Outcome outcome = new Outcome();
        manager.start(mContext, false, outcome);
        long deadline = System.currentTimeMillis() + 10000;
        while (!outcome.mDone && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(outcome.mDone);
        return outcome;
    }

    private static class Outcome extends AbstractAuthCallback {
        volatile boolean mDone;
        volatile AnonymousSession mSession;
        volatile String mError;

        Outcome() {
            super(false);
        }

        @Override
        public void onError(String error) {
            mError = error;
            mDone = true;
        }

        @Override
        public void onSuccess(AnonymousSession session) {
            mSession = session;
            mDone = true;
        }
    }
}
