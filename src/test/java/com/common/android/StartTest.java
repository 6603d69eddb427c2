/*
 * Checks the startup a host app goes through: the manifest's application class is a
 * BaseApplication that writes a first session count of 1 and a start time, and
 * CustomActivityManager already knows the application before any Activity exists. A plain Activity
 * is then brought up, the manager must report it as both top and main Activity with the app in the
 * foreground, and pausing and stopping it must turn the background flag back on.
 */
package com.common.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.common.android.base.application.BaseApplication;
import com.common.android.utils.CustomActivityManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start, as a host app runs it: Android creates BaseApplication from the manifest, then an Activity comes up. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void tearDown() {
        // CustomActivityManager is a singleton, so it is destroyed after the test to keep the
        // tracked Activity and application from reaching other test classes.
        CustomActivityManager.destroy();
    }

    @Test
    public void applicationStartsAndFollowsTheActivity() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof BaseApplication);
        // The session counter lives in the "Local" prefs under "App_Session"; the default of 0
        // would show it was never written, and 1 marks this first start.
        assertEquals(1, app.getSharedPreferences("Local", Context.MODE_PRIVATE).getLong("App_Session", 0));
        assertTrue(BaseApplication.appStartTime > 0);

        CustomActivityManager manager = CustomActivityManager.getInstance();
        assertSame(app, manager.getApplication());
        assertSame(app, manager.getApplicationContext());
        // No Activity has started yet, so the app still counts as in the background.
        assertTrue(manager.isAppBackground());

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        assertSame(activity, manager.getTopActivity());
        assertSame(activity, manager.getMainActivity());
        assertFalse(manager.isAppBackground());

        // Pausing and stopping the only Activity puts the app back in the background.
        controller.pause().stop();
        assertTrue(manager.isAppBackground());
    }
}
