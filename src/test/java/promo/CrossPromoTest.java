/*
 * Exercises the cross-promo creative cache in the PromoAdCreativeManager singleton and the
 * DfpCustomCrossVideoInterstitialActivity that shows a creative, under Robolectric. Creative JSON
 * built by creative() goes through load(). Media the cache would download is either served by a
 * local HttpServer or pre-written with write() at the path cached() computes, so most tests need
 * no network. The "Local" SharedPreferences and the files in the app's files directory outlive a
 * release, which lets restartAndLoad() act like an app restart. tearDown stops any server and
 * releases both ad units so one test's creatives do not reach the next.
 */
package promo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.common.android.InternalInterfaceManager;
import com.common.android.R;
import com.common.android.ads.platform.multiple.videonative.DfpCustomCrossVideoInterstitialActivity;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MD5Util;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ad.AdCreative;
import ad.AdEntry;
import ad.AdShowListener;
import ad.AdRegistry;

/** Cross-promo creatives: the creative cache (job 1) and the promo interstitial (job 2), and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class CrossPromoTest {
    /**
     * There are two ad units so a test can check that releasing one keeps the other's creatives;
     * the listener reports PREFIX back as its key in the first test's expected strings.
     */
    private static final String UNIT = "/6499/house-vitial";
    private static final String OTHER_UNIT = "/6499/house-vitial2";
    private static final String PREFIX = "house_";
    /** A 1x1 PNG. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
    /**
     * Only its bytes, its length and the player's path are checked, so the content need not be a
     * playable video.
     */
    private static final byte[] MP4 = "not really a video".getBytes();

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Only the download test sets this, and it nulls the field after stopping the server so
     * tearDown does not stop it a second time.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        if (null != server) {
            server.stop(0);
        }
        // Releasing both units clears the manager singleton's creatives between tests, and the two
        // destroy calls reset the other two singletons.
        PromoAdCreativeManager.releaseCreative(UNIT);
        PromoAdCreativeManager.releaseCreative(OTHER_UNIT);
        InternalInterfaceManager.destroy();
        CustomActivityManager.destroy();
    }

    private static String creative(int rank, String storeId, String imageUrl, String videoUrl) {
        return "{\"rank\":" + rank + ",\"frequency\":1,\"store_id\":\"" + storeId + "\",\"type\":\"vitial\""
                + ",\"image_download_url\":\"" + imageUrl + "\",\"video_download_url\":\"" + videoUrl + "\""
                + ",\"image_click_url\":\"market://details?id=" + storeId + "&referrer=utm_source%3Dcross\""
                + ",\"video_click_url\":\"market://details?id=" + storeId + "\"}";
    }

    /** The cached file of a URL, where the cache writes it: files/md5(url) + extension. */
    private File cached(String url, String ext) {
        // The MD5 covers the whole URL, query included, while the extension comes from the caller:
        // for base + "one.jpg?v=3" the file is the hash of that full string followed by ".jpg".
        return new File(app.getFilesDir(), MD5Util.encodeByMD5(url) + ext);
    }

    /**
     * Pre-fills the file a download would have written, so a creative is ready without any server;
     * try-with-resources closes the stream even if the write fails.
     */
    private void write(File file, byte[] bytes) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    /** As AdSlot does it: hand over the promo JSON, start the preload, then ask for the creative to show. */
    private AdCreative load(String unit, String json, CreativeListener listener) {
        PromoAdCreativeManager.getInstance().handleCreative(PREFIX, unit, json, listener);
        PromoAdCreativeManager.getInstance().notifyUpdate(unit, PREFIX);
        // getConfig gives null when the unit ends up with no creative, as the rank test's last
        // assertion expects.
        return PromoAdCreativeManager.getInstance().getConfig(unit);
    }

    private AdCreative restartAndLoad(String json) {
        // Releasing first drops the unit's in-memory creatives while the preferences and files
        // stay, so the load that follows must rebuild them as a fresh process would.
        PromoAdCreativeManager.releaseCreative(UNIT);
        return load(UNIT, json, null);
    }

    @Test
    public void cacheDownloadsTheMediaAndKeepsItAcrossARestart() throws Exception {
        // Maps a request path to its body; it is a ConcurrentHashMap because the server's handler
        // thread reads it while the test thread fills it.
        Map<String, byte[]> media = new ConcurrentHashMap<>();
        // Port 0 takes any free port, which is read back for the base URL; a backlog of 0 leaves
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/m/", exchange -> {
            byte[] body = media.get(exchange.getRequestURI().getPath());
            // Unknown paths get 404 with length -1, which for HttpServer means no response body;
            // known paths get 200 with the exact length.
            exchange.sendResponseHeaders(null == body ? 404 : 200, null == body ? -1 : body.length);
            if (null != body) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/m/";
        media.put("/m/one.jpg", PNG);
        // The upper-case "Two.PNG" is expected under ".png" below, so the cache lower-cases the
        // extension it takes from the URL.
        media.put("/m/Two.PNG", PNG);
        media.put("/m/two.mp4", MP4);
        // rank 1 has an image and no video: it is ready with its image, and the download goes on to rank 2's;
        // a versioned or signed link is cached under its file's extension, without the query
        String one = base + "one.jpg?v=3";
        String video = base + "two.mp4?Expires=1&Signature=a%2Fb";
        // Rank 2 is listed first, so the rank-1-first order of updates asserted below comes from
        // the ranks and not from the JSON order.
        String json = "[" + creative(2, "com.promo.two", base + "Two.PNG", video) + ","
                + creative(1, "com.promo.one", one, "") + "]";

        List<String> updated = new ArrayList<>();
        CountDownLatch rank2Done = new CountDownLatch(1);
        load(UNIT, json, new CreativeListener() {
            @Override
            public void onCreativeUpdated(AdCreative config, String key, boolean cached) {
                updated.add(config.getStoreId() + " " + key + " " + cached);
                if (config.getRank() == 2) {
                    rank2Done.countDown();
                }
            }

            @Override
            public String getKey() {
                return PREFIX;
            }
        });
        // The downloads run off the test thread. Each pass idles the main looper so anything
        // posted to it runs, then waits up to 20 ms on the latch; after 10 s the loop gives up and
        // the assertions fail.
        for (long end = System.currentTimeMillis() + 10000; rank2Done.getCount() > 0 && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            rank2Done.await(20, TimeUnit.MILLISECONDS);
        }
        // There must be exactly two updates, rank 1 before rank 2, each with PREFIX as its key and
        // false as its third value.
        assertEquals(Arrays.asList("com.promo.one " + PREFIX + " false", "com.promo.two " + PREFIX + " false"), updated);
        assertTrue(cached(one, ".jpg").isFile());
        assertTrue(cached(base + "Two.PNG", ".png").isFile());
        // Comparing lengths checks that the whole body was written, not just that a file exists.
        assertEquals(MP4.length, cached(video, ".mp4").length());
        assertEquals("com.promo.one", PromoAdCreativeManager.getInstance().getConfig(UNIT).getStoreId());

        // a restart: the creatives come from prefs "Local" and the files on disk, with no server
        server.stop(0);
        // With the field nulled, the restart below has to work from the stored preferences and
        // files alone.
        server = null;
        assertEquals("com.promo.one", restartAndLoad(json).getStoreId());
    }

    @Test
    public void aCreativeWhoseMediaFailsIsRetriedUntilItsLimit() throws Exception {
        // This URL has no port, but write() fills its file first, so the unit starts with a ready
        // creative.
        String one = "http://127.0.0.1/m/one.png";
        write(cached(one, ".png"), PNG);
        load(UNIT, "[" + creative(1, "com.promo.one", one, "") + "]", null);
        // nothing listens on port 1
        AdCreative failing = AppUtils.fromJson(creative(2, "com.promo.two", "http://127.0.0.1:1/m/two.png", ""), AdCreative.class);
        PromoAdCreativeManager.getInstance().getCreative(UNIT).loadAd(failing);
        // Each failed attempt shows in getShowCount. The loop stops at 4 or after 10 s, pumping
        // the main looper and sleeping 20 ms per pass, and the assertion requires exactly 4.
        for (long end = System.currentTimeMillis() + 10000; failing.getShowCount() < 4 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
        }
        assertEquals(4, failing.getShowCount());
    }

    @Test
    public void lowestRankFirstWithinFrequencyAndTheCacheLastsADay() throws Exception {
        String one = "http://127.0.0.1/m/one.png";
        String two = "http://127.0.0.1/m/two.png";
        // Both images are pre-written, so both creatives are ready without a server; the JSON
        // again lists rank 2 first.
        write(cached(one, ".png"), PNG);
        write(cached(two, ".png"), PNG);
        String json = "[" + creative(2, "com.promo.two", two, "") + "," + creative(1, "com.promo.one", one, "") + "]";

        AdCreative first = load(UNIT, json, null);
        assertEquals("com.promo.one", first.getStoreId());
        // shown as often as its frequency (AdSlot.showPromo counts a show this way): the next rank's turn
        first.recordClick();
        // With frequency 1, one recorded show uses up rank 1's turn; storing the creative back
        // through updateConfig is what moves getConfig on to rank 2.
        PromoAdCreativeManager.getInstance().updateConfig(UNIT, first);
        assertEquals("com.promo.two", PromoAdCreativeManager.getInstance().getConfig(UNIT).getStoreId());
        // within 24 h a restart keeps the counts
        assertEquals("com.promo.two", restartAndLoad(json).getStoreId());
        // after 24 h the new JSON replaces the cache
        app.getSharedPreferences("Local", Context.MODE_PRIVATE).edit()
                .putString(UNIT + "_TIME", String.valueOf(System.currentTimeMillis() - 25 * 3600 * 1000L)).commit();
        // The _TIME entry above is a millisecond timestamp stored as a String, 25 * 3600 * 1000 =
        // 90,000,000 ms old, and commit() writes it before the reload reads it. Past 24 h the
        // saved counts are dropped, so rank 1 is current again.
        assertEquals("com.promo.one", restartAndLoad(json).getStoreId());

        // releasing one ad unit leaves the other units' creatives
        load(OTHER_UNIT, json, null);
        // OTHER_UNIT was loaded from the same JSON just before, so it must still give rank 1 after
        // UNIT is released.
        PromoAdCreativeManager.releaseCreative(UNIT);
        assertEquals("com.promo.one", PromoAdCreativeManager.getInstance().getConfig(OTHER_UNIT).getStoreId());

        // a saved cache that no longer parses, and a response with no creatives: the unit starts with none
        app.getSharedPreferences("Local", Context.MODE_PRIVATE).edit().putString(UNIT, "{")
                .putString(UNIT + "_TIME", String.valueOf(System.currentTimeMillis())).commit();
        // The saved cache "{" has a fresh timestamp, so it falls within the 24 h; it cannot be
        // parsed, and the new response "[]" has no creatives, so getConfig gives null.
        assertNull(restartAndLoad("[]"));
    }

    @Test
    public void promoScreenShowsVideoThenImageOpensTheStoreAndReportsClosed() throws Exception {
        // The ".MP4" extension is upper case, but the file is written under ".mp4", and the player
        // is expected to use that lower-case path.
        String video = "http://127.0.0.1/m/clip.MP4";
        String image = "http://127.0.0.1/m/still.png";
        write(cached(video, ".mp4"), MP4);
        write(cached(image, ".png"), PNG);
        // The creative's request id is both the AdRegistry key of the entry and the intent's
        // UNIT_ID extra.
        AdCreative creative = AppUtils.fromJson(creative(1, "com.promo.one", image, video), AdCreative.class);
        List<String> events = new ArrayList<>();
        AdEntry entry = new AdEntry(creative.getRequestId(), new AdShowListener() {
            @Override
            public void onAdShown(String adId) {
                events.add("shown " + adId);
            }

            @Override
            public void onAdClicked(String adId) {
                events.add("clicked " + adId);
            }

            @Override
            public void onAdClosed(String adId) {
                events.add("closed " + adId);
            }
        }, creative);
        // as AdSlot.showPromo registers and starts it
        entry.setAdId(UNIT);
        AdRegistry.getInstance().addEntry(entry);
        Intent intent = new Intent(app, DfpCustomCrossVideoInterstitialActivity.class)
                .putExtra("UNIT_ID", creative.getRequestId())
                .putExtra("AD_EVENT_PREFIX", PREFIX)
                .putExtra("AD_PLACEMENT_NUM_KEY", 1);
        // setup() runs create, start and resume, so by the next assertions the video shows, the
        // close button is hidden and the shown event has fired.
        ActivityController<DfpCustomCrossVideoInterstitialActivity> controller =
                Robolectric.buildActivity(DfpCustomCrossVideoInterstitialActivity.class, intent).setup();
        Activity activity = controller.get();
        View videoAd = activity.findViewById(R.id.videoAdsContainer);
        View imageAd = activity.findViewById(R.id.staicAdsContainer);
        View close = activity.findViewById(R.id.close);
        assertEquals(View.VISIBLE, videoAd.getVisibility());
        assertEquals(View.GONE, close.getVisibility());
        assertEquals(Arrays.asList("shown " + UNIT), events);
        // it plays the file the cache wrote for "clip.MP4"
        VideoView player = (VideoView) ((ViewGroup) activity.findViewById(R.id.videoVideoContent)).getChildAt(0);
        assertEquals(cached(video, ".mp4").getPath(), shadowOf(player).getVideoPath());

        // Advances the main looper's clock by 10 s so delayed work runs, after which the close
        // button must be visible.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Closing the video swaps in the image container instead of ending the activity.
        assertEquals(View.GONE, videoAd.getVisibility());
        assertEquals(View.VISIBLE, imageAd.getVisibility());

        imageAd.performClick();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // the click URL + "-" + the unit's source
        assertEquals("market://details?id=com.promo.one&referrer=utm_source%3Dcross-house", store.getDataString());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // After the store opens, 500 ms of looper time is enough for the activity to finish
        // itself.
        assertTrue(activity.isFinishing());

        controller.pause().stop().destroy();
        // Once the lifecycle has run down to destroy, the closed event has fired after the click
        // and the entry is gone from AdRegistry.
        assertEquals(Arrays.asList("shown " + UNIT, "clicked " + UNIT, "closed " + UNIT), events);
        assertFalse(AdRegistry.getInstance().hasEntry(creative.getRequestId()));
    }

    @Test
    public void promoScreenPlaysTheFileTheCacheWroteForAVideoNamedWithNoDotOrWithAQuery() throws Exception {
        // One URL has no dot in its last segment and one ends in a query. The expected file uses
        // AppUtils.getFileExtFromUrl, the rule the cache is expected to apply, and the empty image
        // URL makes each creative video-only.
        for (String video : Arrays.asList("http://127.0.0.1/m/clip", "http://127.0.0.1/m/clip.mp4?v=2")) {
            File file = cached(video, AppUtils.getFileExtFromUrl(video));
            write(file, MP4);
            AdCreative creative = AppUtils.fromJson(creative(1, "com.promo.one", "", video), AdCreative.class);
            // The entry has a null listener, so the screen is also shown with no listener
            // attached.
            AdEntry entry = new AdEntry(creative.getRequestId(), null, creative);
            entry.setAdId(UNIT);
            AdRegistry.getInstance().addEntry(entry);
            Intent intent = new Intent(app, DfpCustomCrossVideoInterstitialActivity.class).putExtra("UNIT_ID", creative.getRequestId());
            Activity activity = Robolectric.buildActivity(DfpCustomCrossVideoInterstitialActivity.class, intent).setup().get();
            VideoView player = (VideoView) ((ViewGroup) activity.findViewById(R.id.videoVideoContent)).getChildAt(0);
            assertEquals(file.getPath(), shadowOf(player).getVideoPath());
        }
    }
}
