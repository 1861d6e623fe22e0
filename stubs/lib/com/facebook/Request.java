// Stand-in for the Facebook SDK 3 (a sign-in service): only the members this app calls; nothing goes over the network.
package com.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import com.facebook.model.GraphUser;

/**
 * A Graph API request. It succeeds unless a test put its graph path in failing; for "me" the user is
 * id 100000000000001, "Test User" (none when it fails).
 */
public class Request {
    /**
     * One line per executed request: the graph path, then " message=" and the message parameter if
     * there is one, then " photo=WIDTHxHEIGHT" if a photo is given, e.g. "me/photos message=Hi photo=345x460".
     */
    public static final List<String> executed = Collections.synchronizedList(new ArrayList<String>());

    /** Graph paths whose requests tests make fail. */
    public static final Set<String> failing = Collections.synchronizedSet(new HashSet<String>());

    private final String graphPath;
    private final Bundle parameters;
    private final Callback callback;
    private Bitmap photo;
    private GraphUserCallback userCallback;

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    /**
     * The session and HTTP method are ignored here, while the real SDK signs the request with the
     * session's token and sends it with that method.
     */
    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.graphPath = graphPath;
        this.parameters = parameters != null ? parameters : new Bundle();
        this.callback = callback;
    }

    public static Request newUploadPhotoRequest(Session session, Bitmap image, Callback callback) {
        Request request = new Request(session, "me/photos", null, HttpMethod.POST, callback);
        request.photo = image;
        return request;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        Request request = new Request(session, "me", null, HttpMethod.GET, null);
        request.userCallback = callback;
        return request;
    }

    public static RequestAsyncTask executeBatchAsync(Request... requests) {
        return new RequestAsyncTask(requests).execute();
    }

    public Bundle getParameters() {
        return parameters;
    }

    /** Adds this request to executed. */
    void record() {
        String line = graphPath;
        String message = parameters.getString("message");
        if (message != null) {
            line += " message=" + message;
        }
        if (photo != null) {
            line += " photo=" + photo.getWidth() + "x" + photo.getHeight();
        }
        executed.add(line);
    }

    /** Calls the callbacks with the response. */
    void complete() {
        // Every failure carries the fixed message "Request failed", unlike the SDK, where the
        // error comes from the server's reply.
        Response response = new Response(failing.contains(graphPath) ? new FacebookRequestError("Request failed") : null);
        if (callback != null) {
            callback.onCompleted(response);
        }
        if (userCallback != null) {
            userCallback.onCompleted(response.getError() == null ? testUser() : null, response);
        }
    }

    private static GraphUser testUser() {
        final JSONObject json = new JSONObject();
        try {
            json.put("id", "100000000000001");
            json.put("name", "Test User");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return new GraphUser() {
            @Override
            public JSONObject getInnerJSONObject() {
                return json;
            }
        };
    }
}
