/*
 * Drives the real-name check, play-time rules and user store through Robolectric, with one shared
 * Application whose manifest meta-data, default time zone and proxy selector the tests replace.
 * setUp saves the process-wide defaults, fixes the zone and sets the debug and sandbox flags;
 * tearDown clears the static manager and activity tracker and restores the defaults, so no test
 * sees another's state. Each flow test sets Robolectric's clock, builds an activity and calls
 * startWithGameWarning. It then polls through waitUntil and awaitDialog for banners, dialogs and
 * database rows written off the main thread. The tests seed and check the user store and the
 * current-user UUID in the "Local" preferences.
 */
package com.common.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.common.android.realname.RealNameUserManager;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import app.realname.IdValidator;
import app.user.User;
import app.user.UserDatabase;

/**
 * The real-name and play-time check as a host app runs it, in the verifier's sandbox (meta-data RealNameVerifySandbox)
 * with DebugMode on: heartbeat 10 s, guest limit 60 s, minor limit 90 s (180 s on holidays).
 * The realname package is instrumented so that its System.currentTimeMillis() follows Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.common.android.realname")
public class RealNameTest {
    /**
     * Preferences key for the current user's UUID; tests write it to choose which stored user a
     * session starts with, or read it to see who is current.
     */
    private static final String UUID_KEY = "CurrentRealNameUserUUID";
    /**
     * Identity that IdValidator accepts with its name, and that the sandbox verifies without a
     * live request; the failure test relies on any other identity taking the live path.
     */
    private static final String TEST_ID = "510623199905064019";
    private Application app;
    /**
     * Saved in setUp and restored in tearDown, because setUp replaces the JVM-wide default zone.
     */
    private TimeZone zone;
    /**
     * Saved and restored because the failure test installs its own process-wide selector.
     */
    private ProxySelector proxySelector;

    @Before
    public void setUp() throws Exception {
        zone = TimeZone.getDefault();
        // Fixed zone so the local times given to setClock, and the day and hour rules the manager
        // applies, name the same instant on any machine.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        proxySelector = ProxySelector.getDefault();
        app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putBoolean("DebugMode", true);
        metaData.putBoolean("RealNameVerifySandbox", true);
        metaData.putString("RealNameVerifyAppCode", "test-app-code");
        // Written into the shadow package info so the SDK reads it as manifest meta-data; it must
        // be in place before AppUtils.syncIsDebug runs so that call sees it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        AppUtils.syncIsDebug(app);
    }

    @After
    public void tearDown() {
        // Both hold static state, so skipping this would hand the next test the previous test's
        // manager and activities.
        RealNameUserManager.destory();
        CustomActivityManager.destroy();
        ProxySelector.setDefault(proxySelector);
        TimeZone.setDefault(zone);
    }

    @Test
    public void idValidatorChecksDigitDateAndName() throws Exception {
        // An X as the last character is accepted in the check-digit position.
        assertTrue(IdValidator.isValidPersonalId("11010520140101001X"));
        assertTrue(IdValidator.isValid("李四", "110105199001010029"));
        assertFalse(IdValidator.isValidPersonalId("110105199001010028"));   // wrong check digit
        assertFalse(IdValidator.isValidPersonalId("110105199902300015"));   // 30 February, right check digit
        assertFalse(IdValidator.isValidPersonalId("110105209901010012"));   // born in 2099
        assertFalse(IdValidator.isValid("", "110105199001010029"));
        assertTrue(IdValidator.isValid("张三", TEST_ID));                   // the sandbox identity
        // A valid ID paired with the sandbox name still is not a test account; only the exact pair
        // counts.
        assertFalse(IdValidator.isTestAccount("张三", "110105199001010029"));
    }

    @Test
    public void userStoreKeepsUsersTimesAndRollsTheDayOver() {
        UserDatabase db = new UserDatabase(app);
        // u1 starts with 5000 ms daily and no total, so adding 1000 to each gives 6000 daily and
        // 1000 total.
        db.insertUser(user("u1", "", 0, "2024-03-04", 5000));
        db.insertUser(user("u2", "王五", 20, "2024-03-04", 0));
        db.addDailyActiveTime(1000L, "u1");
        db.addTotalActiveTime(1000L, "u1");
        assertEquals(6000L, (long) db.getDailyActiveTime("u1"));
        assertEquals(1000L, (long) db.getTotalActiveTime("u1"));

        db.updateActiveDate("2024-03-04", "u1");                             // same day: kept
        assertEquals(6000L, (long) db.getDailyActiveTime("u1"));
        // The date differs, so daily drops from 6000 to 0 while total keeps its 1000 and the
        // stored date moves on.
        db.updateActiveDate("2024-03-05", "u1");                             // new day: daily reset, total kept
        assertEquals(0L, (long) db.getDailyActiveTime("u1"));
        assertEquals(1000L, (long) db.getTotalActiveTime("u1"));
        assertEquals("2024-03-05", db.getActiveDate("u1"));

        User u1 = db.queryUserByUuid("u1");
        u1.setRealName("李四");
        u1.setPersonalId("110105199001010029");
        u1.setAge(10L);
        db.updateUser(u1);
        assertEquals("u1", db.queryUserByPersonalId("110105199001010029").getUid());
        assertEquals("u2", db.queryUserByRealName("王五").getUid());
        // getAllRealNames joins names with commas; the guest u1 counts only after it has been
        // given a name here.
        assertEquals("李四,王五", db.getAllRealNames());
        db.deleteByUuid("u2");
        assertNull(db.queryUserByUuid("u2"));
        db.close();
    }

    @Test
    public void newPlayerSeesTheNoticeThenVerifiesInTheSandbox() throws Exception {
        setClock("2024-03-05 10:00");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RealNameUserManager.getInstance().startWithGameWarning();
        // The notice is the first child of the content view and hides after 3 s of main-looper
        // time.
        View notice = content(activity).getChildAt(0);
        assertEquals(View.VISIBLE, notice.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, notice.getVisibility());

        // With no stored UUID the manager creates a new unnamed user and stores its UUID under
        // this key.
        final String uuid = prefs().getString(UUID_KEY, null);
        assertNotNull(uuid);
        final UserDatabase db = new UserDatabase(app);
        assertFalse(db.queryUserByUuid(uuid).hasRealName());

        Dialog dialog = awaitDialog(R.id.dialog_input_name);
        submit(dialog, "张三", TEST_ID);
        // The result is written from another thread, so the test polls the store rather than
        // asserting at once.
        waitUntil(() -> "张三".equals(db.queryUserByUuid(uuid).getRealName()));
        User user = db.queryUserByUuid(uuid);
        assertEquals(TEST_ID, user.getPersonalId());
        assertTrue(user.isAdult());
        waitUntil(() -> activity.findViewById(R.id.msgBannerContentBody) != null);
        assertFalse(dialog.isShowing());
        // On success the dialog closes and the banner shows the success string exactly.
        assertEquals(app.getString(R.string.realname_dlg_success), text(activity, R.id.msgBannerContentBody));
        db.close();
    }

    @Test
    public void failedRequestEndsVerifyingWithTheFailureBanner() throws Exception {
        setClock("2024-03-05 10:00");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RealNameUserManager.getInstance().startWithGameWarning();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Dialog dialog = awaitDialog(R.id.dialog_input_name);

        // A non-test identity takes the live path; every connection goes to a closed port on this machine.
        ServerSocket closed = new ServerSocket(0);
        final int port = closed.getLocalPort();
        closed.close();
        final List<URI> requested = Collections.synchronizedList(new ArrayList<>());
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Records each URI so the test can see which endpoint the verifier tried.
                requested.add(uri);
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        submit(dialog, "李四", "110105199001010029");
        waitUntil(() -> activity.findViewById(R.id.msgBannerContentBody) != null);
        // The first recorded request shows the live verifier was called before the failure.
        assertEquals("idenauthen.market.alicloudapi.com", requested.get(0).getHost());
        // The failure banner is the failure string, a newline, then detail text that the test
        // leaves unchecked.
        assertTrue(text(activity, R.id.msgBannerContentBody).startsWith(app.getString(R.string.realname_dlg_failed) + "\n"));
        // The progress view is hidden again once the request has ended.
        assertEquals(View.GONE, dialog.findViewById(R.id.dlg_progress).getVisibility());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();   // no longer "verifying"
        assertFalse(dialog.isShowing());
    }

    @Test
    public void minorsDailyTimeStartsAgainOnANewDay() throws Exception {
        UserDatabase db = new UserDatabase(app);
        // 90000 ms is exactly the 90 s minor limit, reached on the day before the clock date.
        db.insertUser(user("minor-001", "李四", 10, "2024-03-04", 90000));   // used up yesterday's 90 s
        prefs().edit().putString(UUID_KEY, "minor-001").commit();
        setClock("2024-03-05 10:00");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RealNameUserManager.getInstance().startWithGameWarning();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(text(activity, R.id.msgBannerContentBody).contains("用户:minor-00"));
        // Dismissing the banner lets the flow go on to the play-time dialog.
        activity.findViewById(R.id.msgBannerCancel).performClick();

        Dialog dialog = awaitDialog(R.id.dialog_content);
        // The stored date differs from today, so the start of the session reset daily time to 0
        // and moved the date before the dialog showed.
        assertEquals(0L, (long) db.getDailyActiveTime("minor-001"));
        assertEquals("2024-03-05", db.getActiveDate("minor-001"));
        assertEquals(String.format(app.getString(R.string.avoid_drop_in_dlg_content_child), 1), text(dialog, R.id.dialog_content));
        assertEquals(app.getString(R.string.avoid_drop_in_dlg_ok), text(dialog, R.id.btnOK));
        db.close();
    }

    @Test
    public void playTimeRulesAtTheirBoundaries() throws Exception {
        setClock("2024-03-05 10:00");                                         // a Tuesday
        Robolectric.buildActivity(Activity.class).setup();
        RealNameUserManager manager = RealNameUserManager.getInstance();
        manager.startWithGameWarning();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        awaitDialog(R.id.dialog_input_name);
        UserDatabase db = new UserDatabase(app);

        // Ages 18 and 17 give different results, so 18 is where the adult rule begins.
        assertEquals(90001, rule(manager, db, user("a", "赵六", 18, "", 0)));
        assertEquals(90000, rule(manager, db, user("b", "赵六", 17, "", 0)));
        // Guest total 59999 against 60000 straddles the 60 s guest limit; daily time plays no part
        // for guests here.
        assertEquals(90000, rule(manager, db, guest("c", 59999)));
        assertEquals(90003, rule(manager, db, guest("d", 60000)));
        // Minor daily time 89999 against 90000 straddles the 90 s limit on an ordinary day.
        assertEquals(90000, rule(manager, db, user("e", "李四", 10, "", 89999)));
        assertEquals(90005, rule(manager, db, user("f", "李四", 10, "", 90000)));
        setClock("2024-06-18 10:00");                                         // listed for 2018 only
        // 90000 ms is still over the limit, so this date counts as an ordinary day in 2024.
        assertEquals(90005, rule(manager, db, user("g", "李四", 10, "", 90000)));
        setClock("2024-10-01 10:00");                                         // 10-01 is a holiday every year
        // On a holiday the minor limit is 180 s: 179999 ms is under, 180000 ms over.
        assertEquals(90000, rule(manager, db, user("h", "李四", 10, "", 179999)));
        assertEquals(90004, rule(manager, db, user("i", "李四", 10, "", 180000)));
        setClock("2024-10-01 21:59");
        // 21:59 against 22:00 straddles the evening cutoff for a minor with no time used.
        assertEquals(90000, rule(manager, db, user("j", "李四", 10, "", 0)));
        setClock("2024-10-01 22:00");
        assertEquals(90002, rule(manager, db, user("k", "李四", 10, "", 0)));
        // An adult gets the same result at 22:00 as at 10:00, so the hour rule does not apply to
        // adults.
        assertEquals(90001, rule(manager, db, user("l", "赵六", 30, "", 0)));
        setClock("2024-10-02 08:00");
        // 08:00 against 08:01 straddles the morning end of the restricted hours for a guest.
        assertEquals(90002, rule(manager, db, guest("m", 0)));
        setClock("2024-10-02 08:01");
        assertEquals(90000, rule(manager, db, guest("n", 0)));
        db.close();
    }

    @Test
    public void heartbeatCountsTimeAndStopsTheGuestAtTheLimit() throws Exception {
        UserDatabase db = new UserDatabase(app);
        // 50000 ms total plus one 10 s beat reaches exactly the 60000 ms guest limit.
        db.insertUser(guest("guest", 50000));
        prefs().edit().putString(UUID_KEY, "guest").commit();
        setClock("2024-03-05 10:00");
        Robolectric.buildActivity(Activity.class).setup();
        RealNameUserManager.getInstance().startWithGameWarning();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Dialog realName = awaitDialog(R.id.dialog_input_name);
        ((AlertDialog) realName).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();   // play on as a guest

        Dialog dialog = awaitDialog(R.id.dialog_title);                       // after one 10 s beat
        // One beat adds 10000 ms to both counters; daily started at 0 because guest() sets it so.
        assertEquals(60000L, (long) db.getTotalActiveTime("guest"));
        assertEquals(10000L, (long) db.getDailyActiveTime("guest"));
        assertEquals(app.getString(R.string.avoid_drop_in_dlg_title2), text(dialog, R.id.dialog_title));
        assertEquals(app.getString(R.string.avoid_drop_in_dlg_verify), text(dialog, R.id.btnOK));
        db.close();
    }

    @Test
    public void guestPicksAnotherPlayerFromTheList() throws Exception {
        UserDatabase db = new UserDatabase(app);
        db.insertUser(guest("guest", 0));
        // A named user stored beside the guest, dated today so no day rollover touches it.
        db.insertUser(user("other", "王五", 20, "2024-03-05", 0));
        prefs().edit().putString(UUID_KEY, "guest").commit();
        db.close();
        setClock("2024-03-05 10:00");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RealNameUserManager.getInstance().startWithGameWarning();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // A stored guest is welcomed back with the guest label filled into the format.
        assertEquals(String.format(app.getString(R.string.realname_msg_welcome_back), app.getString(R.string.realname_msg_welcome_guest)),
                text(activity, R.id.msgBannerContentBody));
        // OK on the welcome banner opens the user list; idling the looper lets it lay out.
        activity.findViewById(R.id.msgBannerOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = activity.findViewById(R.id.realNameUsers);
        // Only the named user is listed; the unnamed guest is left out.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("王五", list.getAdapter().getItem(0));
        assertEquals(View.GONE, activity.findViewById(R.id.realNameNew).getVisibility());
        list.performItemClick(null, 0, 0);
        Dialog dialog = awaitDialog(R.id.dialog_title);
        assertEquals(app.getString(R.string.avoid_drop_in_dlg_title3), text(dialog, R.id.dialog_title));
        assertEquals(app.getString(R.string.realname_dlg_change_account), text(dialog, R.id.dialog_content));
        dialog.findViewById(R.id.btnCancel).performClick();                  // stay: back to guest play
        assertFalse(dialog.isShowing());
        // Cancelling the switch leaves the guest as the current user.
        assertEquals("guest", prefs().getString(UUID_KEY, null));
        // Back in guest play, the flow asks for a real name again.
        awaitDialog(R.id.dialog_input_name);
    }

    /**
     * Stores the user first, as the flow tests do with seeded users, then returns the code
     * checkToggleAvoidDropInGame picks for it at the current clock.
     */
    private int rule(RealNameUserManager manager, UserDatabase db, User user) {
        db.insertUser(user);
        return manager.checkToggleAvoidDropInGame(user);
    }

    /**
     * A guest is a user with an empty name and age 0, dated 2024-03-05 with no daily time; only
     * total time varies.
     */
    private static User guest(String uid, long totalTime) {
        User user = user(uid, "", 0, "2024-03-05", 0);
        user.setTotalActiveTime(totalTime);
        return user;
    }

    private static User user(String uid, String realName, long age, String activeDate, long dailyTime) {
        User user = new User();
        user.setUid(uid);
        user.setRealName(realName);
        user.setAge(age);
        user.setActiveDate(activeDate);
        user.setDailyActiveTime(dailyTime);
        return user;
    }

    private static void setClock(String localTime) throws Exception {
        // Parsed in the default zone set in setUp; SystemClock moves Robolectric's clock, which
        // the instrumented realname package reads as System.currentTimeMillis().
        SystemClock.setCurrentTimeMillis(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(localTime).getTime());
    }

    private android.content.SharedPreferences prefs() {
        // The same preferences file the manager uses for UUID_KEY, as the seeded tests show.
        return app.getSharedPreferences("Local", Context.MODE_PRIVATE);
    }

    private static ViewGroup content(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Fills both fields and presses the positive button, as a player would.
     */
    private static void submit(Dialog dialog, String name, String personalId) {
        ((EditText) dialog.findViewById(R.id.dialog_input_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.dialog_input_personal_id)).setText(personalId);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The dialogs come up from the SDK's thread pool after a 1 s pause: wait for a showing one with the view. */
    private static Dialog awaitDialog(int viewId) throws InterruptedException {
        // One-slot array so the lambda can hand the dialog it found back out.
        final Dialog[] found = new Dialog[1];
        waitUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only the latest dialog is checked; it must be showing and contain the view, so a
            // stale or hidden dialog does not count.
            found[0] = dialog != null && dialog.isShowing() && dialog.findViewById(viewId) != null ? dialog : null;
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Idles the main looper each round so UI work posted by worker threads runs; the 20 s limit is
     * real wall time, since this package's clock is not instrumented.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            // Sleeping yields to worker threads between checks instead of spinning.
            Thread.sleep(50);
        }
    }
}
