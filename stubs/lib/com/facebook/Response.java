// Stand-in for the Facebook SDK 3 (a sign-in service): only the members this app calls; nothing goes over the network.
package com.facebook;

/** A response: successful unless it carries an error. */
public class Response {
    private final FacebookRequestError error;

    Response(FacebookRequestError error) {
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }
}
