/*
 * Stand-in for the Facebook SDK's GraphResponse (a sign-in service's API, not rebuilt): the
 * answer of GraphRequest.executeAndWait, a JSON object, or null when the request failed.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject jsonObject;

    public GraphResponse(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }
}
