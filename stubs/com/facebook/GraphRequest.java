// Stand-in for the Facebook SDK's Graph API request (com.facebook). Nothing goes to the network:
// executeAsync answers from the access token the request was made with, posted to the main thread.
// The "me" request answers that token's account (id, name, and email when the account has one);
// a DELETE of /me/permissions succeeds; anything else, or no token, answers an error.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;
    private final GraphJSONObjectCallback meCallback;
    private Bundle parameters;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback) {
        this(accessToken, graphPath, parameters, httpMethod, callback, null);
    }

    private GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                         Callback callback, GraphJSONObjectCallback meCallback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
        this.meCallback = meCallback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, null, callback);
    }

    /** Kept, but the answers here do not depend on it (the "me" answer has id, name and email). */
    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        final JSONObject body;
        final String error;
        String path = normalize(graphPath);
        if (accessToken == null) {
            body = null;
            error = "no access token";
        } else if (httpMethod == HttpMethod.GET && path.equals("me")) {
            body = me(accessToken);
            error = body == null ? "could not build the answer" : null;
        } else if (httpMethod == HttpMethod.DELETE && path.equals("me/permissions")) {
            body = success();
            error = body == null ? "could not build the answer" : null;
        } else {
            body = null;
            error = "not answered by the stand-in: " + httpMethod + " /" + path;
        }
        final GraphResponse response = new GraphResponse(body, error);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (meCallback != null) {
                meCallback.onCompleted(body, response);
            }
            if (callback != null) {
                callback.onCompleted(response);
            }
        });
    }

    private static String normalize(String path) {
        String p = path == null ? "" : path.trim();
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    private static JSONObject me(AccessToken token) {
        try {
            JSONObject object = new JSONObject();
            object.put("id", token.getUserId());
            object.put("name", token.getUserName());
            if (token.getUserEmail() != null) {
                object.put("email", token.getUserEmail());
            }
            return object;
        } catch (JSONException e) {
            return null;
        }
    }

    private static JSONObject success() {
        try {
            return new JSONObject().put("success", true);
        } catch (JSONException e) {
            return null;
        }
    }
}
