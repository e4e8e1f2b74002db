/*
 * Stand-in for the Facebook SDK's GraphRequest (a sign-in service's API, not rebuilt): a GET of
 * <graph base><path>?access_token=<token>, where the graph base is the system property
 * "facebook.graph.base" (default https://graph.facebook.com), so runs and tests can point it at
 * the replacement server in stubs/server.
 */
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class GraphRequest {
    public static final String GRAPH_BASE_PROPERTY = "facebook.graph.base";
    private static final String DEFAULT_GRAPH_BASE = "https://graph.facebook.com";
    private static final int TIMEOUT_MS = 15000;

    private final AccessToken accessToken;
    private final String graphPath;

    public GraphRequest(AccessToken accessToken, String graphPath) {
        this.accessToken = accessToken;
        this.graphPath = graphPath == null ? "" : graphPath;
    }

    /**
     * Blocks until the answer is in, so it must not run on the main thread. Any failure (no
     * token, network error, non-2xx status, a body that is not a JSON object) gives a response
     * whose getJSONObject() is null.
     */
    public GraphResponse executeAndWait() {
        if (accessToken == null) {
            return new GraphResponse(null, "no access token");
        }
        String base = System.getProperty(GRAPH_BASE_PROPERTY, DEFAULT_GRAPH_BASE);
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        String path = graphPath.startsWith("/") ? graphPath : "/" + graphPath;
        String url = base + path + (path.contains("?") ? "&" : "?") + "access_token="
                + URLEncoder.encode(accessToken.getToken(), StandardCharsets.UTF_8);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                return new GraphResponse(null, "HTTP " + code + " " + read(connection.getErrorStream()));
            }
            return new GraphResponse(new JSONObject(read(connection.getInputStream())), null);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            return new GraphResponse(null, String.valueOf(e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
