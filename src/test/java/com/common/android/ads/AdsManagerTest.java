/*
 * Drives AdsManager and its per-type facades the way a host app or Unity bridge would, with unit
 * ids given in manifest meta-data or remote-config JSON and StandInAdServer deciding which units
 * fill. In setUp, MkSDK is initialized, an Activity is brought up, and a Unity listener records
 * each relayed event into events. Most tests then pick ad types with setup, call preloadAll and
 * drain the main looper before asserting, and a few call the queue and event methods directly.
 * tearDown destroys the singletons and resets the ad server, remote config, Amazon init util,
 * child-directed settings, request configuration and debug flag, so that nothing set by one test
 * reaches the next.
 */
package com.common.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ads.manager.AdVendor;
import ads.manager.BannerAd;
import ads.manager.RectAdManager;

import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.multiple.MkRectAd;
import com.common.android.base.AdDFF;
import com.common.android.base.BaseInternalManager;
import com.common.android.base.monitor.MkBaseMediationSDKInitUtil;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MkSDK;
import com.common.android.utils.amz.AmzApsUtil;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.StandInAdServer;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** AdsManager and the banner / rect facades as a host app or Unity drives them, over the GMA stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdsManagerTest {
    private Application app;
    private Activity activity;
    /**
     * Each entry is the method name, a space and the JSON argument, for example OnAdsExpanded
     * {"ad_type":"1"}; the AdsListener in failedBannerIsRetriedFromItsQueue also appends "loaded"
     * to this same list.
     */
    private final List<String> events = new ArrayList<>();

    /** The Amazon APS initializer a host names in meta-data "AMAZON-InitializerClassName". */
    public static class AmazonInit extends MkBaseMediationSDKInitUtil {
        /**
         * Filled by handleExtraWork so the Amazon test can check what the SDK passed: key is the
         * inherited field, bundle the init arguments.
         */
        String gotKey;
        Bundle gotBundle;

        @Override
        public void handleExtraWork(Bundle bundle) {
            gotKey = key;
            gotBundle = bundle;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // IAP and analytics are switched off, so the setup leaves only the ad side active.
        MkSDK.init(new MkSDK.Builder(app).setApplication(app).needIAP(false).needAnalytics(false));
        // A set-up Activity gives banners a content view to attach to and makes the app count as
        // foreground.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The game object argument is dropped; only method and JSON are kept, which is why
        // eventsReachUnityAsJson never sees the name it sets.
        AdsManager.getInstance().setUnityMsgLister((obj, method, json) -> events.add(method + " " + json));
    }

    @After
    public void tearDown() {
        AdsManager.destroy();
        MkSDK.destroy();
        CustomActivityManager.destroy();
        StandInAdServer.reset();
        FirebaseRemoteConfig.setServerValues(null);
        AmzApsUtil.setMediationSDKInitUtil(null);
        // -1 and "" are the unset values that the debug-mode check in
        // childSettingsFromMetaDataAndNoneInDebugMode expects.
        AdDFF.getInstance().setTagForChildDirectedTreatment(-1);
        AdDFF.getInstance().setMaxAdContentRating("");
        MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().build());
        // Debug mode is turned off both in the meta-data and in AppUtils, which reads it through
        // syncIsDebug.
        meta().putBoolean("DebugMode", false);
        AppUtils.syncIsDebug(app);
    }

    /**
     * Returns the live meta-data Bundle of the app's package info from the package manager shadow,
     * creating it when absent, so values put here are what the ad code reads as manifest
     * meta-data.
     */
    private Bundle meta() {
        android.content.pm.ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        return info.metaData;
    }

    /**
     * Polls up to 200 times with 50 ms real sleeps, about ten seconds in all, and runs due
     * UI-thread tasks each round so timers and posted callbacks can fire; the final assert fails
     * the test if the condition never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Builds a BannerAd matching one the manager creates, for queue lookups; index is the unit's
     * zero-based place in the unit list, so with "u1,u2,u3" u2 is 1 and u3 is 2.
     */
    private static BannerAd banner(AdVendor vendor, String unit, int index) {
        return new BannerAd.Builder(RuntimeEnvironment.getApplication()).setVendor(vendor).setUnitId(unit).setIndex(index).build();
    }

    private static RemoteAdsConfig remote(String json) {
        return AppUtils.fromJson(json, RemoteAdsConfig.class);
    }

    /** Job 1: only the chosen types are set up, and preloadAll loads those. */
    @Test
    public void setupAndPreloadAllLoadOnlyTheChosenTypes() {
        // Rewarded has a unit too but is left out of the mask, so its not being preloaded shows
        // the mask decides, not the presence of ids.
        meta().putString("Phone Banner", "ADMOB-b1");
        meta().putString("Phone Interstitial", "ADMOB-i1");
        meta().putString("Phone Rewarded", "ADMOB-r1");
        AdsManager.getInstance().setup(AdsManager.AD_BANNER | AdsManager.AD_INTERSTITIAL, false);
        AdsManager.getInstance().preloadAll();
        // Runs delayed tasks as well, so loads posted to the main thread finish before the
        // asserts.
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();

        assertTrue(BannerAds.getInstance().isInited());
        assertTrue(InterstitialAds.getInstance().isInited());
        assertFalse(RectAds.getInstance().isInited());
        assertFalse(HouseInterstitialAds.getInstance().isInited());
        assertFalse(RewardedAds.getInstance().isInited());
        assertTrue(BannerAds.getInstance().mBanner.isLoaded());
        assertTrue(InterstitialAds.getInstance().mInterstitial.isPreloaded());
        assertFalse(RewardedAds.getInstance().isPreloaded());
    }

    /** Job 2: the banner sits at the bottom of the top Activity, shows the first unit, is removed, and comes back where set. */
    @Test
    public void bannerShowsAtTheBottomAndIsRemoved() {
        // Units are comma separated as VENDOR-unitId; the first, u1, is the one expected on
        // screen.
        meta().putString("Phone Banner", "ADMOB-u1,DFP-u2");
        AdsManager.registerContextForBanner(activity);
        AdsManager.getInstance().setup(AdsManager.AD_BANNER, false);
        AdsManager.getInstance().preloadAll();
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();

        assertTrue(AdsManager.getInstance().showAd(AdsManager.AD_BANNER));
        // Attaching the banner is posted to the main thread, so the looper is idled before looking
        // at the view.
        ShadowLooper.idleMainLooper();
        View banner = BannerAds.getInstance().mBanner.getView();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(content, banner.getParent());
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Only the vertical gravity bits are compared, which leaves the horizontal gravity free.
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity & Gravity.VERTICAL_GRAVITY_MASK);
        // The banner container holds exactly one ad view, the unit being shown.
        assertEquals(1, ((ViewGroup) banner).getChildCount());
        assertEquals("u1", AdsManager.getInstance().getAdid(AdsManager.AD_BANNER));
        // Banners report ad_type "1"; interstitials report "4", as eventsReachUnityAsJson shows.
        assertTrue(events.contains("OnAdsExpanded {\"ad_type\":\"1\"}"));

        AdsManager.getInstance().removeAd(AdsManager.AD_BANNER);
        ShadowLooper.idleMainLooper();
        // The same view object is kept and shown again below, which is why its parent can be
        // checked again after the next show.
        assertNull(banner.getParent());
        assertTrue(events.contains("OnAdsCollapsed {\"ad_type\":\"1\"}"));

        // The position is changed while the banner is off screen; the next show attaches it with
        // gravity exactly TOP.
        AdsManager.getInstance().setBannerPosition(AdsManager.AD_BANNER, Gravity.TOP);
        AdsManager.getInstance().showAd(AdsManager.AD_BANNER);
        ShadowLooper.idleMainLooper();
        assertSame(content, banner.getParent());
        assertEquals(Gravity.TOP, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
    }

    /** Rule: the shown units turn every refresh period, in their order, back to the first. */
    @Test
    public void bannerUnitsRotateEachRefreshPeriod() throws InterruptedException {
        meta().putString("Phone Banner", "ADMOB-u1,DFP-u2");
        AdsManager.registerContextForBanner(activity);
        AdsManager manager = AdsManager.getInstance();
        manager.setup(AdsManager.AD_BANNER, false);
        // An interval of 1 keeps each period short enough that two rotations fit within waitFor's
        // ten-second limit.
        manager.setRefreshInterval(AdsManager.AD_BANNER, 1);
        manager.preloadAll();
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        manager.showAd(AdsManager.AD_BANNER);
        ShadowLooper.idleMainLooper();

        assertEquals("u1", manager.getAdid(AdsManager.AD_BANNER));
        // Two units rotate u1, then u2, then back to u1.
        waitFor(() -> "u2".equals(manager.getAdid(AdsManager.AD_BANNER)));
        waitFor(() -> "u1".equals(manager.getAdid(AdsManager.AD_BANNER)));
    }

    /** Job 3: RectAds joins its manager (no-op by design); a rect ad view can be built. */
    @Test
    public void rectAdsJoinTheirManager() {
        // No rect unit is configured, yet RectAds reports inited and holds the shared
        // RectAdManager instance.
        AdsManager.getInstance().setup(AdsManager.AD_RECT, false);
        AdsManager.getInstance().preloadAll();
        assertTrue(RectAds.getInstance().isInited());
        assertSame(RectAdManager.getInstance(), RectAds.getInstance().mRect);
        // A rect ad view built on the Activity keeps it as its context.
        assertSame(activity, new MkRectAd(activity) { }.getContext());
    }

    /** Job 4: the per-type calls reach their facade; interrupted ads do not show until recovered. */
    @Test
    public void perTypeApiReachesTheFacades() {
        meta().putString("Phone Banner", "ADMOB-u1");
        meta().putString("Phone Interstitial", "ADMOB-i1");
        AdsManager.registerContextForBanner(activity);
        AdsManager manager = AdsManager.getInstance();
        manager.setup(AdsManager.AD_BANNER | AdsManager.AD_INTERSTITIAL, false);
        manager.preloadAll();
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();

        // While interrupted, showAd returns false for the banner; recoveryAds makes the same call
        // succeed.
        manager.interruptAds();
        assertTrue(manager.isAdsInterrupted());
        assertFalse(manager.showAd(AdsManager.AD_BANNER));
        manager.recoveryAds();
        assertTrue(manager.showAd(AdsManager.AD_BANNER));
        ShadowLooper.idleMainLooper();
        View content = activity.findViewById(android.R.id.content);
        // The banner is 50 dp tall, converted to pixels and rounded, and as wide as the content
        // view.
        assertEquals(Math.round(AppUtils.convertDpToPixel(50)), manager.getAdBannerHeight(AdsManager.AD_BANNER));
        assertEquals(content.getWidth(), manager.getAdBannerWidth(AdsManager.AD_BANNER));
        assertEquals("u1", manager.getAdid(AdsManager.AD_BANNER));

        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        assertTrue(manager.showAd(AdsManager.AD_INTERSTITIAL));
        ShadowLooper.idleMainLooper();
        assertEquals("i1", manager.getAdid(AdsManager.AD_INTERSTITIAL));
    }

    /** Job 5: a unit with no fill waits in its queue, and the queue timer loads it again in the foreground. */
    @Test
    public void failedBannerIsRetriedFromItsQueue() throws InterruptedException {
        AdsManager manager = AdsManager.getInstance();
        // Three banner units; BANNER_IN_Q1 lists one-based seats for queue 1, so "1, 2" puts u2
        // (index 1, seat 2) in queue 1 and u3 (index 2, seat 3) in queue 2; both queue timers are
        // 1.
        manager.setRemoteConfig(remote("{\"PHONE_BANNER_IDS\":\"ADMOB-u1,ADMOB-u2,ADMOB-u3\",\"BANNER_IN_Q1\":\"1, 2\","
                + "\"BANNER_Q1_TIMER\":1,\"BANNER_Q2_TIMER\":1}"));
        // Only u1 can fill, so u2 and u3 fail and are cached in their queues.
        StandInAdServer.setNoFill("u2", true);
        StandInAdServer.setNoFill("u3", true);
        manager.setup(AdsManager.AD_BANNER, false);
        // The listener only counts loads; the other four callbacks are left empty.
        BannerAds.getInstance().setAdsListener(new AdsListener() {
            public void onAdsLoaded(AdType adType) { events.add("loaded"); }
            public void onAdsFailed(AdType adType, AdsErrorCode errorCode) { }
            public void onAdsExpanded(AdType adType) { }
            public void onAdsCollapsed(AdType adType) { }
            public void onAdsClicked(AdType adType) { }
        });
        manager.preloadAll();
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();

        // events is shared with the Unity listener from setUp, so this size counts every entry,
        // here the single load of u1.
        assertEquals(1, events.size());
        BannerAd u2 = banner(AdVendor.ADMOB, "u2", 1);
        BannerAd u3 = banner(AdVendor.ADMOB, "u3", 2);
        assertTrue(manager.checkContainedInQueue(u2, 1));
        assertTrue(manager.checkContainedInQueue(u3, 2));

        // Once u2 can fill, the queue 1 timer reloads it: a second entry arrives and u2 leaves its
        // queue, while u3 still has no fill and stays in queue 2.
        StandInAdServer.setNoFill("u2", false);
        waitFor(() -> events.size() == 2 && !manager.checkContainedInQueue(u2, 1));
        assertTrue(manager.checkContainedInQueue(u3, 2));
    }

    /** Rule: queue 1 or 2 by seat: local rule by the number of units, else the remote seats. */
    @Test
    public void queueChoiceFollowsLocalRuleOrRemoteSeats() {
        AdsManager manager = AdsManager.getInstance();
        BannerAd second = banner(AdVendor.ADMOB, "u2", 1);
        BannerAd third = banner(AdVendor.ADMOB, "u3", 2);
        // The first argument is the number of units; with three units and no remote seats, index 1
        // goes to queue 1 and index 2 to queue 2.
        manager.cacheToQueue(3, second);
        manager.cacheToQueue(3, third);
        assertTrue(manager.checkContainedInQueue(second, 1));
        assertTrue(manager.checkContainedInQueue(third, 2));
        // Both are removed so the remote-seat half starts from empty queues.
        manager.removeFromQueue(second);
        manager.removeFromQueue(third);

        // Seats are one-based, so "1, 3" sends the third unit (index 2, seat 3) to queue 1 and the
        // second (seat 2, not listed) to queue 2, the reverse of the local rule.
        manager.setRemoteConfig(remote("{\"PHONE_BANNER_IDS\":\"ADMOB-u1,ADMOB-u2,ADMOB-u3\",\"BANNER_IN_Q1\":\"1, 3\"}"));
        manager.cacheToQueue(3, second);
        manager.cacheToQueue(3, third);
        assertTrue(manager.checkContainedInQueue(second, 2));
        assertTrue(manager.checkContainedInQueue(third, 1));
    }

    /** Job 6: AdsManager relays the ad events to the Unity game object as JSON. */
    @Test
    public void eventsReachUnityAsJson() {
        AdsManager manager = AdsManager.getInstance();
        manager.setGameObjName("Ads");
        manager.onAdsClicked(AdType.AdTypeBannerAds);
        manager.onAdsCollapsed(AdType.AdTypeInterstitialAds);
        manager.onAdsExpandedWithInfo(AdType.AdTypeBannerAds, banner(AdVendor.ADMOB, "u1", 0));
        manager.onRewarded("coins", 5, false);
        // Expected order is the call order: expanding with a BannerAd adds its unit as ad_id, and
        // onRewarded sends the amount as a string and skipped false as "0".
        assertEquals("[OnAdsClicked {\"ad_type\":\"1\"}, OnAdsCollapsed {\"ad_type\":\"4\"}, "
                + "OnAdsExpanded {\"ad_type\":\"1\",\"ad_id\":\"u1\"}, "
                + "OnRewarded {\"item_name\":\"coins\",\"amount\":\"5\",\"isskipped\":\"0\"}]", events.toString());
    }

    /**
     * Job 7: MkSDK's remote config, with mediation-adapter init on and AdMob the provider, starts GMA with the cached
     * child-directed settings, Amazon APS from its meta-data class, and the ads.
     */
    @Test
    public void googleAdsStartWithCachedChildSettingsAndAmazonAps() {
        // The cached child config says tag 1 and rating G while the meta-data says "false", which
        // childSettingsFromMetaDataAndNoneInDebugMode shows maps to 0; the request configuration
        // ends with 1 and G, so the cached values win.
        BaseInternalManager.saveLocalValueToFile(app, "tag_for_child",
                "{\"tag_for_child_directed_treatment\":1,\"max_ad_content_rating\":\"G\"}");
        meta().putString("DFF_TagForChildren", "false");
        // APP_IDS entries are VENDOR-appId; Amazon's init receives the prefix "AMAZON-" as its key
        // and "amz-app" as APP_ID.
        meta().putString("APP_IDS", "ADMOB-ca-app-pub-1~2,AMAZON-amz-app");
        meta().putString("AMAZON-InitializerClassName", AmazonInit.class.getName());
        meta().putString("ADMOB_APP_ID", "ca-app-pub-1234567890123456~1234567890");
        // The remote config arrives as one JSON string under "remote_config": mediation adapter
        // init on, AdMob as provider, and an interstitial unit so a preload can be seen.
        FirebaseRemoteConfig.setServerValues(Collections.singletonMap("remote_config", "{\"ENABLE_MediationAdapterInitialization\":1,"
                + "\"MEDIATION_PROVIDER\":\"admob\",\"PHONE_INTERSTITIAL_IDS\":\"ADMOB-i1\"}"));
        MkSDK.getInstance().preProcess(activity);
        // Three seconds of main-looper time let the fetch and the posted init steps run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AdsManager manager = AdsManager.getInstance();
        // The interstitial is preloaded although this test never calls setup or preloadAll; the
        // start came from preProcess.
        assertTrue(InterstitialAds.getInstance().mInterstitial.isPreloaded());

        RequestConfiguration configuration = MobileAds.getRequestConfiguration();
        assertEquals(1, configuration.getTagForChildDirectedTreatment());
        assertEquals("G", configuration.getMaxAdContentRating());

        assertTrue(manager.isSupportAmazonAps());
        AmazonInit amazon = (AmazonInit) AmzApsUtil.getMediationSDKInitUtil();
        assertEquals("AMAZON-", amazon.gotKey);
        assertEquals(AmzApsUtil.ACTION_INIT_SDK, amazon.gotBundle.getInt("ACTION"));
        assertEquals("amz-app", amazon.gotBundle.getString("APP_ID"));
    }

    /** Rule: without a cached config the meta-data DFF_* set the child-directed settings; none in debug mode. */
    @Test
    public void childSettingsFromMetaDataAndNoneInDebugMode() {
        // "false" becomes tag 0, and the rating "PG" is passed through.
        meta().putString("DFF_TagForChildren", "false");
        meta().putString("DFF_MaxAdContentRating", "PG");
        AdsManager.getInstance().setup(AdsManager.AD_BANNER, false);
        AdsManager.getInstance().initTagForChildAdsConfiguration();
        AdsManager.getInstance().initGoogleAdsSDKs();
        assertEquals(0, MobileAds.getRequestConfiguration().getTagForChildDirectedTreatment());
        assertEquals("PG", MobileAds.getRequestConfiguration().getMaxAdContentRating());

        AdsManager.destroy();
        // AdsManager is destroyed first, so the next setup starts fresh with debug mode read in
        // through AppUtils.
        meta().putBoolean("DebugMode", true);
        AppUtils.syncIsDebug(app);
        AdsManager.getInstance().setup(AdsManager.AD_BANNER, true);
        AdsManager.getInstance().initGoogleAdsSDKs();
        // The 0 and "PG" set above are gone: after destroy and a debug-mode start the
        // configuration reads the unset values -1 and "".
        assertEquals(-1, MobileAds.getRequestConfiguration().getTagForChildDirectedTreatment());
        assertEquals("", MobileAds.getRequestConfiguration().getMaxAdContentRating());
    }
}
