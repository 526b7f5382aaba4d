// Stand-in for the Facebook SDK's Graph response (com.facebook): what a stand-in GraphRequest
// answered, either a JSON body or an error message.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject jsonObject;
    private final String error;

    GraphResponse(JSONObject jsonObject, String error) {
        this.jsonObject = jsonObject;
        this.error = error;
    }

    @Override
    public String toString() {
        return "GraphResponse{" + (error != null ? "error: " + error : "body: " + jsonObject) + "}";
    }
}
