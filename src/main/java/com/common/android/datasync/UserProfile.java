/*
 * Serializable pairing of a profile string with a long timestamp. It also holds two key constants
 * and a toString that renders both values as a JSON-style object.
 */
package com.common.android.datasync;

import java.io.Serializable;

public class UserProfile implements Serializable {
    public static final String KEY_V = "Content";
    public static final String KEY_T = "T";
    private String profile;
    private long timestamp;

    public UserProfile() {
    }

    public UserProfile(String profile, long timestamp) {
        this.profile = profile;
        this.timestamp = timestamp;
    }

    public String getProfile() {
        return profile;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        // The profile is wrapped in quotes without escaping; for example, profile abc with
        // timestamp 5 gives {"profile":"abc","timestamp":5}.
        return "{\"profile\":" + "\"" + profile + "\"" + "," + "\"timestamp\":" + timestamp + "" + "}";
    }
}
