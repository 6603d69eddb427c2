package ads.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Pair;
import android.widget.TextView;

import com.common.android.R;
import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;
import com.common.android.ads.AdsManager;
import com.common.android.ads.HouseInterstitialAds;
import com.common.android.ads.InterstitialAds;
import com.common.android.ads.RemoteAdsConfig;
import com.common.android.ads.RewardedAds;
import com.common.android.ads.listener.AdsListenerWithRewarded;
import com.common.android.ads.listener.ExtendedAdsListener;
import com.common.android.ads.platform.multiple.admobnative.AdmobNativeInterstitialActivity;
import com.common.android.ads.platform.multiple.videonative.DfpCustomCrossVideoInterstitialActivity;
import com.common.android.base.MkAdBasePlugin;
import com.common.android.base.adunit.AdCloseType;
import com.common.android.base.application.BaseApplication;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CheckDoubleClickOrCall;
import com.common.android.utils.MkSDK;
import com.google.android.gms.ads.StandInAdServer;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ad.AdRegistry;
import app.ads.Analytics;
import app.ads.cache.AdEntryCache;
import promo.PromoAdCreativeManager;
import tornenor.TorneNorManager;

/** Full-screen ads (interstitial, house, rewarded, native, plugin) through their facades, as a host drives them. */
@RunWith(RobolectricTestRunner.class)
public class FullScreenAdsTest {
    private static final String HOUSE_UNIT = "/1/house-vitial";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Rec rec = new Rec();
    private ActivityController<Activity> controller;
    private Activity activity;
    private HttpServer server;

    /** Records the ad events it hears, "event AdType", and the slot of the last expand. */
    static class Rec implements ExtendedAdsListener {
        final List<String> events = new CopyOnWriteArrayList<>();
        Object expandedSlot;

        int count(String event) {
            return Collections.frequency(events, event);
        }

        public void onAdsLoaded(AdType t) { events.add("loaded " + t); }
        public void onAdsFailed(AdType t, AdsErrorCode c) { events.add("failed " + t); }
        public void onAdsExpanded(AdType t) { events.add("expanded " + t); }
        public void onAdsCollapsed(AdType t) { events.add("collapsed " + t); }
        public void onAdsClicked(AdType t) { events.add("clicked " + t); }
        public void onRewarded(String item, int amount, boolean skipped) { events.add("rewarded " + item + " " + amount + " " + skipped); }
        public void onAdsLoadedWithInfo(AdType t, Object o) { }
        public void onAdsFailedWithInfo(AdType t, AdsErrorCode c, Object o) { }
        public void onAdsClickedWithInfo(AdType t, Object o) { }
        public void onAdsCollapsedWithInfo(AdType t, Object o) { }
        public void onAdsExpandedWithInfo(AdType t, Object slot) {
            expandedSlot = slot;
            events.add("expanded " + t);
        }
    }

    /** A listener that is only an AdsListenerWithRewarded (as RewardedAdsJni is), handing on to rec. */
    private AdsListenerWithRewarded plain() {
        return new AdsListenerWithRewarded() {
            public void onRewarded(String item, int amount, boolean skipped) { rec.onRewarded(item, amount, skipped); }
            public void onAdsLoaded(AdType t) { rec.onAdsLoaded(t); }
            public void onAdsFailed(AdType t, AdsErrorCode c) { rec.onAdsFailed(t, c); }
            public void onAdsExpanded(AdType t) { rec.onAdsExpanded(t); }
            public void onAdsCollapsed(AdType t) { rec.onAdsCollapsed(t); }
            public void onAdsClicked(AdType t) { rec.onAdsClicked(t); }
        };
    }

    /** An ad network plugin, named in meta-data "APPLOVIN-": it fills every request and plays its ad at once. */
    public static class TestPlugin extends MkAdBasePlugin {
        static final List<String> calls = new CopyOnWriteArrayList<>();
        private boolean loaded;

        public void requestFullScreenAd() {
            calls.add("request " + adUnitConfig.getAdUnit() + " " + adUnitConfig.getAdVendorName() + " " + adUnitConfig.isFullScreenAd());
            pluginListener.onAdPluginBeforeToLoad();
            loaded = true;
            pluginListener.onAdPluginLoaded();
        }

        public boolean showInterstitialOrRewardAd() {
            calls.add("show");
            loaded = false;
            pluginListener.onAdPluginOpened();
            pluginListener.onAdPluginClicked();
            pluginListener.onAdPluginClosed(AdCloseType.COMPLETED);
            return true;
        }

        public boolean isAdLoaded() { return loaded; }

        public void onDestroy() { }
    }

    @Before
    public void setUp() throws Exception {
        Field last = CheckDoubleClickOrCall.class.getDeclaredField("lastTime");
        last.setAccessible(true);
        last.setLong(null, 0);
        TestPlugin.calls.clear();
        MkSDK.init(app, app);
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        if (null != server) {
            server.stop(0);
        }
        PromoAdCreativeManager.releaseCreative(HOUSE_UNIT);
        AdEntryCache.reset();
        StandInAdServer.reset();
        MkSDK.destroy(); // also destroys AdsManager (and with it the ad facades) and CustomActivityManager
        TorneNorManager.release();
        Analytics.disable();
        Analytics.showCount = 0;
        Analytics.showRequestCount = 0;
        BaseApplication.isFullScreenAdShowing = false;
    }

    private void meta(String key, String value) {
        ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (null == info.metaData) {
            info.metaData = new Bundle();
        }
        info.metaData.putString(key, value);
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Idles the main looper while background threads work, until the condition holds. */
    private static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        for (long end = System.currentTimeMillis() + timeoutMs; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    private static final String IN = "AdTypeInterstitialAds";
    private static final String HOUSE = "AdTypeHouseInterstitialAds";

    @Test
    public void interstitialLoadsShowsUnderTheMaskAndReloadsAfterClose() {
        meta("Phone Interstitial", "ADMOB-/1/a, DFP-/1/b");
        InterstitialAds ads = InterstitialAds.getInstance();
        ads.setInited(true);
        ads.setAdsListener(plain());
        ads.preload();
        idle(2000);
        assertEquals(2, rec.count("loaded " + IN));

        assertTrue(ads.show());
        assertNotNull(activity.findViewById(R.id.screen_mask));
        idle(500);
        assertNull(activity.findViewById(R.id.screen_mask));
        assertEquals(Arrays.asList("loaded " + IN, "loaded " + IN, "expanded " + IN, "collapsed " + IN, "loaded " + IN), rec.events);
        assertFalse(BaseApplication.isFullScreenAdShowing);
    }

    @Test
    public void interruptStopsLoadingAndRecoveryRestartsIt() {
        meta("Phone Interstitial", "ADMOB-/1/i");
        AdsManager.getInstance().setup(AdsManager.AD_INTERSTITIAL, false);
        InterstitialAds.getInstance().setAdsListener(plain());
        InterstitialAds.getInstance().preload();
        AdsManager.getInstance().interruptAds();
        idle(2000);
        assertEquals(Collections.emptyList(), rec.events);

        AdsManager.getInstance().recoveryAds();
        idle(500);
        assertEquals(Arrays.asList("loaded " + IN), rec.events);
    }

    @Test
    public void houseInterstitialShowsThePromoFromTheCustomFormatAd() throws Exception {
        byte[] png = java.util.Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/m/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().endsWith(".png") ? png : "video".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/m/";
        String json = "[{\"rank\":1,\"frequency\":1,\"store_id\":\"com.promo.h\",\"type\":\"vitial\""
                + ",\"image_download_url\":\"" + base + "h.png\",\"video_download_url\":\"" + base + "h.mp4\""
                + ",\"image_click_url\":\"market://details?id=com.promo.h\",\"video_click_url\":\"market://details?id=com.promo.h\"}]";
        StandInAdServer.setCustomFormatTexts(HOUSE_UNIT, Collections.singletonMap("target_txt", json));
        meta("Phone House Interstitial", "DFP_CUSTOM_PROMO-" + HOUSE_UNIT + "|fmt");

        HouseInterstitialAds ads = HouseInterstitialAds.getInstance();
        ads.setInited(true);
        ads.setAdsListener(plain());
        ads.preload();
        waitFor(() -> rec.count("loaded " + HOUSE) > 0, 10000);

        assertTrue(ads.show());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DfpCustomCrossVideoInterstitialActivity.class.getName(), intent.getComponent().getClassName());
        ad.AdEntry entry = AdRegistry.getInstance().findEntry(intent.getStringExtra("UNIT_ID"));
        assertEquals(HOUSE_UNIT, entry.getAdId());
        assertEquals("com.promo.h", entry.getCreative().getStoreId());
        assertEquals("interstitial_", intent.getStringExtra("AD_EVENT_PREFIX"));

        // the promo screen reports shown, then closed
        ActivityController<DfpCustomCrossVideoInterstitialActivity> promoScreen =
                Robolectric.buildActivity(DfpCustomCrossVideoInterstitialActivity.class, intent).setup();
        assertTrue(BaseApplication.isFullScreenAdShowing);
        promoScreen.get().finish();
        promoScreen.pause().stop().destroy();
        idle(500);
        assertEquals(Arrays.asList("loaded " + HOUSE, "expanded " + HOUSE, "collapsed " + HOUSE), rec.events.subList(0, 3));
    }

    @Test
    public void promoAdWithoutItsJsonFails() throws Exception {
        StandInAdServer.setCustomFormatTexts(HOUSE_UNIT, Collections.singletonMap("target_txt", ""));
        meta("Phone House Interstitial", "DFP_CUSTOM_PROMO-" + HOUSE_UNIT + "|fmt");
        HouseInterstitialAds.getInstance().setInited(true);
        HouseInterstitialAds.getInstance().setAdsListener(plain());
        HouseInterstitialAds.getInstance().preload();
        waitFor(() -> rec.count("failed " + HOUSE) > 0, 5000);
    }

    @Test
    public void rewardReachesAPlainRewardedListenerAndAnExtendedOne() {
        meta("Phone Rewarded", "ADMOB-r");
        RewardedAds ads = RewardedAds.getInstance();
        ads.setInited(true);
        ads.setAdsListener(plain());
        ads.preload();
        idle(1000);
        assertTrue(ads.show());
        idle(500);
        assertEquals(Arrays.asList("loaded AdTypeRewardedAds", "expanded AdTypeRewardedAds",
                "rewarded r 1 false", "collapsed AdTypeRewardedAds", "loaded AdTypeRewardedAds"), rec.events);

        Rec extended = new Rec();
        ads.setAdsListener(extended);
        idle(2500);
        assertTrue(ads.show());
        idle(500);
        assertTrue(extended.events.contains("rewarded r 1 false"));
        assertNotNull(extended.expandedSlot);
    }

    @Test
    public void admobNativeInterstitialShowsTheHeadlineAndReportsShownAndClosed() {
        StandInAdServer.setCustomFormatTexts("n", Collections.singletonMap("headline", "Play now"));
        meta("Phone Interstitial", "ADMOB_NATIVE-n");
        InterstitialAds ads = InterstitialAds.getInstance();
        ads.setInited(true);
        ads.setAdsListener(plain());
        ads.preload();
        idle(1000);
        assertTrue(ads.show());

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("n", intent.getStringExtra("UNIT_ID"));
        ActivityController<AdmobNativeInterstitialActivity> nativeScreen =
                Robolectric.buildActivity(AdmobNativeInterstitialActivity.class, intent).setup();
        TextView headline = nativeScreen.get().findViewById(R.id.native_ad_headline);
        assertEquals("Play now", headline.getText().toString());
        assertTrue(BaseApplication.isFullScreenAdShowing);

        nativeScreen.get().findViewById(R.id.native_ad_close).performClick();
        nativeScreen.pause().stop().destroy();
        assertNull(AdEntryCache.getInstance().find("n"));
        idle(500);
        assertEquals(Arrays.asList("loaded " + IN, "expanded " + IN, "collapsed " + IN, "loaded " + IN), rec.events);
    }

    @Test
    public void pluginIsCreatedFromMetaDataAndDrivenThroughItsListener() {
        meta("APPLOVIN-", TestPlugin.class.getName());
        meta("Phone Interstitial", "APPLOVIN-u");
        InterstitialAds ads = InterstitialAds.getInstance();
        ads.setInited(true);
        ads.setAdsListener(plain());
        ads.preload();
        idle(1000);
        assertEquals(Arrays.asList("request u APPLOVIN- true"), TestPlugin.calls);
        assertEquals(Arrays.asList("loaded " + IN), rec.events);

        assertTrue(ads.show());
        idle(500);
        assertEquals(Arrays.asList("request u APPLOVIN- true", "show", "request u APPLOVIN- true"), TestPlugin.calls);
        // on close the slot asks again (the plugin fills at once), then the listener hears collapsed
        assertEquals(Arrays.asList("loaded " + IN, "expanded " + IN, "clicked " + IN, "loaded " + IN, "collapsed " + IN), rec.events);
    }

    @Test
    public void adEventsAreLoggedWithTheirUnit() {
        Analytics.enable();
        StandInAdServer.setNoFill("ev1", true);
        meta("APPLOVIN-", TestPlugin.class.getName());
        meta("Phone Interstitial", "ADMOB-ev1,APPLOVIN-ev2");
        InterstitialAds ads = InterstitialAds.getInstance();
        ads.setInited(true);
        ads.preload();
        idle(2000);
        assertTrue(ads.show());
        idle(100);

        List<String> logged = new ArrayList<>();
        for (Pair<String, Bundle> event : FirebaseAnalytics.getInstance(app).getLoggedEvents()) {
            String unit = event.second.getString("ads_id");
            if ("ev1".equals(unit) || "ev2".equals(unit)) {
                logged.add(event.first + " " + unit);
            }
        }
        assertEquals(Arrays.asList("interstitial_ads_request ev1", "interstitial_ads_loaded_failed ev1",
                "interstitial_ads_request ev2", "interstitial_ads_loaded ev2", "interstitial_ads_showed ev2",
                "interstitial_ads_clicked ev2", "interstitial_ads_closed ev2"), logged);
    }

    @Test
    public void unitStringsParseAndADuplicateUnitGetsOneSlot() {
        VendorAdUnit promo = VendorAdUnit.parse("DFP_CUSTOM_PROMO-/6499/house|fmt");
        assertEquals(AdVendor.DFP_CUSTOM_PROMO, promo.getVendor());
        assertEquals("DFP_CUSTOM_PROMO-", promo.getPrefix());
        assertEquals("/6499/house", promo.getUnitId());
        assertEquals("fmt", promo.getExtra());
        VendorAdUnit admob = VendorAdUnit.parse("ADMOB-ca-app-pub-1/2");
        assertEquals(AdVendor.ADMOB, admob.getVendor());
        assertEquals("ca-app-pub-1/2", admob.getUnitId());
        assertNull(admob.getExtra());

        meta("Phone Interstitial", "ADMOB-d,ADMOB-d");
        InterstitialAds ads = InterstitialAds.getInstance();
        ads.setInited(true);
        ads.setAdsListener(plain());
        ads.preload();
        idle(3000);
        assertEquals(Arrays.asList("loaded " + IN), rec.events);
    }

    @Test
    public void aNoFillUnitIsRetriedFromTheQueueAndTheNextLoadedSlotIsShown() throws Exception {
        AdsManager.getInstance().setRemoteConfig(AppUtils.fromJson("{\"PHONE_INTERSTITIAL_IDS\":\"ADMOB-q1,ADMOB-q2\","
                + "\"INTERSTITIAL_Q1_TIMER\":1,\"INTERSTITIAL_Q2_TIMER\":1,\"INTERSTITIAL_IN_Q1\":\"1,2\"}", RemoteAdsConfig.class));
        StandInAdServer.setNoFill("q1", true);
        InterstitialAds ads = InterstitialAds.getInstance();
        ads.setInited(true);
        ads.setAdsListener(rec);
        ads.preload();
        idle(2000);
        assertEquals(Arrays.asList("failed " + IN, "loaded " + IN), rec.events);
        assertTrue(ads.show());
        idle(500);
        assertEquals("q2", ((AdSlot) rec.expandedSlot).getAdUnitId());
        assertEquals(2, rec.count("loaded " + IN));

        // the queue's timer asks again for q1, which fills now; being first, it is shown next
        StandInAdServer.setNoFill("q1", false);
        waitFor(() -> rec.count("loaded " + IN) == 3, 5000);
        idle(2500);
        assertTrue(ads.show());
        idle(100);
        assertEquals("q1", ((AdSlot) rec.expandedSlot).getAdUnitId());
    }

    @Test
    public void aPausedSlotDoesNotLoad() {
        meta("Phone Interstitial", "ADMOB-p");
        InterstitialAds ads = InterstitialAds.getInstance();
        ads.setInited(true);
        ads.setAdsListener(plain());
        ads.preload();
        controller.pause().stop();
        idle(2000);
        assertEquals(Collections.emptyList(), rec.events);
        assertFalse(ads.show());
    }
}
