/*
 * Posts a UTF-8 JSON body with caller-supplied headers through HttpURLConnection and returns the
 * status and decoded body as a SimpleHttpResponse. IOExceptions never leave postJson; they come
 * back as status 0 with the exception message.
 */
package com.meldelix.sdk.mobileads.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends one JSON request over HTTP and reads the whole answer. It blocks: call it off the main
 * thread.
 */
public final class SimpleHttpClient {

    private static final int TIMEOUT_MS = 15000;

    private SimpleHttpClient() {
    }

    public static SimpleHttpResponse postJson(String url, Map<String, String> headers, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Each timeout applies on its own, so connecting and each read can each wait up to 15
            // seconds.
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // This is set before the caller's headers, so a Content-Type entry in headers replaces
            // it; headers must not be null.
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }

            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }

            int statusCode = connection.getResponseCode();
            // Statuses of 400 and above are read from the error stream, which can be null; the
            // response body is then null.
            InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new SimpleHttpResponse(statusCode, readAll(in), null);
        } catch (IOException e) {
            // An IOException, a malformed URL included, leaves no status, so 0 marks it and the
            // body is null.
            return new SimpleHttpResponse(0, null, e.getMessage());
        } finally {
            if (connection != null) {
                // Disconnecting on every path releases the connection even after a failure.
                connection.disconnect();
            }
        }
    }

    /**
     * Reads to the end of the stream and decodes the bytes as UTF-8 whatever charset the server
     * declares. Try-with-resources closes the stream, and a null stream gives null.
     */
    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
