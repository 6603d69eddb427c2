/*
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics, not served): the analytics service is not
 * rebuilt; the instance keeps the user id it is given.
 */
package com.google.firebase.analytics;

import android.content.Context;

public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    private String userId;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setUserId(String id) {
        userId = id;
    }
}
