// Plain stand-in for com.crittercism.app.Crittercism (crash reporting): it keeps and logs
// what it is given; nothing is sent anywhere.
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class Crittercism {
    private static final String TAG = "Crittercism";

    private static String appId;
    private static String username;
    private static JSONObject metadata;

    public static synchronized void initialize(Context context, String appId) {
        Crittercism.appId = appId;
        Log.d(TAG, "initialize: " + appId);
    }

    public static synchronized void setUsername(String username) {
        Crittercism.username = username;
        Log.d(TAG, "username: " + username);
    }

    public static synchronized void setMetadata(JSONObject metadata) {
        Crittercism.metadata = metadata;
        Log.d(TAG, "metadata: " + metadata);
    }
}
