/*
 * Runs one SDK start the way the Unity plug-in would, against a local server. It first starts
 * ApiStandInServer, points ApiCall at it, attaches AdEngineStandIn and sets the mediator
 * assignment, all before anything starts. Next it builds a UnityPlayerActivity on the main looper
 * and calls UnityHelper.start from a separate thread. It then polls UnityPlayer's recorded
 * messages until both the session-start and mediator-initialization messages are in, or until the
 * deadline passes. UnityPlayer.currentActivity must be set and the message list cleared before the
 * Unity thread runs, and the server is stopped in finally whatever the outcome.
 */
package com.meldelix.example;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.meldelix.sdk.mobileads.auth.ZapAnonymousAuthorization;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.config.UserContext;
import com.meldelix.sdk.mobileads.config.ZadeContext;
import com.meldelix.sdk.mobileads.service.ApiCall;
import com.meldelix.sdk.mobileads.unity.UnityHelper;
import com.meldelix.standin.AdEngineStandIn;
import com.meldelix.standin.ApiStandInServer;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/**
 * The example: plays Unity's part in starting the SDK against the API stand-in server on
 * 127.0.0.1 and prints the messages that come back to Unity. Run it with
 * {@code mvn -q test -Dtest=UnityExample -Dsurefire.failIfNoSpecifiedTests=false}.
 *
 * In INSTRUMENTATION_TEST looper mode the main looper runs on its own thread, so a thread of the
 * example can call UnityHelper as Unity does and block in waitForRunOnUiThread.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class UnityExample {

    private static final String APP_ID = "example-app";
    private static final int CLIENT_ID = 1;
    private static final String UNITY_VERSION = "2022.3";
    /**
     * One timeout in milliseconds, used three times: building the activity, joining the Unity
     * thread and polling for messages. The worst case therefore waits about three times this.
     */
    private static final long WAIT_MS = 30000;

    @Test
    public void startAsUnityDoes() throws Exception {
        ApiStandInServer server = ApiStandInServer.start();
        try {
            // Set before UnityHelper.start, so that every API call made during the start goes to
            // the local server.
            ApiCall.setApiBaseUrl(server.getBaseUrl());
            // The reference is not kept; only its construction with the server is used here.
            new AdEngineStandIn(server);

            // The experiment that picks the mediator: Helium, with its app id and signature.
            server.setAssignment("zade_mediator", Map.of("mediator", "HELIUM", "context", new JSONObject()
                .put("appId", "example-helium-app")
                .put("appSignature", "example-helium-signature")
                .toString()));

            // Robolectric builds activities on the main looper's thread only.
            FutureTask<Activity> buildActivity = new FutureTask<>(
                () -> Robolectric.buildActivity(UnityPlayerActivity.class).setup().get());
            new Handler(Looper.getMainLooper()).post(buildActivity);
            // get blocks for up to WAIT_MS and throws TimeoutException if the main looper never
            // ran the task, which fails the test.
            Activity activity = buildActivity.get(WAIT_MS, TimeUnit.MILLISECONDS);
            // Set before the Unity thread starts, so that anything reading
            // UnityPlayer.currentActivity sees this activity.
            UnityPlayer.currentActivity = activity;
            // Emptied here so that the later checks and the printout see only what this start
            // produced.
            UnityPlayer.clearMessages();

            // Unity calls the plug-in from its own thread, not the UI thread.
            Thread unityThread = new Thread(() -> UnityHelper.start(activity,
                new ZadeContext(new UserContext(), null, null, null),
                ZapAnonymousAuthorization.getSharedInstance(APP_ID),
                APP_ID, CLIENT_ID, new ClientConfigOptions(), UNITY_VERSION), "Unity");
            unityThread.start();
            // join returns after WAIT_MS even if start has not finished, and the test goes on
            // regardless; messages may still arrive later, which is why the loop below polls.
            unityThread.join(WAIT_MS);

            long deadline = System.currentTimeMillis() + WAIT_MS;
            // Checks every 50 ms until both messages have been recorded or the deadline passes;
            // running out of time is not itself a failure, only the assertion below decides.
            while (!(received("OnSessionStartSuccess") && received("OnMediatorSdkInitializationFinished"))
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }

            List<String[]> messages = UnityPlayer.getMessages();
            System.out.println("Unity received " + messages.size() + " message(s):");
            for (String[] message : messages) {
                // Prints entries 0 and 1 joined by a dot and entry 2 as the quoted argument, so a
                // row {"X", "OnSessionStartSuccess", "{}"} prints as
                // X.OnSessionStartSuccess("{}").
                System.out.println("  " + message[0] + "." + message[1] + "(\"" + message[2] + "\")");
            }
            System.out.println("UnityHelper.isStarted() = " + UnityHelper.isStarted());
            System.out.println("UnityHelper.getAnonymousZid() = " + UnityHelper.getAnonymousZid());

            // Only the session start is asserted; a missing mediator-initialization message is
            // printed but does not fail the test.
            assertTrue("Unity did not get OnSessionStartSuccess", received("OnSessionStartSuccess"));
        } finally {
            server.stop();
        }
    }

    /**
     * Matches on entry 1 of each recorded message, so it is true as soon as any message with that
     * name has arrived, whatever the order or number of repeats.
     */
    private static boolean received(String method) {
        return UnityPlayer.getMessages().stream().anyMatch(message -> message[1].equals(method));
    }
}
