package com.meldelix.standin;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Meldelix ad engine, part of the API server stand-in (the maker's servers can't
 * be had). It adds to an ApiStandInServer the routes "/adengine/<plugin>/<method>" for the plugins
 * "adEngine" and "adEngine-staging" and the methods configuration, selectAds, reportEvents,
 * completeActivity and customContent; each needs a token that the server issued.
 *
 * It serves what its caller gives it: line items and custom content items per slot (with fresh
 * impression and request ids on every answer), the configuration, and the client storage that
 * goes with every answer. A rewarded line item (one with "rewardType" / "rewardValue") is served
 * with a reward claim {type, value, impressionId, lineItemId, zid} and a provider payload, both
 * signed (HMAC-SHA256, Base64) with a key of its own; completeActivity checks those signatures and
 * that the impression was served. It records every request, the events it accepted and the
 * processed credits among them.
 */
public class AdEngineStandIn {

    private static final String PLUGIN_NAME = "adEngine";
    private static final String STAGING_PLUGIN_NAME = "adEngine-staging";

    private static final String CONFIGURATION = "configuration";
    private static final String SELECT_ADS = "selectAds";
    private static final String REPORT_EVENTS = "reportEvents";
    private static final String COMPLETE_ACTIVITY = "completeActivity";
    private static final String CUSTOM_CONTENT = "customContent";

    private static final String[] METHODS = {
        CONFIGURATION, SELECT_ADS, REPORT_EVENTS, COMPLETE_ACTIVITY, CUSTOM_CONTENT
    };
    private static final String HMAC_ALGORITHM = "HmacSHA256";
    private static final String CREDIT_PROCESSED_EVENT = "creditProcessed";

    private final ApiStandInServer mServer;
    private final byte[] mSigningKey = new byte[32];

    // Guarded by this.
    private final Map<String, List<JSONObject>> mLineItems = new HashMap<>();
    private final Map<String, List<JSONObject>> mCustomContent = new HashMap<>();
    private JSONObject mConfiguration = new JSONObject();
    private JSONObject mClientStorage;
    private boolean mAcceptEvents = true;
    private final Set<String> mServedImpressionIds = new HashSet<>();
    private final Map<String, List<JSONObject>> mRequests = new HashMap<>();
    private final List<JSONObject> mEvents = new ArrayList<>();
    private final List<JSONObject> mProcessedCredits = new ArrayList<>();

    public AdEngineStandIn(ApiStandInServer server) {
        mServer = server;
        new SecureRandom().nextBytes(mSigningKey);
        for (final String pluginName : new String[]{PLUGIN_NAME, STAGING_PLUGIN_NAME}) {
            for (final String method : METHODS) {
                server.addRoute("/adengine/" + pluginName + "/" + method,
                    (request, bearerToken) -> handle(pluginName, method, request, bearerToken));
            }
        }
    }

    /**
     * The line items that selectAds answers for the slot (an empty list or none: no fill).
     */
    public synchronized void setLineItems(String adSlotName, List<JSONObject> lineItems) {
        mLineItems.put(adSlotName, lineItems);
    }

    /**
     * The items ({lineItemId, payload, ...}) that customContent answers for the slot.
     */
    public synchronized void setCustomContent(String adSlotName, List<JSONObject> items) {
        mCustomContent.put(adSlotName, items);
    }

    /**
     * What the configuration method answers.
     */
    public synchronized void setConfiguration(JSONObject configuration) {
        mConfiguration = configuration;
    }

    /**
     * The "clientStorage" object that goes with the data of every answer; null for none.
     */
    public synchronized void setClientStorage(JSONObject clientStorage) {
        mClientStorage = clientStorage;
    }

    /**
     * Whether reportEvents takes events; when not, it answers 503 "unavailable".
     */
    public synchronized void setAcceptEvents(boolean acceptEvents) {
        mAcceptEvents = acceptEvents;
    }

    /**
     * Every authorized request of a method so far, as {"pluginName", "params"}.
     */
    public synchronized List<JSONObject> getRequests(String method) {
        return new ArrayList<>(mRequests.getOrDefault(method, new ArrayList<>()));
    }

    /**
     * The events that reportEvents accepted, in order.
     */
    public synchronized List<JSONObject> getReceivedEvents() {
        return new ArrayList<>(mEvents);
    }

    /**
     * The accepted "creditProcessed" events.
     */
    public synchronized List<JSONObject> getProcessedCredits() {
        return new ArrayList<>(mProcessedCredits);
    }

    private synchronized JSONObject handle(String pluginName, String method, JSONObject request,
                                           String bearerToken) throws StandInException, JSONException {
        String zid = mServer.zidForToken(bearerToken);
        if (zid == null) {
            throw new StandInException(401, "invalid_token", "Missing, unknown or expired token");
        }
        mRequests.computeIfAbsent(method, key -> new ArrayList<>())
            .add(new JSONObject().put("pluginName", pluginName).put("params", request));

        JSONObject answer;
        switch (method) {
            case CONFIGURATION:
                answer = new JSONObject(mConfiguration.toString());
                break;
            case SELECT_ADS:
                answer = selectAds(request, zid);
                break;
            case REPORT_EVENTS:
                answer = reportEvents(request);
                break;
            case COMPLETE_ACTIVITY:
                answer = completeActivity(request);
                break;
            default:
                answer = customContent(request);
                break;
        }
        if (mClientStorage != null) {
            answer.put("clientStorage", mClientStorage);
        }
        return answer;
    }

    private JSONObject selectAds(JSONObject request, String zid) throws JSONException {
        String adSlotName = request.optString("adSlotName");
        String requestId = UUID.randomUUID().toString();
        JSONArray lineItems = new JSONArray();
        List<JSONObject> inventory = mLineItems.get(adSlotName);
        for (int i = 0; inventory != null && i < inventory.size(); i++) {
            JSONObject item = new JSONObject(inventory.get(i).toString());
            String impressionId = UUID.randomUUID().toString();
            item.put("impressionId", impressionId);
            item.put("requestId", requestId);
            item.put("adSlotName", adSlotName);
            if (item.has("rewardType")) {
                String claim = new JSONObject()
                    .put("type", item.get("rewardType"))
                    .put("value", item.opt("rewardValue"))
                    .put("impressionId", impressionId)
                    .put("lineItemId", item.optLong("lineItemId"))
                    .put("zid", zid)
                    .toString();
                String payload = new JSONObject()
                    .put("impressionId", impressionId)
                    .put("adSlotName", adSlotName)
                    .put("lineItemId", item.optLong("lineItemId"))
                    .toString();
                item.put("rewardClaim", claim);
                item.put("rewardClaimSignature", sign(claim));
                item.put("providerPayload", payload);
                item.put("providerPayloadSignature", sign(payload));
            }
            mServedImpressionIds.add(impressionId);
            lineItems.put(item);
        }
        return new JSONObject().put("lineItems", lineItems);
    }

    private JSONObject reportEvents(JSONObject request) throws StandInException, JSONException {
        if (!mAcceptEvents) {
            throw new StandInException(503, "unavailable", "The ad engine takes no events now");
        }
        JSONArray events = request.optJSONArray("events");
        int count = events != null ? events.length() : 0;
        for (int i = 0; i < count; i++) {
            JSONObject event = events.getJSONObject(i);
            mEvents.add(event);
            if (CREDIT_PROCESSED_EVENT.equals(event.optString("type"))) {
                mProcessedCredits.add(event);
            }
        }
        return new JSONObject().put("accepted", count);
    }

    private JSONObject completeActivity(JSONObject request) throws StandInException, JSONException {
        String impressionId = request.optString("impressionId");
        String claim = request.optString("rewardClaim", null);
        String payload = request.optString("providerPayload", null);
        if (!signatureMatches(claim, request.optString("rewardClaimSignature", null))
                || !signatureMatches(payload, request.optString("providerPayloadSignature", null))) {
            throw new StandInException(403, "invalid_signature", "The credit's signature does not match");
        }
        JSONObject claimJson = new JSONObject(claim);
        if (!mServedImpressionIds.contains(impressionId)
                || !impressionId.equals(claimJson.optString("impressionId"))) {
            throw new StandInException(404, "unknown_impression", "No such impression was served");
        }
        JSONObject reward = new JSONObject()
            .put("type", claimJson.get("type"))
            .put("value", claimJson.opt("value"));
        return new JSONObject().put("reward", reward);
    }

    private JSONObject customContent(JSONObject request) throws JSONException {
        String adSlotName = request.optString("adSlotName");
        JSONArray items = new JSONArray();
        List<JSONObject> inventory = mCustomContent.get(adSlotName);
        for (int i = 0; inventory != null && i < inventory.size(); i++) {
            JSONObject item = new JSONObject(inventory.get(i).toString());
            item.put("impressionId", UUID.randomUUID().toString());
            item.put("adSlotName", adSlotName);
            items.put(item);
        }
        return new JSONObject().put("items", items);
    }

    private boolean signatureMatches(String text, String signature) {
        return text != null && signature != null && MessageDigest.isEqual(
            sign(text).getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8));
    }

    private String sign(String text) {
        try {
            Mac mac = Mac.getInstance(HMAC_ALGORITHM);
            mac.init(new SecretKeySpec(mSigningKey, HMAC_ALGORITHM));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
