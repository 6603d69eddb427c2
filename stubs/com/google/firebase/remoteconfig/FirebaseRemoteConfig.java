/*
 * Stand-in for Firebase Remote Config (com.google.firebase:firebase-config, not served). Its server side is what
 * the run or test gives setServerValues(); fetchAndActivate() makes those values the active ones, and getString /
 * getLong answer from the active values ("" and 0 for a missing key). With nothing on the server side the fetch
 * fails, as it does without network. Every fetch goes to the server side (the fetch interval is kept only).
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private static Map<String, String> serverValues;

    private Map<String, String> activeValues = new HashMap<>();
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (null == instance) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** The server side: the values the next fetch gets; null when there is nothing to fetch (no network). */
    public static synchronized void setServerValues(Map<String, String> values) {
        serverValues = null == values ? null : new HashMap<>(values);
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    /** Succeeds with true when the activated values differ from the ones active before. */
    public Task<Boolean> fetchAndActivate() {
        Map<String, String> fetched;
        synchronized (FirebaseRemoteConfig.class) {
            fetched = serverValues;
        }
        if (null == fetched) {
            return Tasks.forException(new IOException("The client is offline: remote config fetch failed"));
        }
        synchronized (this) {
            boolean changed = !fetched.equals(activeValues);
            activeValues = fetched;
            return Tasks.forResult(changed);
        }
    }

    public synchronized String getString(String key) {
        String value = activeValues.get(key);
        return null == value ? "" : value;
    }

    public synchronized long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
