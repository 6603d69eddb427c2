/*
 * Rotates a set of banner ad units inside one bottom-anchored container view, as a lazily created
 * process-wide singleton. load() builds the units once from remote config or manifest metadata,
 * then initiates them through a main-thread handler with one message per unit. show() attaches the
 * container to the top activity's content view and starts turns. startTurns() arms a one-shot task
 * on a shared thread pool; its handler message runs checkTurn() and then startTurns() again, so
 * turns repeat until cancelTimers() runs. currentIndex, showNextAfterClick and pendingShow are
 * state shared by these paths, and currentIndex must stay a valid position in bannerItems.
 */
package ads.manager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import app.ads.AdProvider;
import com.common.android.ads.AdType;
import com.common.android.ads.AdsManager;
import com.common.android.ads.RemoteAdsConfig;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.view.MkAdContainer;
import com.common.android.base.BaseInternalManager;
import com.common.android.base.application.BaseApplication;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own item listener and activity callback, so each BannerAd built in loadAdUnits
 * reports load and dismiss events back here.
 */
public class BannerAdManager extends AdProvider implements AdProvider.ActivityCallback, BannerItemListener {
   /**
    * Units in display order; after loadAdUnits each item's getIndex() equals its list position,
    * which checkTurn, showAdNow and getAdUnitId rely on when they call get(currentIndex). The list
    * also serves as the lock for checkTurn and showAdNow.
    */
   private List<BannerAd> bannerItems = new ArrayList<>();

   /**
    * Volatile so the double-checked locking in getInstance publishes a fully built manager;
    * release() clears it.
    */
   private static volatile BannerAdManager instance = null;

   private MkAdContainer bannerContainer;
   private Timer timer;
   private long elapsedMs = 0;

   private Handler bannerHandler;

   private static String logTag = "BannerLog";
   /**
    * Turn period in seconds; the scheduler gets refreshSeconds * 1000 ms, so the default 15 gives
    * 15000.
    */
   private int refreshSeconds = 15;
   /**
    * List position of the unit shown now, or -1 before any unit is shown; findItemToShow returns
    * null for -1.
    */
   private int currentIndex = -1;
   /**
    * Set when startTurns finds the container still empty; resumeTurns retries the turns and clears
    * it.
    */
   private boolean pendingShow = false;
   /**
    * Keeps repeated load() calls from parsing the unit list again.
    */
   private boolean initialized = false;
   /**
    * Set when a unit is dismissed; while it is set, findItemToShow gives no fallback to the
    * current unit, and the next ready unit is shown on resume or on load.
    */
   private boolean showNextAfterClick = false;
   /**
    * Counts handled initiate messages; the banner queue timer starts when this equals the number
    * of units.
    */
   private int loadedCount = 0;

   /**
    * The pending one-shot turn; null means no turn is scheduled, which startTurns and show() test.
    */
   ScheduledFuture<?> refreshTask = null;

   /**
    * Builds the container and handler at once, so getView() returns null if no application context
    * existed at construction.
    */
   protected BannerAdManager() {
      init();
      this.setAnalytics(this);
   }

   /**
    * Runs on the main thread from the turn message. Shows the first enabled, unexpired, ready
    * unit, then retires expired units. Does nothing while currentIndex is -1, because
    * findItemToShow returns null then.
    */
   private void checkTurn() {
      synchronized (bannerItems) {
         if (bannerItems == null || bannerItems.isEmpty()) {
            return;
         }
         BannerAd item;
         item = findItemToShow(currentIndex);
         if (item == null || !item.isReady()) {
            return;
         }
         RemoteAdsConfig cfg = AdsManager.getInstance().getRemoteConfig();
         if (cfg != null) {
            cfg.getBannerRefreshTimer();
         }
         if (currentIndex > -1) {
            BannerAd preItem = bannerItems.get(currentIndex);
            if (preItem == null) {
            }
            else {
               // The showed event is logged only when the turn really switches units; showing the
               // same unit again logs nothing.
               if (item.getIndex() != preItem.getIndex()) {
                  preItem.logEvent("ads_showed_15s");
               }
            }
         }
         item.showFrom("MSG_BANNER_CHECK_TURN");
         currentIndex = item.getIndex();
         this.expireItems();
      }
   }

   /**
    * Shows a unit immediately, outside the turn cycle, then restarts the cycle. Timers are
    * cancelled first so a pending turn cannot fire between this show and the new schedule.
    */
   private void showAdNow() {
      cancelTimers();
      TLog.e(logTag, "Show at top:" + "call showAdRightNow");
      BannerAd item;
      synchronized (bannerItems) {
         if (bannerItems != null && !bannerItems.isEmpty()) {
            boolean found = false;
            for (BannerAd it : bannerItems) {
               if (it.isEnabled() && !it.isExpired()) {
                  found = true;
                  break;
               }
            }
            // With no enabled, unexpired unit left, currentIndex is reset so findItemToShow
            // returns null and startTurns picks the first enabled ready unit instead.
            if (!found) {
               currentIndex = -1;
            }
            item = findItemToShow(currentIndex);
            if (item != null && item.isReady()) {
               if (currentIndex > -1) {
                  BannerAd preItem = bannerItems.get(currentIndex);
                  if (preItem == null) {
                  }
                  else {
                     if (item.getIndex() != preItem.getIndex()) {
                        preItem.logEvent("ads_clicked");
                     }
                  }
               }
               item.showFrom("showAdRightNow");
               currentIndex = item.getIndex();
               this.expireItems();
            }
         }
      }
      // refreshTask is null after cancelTimers, so startTurns may pick a first unit and re-arms
      // the turn if the container already holds a child view.
      this.startTurns();
   }

   /**
    * Picks a first unit only when no turn is scheduled and none is shown yet: the first enabled
    * ready unit in list order. It then schedules the next turn, or defers through pendingShow to
    * resumeTurns while the container has no child view. Returns early if init left the handler or
    * container null.
    */
   private void startTurns() {
      if (bannerHandler == null || bannerContainer == null) {
         return;
      }
      if (refreshTask == null) {
         if (currentIndex < 0) {
            if (bannerItems == null || bannerItems.isEmpty()) {
            }
            else {
               int size = bannerItems.size();
               BannerAd item = null;
               for (int n = 0; n < size; n++) {
                  item = bannerItems.get(n);
                  if (item == null) {
                  }
                  else {
                     if (item.isEnabled()) {
                        if (item.isReady()) {
                           item.showFrom("startCheckTurns");
                           currentIndex = item.getIndex();
                           break;
                        }
                     }
                  }
               }
            }
         }
      }
      if (bannerContainer.getChildCount() == 0) {
         pendingShow = true;
      }
      else {
         rescheduleRefresh(refreshSeconds * 1000);
      }
   }

   /**
    * Synchronized with rescheduleRefresh so a cancel and a new schedule do not interleave;
    * cancel(false) lets a turn task that is already running finish posting its message.
    */
   private synchronized void cancelTimers() {
      if (timer != null) {
         timer.purge();
         timer.cancel();
         timer = null;
      }
      if (refreshTask != null) {
         refreshTask.cancel(false);
         refreshTask = null;
      }
   }
   /**
    * Tablets take their size from the utility and stop here on a null result; phones use 320 by 50
    * dp. The layout uses the converted pixel height with MATCH_PARENT width, anchored bottom
    * centre, and the view stays GONE until show().
    */
   private void createContainer() {
      Context context = CustomActivityManager.getInstance().getApplicationContext();
      int[] size;
      int width;
      int height;
      // Without an application context no container is built and bannerContainer stays null, which
      // startTurns and show() check for.
      if (context == null) {
         TLog.e(logTag, "Banner inited error!!!!!");
         return;
      }
      if (AppUtils.isTablet(context)) {
         size = AppUtils.getAdjustBannerSize4Tablet(context);
         if (size == null) {
            TLog.e(logTag, "Get banner size for tablet wrong!!!!!");
            return;
         }
         width = size[0];
         height = size[1];
      } else {
         width = 320;
         height = 50;
      }

      AppUtils.convertDpToPixel(width);
      height = (int) AppUtils.convertDpToPixel(height);

      bannerContainer = new MkAdContainer(context);
      layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
              height, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
      bannerContainer.setLayoutParams(layoutParams);
      bannerContainer.setBackgroundColor(Color.BLACK);
      bannerContainer.setVisibility(View.GONE);
   }

   private int getItemCount() {
      return bannerItems.size();
   }

   /**
    * The unsynchronized first check avoids taking the lock once the instance exists; the second
    * check inside the lock stops two threads from both constructing it.
    */
   public static BannerAdManager getInstance() {
      if (instance == null) {
         synchronized (BannerAdManager.class) {
            if (instance == null) {
               instance = new BannerAdManager();
            }
         }
      }
      return instance;
   }

   /**
    * Retires units that are enabled, expired and ready by pausing their loading and marking them
    * Expired; a unit that is expired but not ready is left untouched.
    */
   private void expireItems() {
      if (bannerItems == null || bannerItems.isEmpty()) {
         return;
      }
      for (int n = 0; n < bannerItems.size(); n++) {
         BannerAd item = bannerItems.get(n);
         if (item == null) {
            continue;
         }
         if (item.isEnabled() && item.isExpired()) {
            if (item.isReady()) {
               item.pauseLoad();
               item.updateState("Expired");
            }
         }
      }
   }

   /**
    * True if any unit is enabled, whether or not it is ready or expired; onResume tests it before
    * showing the next unit.
    */
   private boolean hasActiveItem() {
      int size = bannerItems.size();
      BannerAd item = null;
      for (int n = 0; n < size; n++) {
         item = bannerItems.get(n);
         if (item == null) {
            continue;
         }
         if (item.isEnabled()) {
            return true;
         }
      }
      return false;
   }
   /**
    * Reads the unit list for the device type from manifest metadata under the Pad or Phone Banner
    * key, replaced by the remote config list whenever that config exists. In test-ads mode no list
    * is read and no units are built. The remote refresh timer replaces refreshSeconds only when it
    * is positive.
    */
   private void loadAdUnits() {
      Context context = CustomActivityManager.getInstance().getApplicationContext();
      String unitString = null;
      if (AppUtils.isTestAds(context)) {
      }
      else {
         getItemCount();
         String key;
         if (AppUtils.isTablet(context)) {
            key = "Pad Banner";
         }
         else {
            key = "Phone Banner";
         }
         RemoteAdsConfig cfg = AdsManager.getInstance().getRemoteConfig();
         unitString = AppUtils.getMetaData(context, key);
         if (cfg != null) {
            if (AppUtils.isTablet(context)) {
               unitString = cfg.getPadBannerIds();
            }
            else {
               unitString = cfg.getPhoneBannerIds();
            }
         }
         if (cfg != null && cfg.getBannerRefreshTimer() > 0) {
            refreshSeconds = cfg.getBannerRefreshTimer();
         }
      }
      if (unitString == null) {
         return;
      }
      // Units are comma separated and trimmed, and empty entries are skipped, so "a, ,b" yields
      // two units.
      String[] units = unitString.split(",");
      if (units == null) {
         return;
      }
      VendorAdUnit config = null;
      BannerAd item = null;
      for (int n = 0; n < units.length; n++) {
         String unit = units[n];
         unit = unit.trim();
         TLog.d(logTag, "Initiate: Ad unit[" + n + "]" + " = " + unit);
         if (TextUtils.isEmpty(unit)) {
            continue;
         }
         // Each unit gets its split position as index, the shared sibling list and container, and
         // the period in ms.
         config = VendorAdUnit.parse(unit);
         item = new BannerAd.Builder(context).setManager(this).setItemListener(this).setAdsListener(listener)
                 .setVendor(config.getVendor()).setUnitId(config.getUnitId()).setExtra(config.getExtra())
                 .setPrefix(config.getPrefix())
                 .setSiblings(bannerItems)
                 .setContainer(bannerContainer)
                 .setRefreshMs(refreshSeconds * 1000)
                 .setIndex(n).build();
         // A unit the list already contains is not added a second time.
         if (bannerItems != null && !bannerItems.contains(item)) {
            bannerItems.add(item);
         }
      }

      // Skipped or duplicate entries leave gaps in the indices, so units are renumbered to their
      // list positions: in "a, ,b" unit b moves from index 2 to 1, which keeps
      // bannerItems.get(currentIndex) valid.
      if (bannerItems.size() != units.length) {
         for (int n = 0; n < bannerItems.size(); n++) {
            item = bannerItems.get(n);
            if (item != null) {
               item.setIndex(n);
            }
         }
      }
   }

   private void initHandler() {
      if (bannerHandler == null) {
         // Bound to the main looper, so turns and unit state updates run on the UI thread even
         // when posted from the scheduler's pool thread.
         bannerHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
               super.handleMessage(msg);
               switch (msg.what) {
                  // Turn message from rescheduleRefresh: shows the due unit, then startTurns
                  // schedules the next turn, which keeps the cycle going.
                  case 60002:
                     checkTurn();
                     startTurns();
                     break;
                  case 60005:
                     Object obj = msg.obj;
                     if (obj instanceof BannerAd) {
                        ((BannerAd) obj).updateState("initiate");

                        loadedCount += 1;

                        // Compared for equality, so the queue timer starts when the count reaches
                        // the unit count; with three units it starts on the third message.
                        if (bannerItems != null && loadedCount == bannerItems.size()) {
                           TLog.d(logTag, "Start Banner queue timer");
                           AdsManager.getInstance().startQueueTimer(AdsManager.AD_BANNER);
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

   /**
    * Retries startTurns after it deferred because the container was empty; does nothing when
    * nothing is pending.
    */
   public synchronized void resumeTurns() {
      if (pendingShow) {
         CustomActivityManager.getInstance().getApplicationContext();
         pendingShow = false;
         this.startTurns();
      }
   }

   /**
    * Can be called again, because the container and handler are only made when missing.
    */
   protected void init() {
      if (bannerContainer == null) {
         createContainer();
      }
      initHandler();
   }

   /**
    * Returns the first unit in list order that is enabled, unexpired and ready, not the unit after
    * reqIndex. If none qualifies and no dismissal is pending, it falls back to the unit at
    * reqIndex, which may not be ready, so callers check isReady(). reqIndex -1 gives null.
    */
   private BannerAd findItemToShow(int reqIndex) {
      if (reqIndex < 0) {
         return null;
      }
      if (bannerItems == null || bannerItems.isEmpty()) {
         return null;
      }
      BannerAd item = null;
      for (int n = 0; n < bannerItems.size(); n++) {
         item = bannerItems.get(n);
         if (item == null) {
            continue;
         }
         if (item.isEnabled() && !item.isExpired()) {
            if (item.isReady()) {
               return item;
            }
         }
      }
      if (!showNextAfterClick) {
         return bannerItems.get(reqIndex);
      }
      return null;
   }


   @Override
   public View getView() {
      return bannerContainer;
   }


   /**
    * Stops and hides the dismissed unit and sets showNextAfterClick, so the next resume or unit
    * load shows another unit at once.
    */
   @Override
   public void onAdDismissed(BannerAd item) {
      if (item != null) {
         item.pauseLoad();
         item.markHidden();
         showNextAfterClick = true;
      }
   }

   /**
    * Stops every unit's timer and the turn schedule; turns resume only when startTurns runs again,
    * for example from show().
    */
   @Override
   public void pauseAds() {
      if (bannerItems != null && !bannerItems.isEmpty()) {
         for (BannerAd it : bannerItems) {
            it.cancelTimer();
         }
      }
      cancelTimers();
      elapsedMs = 0;
   }

   /**
    * Counts as loaded when any unit is enabled and unexpired, even if not ready; otherwise the
    * base class decides.
    */
   @Override
   public boolean isLoaded() {
      if (bannerItems == null || bannerItems.isEmpty()) {
      }
      else {
         for (BannerAd item : bannerItems) {
            if (item.isEnabled() && !item.isExpired()) {
               return true;
            }
         }
      }
      return super.isLoaded();
   }

   /**
    * Builds the units on the first call only; every call then posts the staggered initiate
    * messages on the UI thread.
    */
   @Override
   public void load() {
      if (!initialized) {
         loadAdUnits();
         initialized = true;
      }
      BaseApplication.runOnUiThread(new Runnable() {
         @Override
         public void run() {
            if (bannerItems == null || bannerItems.isEmpty()) {
               return;
            }

            int size = bannerItems.size();

            // DFP units first, then custom promo units, then the rest; each one a second apart.
            List<BannerAd> dfpItems = new ArrayList<BannerAd>();
            List<BannerAd> promoItems = new ArrayList<BannerAd>();
            List<BannerAd> otherItems = new ArrayList<BannerAd>();
            BannerAd item = null;
            for (int n = 0; n < size; n++) {
               item = bannerItems.get(n);
               if (item.getVendor() == AdVendor.DFP) {
                  dfpItems.add(item);
                  continue;
               }
               if (item.getVendor() == AdVendor.DFP_CUSTOM_PROMO) {
                  promoItems.add(item);
               }
               else {
                  otherItems.add(item);
               }
            }
            // Units [other, promo, DFP] are thus initiated as DFP at 0 s, promo at 1 s and other
            // at 2 s; within each group list order is kept.
            if (!promoItems.isEmpty()) {
               dfpItems.addAll(promoItems);
            }
            if (!otherItems.isEmpty()) {
               dfpItems.addAll(otherItems);
            }

            item = null;
            for (int n = 0; n < dfpItems.size(); n++) {
               Message msg = bannerHandler.obtainMessage();
               item = dfpItems.get(n);
               msg.obj = item;
               msg.what = 60005;
               bannerHandler.sendMessageDelayed(msg, n * 1000);
            }
         }
      });
   }

   /**
    * Only pauses each unit's timer; the shown unit and the turn schedule stay as they are.
    */
   @Override
   public void refresh() {
      if (bannerItems == null || bannerItems.isEmpty()) {
         return;
      }

      for (BannerAd item : bannerItems) {
         item.pauseTimer();
      }
   }
   /**
    * Does nothing unless the container has a parent. On the UI thread, turns are cancelled and
    * units detached before the view leaves the layout, and the listener then hears that the banner
    * collapsed.
    */
   @Override
   public void hide() {
      if (this.destroyed) {
         TLog.i(logTag, "JavaLog remove Banner Ads.");
      }
      synchronized (this) {
         if (bannerContainer != null) {
            if (bannerContainer.getParent() != null) {
               BaseApplication.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                     cancelTimers();
                     BannerAd item;
                     if (bannerItems != null && !bannerItems.isEmpty()) {
                        int size = bannerItems.size();
                        for (int n = 0; n < size; n++) {
                           item = bannerItems.get(n);
                           if (item == null) {
                              continue;
                           }
                           item.detach();
                        }
                     }
                     container.removeView(bannerContainer);
                     bannerContainer.setVisibility(View.GONE);
                     bannerContainer.setRemoved(true);
                     if (listener != null) {
                        listener.onAdsCollapsed(AdType.AdTypeBannerAds);
                     }
                  }
               });
            }
         }
      }
   }

   /**
    * On the UI thread, a container without a parent is attached to the top activity's content
    * view, unready units start loading and turns start; a container that is already attached is
    * just made visible, re-arming turns only when none is scheduled. If no content view is found,
    * nothing is added and no expanded event is sent.
    */
   @Override
   public synchronized void show() {
      BaseApplication.runOnUiThread(() -> {
   if (destroyed) {
      TLog.i(logTag, "JavaLog show Banner Ads.");
   }
   if (bannerContainer != null && bannerContainer.getParent() == null) {
      // layoutParams may have been replaced by addToLayout, so it is applied again before
      // attaching.
      bannerContainer.setLayoutParams(layoutParams);
      bannerContainer.setVisibility(View.VISIBLE);
      bannerContainer.setRemoved(false);
      if (container == null) {
         Activity activity = CustomActivityManager.getInstance().getTopActivity();
         if (activity != null) {
            // The content view found here is kept in container for later shows and for hide().
            container = activity.findViewById(android.R.id.content);
         }
      }
      if (container != null) {
         container.addView(bannerContainer);
         if (bannerItems == null || bannerItems.isEmpty()) {
         }
         else {
            int size = bannerItems.size();
            for (int n = 0; n < size; n++) {
               BannerAd item = bannerItems.get(n);
               if (item == null) {
                  continue;
               }
               if (!item.isReady()) {
                  item.startLoad();
               }
            }
         }
         startTurns();
         if (listener != null) {
            listener.onAdsExpanded(AdType.AdTypeBannerAds);
         }
      }
   }
   else {
      if (bannerContainer != null) {
         bannerContainer.setVisibility(View.VISIBLE);
         bannerContainer.setRemoved(false);
         if (listener != null) {
            listener.onAdsExpanded(AdType.AdTypeBannerAds);
         }
         if (refreshTask == null) {
            startTurns();
         }
         if (bannerItems == null || bannerItems.isEmpty()) {
         }
         else {
            int size = bannerItems.size();
            for (int n = 0; n < size; n++) {
               BannerAd item = bannerItems.get(n);
               if (item == null) {
                  continue;
               }
               if (!item.isReady()) {
                  item.startLoad();
               }
            }
         }
      }
   }
});
   }

   /**
    * Replaces any pending turn with a single turn after delay ms. The task runs on a pool thread,
    * so it only posts a turn message to the main handler, which runs the turn and calls startTurns
    * to schedule the next one.
    */
   protected synchronized void rescheduleRefresh(int delay) {
      cancelTimers();
      refreshTask =  BaseInternalManager.getInstance().getScheduledThreadPool().schedule(new Runnable() {
         @Override
         public void run() {
            elapsedMs += refreshSeconds;
            Message msg = Message.obtain();
            msg.what = 60002;
            msg.obj = 60003;
            bannerHandler.sendMessage(msg);
         }
      }, delay, TimeUnit.MILLISECONDS);
   }

   /**
    * Also hands the listener to every existing unit; units built later receive it in loadAdUnits.
    */
   @Override
   public void setListener(AdsListener listener) {
      super.setListener(listener);
      if (bannerItems == null || bannerItems.isEmpty()) {
         return;
      }
      for (BannerAd item : bannerItems) {
         item.setAdsListener(listener);
      }
   }
   /** The rotation period, in ms: the turns and each unit's display period. */
   @Override
   public void setRefreshInterval(int interval) {
      super.setRefreshInterval(interval);
      // Seconds come from integer division, so 1500 ms gives a 1 s turn while each unit keeps 1500
      // ms.
      refreshSeconds = interval / 1000;
      for (BannerAd item : bannerItems) {
         item.setRefreshMs(interval);
      }
   }

   /** The unit shown now. */
   @Override
   public String getAdUnitId() {
      // Relies on currentIndex being a valid list position, kept so by the renumbering in
      // loadAdUnits.
      return currentIndex > -1 ? bannerItems.get(currentIndex).getAdUnitId() : super.getAdUnitId();
   }

   /**
    * Stops turns, posts the view removal, destroys and drops every unit, removes pending handler
    * messages, and clears the singleton so the next getInstance builds a fresh manager.
    */
   @Override
   public void release() {
      cancelTimers();
      hide();
      if (bannerItems != null && !bannerItems.isEmpty()) {
         for (BannerAd ad : bannerItems) {
            ad.destroy();
         }
         bannerItems.clear();
      }
      if (bannerHandler != null) {
         bannerHandler.removeCallbacksAndMessages(null);
         bannerHandler = null;
      }
      instance = null;
   }

   /**
    * While ads are interrupted, the dismissal flag is dropped and nothing loads. Otherwise every
    * unit restarts loading, and after a dismissal the next unit is shown at once; the flag is
    * cleared only after showAdNow, so findItemToShow cannot fall back to the dismissed unit.
    */
   @Override
   public synchronized void onResume(Activity activity) {
      if (AdsManager.getInstance().isAdsInterrupted()) {
         showNextAfterClick = false;
         return;
      }
      if (bannerItems == null || bannerItems.isEmpty()) {
      }
      else {
         int size = bannerItems.size();
         for (int n = 0; n < size; n++) {
            BannerAd item = bannerItems.get(n);
            if (item == null) {
               continue;
            }
            item.startLoad();
         }
         if (hasActiveItem() && showNextAfterClick) {
            TLog.d(logTag, "Show at top: Show next ads after current ad clicked!");
            showAdNow();
            showNextAfterClick = false;
         }
      }
   }

   /**
    * Stores the params for show(), forcing full width, and applies them at once if the container
    * exists.
    */
   @Override
   public void addToLayout(final FrameLayout.LayoutParams params) {
      if (params != null) {
         BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               layoutParams = params;
               layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
               if (BannerAdManager.this.bannerContainer != null) {
                  BannerAdManager.this.bannerContainer.setLayoutParams(layoutParams);
               }
            }
         });
      }
   }

   /**
    * Detaches every unit when the activity pauses; loading restarts in onResume.
    */
   @Override
   public void onPause(Activity activity) {
      if (bannerItems == null || bannerItems.isEmpty()) {
      }
      else {
         int size = bannerItems.size();
         for (int n = 0; n < size; n++) {
            BannerAd item = bannerItems.get(n);
            if (item == null) {
               continue;
            }
            item.detach();
         }
      }
   }

   /**
    * After a dismissal, the first ready unit that is not a custom promo triggers an immediate
    * show; clearing the flag before showAdNow makes this fire once per dismissal.
    */
   @Override
   public void onAdLoaded(BannerAd item) {
      if (showNextAfterClick) {
         if (item.isReady() && item.getVendor() != AdVendor.DFP_CUSTOM_PROMO) {
            TLog.d(logTag, "Show at top:" + "Show next ads after current ad clicked!" + " ====>in loaded callback");
            showNextAfterClick = false;
            showAdNow();
         }
      }
   }

   @Override
   public void onAdFailed(BannerAd item, String message) {
   }

   @Override
   public void onAdClicked(BannerAd item) {
   }


   @Override
   public void onAdExpired(BannerAd item) {
   }
}
