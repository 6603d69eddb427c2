/*
 * End-to-end tests of the icon banner. A local HttpServer serves the icon bytes, and a config
 * saved under "custom_icon_banner" points at it. loadLocalConfig downloads the icons into the
 * files dir and reports through the callback, and a second load keeps the valid cached files. The
 * strip is then laid out with ImageListAdapter, and each click goes through onIconClick to open
 * the browser or, once a store app is installed, the store. A second test checks isImageFileValid
 * against each extension. tearDown stops the server and clears both singletons.
 */
package dalvelin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.common.android.R;
import com.common.android.ads.platform.multiple.dalvelin.AutoScrollRecyclerView;
import com.common.android.base.BaseInternalManager;
import com.common.android.utils.MD5Util;
import com.common.android.utils.MkSDK;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The icon banner: config file -> icons on disk -> strip -> a click opens the app's store page. */
@RunWith(RobolectricTestRunner.class)
public class DalveLinManagerTest {
    /**
     * Each array starts with its format's file signature plus one trailing byte, enough for a
     * header check against the extension.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1};
    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 2};
    private static final byte[] GIF = {'G', 'I', 'F', '8', '9', 'a', 3};

    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        DalveLinManager.clearInstance();
        MkSDK.destroy();
    }

    private String serve(Map<String, byte[]> files) throws Exception {
        // Port 0 lets the system pick a free port; the returned base URL uses the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (final Map.Entry<String, byte[]> file : files.entrySet()) {
            // Each registered path answers 200 with the exact length and body; other paths get the
            // server's default reply.
            server.createContext(file.getKey(), exchange -> {
                exchange.sendResponseHeaders(200, file.getValue().length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(file.getValue());
                }
            });
        }
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static String[] load(DalveLinManager manager) throws Exception {
        // Either callback releases the latch; error[0] stays null on success, so callers assert
        // null.
        final CountDownLatch ready = new CountDownLatch(1);
        final String[] error = new String[1];
        manager.setCallback(new DalveLinManager.DalveLinCallback() {
            @Override
            public void onConfigReady() {
                ready.countDown();
            }

            @Override
            public void onConfigError(String msg) {
                error[0] = msg;
                ready.countDown();
            }
        });
        // Loading finishes asynchronously, so the test waits up to 30 seconds; assertTrue fails if
        // neither callback fires.
        manager.loadLocalConfig();
        assertTrue(ready.await(30, TimeUnit.SECONDS));
        return error;
    }

    @Test
    public void iconBannerDownloadsIconsAndOpensTheStorePage() throws Exception {
        Map<String, byte[]> files = new HashMap<>();
        files.put("/btn.png", PNG);
        files.put("/a.png", PNG);
        files.put("/b.jpeg", JPEG);
        files.put("/c.gif", GIF);
        String host = serve(files);
        BaseInternalManager.saveLocalValueToFile("custom_icon_banner", "{\"btn_img\":\"" + host + "/btn.png\",\"apps\":["
                + "{\"icon\":\"" + host + "/a.png\",\"icon_name\":\"A\",\"bundle_id\":\"com.a.game\"},"
                + "{\"icon\":\"" + host + "/b.jpeg\",\"icon_name\":\"B\",\"bundle_id\":\"com.b.game\"},"
                + "{\"icon\":\"" + host + "/c.gif\",\"icon_name\":\"C\",\"bundle_id\":\"com.c.game\"}]}");
        Application app = RuntimeEnvironment.getApplication();
        MkSDK.init(app, app);

        DalveLinManager manager = DalveLinManager.getInstance(app);
        assertNull(load(manager)[0]);
        IconPaths paths = manager.getIconPaths();
        File btn = new File(paths.btnImagePath);
        // A downloaded file is named by the MD5 of its URL plus the extension, inside the app's
        // files dir.
        assertEquals(new File(app.getFilesDir(), MD5Util.encodeByMD5(host + "/btn.png") + ".png"), btn);
        assertArrayEquals(PNG, Files.readAllBytes(btn.toPath()));
        String[] names = {"/a.png", "/b.jpeg", "/c.gif"};
        byte[][] bytes = {PNG, JPEG, GIF};
        for (int i = 0; i < 3; i++) {
            File icon = new File(paths.appIconPaths.get(i));
            // The extension is taken from the URL from the dot onward, e.g. "/b.jpeg" gives
            // ".jpeg".
            assertTrue(icon.getName().endsWith(names[i].substring(names[i].indexOf('.'))));
            assertArrayEquals(bytes[i], Files.readAllBytes(icon.toPath()));
            // The timestamp is set to 1000 as a marker: a re-download during the next load would
            // change it.
            icon.setLastModified(1000L);
        }

        // the next load finds the cached png, jpeg and gif icons valid and keeps them
        assertNull(load(manager)[0]);
        for (int i = 0; i < 3; i++) {
            assertEquals(1000L, new File(paths.appIconPaths.get(i)).lastModified());
        }

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageListAdapter adapter = new ImageListAdapter(activity, manager.getIconPaths());
        adapter.setOnItemClickListener((view, position) -> DalveLinManager.getInstance(activity).onIconClick(position));
        AutoScrollRecyclerView strip = new AutoScrollRecyclerView(activity);
        strip.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        strip.setAdapter(adapter);
        activity.setContentView(strip, new ViewGroup.LayoutParams(600, 200));
        ShadowLooper.idleMainLooper();
        // The referrer carries URL-encoded UTM parameters; the campaign is the icon name of the
        // clicked app, B.
        String referrer = "&referrer=utm_source%3Diconbanner%26utm_medium%3D" + app.getPackageName() + "%26utm_campaign%3DB";

        // no Play Store: the store page opens in the browser
        strip.getChildAt(4).findViewById(R.id.icon).performClick();
        // Child 4 shows icon 1, because the strip repeats the three icons, so the click targets
        // com.b.game; nothing handles market: links yet, so the https page is started.
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.b.game" + referrer), browser.getData());

        // Installing com.android.vending with an activity that filters VIEW/DEFAULT on the market
        // scheme makes a market: intent resolvable.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
        ComponentName storeActivity = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(storeActivity);
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(storeActivity, market);

        // Child 1 also maps to icon 1, so the same app, B, is opened, this time through the store.
        strip.getChildAt(1).findViewById(R.id.icon).performClick();
        Intent toStore = shadowOf(app).getNextStartedActivity();
        // The intent names the store's activity explicitly and carries FLAG_ACTIVITY_NEW_TASK.
        assertEquals(storeActivity, toStore.getComponent());
        assertEquals(Uri.parse("market://details?id=com.b.game" + referrer), toStore.getData());
        assertTrue((toStore.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void iconFileIsValidOnlyWhenItsBytesMatchItsExtension() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        // Each case is a file name, its content and the expected result; c.jpg shows that .jpg and
        // .jpeg both accept JPEG bytes, e.jpg shows PNG bytes failing under a jpg name, and f.png
        // shows HTML text failing.
        Object[][] cases = {
                {"a.png", PNG, true}, {"b.jpeg", JPEG, true}, {"c.jpg", JPEG, true}, {"d.gif", GIF, true},
                {"e.jpg", PNG, false}, {"f.png", new byte[]{'<', 'h', 't', 'm', 'l', '>'}, false}};
        for (Object[] c : cases) {
            File file = new File(dir, (String) c[0]);
            Files.write(file.toPath(), (byte[]) c[1]);
            // The file name is the assertion message, so a failure names its case.
            assertEquals(c[0].toString(), c[2], DalveLinManager.isImageFileValid(file.getAbsolutePath()));
        }
    }
}
