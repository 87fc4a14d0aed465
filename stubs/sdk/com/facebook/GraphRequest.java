// Stand-in for the Facebook SDK's GraphRequest: /me answers the logged-in stand-in account's id, name and (with the email permission) email, on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers /me requests on a later main-looper turn, building the reply locally from the access
 * token rather than sending it to the Graph API over the network as the real SDK does; a null
 * token gives a null object and an error response.
 */
public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject object = null;
                String error = null;
                if (accessToken == null) {
                    error = "No access token";
                } else {
                    object = me(parameters.getString("fields", "id,name"));
                }
                callback.onCompleted(object, new GraphResponse(object, error));
            }
        });
    }

    // Unknown fields are left out.
    private JSONObject me(String fields) {
        JSONObject object = new JSONObject();
        try {
            for (String field : fields.split(",")) {
                field = field.trim();
                if (field.equals("id")) {
                    object.put("id", accessToken.userId);
                } else if (field.equals("name")) {
                    object.put("name", accessToken.name);
                } else if (field.equals("email") && accessToken.permissions.contains("email")) {
                    object.put("email", accessToken.email);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return object;
    }
}
