/*
 * Stand-in for Firebase Realtime Database's DatabaseError, handed to ValueEventListener.onCancelled. The in-memory
 * database has no rules or connection that could cancel a listener, so none is raised.
 */
package com.google.firebase.database;

public class DatabaseError {
    private final String details;

    DatabaseError(String details) {
        this.details = details;
    }

    public String getDetails() {
        return details;
    }
}
