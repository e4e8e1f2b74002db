/*
 * Stand-in for the Facebook SDK's GraphRequest (a sign-in service's API, not rebuilt): a GET of
 * <graph base><path>?access_token=<token>, where the graph base is the system property
 * "facebook.graph.base" (default https://graph.facebook.com), so runs and tests can point it at
 * the replacement server in stubs/server.
 */
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class GraphRequest {
    private final AccessToken accessToken;
    private final String graphPath;

    public GraphRequest(AccessToken accessToken, String graphPath) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
    }

    /**
     * Blocks until the answer is in, so it must not run on the main thread. Any failure (network
     * error, non-2xx status, a body that is not a JSON object) gives a response whose
     * getJSONObject() is null.
     */
    public GraphResponse executeAndWait() {
        String base = System.getProperty("facebook.graph.base", "https://graph.facebook.com/");
        String url = base.replaceAll("/+$", "") + graphPath + "?access_token="
                + URLEncoder.encode(accessToken.getToken(), StandardCharsets.UTF_8);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                return new GraphResponse(null);
            }
            try (InputStream in = connection.getInputStream()) {
                return new GraphResponse(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            }
        } catch (IOException | JSONException e) {
            return new GraphResponse(null);
        }
    }
}
