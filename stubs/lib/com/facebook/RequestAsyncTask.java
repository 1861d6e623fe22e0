// Stand-in for the Facebook SDK 3 (a sign-in service): only the members this app calls; nothing goes over the network.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

/** Records its requests at once and completes them later on the main thread. */
public class RequestAsyncTask {
    private final Request[] requests;

    public RequestAsyncTask(Request... requests) {
        this.requests = requests;
    }

    public RequestAsyncTask execute() {
        // Completion is posted to the main thread and nothing is sent, unlike the SDK, which sends
        // the batch from a background AsyncTask.
        Handler handler = new Handler(Looper.getMainLooper());
        for (final Request request : requests) {
            request.record();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    request.complete();
                }
            });
        }
        return this;
    }
}
