// Stand-in for Fabric Crashlytics (com.crashlytics.android.Crashlytics), which no registry serves:
// a crash-reporting service is not rebuilt. The user keys the app sets are written to the log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void setUserIdentifier(String identifier) {
        Log.d("Crashlytics", "user identifier " + identifier);
    }

    public static void setUserName(String name) {
        Log.d("Crashlytics", "user name " + name);
    }
}
