/*
 * One call to an ad engine method through ApiCall. The hooks supply the URL, the params as the
 * body and the session token, and createResult wraps the answer. The URL joins the override or the
 * API base, the process-wide plugin name and the method. An answer whose data holds a
 * "clientStorage" object updates AdEngineClientStorage before the result is returned.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.service.ApiCall;
import com.meldelix.sdk.mobileads.service.ApiResult;
import com.meldelix.sdk.mobileads.service.ApiToken;

import org.json.JSONObject;

/**
 * One call of an ad engine method: the JSON params are posted to
 * "(override, or the API base URL + /adengine)/pluginName/method" with the session's token. The
 * "clientStorage" that the data of any answer may carry goes to AdEngineClientStorage.
 */
public class AdEngineMethodCall extends ApiCall<ApiResult> {

    private static final String DEFAULT_PLUGIN_NAME = "adEngine";
    private static final String AD_ENGINE_PATH = "/adengine";
    private static final String CLIENT_STORAGE_KEY = "clientStorage";

    /**
     * Static and volatile, so a change applies to every call whose URL is built afterwards, on any
     * thread.
     */
    private static volatile String sPluginName = DEFAULT_PLUGIN_NAME;

    private final Context mContext;
    private final String mMethod;
    private final JSONObject mParams;
    private final ApiToken mApiToken;
    private final String mUrlOverride;

    /**
     * @param urlOverride the ad engine's URL in place of the API's, or "" / null for none
     */
    public AdEngineMethodCall(Context context, String method, JSONObject params, ApiToken apiToken,
                              String urlOverride) {
        mContext = context;
        mMethod = method;
        mParams = params;
        mApiToken = apiToken;
        mUrlOverride = urlOverride;
    }

    /**
     * The plugin name of every later call: "adEngine", or "adEngine-staging" for the staging
     * environment.
     */
    public static void setPluginName(String pluginName) {
        sPluginName = pluginName;
    }

    @Override
    protected String getUrl() {
        // With an empty or null override and method "m", the URL is the API base +
        // "/adengine/adEngine/m"; an override replaces both the base and the "/adengine" path.
        String base = TextUtils.isEmpty(mUrlOverride) ? getApiBaseUrl() + AD_ENGINE_PATH : mUrlOverride;
        return base + "/" + sPluginName + "/" + mMethod;
    }

    @Override
    protected JSONObject buildBody() {
        return mParams;
    }

    @Override
    protected ApiToken getApiToken() {
        return mApiToken;
    }

    @Override
    protected ApiResult createResult(SimpleHttpResponse response) {
        ApiResult result = new ApiResult(response);
        Object data = result.getData();
        // Only object data is checked; array or scalar data leaves the storage untouched.
        if (data instanceof JSONObject) {
            JSONObject clientStorage = ((JSONObject) data).optJSONObject(CLIENT_STORAGE_KEY);
            if (clientStorage != null) {
                // The storage is updated while the answer is wrapped, so it holds the new entries
                // before the caller sees the result.
                AdEngineClientStorage.getSharedStorage(mContext).update(clientStorage);
            }
        }
        return result;
    }
}
