/*
 * Checks ShareHelper's share flow under Robolectric. With the target app absent, a dialog offers
 * its store page; once its package and a launcher activity are registered with the shadow package
 * manager, an ACTION_SEND is started for a result with the bytes written to a file. The helper is
 * a singleton obtained per activity, so tearDown clears it between tests.
 */
package share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.common.android.utils.CustomActivityManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

/** Share to a social app (3 = Pinterest): missing app asks to get it from the store, installed app gets the file. */
@RunWith(RobolectricTestRunner.class)
public class ShareHelperTest {
    @After
    public void tearDown() throws Exception {
        // The private static "instance" field is cleared by reflection, with a null target because
        // the field is static, so the next test's getInstance builds a new helper instead of
        // reusing this one.
        java.lang.reflect.Field field = ShareHelper.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
        CustomActivityManager.destroy();
    }

    @Test
    public void sharesToTheAppOrOffersItsStorePage() throws Exception {
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = first.get();
        ShadowActivity shadowActivity = shadowOf(activity);
        // These are arbitrary bytes that are only compared with the shared file's contents at the
        // end.
        byte[] image = {1, 2, 3, 4, 5};

        ShareHelper.getInstance(activity).shareImage(3, image, "look", "subject");
        // Idles the main looper before reading the latest dialog; nothing is installed yet, so the
        // offer to download appears.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No Client App detected. Go to download now?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button leads to an ACTION_VIEW of the Pinterest store page, read from the
        // activity's shadow.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent market = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse("market://details?id=com.pinterest"), market.getData());

        // Registers the package, a launcher activity and a MAIN/LAUNCHER filter, so the package
        // manager now reports the app as installed and launchable.
        PackageInfo pinterest = new PackageInfo();
        pinterest.packageName = "com.pinterest";
        shadowOf(activity.getPackageManager()).installPackage(pinterest);
        ComponentName launcher = new ComponentName("com.pinterest", "com.pinterest.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        ShareHelper.getInstance(activity).shareImage(3, image, "look", "subject");
        // This is read without idling the looper, so the send must be started within the
        // shareImage call itself.
        ShadowActivity.IntentForResult started = shadowActivity.getNextStartedActivityForResult();
        assertEquals(161, started.requestCode);
        assertEquals(Intent.ACTION_SEND, started.intent.getAction());
        assertEquals("com.pinterest", started.intent.getPackage());
        assertEquals("image/*", started.intent.getType());
        assertEquals("look", started.intent.getStringExtra(Intent.EXTRA_TEXT));
        // The EXTRA_STREAM Uri's path must point to a ".jpg" file in the "share" folder of
        // external storage that holds exactly the given bytes.
        File shared = new File(((Uri) started.intent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "share"), shared.getParentFile());
        assertTrue(shared.getName().endsWith(".jpg"));
        assertArrayEquals(image, Files.readAllBytes(shared.toPath()));

        // after the first screen is gone, the next one shows the offer and sends the video
        first.destroy();
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        // The first activity is destroyed, so getInstance(next) must serve next: type 1 has no app
        // registered here, and the offer dialog is expected on next.
        ShareHelper.getInstance(next).shareImage(1, image, "look", "subject");
        ShadowLooper.idleMainLooper();
        assertSame(next, ((ContextWrapper) ShadowAlertDialog.getLatestAlertDialog().getContext()).getBaseContext());
        ShareHelper.getInstance(next).shareVideo(3, image, "watch", "subject");
        Intent video = shadowOf(next).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, video.getAction());
        assertEquals("com.pinterest", video.getPackage());
        assertEquals("video/*", video.getType());
        assertEquals("watch", video.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(((Uri) video.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith(".mp4"));
    }
}
