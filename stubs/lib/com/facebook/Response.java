// Stand-in for the Facebook SDK 3 (a sign-in service): only the members this app calls; nothing goes over the network.
package com.facebook;

/** A successful response. */
public class Response {

    Response() {
    }

    public FacebookRequestError getError() {
        return null;
    }
}
