package com.meldelix.sdk.mobileads.eos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.meldelix.sdk.mobileads.auth.AbstractAuthCallback;
import com.meldelix.sdk.mobileads.auth.AnonymousSession;
import com.meldelix.sdk.mobileads.auth.AuthProvider;
import com.meldelix.sdk.mobileads.auth.IssueTokenCall;
import com.meldelix.sdk.mobileads.auth.RegisterDeviceCall;
import com.meldelix.sdk.mobileads.service.ApiCall;
import com.meldelix.standin.ApiStandInServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EOSManagerTest {

    private static final String APP_ID = "test-app";

    private ApiStandInServer mServer;
    private volatile boolean mDone;
    private volatile Map<String, EOSAssignment> mAssignments;

    @Before
    public void setUp() {
        mServer = ApiStandInServer.start();
        ApiCall.setApiBaseUrl(mServer.getBaseUrl());
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void assignmentsOfRequestedExperimentsAreParsed() throws Exception {
        Map<String, String> mediator = new HashMap<>();
        mediator.put("mediator", "HELIUM");
        mediator.put("context", "{\"appId\":\"a\"}");
        mServer.setAssignment("zade_mediator", mediator);
        String userId = new RegisterDeviceCall("device").executeNow().getUserId();
        AnonymousSession session = new IssueTokenCall(APP_ID, userId, "device").executeNow().getSession();

        fetch(session);
        assertEquals(Collections.singleton("zade_mediator"), mAssignments.keySet());
        EOSAssignment assignment = mAssignments.get("zade_mediator");
        assertEquals("HELIUM", assignment.getVariable("mediator", "GAM"));
        assertEquals("{\"appId\":\"a\"}", assignment.getVariable("context", null));
        assertFalse(assignment.variableExists("other"));
    }

    @Test
    public void failureGivesNull() throws Exception {
        fetch(new AnonymousSession(APP_ID, "1", "not-issued", Long.MAX_VALUE / 2000));
        assertNull(mAssignments);
    }

    private void fetch(final AnonymousSession session) throws InterruptedException {
        AuthProvider provider = new AuthProvider() {
            @Override
            public AnonymousSession getSession() {
                return session;
            }

            @Override
            public void refreshSession(AbstractAuthCallback callback) {
                throw new UnsupportedOperationException();
            }
        };
        new EOSManager().start(provider, APP_ID, session.getZid(), 1, null,
            Collections.singletonMap("zade_version", "1"),
            Arrays.asList("zade_amazon", "zade_mediator"),
            assignments -> {
                mAssignments = assignments;
                mDone = true;
            });
        long deadline = System.currentTimeMillis() + 10000;
        while (!mDone && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(mDone);
    }
}
