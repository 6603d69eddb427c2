/*
 * Shared helpers for the data-sync tests, running inside Robolectric's application. They read the
 * "userSys" preferences, write manifest meta-data into the package info, and read a database node
 * by attaching a value listener, idling the main looper and detaching again. awaitValue and await
 * poll for up to 10 seconds, and both keep the main looper running so queued callbacks can fire.
 * Restore feeds the latch that await blocks on, and assertAddAccountScreenOpened inspects the next
 * activity the application started.
 */
package com.common.android.datasync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.RuntimeEnvironment;

import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** What both helpers' tests share: the local prefs, the database tree, waiting for callbacks. */
final class DataSyncTestSupport {
    /**
     * Restore stores this marker on success and the raw message on failure, so a test compares a
     * single string.
     */
    static final String SUCCESS = "success";

    /**
     * The "userSys" preferences of the Robolectric application, used by tests to seed or inspect
     * values under that name.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("userSys", Context.MODE_PRIVATE);
    }

    /**
     * Writes into the mutable ApplicationInfo that Robolectric keeps for the app's own package, so
     * later meta-data reads through the package manager see the value; an existing key is
     * overwritten.
     */
    static void setMetaData(String key, String value) {
        ApplicationInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo;
        // A manifest without meta-data leaves this null, so a Bundle is created before the first
        // put.
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putString(key, value);
    }

    /** The value of a node of the (shared) database tree, as a listener sees it. */
    static Object read(String path) {
        // A one-element array lets the anonymous listener hand back its result, because captured
        // locals must be effectively final.
        final Object[] value = new Object[1];
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference(path);
        ref.addValueEventListener(listener);
        // Idling the main looper delivers the listener's first onDataChange before returning;
        // without it value[0] would still be null.
        shadowOf(Looper.getMainLooper()).idle();
        // Detaching after each read stops repeated polls from piling up listeners on the same
        // reference.
        ref.removeEventListener(listener);
        return value[0];
    }

    /** Waits (running the main looper) until the node holds the value: the REST writes land from other threads. */
    static void awaitValue(Object expected, String path) throws InterruptedException {
        // Each pass calls read, which idles the looper, then sleeps 10 ms; after 10 seconds the
        // final assertEquals reports both values.
        long end = System.currentTimeMillis() + 10000;
        while (!Objects.equals(expected, read(path)) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(expected, read(path));
    }

    static void await(CountDownLatch latch) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Waits in 10 ms slices and idles the main looper between them, so callbacks posted there
        // can run and count the latch down.
        while (!latch.await(10, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("callback not called", 0, latch.getCount());
    }

    /** A listener that records the restore's outcome: SUCCESS or the failure message. */
    static class Restore implements RestoreListener {
        /**
         * A latch of one, so the first callback releases the waiter; volatile makes a result
         * written on a callback thread visible to the test thread.
         */
        final CountDownLatch done = new CountDownLatch(1);
        volatile String result;

        @Override
        public void onRestoreSuccess() {
            result = SUCCESS;
            done.countDown();
        }

        @Override
        public void onRestoreFailed(String message) {
            result = message;
            done.countDown();
        }

        /**
         * Returns only after the static await has asserted that the latch reached zero.
         */
        String await() throws InterruptedException {
            DataSyncTestSupport.await(done);
            return result;
        }
    }

    /**
     * Consumes the next started activity and checks that it is the add-account settings screen,
     * limited to the "com.google" account type and carrying FLAG_ACTIVITY_NEW_TASK.
     */
    static void assertAddAccountScreenOpened() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("android.settings.ADD_ACCOUNT_SETTINGS", intent.getAction());
        assertEquals("com.google", intent.getStringArrayExtra("account_types")[0]);
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /**
     * Holds only static members, so it is never instantiated.
     */
    private DataSyncTestSupport() {
    }
}
