package com.common.android.datasync;

import static com.common.android.datasync.DataSyncTestSupport.SUCCESS;
import static com.common.android.datasync.DataSyncTestSupport.await;
import static com.common.android.datasync.DataSyncTestSupport.awaitValue;
import static com.common.android.datasync.DataSyncTestSupport.prefs;
import static com.common.android.datasync.DataSyncTestSupport.read;
import static com.common.android.datasync.DataSyncTestSupport.setMetaData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.common.android.utils.CustomActivityManager;
import com.google.firebase.database.DatabaseRestServer;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;

/** Cloud save through the Realtime Database REST API (DatabaseRestServer on 127.0.0.1, serving the same tree). */
@RunWith(RobolectricTestRunner.class)
public class DataBackupURLHelperTest {
    private DatabaseRestServer server;

    @Before
    public void setUp() throws Exception {
        server = new DatabaseRestServer();
        // Set before any helper is built in the test, so each helper made afterwards finds the
        // local server's URL and token.
        setMetaData("CLOUD_FLARE_URL", server.getUrl());
        setMetaData("TMP_AUTH", "test-token");
    }

    @After
    public void tearDown() throws Exception {
        // The server is stopped first, then the singleton is destroyed and the shared tree is
        // cleared through the SDK.
        server.stop();
        DataBackupURLHelper.destroy();
        FirebaseDatabase.getInstance().getReference("Android").setValue(null);
        CustomActivityManager.destroy();
    }

    /** A new install: empty prefs (the helper makes a new user ID), or those Android's backup brought back. */
    private static DataBackupURLHelper reinstall(String userID, long t, String save) {
        // commit writes the prefs synchronously, so they are in place before destroy and
        // getInstance build a helper to read them.
        prefs().edit().clear().commit();
        if (userID != null) {
            prefs().edit().putString("u", userID).putLong("t", t).putString("v", save).commit();
        }
        DataBackupURLHelper.destroy();
        return DataBackupURLHelper.getInstance();
    }

    /**
     * The sync listener counts the latch down and await blocks on it, so isSynced is read only
     * after the sync has reported.
     */
    private static boolean sync(DataBackupURLHelper helper) throws InterruptedException {
        CountDownLatch synced = new CountDownLatch(1);
        helper.setSyncListener(synced::countDown);
        helper.dataSync();
        await(synced);
        return helper.isSynced();
    }

    /**
     * Returns what the restore listener received: SUCCESS, or a JSON error such as
     * {"errorCode":"1"}.
     */
    private static String restore(DataBackupURLHelper helper, String userID) throws InterruptedException {
        DataSyncTestSupport.Restore restore = new DataSyncTestSupport.Restore();
        helper.setRestoreListener(restore);
        helper.dataManualRestore(userID);
        return restore.await();
    }

    @Test
    public void backupThenReinstallSyncsTheSaveBack() throws Exception {
        DataBackupURLHelper helper = DataBackupURLHelper.getInstance();
        String uid = helper.getUserID();
        helper.updateContent("{\"level\":7}");
        long saved = helper.getTimestamp();
        // updateContent can return before the HTTP upload lands, so the profile path is polled
        // until it holds the save.
        awaitValue("{\"level\":7}", "Android/User/" + uid + "/profile");
        // The timestamp is written with the profile, so one read after the profile has arrived is
        // enough.
        assertEquals(saved, read("Android/User/" + uid + "/timestamp"));

        // The restored prefs hold an older save with timestamp 1; sync replaces it with the
        // server's level 7 and its saved timestamp.
        helper = reinstall(uid, 1L, "{\"level\":1}");
        assertTrue(sync(helper));
        assertEquals("{\"level\":7}", helper.getContentValues());
        assertEquals(saved, helper.getTimestamp());
    }

    @Test
    public void aLocalSaveTheServerLacksIsKeptAndTheSyncFinishes() throws Exception {
        // This ID has no save on the server; sync still reports success and keeps level 3 with
        // timestamp 5.
        DataBackupURLHelper helper = reinstall("never-uploaded", 5L, "{\"level\":3}");
        assertTrue(sync(helper));
        assertEquals("{\"level\":3}", helper.getContentValues());
        assertEquals(5L, helper.getTimestamp());
    }

    @Test
    public void manualRestoreCopiesAnotherIdsSave() throws Exception {
        DataBackupURLHelper other = DataBackupURLHelper.getInstance();
        String otherID = other.getUserID();
        other.updateContent("{\"coins\":99}");
        // Waits for the upload before reinstalling, or the restore could look up a save that is
        // not yet on the server.
        awaitValue("{\"coins\":99}", "Android/User/" + otherID + "/profile");

        DataBackupURLHelper helper = reinstall(null, 0, null);
        assertEquals(SUCCESS, restore(helper, otherID));
        assertEquals("{\"coins\":99}", helper.getContentValues());
        assertEquals(otherID, helper.getUserID());
        // The restore count is written in the background, so it is polled until it reads 1.
        awaitValue(1L, "Android/ManualResotreInfo/" + otherID + "/restorecount");
    }

    @Test
    public void theFourthRestoreInAWeekIsRefused() throws Exception {
        // Seeded through the SDK; the REST server serves the same tree, so the helper finds it
        // over HTTP.
        FirebaseDatabase.getInstance().getReference("Android/User/old-player").setValue(new UserProfile("{\"coins\":5}", 100L));
        FirebaseDatabase.getInstance().getReference("Android/ManualResotreInfo/old-player")
                .setValue(new ManualRestroeInfo(System.currentTimeMillis() - 24 * 3600 * 1000L, 2));
        DataBackupURLHelper helper = DataBackupURLHelper.getInstance();

        assertEquals(SUCCESS, restore(helper, "old-player"));
        assertEquals("{\"coins\":5}", helper.getContentValues());
        // The third restore within the week raises the count from 2 to 3.
        awaitValue(3L, "Android/ManualResotreInfo/old-player/restorecount");

        helper = reinstall(null, 0, null);
        // A fourth is refused with error 5, and nothing is written to the local save.
        assertEquals("{\"errorCode\":\"5\"}", restore(helper, "old-player"));
        assertNull(helper.getContentValues());
    }

    @Test
    public void anUnknownIdFails() throws Exception {
        DataBackupURLHelper helper = reinstall("me", 5L, "{\"level\":3}");
        // An unknown ID fails with error 1 and leaves the local save and user ID as they were.
        assertEquals("{\"errorCode\":\"1\"}", restore(helper, "no-such-player"));
        assertEquals("{\"level\":3}", helper.getContentValues());
        assertEquals("me", helper.getUserID());
    }

    @Test
    public void goAccountSettingOpensTheAddAccountScreen() {
        DataBackupURLHelper.getInstance().goAccountSetting();
        DataSyncTestSupport.assertAddAccountScreenOpened();
    }
}
