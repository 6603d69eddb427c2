/*
 * Stand-in for Firebase Realtime Database's DataSnapshot: the value of a node when an event was raised.
 */
package com.google.firebase.database;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /** null, String, Boolean, Long, Double or a Map of the children. */
    public Object getValue() {
        return value;
    }

    /** The value converted to the class (a bean is filled from the children of the same names). */
    public <T> T getValue(Class<T> valueType) {
        // Gson here, not Firebase's class mapper.
        return value == null ? null : FirebaseDatabase.GSON.fromJson(FirebaseDatabase.GSON.toJsonTree(value), valueType);
    }
}
