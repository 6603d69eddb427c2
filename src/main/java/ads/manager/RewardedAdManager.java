/*
 * Keeps one rewarded-ad manager per process. It turns configured ad unit strings into AdSlot
 * objects held in priority order, loads them in a staggered sequence, and shows the first slot
 * that is loaded and not deferred. initialize() must run before the slots are used, because it
 * parses the units once and creates the main-thread handler that preload() posts load messages to.
 * Slot callbacks update the shared BaseApplication.isFullScreenAdShowing flag and trigger reloads.
 * Activity lifecycle callbacks pause every slot when the app goes to background and resume them
 * when it returns.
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

import app.ads.Analytics;
import app.ads.BaseAdManager;

public class RewardedAdManager extends BaseAdManager implements InterstitialController, Application.ActivityLifecycleCallbacks {

	/**
	 * Set after the first loadAdUnits() so ad units are parsed only once; it also gates resuming
	 * slots when an activity resumes.
	 */
	private boolean initialized = false;
	/**
	 * Parsed unit configs, which hasAdUnit() searches to skip duplicate unit ids.
	 */
	private List<VendorAdUnit> adUnits = new ArrayList<>();
	/**
	 * Slots in priority order; each slot also receives this list as its queue, and destroy() sets
	 * it to null.
	 */
	private List<AdSlot> ads = new ArrayList<>();
	/**
	 * Counts slots that the handler has dispatched or that preload() skipped as repeats; when it
	 * reaches the slot count, the queue timer starts.
	 */
	private int preloadCount = 0;
	private static RewardedAdManager instance = null;

	/**
	 * Builds the singleton lazily with double-checked locking; after destroy() clears it, the next
	 * call builds a new manager.
	 */
	public static RewardedAdManager getInstance() {
		if (instance == null) {
			synchronized (RewardedAdManager.class) {
				if (instance == null) {
					instance = new RewardedAdManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Registers for activity lifecycle callbacks only when the SDK already holds an Application.
	 */
	private RewardedAdManager() {
		Application application = MkSDK.getInstance().getApplication();
		if (application != null) {
			application.registerActivityLifecycleCallbacks(this);
		}
	}

	private int getAdUnitCount() {
		return adUnits.size();
	}

	/**
	 * Test ads yield no ad units. Otherwise the device type picks a manifest metadata key, but a
	 * non-null remote config replaces that value with its rewarded ad ids. The comma-separated ids
	 * are trimmed, and empty ids or ids whose unit id is already present are skipped. Each
	 * remaining id becomes a slot whose priority is its index in the id list.
	 */
	private void loadAdUnits() {
		Context context = CustomActivityManager.getInstance().getApplicationContext();
		String data;
		if (AppUtils.isTestAds(context)) {
			data = null;
		} else {
			getAdUnitCount();
			String meta_name = AppUtils.isTablet(context) ? "Pad Rewarded" : "Phone Rewarded";
			RemoteAdsConfig remoteConfig = AdsManager.getInstance().getRemoteConfig();
			data = AppUtils.getMetaData(context, meta_name);
			if (remoteConfig != null) {
				data = remoteConfig.getAdsIds(context, AdType.AdTypeRewardedAds);
			}
		}
		if (data != null) {
			String[] ids = data.split(",");
			if (ids != null) {
				int length = ids.length;
				VendorAdUnit adUnitConfig;
				for (int idx = 0; idx < length; idx++) {
					data = ids[idx].trim();
					TLog.d("RewardedLog", "Initiate: Ad unit[" + idx + "] = " + data);
					if (TextUtils.isEmpty(data)) {
						continue;
					}
					if (adUnits != null) {
						if (!hasAdUnit(VendorAdUnit.parse(data).getUnitId())) {
							adUnitConfig = VendorAdUnit.parse(data);
							adUnits.add(adUnitConfig);
							AdSlot adSlot = new AdSlot.Builder(context)
									.setListener(listener)
									.setSlotListener(this)
									.setVendor(adUnitConfig.getVendor())
									.setAdUnitId(adUnitConfig.getUnitId())
									.setPriority(idx)
									.setQueue(ads)
									.setAdSlot(adUnitConfig.getExtra())
									.setAdapterClassName(adUnitConfig.getPrefix())
									.setAdType(AdType.AdTypeRewardedAds)
									.build();
							ads.add(adSlot);
						}
					}
				}
				// Skipped entries leave gaps: "a, ,b" gives priorities 0 and 2 to two slots, and
				// renumbering makes them 0 and 1 so priorities equal list positions, which
				// findFallbackAd() compares against.
				if (ads.size() != length) {
					// reset priority based on order in the list
					for (int idx = 0; idx < ads.size(); ++idx) {
						AdSlot adSlot = ads.get(idx);
						if (adSlot == null) {
							continue;
						}
						adSlot.setPriority(idx);
					}
				}
			}
		}
	}

	private boolean hasAdUnits() {
		return ads != null && !ads.isEmpty();
	}

	@Override
	public boolean isAdReady() {
		if (hasAdUnits()) {
			for (int i = 0, size = ads.size(); i < size; ++i) {
				AdSlot adSlot = ads.get(i);
				if (adSlot.isLoaded() && !adSlot.isDeferred()) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean isPreloaded() {
		return isAdReady();
	}

	@Override
	public void destroy() {
		if (ads != null) {
			for (AdSlot adSlot : ads) {
				adSlot.destroy();
			}
			ads.clear();
			ads = null;
		}
		Application application = MkSDK.getInstance().getApplication();
		if (application != null) {
			application.unregisterActivityLifecycleCallbacks(this);
		}
		instance = null;
	}

	@Override
	public void preload() {
		// Runs first because it parses the units and creates the handler used below.
		initialize();
		if (hasAdUnits()) {
			// DFP ads are requested first, then custom promo ads, then all others
			List<AdSlot> dfpAds = new ArrayList<>();
			List<AdSlot> dfpCustomPromoAds = new ArrayList<>();
			List<AdSlot> otherAds = new ArrayList<>();
			AdSlot adSlot;
			for (int i = 0, size = ads.size(); i < size; ++i) {
				adSlot = ads.get(i);
				if (adSlot.getAdVendor() == AdVendor.DFP) {
					dfpAds.add(adSlot);
				} else if (adSlot.getAdVendor() == AdVendor.DFP_CUSTOM_PROMO) {
					dfpCustomPromoAds.add(adSlot);
				} else {
					otherAds.add(adSlot);
				}
			}
			// The final order is DFP, then custom promo, then the rest, and each group keeps its
			// list order.
			if (!dfpCustomPromoAds.isEmpty()) {
				dfpAds.addAll(dfpCustomPromoAds);
			}
			if (!otherAds.isEmpty()) {
				dfpAds.addAll(otherAds);
			}

			// Each slot's load is posted i seconds after the call, where i is its position in the
			// combined order. Repeated ids are not posted but are still counted, so the count can
			// still reach the slot count: with three slots where the second repeats, the count
			// becomes 1 at once, 2 at 0 ms and 3 at 2000 ms, which starts the timer.
			for (int i = 0, size = dfpAds.size(); i < size; ++i) {
				final Message message = handler.obtainMessage();
				message.obj = dfpAds.get(i);
				message.what = 60103;
				String adId = dfpAds.get(i).getAdUnitId();
				if (AdsManager.getInstance().isAdIdRepeat(adId)) {
					TLog.d("RewardedLog", "Ad ID repeat, do not to preload, adUnitId = " + adId);
					preloadCount++;
				} else {
					handler.sendMessageDelayed(message, i * 1000L);
				}
			}
		}
	}

	@Override
	public void recoveryRequests() {
		for (AdSlot adSlot : ads) {
			adSlot.recover();
		}
	}

	@Override
	public boolean show() {
		// Increments the shared request counter before any check, so every attempt, including a
		// rejected one, is logged with its own number.
		Analytics.logAdsPlacement("reward", ++Analytics.showRequestCount);
		String event = "reward_" + "ads_show_failed";
		// Rejects a call that comes within 2000 ms of the previous one.
		if (CheckDoubleClickOrCall.isFastDoubleClickOrCall(2000L)) {
			TLog.w("RewardedLog", "Multiple call show(), fucking skip!!!");
			Analytics.logFailure(event, "multiple_call_in_short_time", Analytics.showRequestCount);
			return false;
		}
		// Another full-screen ad is already on screen; returning true lets the caller treat the
		// request as handled.
		if (BaseApplication.isFullScreenAdShowing) {
			Analytics.logFailure(event, "show_exist", Analytics.showRequestCount);
			return true;
		}
		if (!isAdReady()) {
			Analytics.logFailure(event, "loaded_failed", Analytics.showRequestCount);
			return false;
		}
		// Shows the first ready slot in list order. Any loaded but deferred slot met before it is
		// reloaded with the reason "Expired".
		if (hasAdUnits()) {
			for (int i = 0, size = ads.size(); i < size; ++i) {
				AdSlot adSlot = ads.get(i);
				if (adSlot != null && adSlot.isLoaded() && !adSlot.isDeferred()) {
					adSlot.setAdCount(Analytics.showRequestCount);
					boolean result = adSlot.show();
					// Custom promo slots keep their loaded state, which reloadClosedAd() checks
					// before reporting a promo render; every other slot is marked not loaded.
					if (adSlot.getAdVendor() != AdVendor.DFP_CUSTOM_PROMO) {
						adSlot.resetLoaded();
					}
					return result;
				} else if (adSlot.isLoaded() && adSlot.isDeferred()) {
					adSlot.loadAd("Expired");
				}
			}
		}
		return false;
	}

	/**
	 * Can be called repeatedly, because the units load once and the handler is created once. The
	 * handler uses the main looper, so slot loads run on the main thread.
	 */
	public void initialize() {
		if (!initialized) {
			loadAdUnits();
			initialized = true;
		}
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
						// Message code that preload() posts for a single slot load.
						case 60103:
							if (msg.obj instanceof AdSlot) {
								AdSlot slot = (AdSlot) msg.obj;
								slot.loadAd("initiate");
								RewardedAdManager.this.preloadCount++;
								// Once every slot has been loaded or skipped, the rewarded queue
								// timer starts.
								if (ads != null && preloadCount == ads.size()) {
									TLog.d("RewardedLog", "Start Rewarded Ad queue timer");
									AdsManager.getInstance().startQueueTimer(AdsManager.AD_REWARDED);
								}
							}
							break;
						default:
							break;
					}
				}
			};
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
		// Returning from an in-app activity does not resume slots, and slots that are showing are
		// left alone.
		if (!CustomActivityManager.getInstance().resumeFromInAppActivity(activity)) {
			if (initialized) {
				TLog.d("RewardedLog", "Native App Resumed,resume all interstitial ads");
				for (AdSlot adSlot : ads) {
					if (adSlot != null && !adSlot.isShowing()) {
						adSlot.resume();
					}
				}
			}
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// Slots pause only when the whole app has gone to background, not whenever a single
		// activity stops.
		if (CustomActivityManager.getInstance().isAppBackground()) {
			TLog.d("RewardedLog", "App Paused,pause all interstitial ads");
			for (AdSlot adSlot : ads) {
				if (adSlot != null) {
					adSlot.pause();
				}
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
	 * Finds another slot that still needs loading and requests it, so that a ready ad can follow
	 * the dismissed one. Log messages number ads as priority plus one.
	 */
	private void requestNextAd(AdSlot adSlot) {
		if (hasAdUnits() && adSlot != null) {
			AdSlot nextAd = findFallbackAd(adSlot.getPriority());
			if (nextAd != null) {
				if (!nextAd.isLoaded() || nextAd.isDeferred()) {
					TLog.d("RewardedLog", "Ad_" + (adSlot.getPriority() + 1)
							+ " *Failed*,trigger to request Ad_" + (nextAd.getPriority() + 1));
					nextAd.loadAd("show time out, request next ad_" + (nextAd.getPriority() + 1));
				}
			}
		}
	}

	@Override
	public synchronized void onAdError(AdSlot adSlot, String error) {
	}

	@Override
	public void onAdDismissed(AdSlot adSlot) {
		// Clearing the flag lets show() go past its show_exist branch again.
		BaseApplication.isFullScreenAdShowing = false;
		requestNextAd(adSlot);
	}

	@Override
	public void onAdClosed(AdSlot adSlot) {
		BaseApplication.isFullScreenAdShowing = false;
		reloadClosedAd(adSlot);
	}

	@Override
	public void onAdOpened(AdSlot adSlot) {
		// While this flag is set, show() returns true without showing another slot.
		BaseApplication.isFullScreenAdShowing = true;
	}

	@Override
	public void setAdsListener(AdsListener listener) {
		// Also pushes the new listener into every existing slot.
		super.setAdsListener(listener);
		if (hasAdUnits()) {
			for (AdSlot adSlot : ads) {
				adSlot.setAdsListener(listener);
			}
		}
	}

	@Override
	public void interruptRequests() {
		for (AdSlot adSlot : ads) {
			adSlot.release();
		}
	}

	/**
	 * Reloads the closed slot right away. For a custom promo slot, which show() leaves marked
	 * loaded, a render is reported when the slot still reports loaded after the reload request.
	 */
	private void reloadClosedAd(AdSlot adSlot) {
		if (!hasAdUnits() || adSlot == null) {
			return;
		}
		TLog.i("RewardedLog", "Ad_" + (adSlot.getPriority() + 1) + " *Closed*,trigger to request itself one more time right now!");
		adSlot.loadAd("ads_closed");
		if (adSlot.getAdVendor() == AdVendor.DFP_CUSTOM_PROMO) {
			if (adSlot.isLoaded()) {
				adSlot.reportPromoRender();
			}
		}
	}

	/**
	 * Returns the first slot in list order that is not loaded or is deferred, skipping the slot
	 * whose list index equals ignore, which is a priority. Returns null when every other slot is
	 * ready.
	 */
	private AdSlot findFallbackAd(int ignore) {
		for (int i = 0, size = ads.size(); i < size; ++i) {
			AdSlot adSlot = ads.get(i);
			if (!adSlot.isLoaded() || adSlot.isDeferred()) {
				if (i != ignore) {
					return adSlot;
				}
			}
		}

		return null;
	}

	@Override
	public boolean isAdShowing() {
		return adShowing;
	}

	@Override
	public void setAdShowing(boolean state) {
		adShowing = state;
	}

	/**
	 * An empty id counts as present, so loadAdUnits() skips entries whose parsed unit id is empty;
	 * other ids are compared against every parsed config.
	 */
	private boolean hasAdUnit(String adUnitId) {
		if (TextUtils.isEmpty(adUnitId)) {
			return true;
		}
		if (adUnits != null) {
			VendorAdUnit adUnitConfig;
			for (int i = 0, size = adUnits.size(); i < size; ++i) {
				adUnitConfig = adUnits.get(i);
				if (adUnitConfig != null) {
					if (adUnitId.equals(adUnitConfig.getUnitId())) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
