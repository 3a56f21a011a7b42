/*
 * Sets up Unity's side of a job test. Before each test it starts the API server with its ad
 * engine, points ApiCall at it, builds a UnityPlayerActivity on the main looper and clears earlier
 * Unity messages. After each test it stops the server. Tests drive the SDK through call and
 * onUnityThread, which run work on a new thread named Unity. Tests observe the results by polling
 * the messages UnityPlayer recorded, through messages, waitFor and waitUntil, each bounded by
 * WAIT_MS.
 */
package com.meldelix.sdk.mobileads.unity;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.meldelix.sdk.mobileads.auth.ZapAnonymousAuthorization;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.config.UserContext;
import com.meldelix.sdk.mobileads.config.ZadeContext;
import com.meldelix.sdk.mobileads.service.ApiCall;
import com.meldelix.standin.AdEngineStandIn;
import com.meldelix.standin.ApiStandInServer;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

/**
 * Plays Unity's part in the job tests, as the example does: the API stand-in server with its ad
 * engine, an activity, calls made from a thread of the host's own, and the messages that come
 * back. Test classes that use it (as a @Rule) run in LooperMode INSTRUMENTATION_TEST; surefire
 * gives every test class a JVM of its own, so the SDK's singletons start fresh in each class; as
 * they don't between the tests of one class, each such class holds one test.
 */
final class UnityTestHost extends ExternalResource {

    static final String APP_ID = "test-app";
    static final int CLIENT_ID = 3;
    /**
     * Bounds every wait: a future that overruns throws TimeoutException, and a polled condition
     * that overruns fails the test.
     */
    static final long WAIT_MS = 20000;

    ApiStandInServer server;
    AdEngineStandIn adEngine;
    Activity activity;

    @Override
    protected void before() throws Exception {
        server = ApiStandInServer.start();
        adEngine = new AdEngineStandIn(server);
        // Must come before any SDK call so that the SDK's requests reach this server.
        ApiCall.setApiBaseUrl(server.getBaseUrl());
        // Robolectric builds activities on the main looper's thread only.
        activity = onMainThread(() -> Robolectric.buildActivity(UnityPlayerActivity.class).setup().get());
        // Unity messages go through UnityPlayer, so this activity becomes current and messages
        // left from earlier are dropped before the test runs.
        UnityPlayer.currentActivity = activity;
        UnityPlayer.clearMessages();
    }

    @Override
    protected void after() {
        server.stop();
    }

    /**
     * The zade_mediator assignment for Helium with the app signature (empty: Helium won't start).
     */
    void assignHeliumMediator(String appSignature) throws Exception {
        // The context is a JSON string inside the assignment map, not a nested object.
        server.setAssignment("zade_mediator", Map.of("mediator", "HELIUM", "context",
            new JSONObject().put("appId", "helium-app").put("appSignature", appSignature).toString()));
    }

    void assignHeliumMediator() throws Exception {
        assignHeliumMediator("helium-signature");
    }

    /**
     * UnityHelper.start as Unity calls it, then waits for the session to start.
     */
    void start(ZadeContext zadeContext, ClientConfigOptions options) throws Exception {
        startWithAppId(APP_ID, zadeContext, options);
        waitFor("OnSessionStartSuccess");
    }

    void start() throws Exception {
        start(new ZadeContext(new UserContext(), null, null, null), new ClientConfigOptions());
    }

    void startWithAppId(String appId, ZadeContext zadeContext, ClientConfigOptions options) throws Exception {
        // The authorization always uses APP_ID, so only the id passed to start varies with appId.
        call(() -> UnityHelper.start(activity, zadeContext, ZapAnonymousAuthorization.getSharedInstance(APP_ID),
            appId, CLIENT_ID, options, "2022.3"));
    }

    /**
     * Waits until the ad engine took an event of the type whose field reads the value.
     */
    void waitForEvent(String type, String field, String value) throws Exception {
        // optString makes events that lack the type or field compare as empty strings instead of
        // throwing.
        waitUntil(type + " " + field + "=" + value, () -> adEngine.getReceivedEvents().stream().anyMatch(
            e -> e.optString("type").equals(type) && e.optString(field).equals(value)));
    }

    /**
     * Runs the call on a thread of its own, as Unity calls the plug-in, and waits for it.
     */
    static <T> T onUnityThread(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        // A new thread per call keeps the work off the main looper and the test thread; an
        // exception in the call comes back from get wrapped in ExecutionException.
        new Thread(task, "Unity").start();
        return task.get(WAIT_MS, TimeUnit.MILLISECONDS);
    }

    static void call(Runnable unityCall) throws Exception {
        onUnityThread(() -> {
            unityCall.run();
            return null;
        });
    }

    static <T> T onMainThread(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        // In INSTRUMENTATION_TEST mode the main looper runs on a thread of its own, so the test
        // thread can post here and block on the future.
        new Handler(Looper.getMainLooper()).post(task);
        return task.get(WAIT_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * The payloads of the messages sent to Unity under the method, oldest first.
     */
    static List<String> messages(String method) {
        List<String> payloads = new ArrayList<>();
        for (String[] message : UnityPlayer.getMessages()) {
            // Index 1 of a recorded message is the method name and index 2 its payload.
            if (message[1].equals(method)) {
                payloads.add(message[2]);
            }
        }
        return payloads;
    }

    static String waitFor(String method) throws Exception {
        return waitFor(method, 1);
    }

    /**
     * Waits until at least count messages came under the method; returns the count-th payload.
     */
    static String waitFor(String method, int count) throws Exception {
        // The count is 1-based: waitFor(m, 2) returns the second payload once two have come;
        // earlier payloads are never removed, so repeated waits must raise the count.
        waitUntil(method + " #" + count, () -> messages(method).size() >= count);
        return messages(method).get(count - 1);
    }

    /**
     * Waits for the condition, which is read on the test's thread.
     */
    static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + WAIT_MS;
        // The condition is rechecked every 20 ms, and the deadline is tested only after a false
        // reading.
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                // The failure lists every Unity message as method(payload) to show what did
                // arrive.
                fail("timed out waiting for " + what + "; Unity got " + describeMessages());
            }
            Thread.sleep(20);
        }
    }

    static String describeMessages() {
        StringBuilder out = new StringBuilder();
        for (String[] message : UnityPlayer.getMessages()) {
            out.append(message[1]).append('(').append(message[2]).append(") ");
        }
        return out.toString();
    }

    static void assertNoMessage(String method) {
        if (!messages(method).isEmpty()) {
            fail("Unity got " + method + " " + messages(method));
        }
    }
}
