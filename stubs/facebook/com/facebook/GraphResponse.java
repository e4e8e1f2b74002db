/*
 * Stand-in for the Facebook SDK's GraphResponse (a sign-in service's API, not rebuilt): the
 * answer of GraphRequest.executeAndWait, a JSON object, or null with an error message when the
 * request failed.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject jsonObject;
    private final String errorMessage;

    public GraphResponse(JSONObject jsonObject, String errorMessage) {
        this.jsonObject = jsonObject;
        this.errorMessage = errorMessage;
    }

    /**
     * The answer's JSON, or null when the request failed.
     */
    public JSONObject getJSONObject() {
        return jsonObject;
    }

    /**
     * Why the request failed, or null when it did not.
     */
    public String getErrorMessage() {
        return errorMessage;
    }
}
