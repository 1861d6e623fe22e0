// Stand-in for the Facebook SDK 3 (a sign-in service): only the members this app calls; nothing goes over the network.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Makes the active session if there is none and registers the callback with it while resumed. */
public class UiLifecycleHelper {
    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (Session.getActiveSession() == null) {
            Session.setActiveSession(new Session());
        }
    }

    public void onResume() {
        Session.getActiveSession().addCallback(callback);
    }

    /**
     * Empty here, while the SDK hands the login result to the active session.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onPause() {
        Session.getActiveSession().removeCallback(callback);
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
