// Stand-in for the Facebook SDK 3 (a sign-in service): only the members this app calls; nothing goes over the network.
package com.facebook;

/** Produced only for the graph paths a test put in Request.failing. */
public class FacebookRequestError {
    private final String errorMessage;

    public FacebookRequestError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
