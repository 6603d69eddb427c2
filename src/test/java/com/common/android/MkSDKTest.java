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
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.android.billingclient.api.BillingClient;
import com.common.android.ads.AdsManager;
import com.common.android.analyticscenter.AnalyticsManager;
import com.common.android.base.AdDFF;
import com.common.android.base.BaseInternalManager;
import com.common.android.datasync.DataBackupHelper;
import com.common.android.datasync.UserProfile;
import com.common.android.iap.billing.BillingClientLifecycle;
import com.common.android.iap_googleplay.PurchaseDatabase;
import com.common.android.moregame.MoreGames;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MkSDK;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.StandInAdServer;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.ads.Analytics;

/** MkSDK started as a host app starts it: BaseApplication from the manifest, the Builder, preProcess from an Activity. */
@RunWith(RobolectricTestRunner.class)
public class MkSDKTest {
    /**
     * The first four characters, "DFP-", are stripped before the unit is requested, so the tests
     * look for INTERSTITIAL.substring(4), i.e. "/6499/remote/interstitial".
     */
    private static final String INTERSTITIAL = "DFP-/6499/remote/interstitial";
    private static final String BANNER = "DFP-/6499/remote/banner";
    /**
     * The remote ad config as one JSON string; after a start the cache file must hold exactly this
     * text.
     */
    private static final String REMOTE_ADS = "{\"PHONE_INTERSTITIAL_IDS\":\"" + INTERSTITIAL + "\","
            + "\"PHONE_BANNER_IDS\":\"" + BANNER + "\"}";
    /**
     * One consumable in-app product; billing should then list only "coins".
     */
    private static final String IAP = "{\"skus\":[{\"id\":\"coins\",\"type\":\"inapp\",\"flag\":\"consume\"}]}";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each Unity message as "object.method:message", in the order it arrived.
     */
    private final List<String> unity = new ArrayList<>();
    /**
     * Size of the shared Firebase event log before this test's start. events() skips that many
     * entries, so earlier tests' events never count.
     */
    private int eventsBefore;
    /**
     * Kept in a field so that tearDown can stop it even when an assertion fails.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        // The fake Firebase event log outlives each test, so take the offset before anything is
        // logged.
        eventsBefore = FirebaseAnalytics.getInstance(app).getLoggedEvents().size();
        meta("GpIapKey", "the-app-key");
        // The local ad unit. The tests expect it to be requested only when no remote config is
        // available.
        meta("Phone Interstitial", "DFP-/6499/local/interstitial");
    }

    @After
    public void tearDown() throws Exception {
        // Stop the HTTP server first so that its port is released even if a later reset throws.
        if (server != null) {
            server.stop(0);
        }
        MkSDK.destroy();
        DataBackupHelper.destroy();
        // The cloud-save test writes under "Android"; clear it so the next test starts with an
        // empty database.
        FirebaseDatabase.getInstance().getReference("Android").setValue(null);
        FirebaseRemoteConfig.setServerValues(null);
        StandInAdServer.reset();
        BillingClient.resetForTest();
        Analytics.disable();
        // The tag_for_child remote value changes the process-wide request configuration; put back
        // the default.
        MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().build());
        // These singletons have no destroy call. Null their static fields so the next test builds
        // fresh ones.
        for (Class<?> c : new Class<?>[]{BillingClientLifecycle.class, PurchaseDatabase.class, MoreGames.class, AdDFF.class}) {
            // The two billing classes name the field INSTANCE; the others name it instance.
            Field instance = c.getDeclaredField(c == BillingClientLifecycle.class || c == PurchaseDatabase.class ? "INSTANCE" : "instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    private void meta(String key, Object value) {
        ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        // The manifest may declare no meta-data, so create the bundle on first use.
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        // Integers go in as int and everything else is cast to String. A Boolean value would throw
        // ClassCastException.
        if (value instanceof Integer) {
            info.metaData.putInt(key, (Integer) value);
        } else {
            info.metaData.putString(key, (String) value);
        }
    }

    private static void idle() {
        // Advances Robolectric's clock by 3 s and runs every main-looper task due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private MkSDK.Builder builder() {
        return new MkSDK.Builder(app).setApplication(app);
    }

    /** build() from the application, then preProcess from the first Activity. */
    private MkSDK start(MkSDK.Builder builder) {
        MkSDK sdk = builder.build();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.preProcess(activity);
        idle();
        return sdk;
    }

    /** MkSDK.destroy() and the singletons a process restart clears; the files and prefs stay. */
    private void restart() {
        // Only singletons are reset; cached files and SharedPreferences stay, so the next start
        // sees what this one saved.
        MkSDK.destroy();
        DataBackupHelper.destroy();
        Analytics.disable();
        // Register the application again so the next start finds it set.
        CustomActivityManager.getInstance().setApplication(app);
    }

    private static Map<String, String> server(String... keyValues) {
        Map<String, String> values = new HashMap<>();
        // Arguments come in key, value pairs. An odd count throws ArrayIndexOutOfBoundsException
        // on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            values.put(keyValues[i], keyValues[i + 1]);
        }
        return values;
    }

    private List<Pair<String, Bundle>> events() {
        List<Pair<String, Bundle>> all = FirebaseAnalytics.getInstance(app).getLoggedEvents();
        // This is a view of the shared list, so call it again after new events rather than keeping
        // an old result.
        return all.subList(eventsBefore, all.size());
    }

    /** The ad units the ad managers requested, as their ad events name them. */
    private List<String> requestedUnits() {
        List<String> units = new ArrayList<>();
        for (Pair<String, Bundle> event : events()) {
            // Matched by suffix, so every ad manager's own "..._ads_request" event counts.
            if (event.first.endsWith("ads_request")) {
                units.add(event.second.getString("ads_id"));
            }
        }
        return units;
    }

    private List<String> eventNames() {
        List<String> names = new ArrayList<>();
        for (Pair<String, Bundle> event : events()) {
            names.add(event.first);
        }
        return names;
    }

    private static List<String> products() {
        return BillingClientLifecycle.getInstance((Application) RuntimeEnvironment.getApplication()).getInappProductIds();
    }

    private String serve(String path, String body) throws Exception {
        // Port 0 lets the system pick a free port; the returned base URL carries it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is in UTF-8 bytes, not chars, so that the body is not truncated.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void awaitMain(BooleanSupplier done) throws InterruptedException {
        // The deadline is 10 s of real time, because the fetches run on real threads.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // Results are posted to the main looper, so run it on each pass or the condition never
            // becomes true.
            idle();
        }
        // Fails the test if the deadline passed without the condition holding.
        assertTrue(done.getAsBoolean());
    }

    // (1) start: billing from the last cached iap config, analytics on, a second build refused; destroy
    @Test
    public void startSetsUpBillingAndAnalyticsAndDestroyReleasesIt() {
        // Saved before build(), so billing can only get its products from the cached config.
        BaseInternalManager.saveLocalValueToFile("iap_config", IAP);
        MkSDK sdk = builder().appPlatform(1).appStoreCode(32).build();
        idle();
        assertTrue(MkSDK.checkSDKInited());
        assertEquals(Arrays.asList("coins"), products());
        sdk.onAnalytics("level_up", "7");
        assertEquals("level_up", events().get(events().size() - 1).first);
        try {
            // Any second start while the SDK is inited must throw.
            MkSDK.init(app, app);
            fail("a second start is refused");
        } catch (RuntimeException expected) {
        }

        MkSDK.destroy();
        assertFalse(MkSDK.checkSDKInited());
        try {
            sdk.preProcess(Robolectric.buildActivity(Activity.class).setup().get());
            fail("preProcess needs a started SDK");
        } catch (RuntimeException expected) {
        }
    }

    // (1) the Builder's switches: billing, analytics and ads off
    @Test
    public void switchedOffPartsStayOff() {
        // Remote config offers ads and ads events, so anything that still appears comes from the
        // switches being ignored.
        FirebaseRemoteConfig.setServerValues(server("remote_config", REMOTE_ADS, "enable_ads_event", "1"));
        MkSDK sdk = start(builder().needIAP(false).needAnalytics(false).needAds(false));
        assertNull(sdk.getIAPHelper());
        sdk.onAnalytics("level_up", "7");
        assertTrue(eventNames().isEmpty());
        assertNull(AdsManager.getInstance().getRemoteConfig());
    }

    // (4) remote config: ads set up for its units, ads events on, iap config to billing, all cached for the next start
    @Test
    public void remoteConfigSetsUpTheAdsAndIsCachedForTheNextStart() {
        FirebaseRemoteConfig.setServerValues(server("remote_config", REMOTE_ADS, "enable_ads_event", "1",
                "iap_config", IAP, "tag_for_child", "{\"tag_for_child_directed_treatment\":1}"));
        start(builder().setAdTypes(AdsManager.AD_INTERSTITIAL | AdsManager.AD_BANNER));
        // Both remote units are requested and the local unit is not, so the remote config replaced
        // the local one.
        assertTrue(requestedUnits().contains(INTERSTITIAL.substring(4)));
        assertTrue(requestedUnits().contains(BANNER.substring(4)));
        assertFalse(requestedUnits().contains("/6499/local/interstitial"));
        assertTrue(eventNames().contains("rc_complete"));
        assertEquals(Arrays.asList("coins"), products());
        assertEquals(1, MobileAds.getRequestConfiguration().getTagForChildDirectedTreatment());
        // The raw remote text is cached verbatim for the next start.
        assertEquals(REMOTE_ADS, BaseInternalManager.getLocalValueFromFile("remote_config"));

        restart();
        // No server values on the second start, so only the cache can supply the remote unit.
        FirebaseRemoteConfig.setServerValues(null);
        // Move the offset so that only the second start's requests are compared.
        eventsBefore = FirebaseAnalytics.getInstance(app).getLoggedEvents().size();
        start(builder().setAdTypes(AdsManager.AD_INTERSTITIAL));
        assertEquals(Arrays.asList(INTERSTITIAL.substring(4)), requestedUnits());
    }

    // (4) no answer in 5 s: the ads start from the local config once; the late answer is kept for the next start
    @Test
    public void aLateRemoteConfigIsOnlyCached() throws Exception {
        FirebaseRemoteConfig.setServerValues(server("remote_config", REMOTE_ADS, "enable_ads_event", "1"));
        MkSDK sdk = builder().setAdTypes(AdsManager.AD_INTERSTITIAL).enableAdsEvent(true).build();
        sdk.preProcess(Robolectric.buildActivity(Activity.class).setup().get());
        // Run only the network check. The fetch answer is then posted to a main looper that does
        // not run, so it cannot arrive before the 5 s timeout.
        shadowOf(Looper.getMainLooper()).runOneTask(); // the network check, which starts the fetch
        long end = System.currentTimeMillis() + 10000;
        // Wait in real time without idling the looper, until the SDK gives up and logs rc_timeout.
        while (!eventNames().contains("rc_timeout") && System.currentTimeMillis() < end) {
            Thread.sleep(50); // the answer waits on the held main looper
        }
        // Now the late answer is delivered. It must be cached without starting the ads again.
        idle();
        assertEquals(Arrays.asList("/6499/local/interstitial"), requestedUnits());
        assertEquals(REMOTE_ADS, BaseInternalManager.getLocalValueFromFile("remote_config"));
    }

    // (2) privacy gate on a China store, then (4) the remote config from the CDN
    @Test
    public void chinaStoreAsksForPrivacyConsentThenFetchesTheCdnConfig() throws Exception {
        String json = "{\"remote_config\":" + REMOTE_ADS + ",\"enable_ads_event\":\"1\"}";
        // The CDN path is built from store code, package name and versionName, so the version is
        // fixed to match the served path.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.2";
        String host = serve("/android/json/33/" + app.getPackageName() + "/1.2.json", json);
        meta("PlatformCode", 33);
        meta("RemoteConfigCdnUrl", host);
        start(builder().appStoreCode(33).setAdTypes(AdsManager.AD_INTERSTITIAL));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.privacy_dlg_disagree), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // Until the user agrees, nothing is stored and no ad is requested.
        assertNull(BaseInternalManager.getLocalValueFromSP("PrivacyAgreed"));
        assertTrue(requestedUnits().isEmpty());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("yes", BaseInternalManager.getLocalValueFromSP("PrivacyAgreed"));
        awaitMain(() -> requestedUnits().contains(INTERSTITIAL.substring(4)));
        // The CDN config start also writes app_icon.png to the files dir; wait for it too.
        awaitMain(() -> new File(app.getFilesDir(), "app_icon.png").exists());

        // agreed once: the next start asks no more and fetches again
        restart();
        eventsBefore = FirebaseAnalytics.getInstance(app).getLoggedEvents().size();
        start(builder().appStoreCode(33).setAdTypes(AdsManager.AD_INTERSTITIAL));
        awaitMain(() -> requestedUnits().contains(INTERSTITIAL.substring(4)));
        // Only the first start's dialog was ever shown, so the stored agreement stopped the second
        // one.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    // (3) network check: nothing is fetched while offline; once connected the remote config is
    @Test
    public void remoteConfigWaitsForTheNetwork() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Disconnected Wi-Fi makes the network check hold back the remote config fetch.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        FirebaseRemoteConfig.setServerValues(server("remote_config", REMOTE_ADS, "enable_ads_event", "1"));
        start(builder().setAdTypes(AdsManager.AD_INTERSTITIAL).needShowNetwrokCheckingProgress(true));
        assertFalse(eventNames().contains("rc_complete"));
        assertNull(AdsManager.getInstance().getRemoteConfig());
        ViewGroup content = CustomActivityManager.getInstance().getTopActivity().findViewById(android.R.id.content);
        // needShowNetwrokCheckingProgress puts a ProgressBar first in the content view while the
        // app waits for the network.
        assertTrue(content.getChildAt(0) instanceof ProgressBar);

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The first idle only removes the progress bar; the fetch finishes on the second one.
        idle();
        assertEquals(0, content.getChildCount());
        idle();
        assertTrue(eventNames().contains("rc_complete"));
        assertTrue(requestedUnits().contains(INTERSTITIAL.substring(4)));

        // with the check switched off, the config is fetched at once
        restart();
        // No network info at all; with checkNetwork(false) the config is still fetched.
        shadowOf(cm).setActiveNetworkInfo(null);
        eventsBefore = FirebaseAnalytics.getInstance(app).getLoggedEvents().size();
        start(builder().checkNetwork(false).setAdTypes(AdsManager.AD_INTERSTITIAL));
        assertTrue(eventNames().contains("rc_complete"));
    }

    // (5) analytics: MkSDK's listener methods and AnalyticsManager reach Firebase Analytics
    @Test
    public void analyticsEventsReachFirebase() {
        MkSDK sdk = builder().build();
        sdk.onAnalytics("shop", "open", "coins", 3L);
        HashMap<String, Object> adEvent = new HashMap<>();
        adEvent.put("Category", "ads");
        adEvent.put("Action", "show");
        adEvent.put("Label", "banner");
        sdk.onAdsAnalytics(adEvent);
        HashMap<String, String> params = new HashMap<>();
        params.put("level", "4");
        AnalyticsManager.getInstance().sendEventByMap("level_end", params);

        List<Pair<String, Bundle>> events = events();
        // Every call becomes exactly one event, in call order, named by its category or event
        // name.
        assertEquals(Arrays.asList("shop", "ads", "level_end"), eventNames());
        assertEquals("coins", events.get(0).second.getString("label"));
        assertEquals(3L, events.get(0).second.getLong("value"));
        assertEquals("show", events.get(1).second.getString("action"));
        assertEquals("4", events.get(2).second.getString("level"));
    }

    // (6) cloud save: anonymous sign-in, the sync brings the newer save from the server to the Android app
    @Test
    public void cloudSaveReachesTheAndroidApp() {
        // Local save at time 1 and server save at time 50, so the server copy is the newer one and
        // must win.
        app.getSharedPreferences("userSys", Context.MODE_PRIVATE).edit()
                .putString("u", "player-1").putLong("t", 1L).putString("v", "{\"level\":1}").commit();
        FirebaseDatabase.getInstance().getReference("Android/User/player-1").setValue(new UserProfile("{\"level\":9}", 50L));
        final List<String> synced = new ArrayList<>();
        MkSDK sdk = builder().needDataSync(true).build();
        sdk.setAndroidDataSyncListener(synced::add);
        sdk.preProcess(Robolectric.buildActivity(Activity.class).setup().get());
        idle();
        assertEquals(Arrays.asList("{\"level\":9}"), synced);
    }

    // (7) Unity: the listener reaches the parts; network status once Unity is ready, the synced save, purchases;
    // (8) the more-games config from remote config, then from its cache on a start without it
    @Test
    public void unityHearsTheNetworkTheSavePurchasesAndMoreGames() throws Exception {
        FirebaseRemoteConfig.setServerValues(server("remote_config", REMOTE_ADS, "more_games", "{\"apps\":[]}"));
        MkSDK sdk = start(unityBuilder());
        assertTrue(unity.contains("MkSDK.OnDataSync:"));
        assertTrue(unity.contains("MoreGames.OnMoreGamesLoaded:{\"apps\":[]}"));
        // The network status is held back until Unity reports that it is ready.
        assertFalse(unity.contains("MkSDK.OnNetworkStatus:true"));
        assertNotNull(AdsManager.getInstance().getUnityMsgLister());

        // unityIsReady is private; call it by reflection the way Unity's side would.
        Method ready = MkSDK.class.getDeclaredMethod("unityIsReady"); // Unity's own call
        ready.setAccessible(true);
        ready.invoke(sdk);
        assertTrue(unity.contains("MkSDK.OnNetworkStatus:true"));
        BillingClientLifecycle.getInstance(app).queryPurchasesAsync(BillingClient.ProductType.INAPP);
        idle();
        // Compare only the text before the first "{", because the purchase JSON varies.
        assertEquals("IAPManager.OnPurchasesQueried:", unity.get(unity.size() - 1).split("\\{")[0]);

        restart();
        unity.clear();
        // No remote more_games on this start, so the message can only come from the cache.
        FirebaseRemoteConfig.setServerValues(null);
        start(unityBuilder());
        assertTrue(unity.contains("MoreGames.OnMoreGamesLoaded:{\"apps\":[]}"));
    }

    private MkSDK.Builder unityBuilder() {
        return builder().appPlatform(4).needDataSync(true)
                .setUnityMessageListener((obj, method, msg) -> unity.add(obj + "." + method + ":" + msg));
    }
}
