// Stand-in for the Facebook SDK 3 (a sign-in service): only the members this app calls; nothing goes over the network.
package com.facebook;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * One login session. Each state change is passed to the registered callbacks on the main thread.
 * Permissions asked for are granted at once.
 */
public class Session {
    private static Session activeSession;

    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private final List<String> permissions = new ArrayList<String>();
    private SessionState state = SessionState.CREATED;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class NewPermissionsRequest {
        private final List<String> permissions;

        /**
         * The activity is ignored here; the SDK uses it to show the permission dialog.
         */
        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = permissions;
        }
    }

    /** Returns null until a UiLifecycleHelper or a LoginButton has made one. */
    public static synchronized Session getActiveSession() {
        return activeSession;
    }

    /** Tests may pass null to start again without a session. */
    public static synchronized void setActiveSession(Session session) {
        activeSession = session;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public List<String> getPermissions() {
        return new ArrayList<String>(permissions);
    }

    /** Tests set this to have the user cancel the next permission requests. */
    public static boolean cancelPermissionRequest;

    /**
     * Grants the permissions; the state becomes OPENED_TOKEN_UPDATED. With cancelPermissionRequest,
     * nothing is granted and the callbacks get the state unchanged.
     */
    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        if (cancelPermissionRequest) {
            setState(state);
            return;
        }
        for (String permission : request.permissions) {
            if (!permissions.contains(permission)) {
                permissions.add(permission);
            }
        }
        setState(SessionState.OPENED_TOKEN_UPDATED);
    }

    /** Logs in without asking; the state becomes OPENED. */
    public void open() {
        setState(SessionState.OPENED);
    }

    /** Logs out and drops the permissions; the state becomes CLOSED. */
    public void close() {
        permissions.clear();
        setState(SessionState.CLOSED);
    }

    public void addCallback(StatusCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    private void setState(final SessionState newState) {
        state = newState;
        final List<StatusCallback> targets = new ArrayList<StatusCallback>(callbacks);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (StatusCallback callback : targets) {
                    // The exception is always null here, while the SDK reports login and
                    // permission failures through it.
                    callback.call(Session.this, newState, null);
                }
            }
        });
    }
}
