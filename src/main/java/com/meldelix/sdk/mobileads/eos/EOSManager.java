/*
 * Builds one API call to the assignments endpoint, runs it on the shared service pool, parses the
 * answer on that pool thread and then hands the result to the listener on the main thread. Parsing
 * turns {experiment: {variable: value}} into a map of EOSAssignment, and any failure along the way
 * becomes a null map rather than an exception. A session must already exist when start is called,
 * because its token is read at once, before the call is queued.
 */
package com.meldelix.sdk.mobileads.eos;

import com.meldelix.sdk.mobileads.auth.AuthProvider;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.execution.MainThreadExecutor;
import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.service.ApiCall;
import com.meldelix.sdk.mobileads.service.ApiResult;
import com.meldelix.sdk.mobileads.service.ApiToken;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the player's EOS experiment assignments. The listener is called on the main thread,
 * with null when they could not be had.
 */
public class EOSManager {

    private static final String LOG_TAG = EOSManager.class.getSimpleName();

    private static final String PATH = "/eos/assignments";

    /**
     * Fetches the assignments of the experiments for the player; attributes are the user's and
     * the SDK's together (userAttributes may be null).
     */
    public void start(AuthProvider authProvider, String appId, String zid, int clientId,
            Map<String, String> userAttributes, Map<String, String> zadeAttributes,
            List<String> experiments, final FetchAssignmentsListener listener) {
        // A fresh map is built, so neither of the caller's maps is changed by the merge.
        Map<String, String> attributes = new HashMap<>();
        if (userAttributes != null) {
            attributes.putAll(userAttributes);
        }
        // SDK attributes go in last, so on a shared key, e.g. "country", the zadeAttributes value
        // wins; unlike userAttributes, this map must not be null.
        attributes.putAll(zadeAttributes);

        // The session is read on the caller's thread and must not be null here; its token is
        // captured once, so a later session refresh does not change this call.
        FetchAssignmentsCall call = new FetchAssignmentsCall(authProvider.getSession().getApiToken(),
            appId, zid, clientId, experiments, attributes);
        call.execute(ServiceThreadPoolExecutor.getSharedThreadPool(), new CompletionBlock<ApiResult>() {
            @Override
            public void onComplete(ApiResult result) {
                // Parsing stays on the pool thread, so only the finished map crosses to the main
                // thread.
                final Map<String, EOSAssignment> assignments = readAssignments(result);
                MainThreadExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFetchAssignmentsComplete(assignments);
                    }
                });
            }
        });
    }

    private static Map<String, EOSAssignment> readAssignments(ApiResult result) {
        // Both a failed call and a successful one whose data is not an object end here with null.
        if (!result.isSuccessful() || !(result.getData() instanceof JSONObject)) {
            AdLog.e(LOG_TAG, "Fetching EOS assignments failed: " + result.getErrorMessage());
            return null;
        }

        JSONObject data = (JSONObject) result.getData();
        // The map follows the keys of the answer, so an experiment that was asked for but is
        // absent from it is simply missing.
        Map<String, EOSAssignment> assignments = new HashMap<>();
        try {
            Iterator<String> experiments = data.keys();
            while (experiments.hasNext()) {
                String experiment = experiments.next();
                // An experiment whose value is not an object, or any bad variable inside one,
                // aborts the whole parse, so one bad entry gives null for all.
                assignments.put(experiment, new EOSAssignment(data.getJSONObject(experiment)));
            }
        } catch (JSONException e) {
            AdLog.e(LOG_TAG, "Invalid EOS assignments", e);
            return null;
        }

        // The isEnabled check avoids building the map's string when logging is off.
        if (AdLog.isEnabled()) {
            AdLog.d(LOG_TAG, "EOS assignments: " + assignments);
        }
        return assignments;
    }

    /**
     * Overrides getApiToken to supply the token captured in start, instead of relying on ApiCall's
     * own choice.
     */
    private static class FetchAssignmentsCall extends ApiCall<ApiResult> {

        private final ApiToken mApiToken;
        private final String mAppId;
        private final String mZid;
        private final int mClientId;
        private final List<String> mExperiments;
        private final Map<String, String> mAttributes;

        FetchAssignmentsCall(ApiToken apiToken, String appId, String zid, int clientId,
                List<String> experiments, Map<String, String> attributes) {
            mApiToken = apiToken;
            mAppId = appId;
            mZid = zid;
            mClientId = clientId;
            mExperiments = experiments;
            mAttributes = attributes;
        }

        @Override
        protected String getUrl() {
            return getApiBaseUrl() + PATH;
        }

        @Override
        protected ApiToken getApiToken() {
            return mApiToken;
        }

        @Override
        protected JSONObject buildBody() throws JSONException {
            return new JSONObject()
                .put("appId", mAppId)
                .put("zid", mZid)
                .put("clientId", mClientId)
                .put("experiments", new JSONArray(mExperiments))
                .put("attributes", new JSONObject(mAttributes));
        }

        @Override
        protected ApiResult createResult(SimpleHttpResponse response) {
            // A plain ApiResult is enough, since readAssignments works only from isSuccessful,
            // getData and getErrorMessage.
            return new ApiResult(response);
        }
    }
}
