// Stand-in for the Facebook SDK 3 (a sign-in service): only the members this app calls; nothing goes over the network.
package com.facebook.model;

import org.json.JSONObject;

/** A Facebook user, as the JSON the Graph API returned. */
public interface GraphUser {
    JSONObject getInnerJSONObject();
}
