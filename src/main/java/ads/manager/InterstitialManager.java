/*
 * Manages one process-wide queue of interstitial slots and carries them from configuration through
 * loading, showing and reloading. initHandler reads the comma-separated unit list once, builds a
 * slot per distinct unit and creates a main-looper handler. preload then schedules one load per
 * slot at one-second spacing, and the queue timer starts when the handled loads match the slot
 * count. show serves the first ready slot in list order. Slot callbacks keep the shared
 * full-screen flag in step and request replacement loads, while activity callbacks pause the slots
 * in the background and resume them afterwards.
 */
package ads.manager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import app.ads.Analytics;
import app.ads.BaseAdManager;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsManager;
import com.common.android.ads.RemoteAdsConfig;
import com.common.android.ads.listener.AdsListener;
import com.common.android.base.application.BaseApplication;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CheckDoubleClickOrCall;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MkSDK;
import com.common.android.utils.TLog;

import java.util.ArrayList;
import java.util.List;

public class InterstitialManager extends BaseAdManager implements InterstitialController, Application.ActivityLifecycleCallbacks{
    private static InterstitialManager instance;
    /**
     * adUnits exists to detect duplicate unit ids; ads is the ordered slot list, also passed to
     * every slot as its queue.
     */
    private List<VendorAdUnit> adUnits = new ArrayList<>();
    private List<AdSlot> ads = new ArrayList<>();
    private static String logTag = "InterstitialLog";
    /**
     * Guards loadAdUnits so the configuration is read once; until it is set, activity resumes are
     * ignored.
     */
    private boolean loaded = false;
    /**
     * Number of load messages the handler has processed, checked against the slot count.
     */
    private int initiatedCount = 0;

    /**
     * Registration for activity callbacks depends on the SDK holding an application at
     * construction time.
     */
    private InterstitialManager() {
        if (MkSDK.getInstance().getApplication()!=null) {
            MkSDK.getInstance().getApplication().registerActivityLifecycleCallbacks(this);
        }
    }

    private int getAdUnitCount() {
        return adUnits.size();
    }

    /**
     * Singleton accessor with a locked second check; after destroy it creates a new, unloaded
     * instance.
     */
    public static InterstitialManager getInstance() {
        if (instance == null) {
            synchronized (InterstitialManager.class) {
                if (instance == null) {
                    instance = new InterstitialManager();
                }
            }
        }
        return instance;
    }

    @Override
    public synchronized void onAdError(AdSlot slot, String error) {
    }

    /**
     * Reads the unit list and builds one slot per distinct unit, with priority equal to the
     * entry's position. Test-ads mode leaves the list null, so nothing is built.
     */
    private void loadAdUnits() {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        String adUnitId = null;
        boolean isTest = AppUtils.isTestAds(context);
        if (isTest) {
            adUnitId = null;
        }else {
            getAdUnitCount();
            String name = "";
            boolean isPad = AppUtils.isTablet(context);
            if (isPad) {
                name = "Pad Interstitial";
            }else {
                name = "Phone Interstitial";
            }
            // remote config, when present, overrides the meta-data value
            RemoteAdsConfig adsConfig = AdsManager.getInstance().getRemoteConfig();
            adUnitId = AppUtils.getMetaData(context,name);
            // Any non-null remote config overrides the meta-data string, even if the chosen getter
            // yields null, which leaves the manager without slots.
            if (adsConfig!=null) {
                if (AppUtils.isTablet(context)) {
                    adUnitId = adsConfig.getPadInterstitialIds();
                }else {
                    adUnitId = adsConfig.getPhoneInterstitialIds();
                }
            }
        }
        if (adUnitId!=null) {
            String[] adUnitArray = adUnitId.split(",");
            if (adUnitArray!=null) {
                for (int i = 0; i < adUnitArray.length; i++) {
                    String unit = adUnitArray[i].trim();
                    TLog.d(logTag,"Initiate: Ad unit["+i+"] = "+unit);
                    // Blank entries, entries whose parsed id is empty and entries whose parsed id
                    // already exists are all skipped.
                    if (!TextUtils.isEmpty(unit)&&adUnits!=null&&!isUnitAdded(VendorAdUnit.parse(unit).getUnitId())) {
                        VendorAdUnit config = VendorAdUnit.parse(unit);
                        adUnits.add(config);

                        AdSlot slot = new AdSlot.Builder(context).setListener(listener).setSlotListener(this)
                                .setVendor(config.getVendor()).setAdUnitId(config.getUnitId())
                                .setPriority(i).setAdapterClassName(config.getPrefix())
                                .setAdSlot(config.getExtra()).setQueue(ads).setAdType(AdType.AdTypeInterstitialAds)
                                .build();
                        ads.add(slot);
                    }
                }
                // Skipped entries leave gaps in priority, so the slots are renumbered to their
                // positions. Example: "a, a, c" keeps a and c with priorities 0 and 2, then sets
                // them to 0 and 1.
                if (ads.size()!=adUnitArray.length) {
                    for (int i=0;i<ads.size();i++) {
                        AdSlot slot = ads.get(i);
                        if (slot!=null) {
                            slot.setPriority(i);
                        }
                    }
                }
            }
        }
    }

    private boolean hasAds() {
        return ads!=null&&!ads.isEmpty();
    }

    /**
     * Ready means at least one slot is loaded and not deferred.
     */
    @Override
    public boolean isAdReady() {
        boolean result = false;
        if (hasAds()) {
            for (int i=0;i<ads.size();i++) {
                AdSlot slot = ads.get(i);
                if (slot.isLoaded() && !slot.isDeferred()) {
                    result = true;break;
                }
            }
        }
        return result;
    }

    @Override
    public boolean isPreloaded() {
        return isAdReady();
    }

    /**
     * Tears down the slots, cancels pending load messages, stops listening to activity callbacks
     * and drops the singleton.
     */
    @Override
    public void destroy() {
        AdSlot slot = null;
        if (ads!=null) {
            for (int i=0;i<ads.size();i++) {
                slot = ads.get(i);
                slot.destroy();
            }
            ads.clear();ads = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (MkSDK.getInstance().getApplication()!=null) {
            MkSDK.getInstance().getApplication().unregisterActivityLifecycleCallbacks(this);
        }
        instance = null;
    }

    /**
     * Example of the ordering below: [promo, other, DFP] becomes DFP, promo, other, posted at 0, 1
     * and 2 seconds.
     */
    @Override
    public void preload() {
        initHandler();
        if (hasAds()) {
            // DFP slots are requested first, then custom promo slots, then the rest
            List<AdSlot> dfpAds = new ArrayList<>();
            List<AdSlot> promoAds = new ArrayList<>();
            List<AdSlot> otherAds = new ArrayList<>();
            AdSlot slot = null;
            for (int i=0;i<ads.size();i++) {
                slot = ads.get(i);
                if (slot.getAdVendor()== AdVendor.DFP) {
                    dfpAds.add(slot);
                }else if (slot.getAdVendor()== AdVendor.DFP_CUSTOM_PROMO) {
                    promoAds.add(slot);
                }else {
                    otherAds.add(slot);
                }
            }
            if (!promoAds.isEmpty()) {
                dfpAds.addAll(promoAds);
            }
            if (!otherAds.isEmpty()) {
                dfpAds.addAll(otherAds);
            }
            for (int i=0;i<dfpAds.size();i++) {
                Message msg = handler.obtainMessage();
                msg.obj = dfpAds.get(i);
                // Must match the code checked in initHandler's handler, or the loads never run.
                msg.what = 60101;
                handler.sendMessageDelayed(msg,i*1000);
            }
        }
    }

    @Override
    public void recoveryRequests() {
        AdSlot slot = null;
        for (int i=0;i<ads.size();i++) {
            slot = ads.get(i);
            slot.recover();
        }
    }

    /**
     * Pre-incrementing showCount means the first call logs placement 1; every call is counted
     * before the guards. Returns false for a repeat call within 2000 ms, true without showing if a
     * full-screen ad is already up, and false if nothing is ready.
     */
    @Override
    public boolean show() {
        boolean result = false;
        Analytics.logAdsPlacement("interstitial",++Analytics.showCount);
        String showFail = "interstitial"+"_"+"ads_show_failed";
        if (CheckDoubleClickOrCall.isFastDoubleClickOrCall(2000)) {
            TLog.w(logTag,"Multiple call show(), fucking skip!!!");
            Analytics.logFailure(showFail,"multiple_call_in_short_time",Analytics.showCount);
            return false;
        }
        if (BaseApplication.isFullScreenAdShowing) {
            Analytics.logFailure(showFail,"show_exist",Analytics.showCount);
            return true;
        }
        if (!isAdReady()) {
            Analytics.logFailure(showFail,"loaded_failed",Analytics.showCount);
            return false;
        }
        AdSlot slot = null;
        if (hasAds()) {
            // The first ready slot in list order is shown; loaded but deferred slots seen before
            // it are reloaded with the reason "Expired".
            for (int i=0;i<ads.size();i++) {
                slot = ads.get(i);
                if (slot!=null&&slot.isLoaded() && !slot.isDeferred()) {
                    slot.setAdCount(Analytics.showCount);
                    result = slot.show();
                    unitId = slot.getAdUnitId();
                    // Only non-promo slots lose their loaded state after showing, so a
                    // DFP_CUSTOM_PROMO slot can stay ready for the next call.
                    if (slot.getAdVendor()!= AdVendor.DFP_CUSTOM_PROMO) {
                        slot.resetLoaded();
                    }
                    break;
                }else if (slot.isLoaded() && slot.isDeferred()) {
                    slot.loadAd("Expired");
                }
            }
        }
        return result;
    }


    /**
     * First call builds the slots; the handler is created lazily and only processes load messages
     * posted by preload.
     */
    public void initHandler() {
        if (!loaded) {
            loadAdUnits();
            loaded = true;
        }
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper()){
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == 60101) {
                        Object obj = msg.obj;
                        String adMsg = "initiate";
                        if (obj instanceof AdSlot) {
                            ((AdSlot) obj).loadAd(adMsg);
                            initiatedCount++;
                            // Example: with 2 slots the timer starts when the second message is
                            // handled, one second after preload.
                            if (ads!=null && initiatedCount==ads.size()) {
                                TLog.d(logTag,"Start Interstitial queue timer");
                                AdsManager.getInstance().startQueueTimer(AdsManager.AD_INTERSTITIAL);
                            }
                        }
                    }
                }
            };
        }
    }


    /**
     * Updates the base listener and pushes it to each current slot.
     */
    @Override
    public void setAdsListener(AdsListener listener) {
        super.setAdsListener(listener);
        if (hasAds()) {
            AdSlot slot = null;
            for (int i = 0; i < ads.size(); i++) {
                slot = ads.get(i);
                slot.setAdsListener(listener);
            }
        }
    }

    @Override
    public void interruptRequests() {
        AdSlot slot = null;
        for (int i=0;i<ads.size();i++) {
            slot = ads.get(i);
            slot.release();
        }
    }

    @Override
    public boolean isAdShowing() {
        return adShowing;
    }

    /**
     * Sets the shared flag that show checks before trying a slot.
     */
    @Override
    public void onAdOpened(AdSlot slot) {
        BaseApplication.isFullScreenAdShowing = true;
    }

    /**
     * After a dismissal, findNextAd picks another slot that is not ready, and requestNextAd loads
     * it.
     */
    @Override
    public void onAdDismissed(AdSlot slot) {
        BaseApplication.isFullScreenAdShowing = false;
        requestNextAd(slot);
    }

    private void requestNextAd(AdSlot slot) {
        if (!hasAds() || slot==null) return;
        AdSlot nextSlot = findNextAd(slot.getPriority());
        if (nextSlot!=null && (!nextSlot.isLoaded()||nextSlot.isDeferred())) {
            TLog.d(logTag,"Ad_"+(slot.getPriority()+1)+" *Failed*,trigger to request Ad_"+(nextSlot.getPriority()+1));
            nextSlot.loadAd("show time out, request next ad_"+(nextSlot.getPriority()+1));
        }
    }

    /**
     * The closed slot is asked to load again right away; promo slots that report loaded afterwards
     * also report a render.
     */
    private void handleAdClosed(AdSlot slot) {
        if (!hasAds()||slot==null) return;
        TLog.i(logTag,"Ad_"+(slot.getPriority()+1)+" *Closed*,trigger to request itself one more time right now!");
        slot.loadAd("ads_closed");
        if (slot.getAdVendor()==AdVendor.DFP_CUSTOM_PROMO && slot.isLoaded()) {
            slot.reportPromoRender();
        }
    }

    @Override
    public void onAdClosed(AdSlot slot) {
        BaseApplication.isFullScreenAdShowing = false;
        handleAdClosed(slot);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    /**
     * Resumes every slot that is not showing, unless the resume comes from an in-app activity or
     * the slots are not built yet.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        boolean fromInAppActivity = CustomActivityManager.getInstance().resumeFromInAppActivity(activity);
        if (fromInAppActivity || !loaded)return;
        TLog.d(logTag,"Native App Resumed,resume all interstitial ads");
        AdSlot slot = null;
        for (int i=0;i<ads.size();i++) {
            slot = ads.get(i);
            if (!slot.isShowing()) {
                slot.resume();
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    /**
     * Acts only when the app as a whole is in the background, then pauses each slot.
     */
    @Override
    public void onActivityStopped(Activity activity) {
        if (CustomActivityManager.getInstance().isAppBackground()) {
            TLog.d(logTag,"App Paused,pause all interstitial ads");
            AdSlot slot = null;
            for (int i=0;i<ads.size();i++) {
                slot = ads.get(i);
                slot.pause();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * Returns true for an empty id or when adUnits already holds a config with this unit id.
     */
    private boolean isUnitAdded(String unit) {
        boolean result = false;
        if (TextUtils.isEmpty(unit)) return true;
        if (adUnits!=null) {
            int size = adUnits.size();
            VendorAdUnit config = null;
            for (int i=0;i<size;i++) {
                config = adUnits.get(i);
                if (config!=null&&unit.equals(config.getUnitId())) {
                    result = true;break;
                }
            }
        }
        return result;
    }

    /**
     * Scans in list order for a slot that is not ready, passing over the index equal to
     * currentPriority. Example: [ready, not ready, not ready] with currentPriority 1 returns index
     * 2.
     */
    private AdSlot findNextAd(int currentPriority) {
        AdSlot result = null;
        AdSlot slot = null;
        for (int i=0;i<ads.size();i++) {
            slot = ads.get(i);
            if (slot.isLoaded()&&!slot.isDeferred()) {
                continue;
            }
            if (i!=currentPriority) {
                result = slot;break;
            }
        }
        return result;
    }

    @Override
    public void setAdShowing(boolean result) {
        this.adShowing = result;
    }
}
