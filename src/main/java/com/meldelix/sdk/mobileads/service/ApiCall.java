/*
 * Defines one API request. A subclass supplies the URL, the JSON body, an optional token and the
 * way to wrap the response, and executeNow joins them into a blocking POST through
 * SimpleHttpClient. execute only moves that work onto an executor. Every outcome, including a body
 * that could not be built, reaches createResult, so subclasses always get a response object rather
 * than an exception.
 */
package com.meldelix.sdk.mobileads.service;

import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.network.SimpleHttpClient;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One call to the Meldelix API: a JSON body posted to a path under the API's base URL. The
 * base URL is set here, in one place, for every call of the SDK.
 */
public abstract class ApiCall<R extends ApiResult> {

    private static final String DEFAULT_API_BASE_URL = "https://api.meldelix.com";

    /**
     * Volatile, so a base URL set on one thread is seen by calls running on executor threads.
     */
    private static volatile String sApiBaseUrl = DEFAULT_API_BASE_URL;

    /**
     * Points every later call at another server, such as a stand-in on this machine.
     */
    public static void setApiBaseUrl(String apiBaseUrl) {
        // The value is stored without any check and is read back through getApiBaseUrl.
        sApiBaseUrl = apiBaseUrl;
    }

    public static String getApiBaseUrl() {
        return sApiBaseUrl;
    }

    /**
     * The URL the call posts to.
     */
    protected abstract String getUrl();

    protected abstract JSONObject buildBody() throws JSONException;

    protected abstract R createResult(SimpleHttpResponse response);

    /**
     * The token that authorizes the call, or null for calls made before a session exists.
     */
    protected ApiToken getApiToken() {
        return null;
    }

    /**
     * Runs the call on the executor and hands the result to the completion block on the same
     * thread.
     */
    public void execute(Executor executor, final CompletionBlock<R> completionBlock) {
        // The completion block runs on the executor's thread, so a caller on the main thread
        // receives its result on another thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                completionBlock.onComplete(executeNow());
            }
        });
    }

    /**
     * Runs the call on the calling thread; not on the main thread.
     */
    public R executeNow() {
        String body;
        try {
            // A body that fails to build becomes a status-0 response carrying the reason, so
            // ApiResult reports an error and no request is sent.
            body = buildBody().toString();
        } catch (JSONException e) {
            return createResult(new SimpleHttpResponse(0, null, "Invalid request: " + e.getMessage()));
        }

        Map<String, String> headers = new HashMap<>();
        ApiToken token = getApiToken();
        // When a subclass keeps the default null token, the call goes out with no Authorization
        // header.
        if (token != null) {
            headers.put("Authorization", "Bearer " + token.getAuthToken());
        }
        return createResult(SimpleHttpClient.postJson(getUrl(), headers, body));
    }
}
