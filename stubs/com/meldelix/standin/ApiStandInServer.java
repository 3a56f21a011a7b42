package com.meldelix.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Meldelix API server, which can't be had: one HTTP server on 127.0.0.1 that
 * tests and the example start in-process. Every request is a POST with a JSON body; a route's
 * answer is sent as {"data": ...}, a refusal as {"error": {"code", "message"}}.
 *
 * It serves anonymous auth (a new user id per device id; tokens with a server-made zid for a
 * registered user, valid one hour) and EOS assignments (the ones its caller gave it). Other
 * parts of the API add their routes with addRoute.
 */
public class ApiStandInServer {

    private static final long TOKEN_LIFETIME_SECONDS = 3600;
    private static final long FIRST_ZID = 100000001L;

    private final HttpServer mServer;
    private final Map<String, StandInRoute> mRoutes = new ConcurrentHashMap<>();

    // Guarded by this.
    private final Map<String, String> mUserIdsByDeviceId = new HashMap<>();
    private final Map<String, String> mZidsByUserId = new HashMap<>();
    private final Map<String, IssuedToken> mTokens = new HashMap<>();
    private final Map<String, Map<String, String>> mAssignments = new HashMap<>();
    private long mNextZid = FIRST_ZID;
    private int mRegistrationCount;

    private static class IssuedToken {
        final String mZid;
        final long mExpiresAtMillis;

        IssuedToken(String zid, long expiresAtMillis) {
            mZid = zid;
            mExpiresAtMillis = expiresAtMillis;
        }
    }

    private ApiStandInServer(HttpServer server) {
        mServer = server;
        addRoute("/auth/registerDevice", this::registerDevice);
        addRoute("/auth/issueToken", this::issueToken);
        addRoute("/eos/assignments", this::eosAssignments);
    }

    /**
     * Starts a server on 127.0.0.1 on a free port.
     */
    public static ApiStandInServer start() {
        try {
            HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            ApiStandInServer standIn = new ApiStandInServer(server);
            server.createContext("/", standIn::dispatch);
            server.start();
            return standIn;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * "http://127.0.0.1:PORT", the value for ApiCall.setApiBaseUrl.
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    public void addRoute(String path, StandInRoute route) {
        mRoutes.put(path, route);
    }

    /**
     * The zid a token was issued for, or null when the token is unknown or expired.
     */
    public synchronized String zidForToken(String token) {
        IssuedToken issued = mTokens.get(token);
        if (issued == null || issued.mExpiresAtMillis < System.currentTimeMillis()) {
            return null;
        }
        return issued.mZid;
    }

    /**
     * The variables that the EOS route answers for one experiment.
     */
    public synchronized void setAssignment(String experiment, Map<String, String> variables) {
        mAssignments.put(experiment, variables);
    }

    /**
     * How many new devices were registered.
     */
    public synchronized int getRegistrationCount() {
        return mRegistrationCount;
    }

    private synchronized JSONObject registerDevice(JSONObject request, String bearerToken)
            throws JSONException {
        String deviceId = request.optString("deviceId");
        String userId = mUserIdsByDeviceId.get(deviceId);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            mUserIdsByDeviceId.put(deviceId, userId);
            mZidsByUserId.put(userId, Long.toString(mNextZid++));
            mRegistrationCount++;
        }
        return new JSONObject().put("userId", userId);
    }

    private synchronized JSONObject issueToken(JSONObject request, String bearerToken)
            throws StandInException, JSONException {
        String zid = mZidsByUserId.get(request.optString("userId", ""));
        if (zid == null) {
            throw new StandInException(401, "unknown_user", "Unknown user id");
        }
        String token = UUID.randomUUID().toString();
        long expiresAt = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
            + TOKEN_LIFETIME_SECONDS;
        mTokens.put(token, new IssuedToken(zid, TimeUnit.SECONDS.toMillis(expiresAt)));
        return new JSONObject()
            .put("zid", zid)
            .put("token", token)
            .put("expiresAt", expiresAt);
    }

    private synchronized JSONObject eosAssignments(JSONObject request, String bearerToken)
            throws StandInException, JSONException {
        if (zidForToken(bearerToken) == null) {
            throw new StandInException(401, "invalid_token", "Missing, unknown or expired token");
        }
        JSONObject answer = new JSONObject();
        JSONArray experiments = request.optJSONArray("experiments");
        for (int i = 0; experiments != null && i < experiments.length(); i++) {
            String experiment = experiments.getString(i);
            Map<String, String> variables = mAssignments.get(experiment);
            if (variables != null) {
                answer.put(experiment, new JSONObject(variables));
            }
        }
        return answer;
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        int status;
        JSONObject answer = new JSONObject();
        try {
            StandInRoute route = mRoutes.get(exchange.getRequestURI().getPath());
            if (route == null) {
                throw new StandInException(404, "not_found", "No route for " + exchange.getRequestURI().getPath());
            }
            JSONObject request = new JSONObject(
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer.put("data", route.handle(request, bearerToken(exchange)));
            status = 200;
        } catch (StandInException e) {
            status = e.getHttpStatus();
            answer = errorAnswer(e.getCode(), e.getMessage());
        } catch (JSONException | RuntimeException e) {
            status = 500;
            answer = errorAnswer("internal_error", String.valueOf(e));
        }

        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject errorAnswer(String code, String message) {
        JSONObject error = new JSONObject();
        try {
            error.put("code", code);
            error.put("message", message);
            return new JSONObject().put("error", error);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String bearerToken(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Bearer ")) {
            return authorization.substring("Bearer ".length());
        }
        return null;
    }
}
