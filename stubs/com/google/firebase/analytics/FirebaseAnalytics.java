package com.google.firebase.analytics;

import android.content.Context;

/**
 * Stand-in for the analytics SDK: no analytics service can be reached here, so nothing is sent.
 */
public class FirebaseAnalytics {

    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }
}
