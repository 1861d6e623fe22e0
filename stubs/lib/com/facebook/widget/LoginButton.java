// Stand-in for the Facebook SDK 3 (a sign-in service): only the members this app calls; nothing goes over the network.
package com.facebook.widget;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

/** A click opens the active session (making one if there is none), or closes it if it is open. */
public class LoginButton extends Button {

    public LoginButton(Context context) {
        super(context);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Session session = Session.getActiveSession();
                if (session == null) {
                    session = new Session();
                    Session.setActiveSession(session);
                }
                if (session.isOpened()) {
                    session.close();
                } else {
                    // The session opens at once with no login screen, unlike the SDK's button.
                    session.open();
                }
            }
        });
    }
}
