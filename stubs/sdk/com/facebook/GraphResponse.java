// Stand-in for the Facebook SDK's GraphResponse: the JSON object a Graph request answered, or its error.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject object;
    private final String error;

    GraphResponse(JSONObject object, String error) {
        this.object = object;
        this.error = error;
    }

    @Override
    public String toString() {
        return "{Response: " + (error == null ? "object: " + object : "error: " + error) + "}";
    }
}
