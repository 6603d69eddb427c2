/*
 * Checks that MyFirebaseMessageingService is the single service resolving MESSAGING_EVENT in the
 * app's package. When started with a NEW_TOKEN intent and then a message intent, it must log the
 * token, the sender, the data payload and the notification body under its tag. setUp installs
 * fresh meta-data with DebugMode true and syncs AppUtils. tearDown removes the key, syncs again
 * and destroys CustomActivityManager so the next test starts clean.
 */
package com.common.android.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The push service as the system runs it: declared for MESSAGING_EVENT, started with a new token and a message. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessageingServiceTest {
    private Application app;
    private Bundle metaData;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        metaData = new Bundle();
        // Replaces the app's meta-data with a fresh Bundle, so only the keys put here are present.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        metaData.putBoolean("DebugMode", true);
        // Called after DebugMode is put, and again in tearDown after it is removed, so each sync
        // sees the meta-data as it is at that moment.
        AppUtils.syncIsDebug(app);
    }

    @After
    public void tearDown() {
        metaData.remove("DebugMode");
        AppUtils.syncIsDebug(app);
        CustomActivityManager.destroy();
    }

    @Test
    public void systemDeliversTokenAndMessage() {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // Resolution goes through the manifest's declared intent filter; exactly one service must
        // answer.
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(event, 0);
        assertEquals(1, services.size());
        assertEquals(MyFirebaseMessageingService.class.getName(), services.get(0).serviceInfo.name);

        Intent token = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-1");
        // Each intent gets its own service instance, created and then started with flags 0 and its
        // own start id.
        Robolectric.buildService(MyFirebaseMessageingService.class, token).create().startCommand(0, 1);
        // The resolved event intent is reused as the message: "from" becomes the sender, the
        // "gcm.notification." key the notification body, and "level" remains as data.
        event.putExtra("from", "sender-7").putExtra("level", "3").putExtra("gcm.notification.body", "New level!");
        Robolectric.buildService(MyFirebaseMessageingService.class, event).create().startCommand(0, 2);

        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MyFirebaseMsgService")) {
            logged.add(item.msg);
        }
        // Four lines are expected: token, sender, data payload {level=3} and body; the body's
        // position is not fixed, so only its presence is checked.
        assertEquals(4, logged.size());
        assertEquals("Refreshed token: tok-1", logged.get(0));
        assertEquals("From: sender-7", logged.get(1));
        assertEquals("Message data payload: {level=3}", logged.get(2));
        assertTrue(logged.contains("Message Notification Body: New level!"));
    }
}
