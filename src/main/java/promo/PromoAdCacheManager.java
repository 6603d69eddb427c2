/*
 * Keeps the promotional ad creatives for one ad id and fetches their media files ahead of display.
 * initialize parses a JSON array of creatives, skips the app's own package and marks installed
 * apps as dismissed. It groups the creatives by rank and stores the deduplicated list in shared
 * preferences, with a timestamp that expires after 24 hours; inside that window it merges the new
 * list with the cached one by cache-key sets. setTriggerAndPreload builds a preload list of up to
 * three creatives, taking ranks in ascending order, then downloads the uncached ones one after
 * another. Results reach the listeners whose key equals the trigger, while a main-looper handler
 * runs retries and batch counting. initialize must run first, because it creates the listener
 * list, the rank map and the handler that later calls rely on.
 */
package promo;

import ad.AdCreative;
import app.ads.Analytics;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.common.android.InternalInterfaceManager;
import com.common.android.ads.platform.multiple.promoad.CachedCreativeData;
import com.common.android.base.BaseInternalManager;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MD5Util;
import com.common.android.utils.TLog;
import com.common.android.utils.Utils;
import com.downloader.OnDownloadListener;
import com.downloader.PRDownloader;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PromoAdCacheManager {
    /**
     * Maps each rank to its creatives. Both branches of initialize merge into it without clearing
     * it first; cachePreloadAdsList and refreshInstalledState read it.
     */
    private ConcurrentHashMap<Integer, List<AdCreative>> dfpCustomPromoMap;//请求下来之后，原始的广告数据全集，多个level对应的创意
    /**
     * The deduplicated list that saveCachedData serializes; cacheAd replaces entries in it by
     * cache key.
     */
    private CopyOnWriteArrayList<AdCreative> dfpCustomPromoList = null;//请求下来之后，原始的去重广告数据全集
    /**
     * Ascending copy of the rank map's keys, rebuilt by sortLevels at the end of initialize.
     */
    private ArrayList<Integer> sortedLevels = null;//排序之后的多个层级
    private Gson gson = null;
    private String logTag = "PromoAdCreative";
    private Handler handler;
    /**
     * Set by getCurrentAd and, when still null, by batchDownload; the deprecated downloadCurrentAd
     * path works only on this creative.
     */
    private AdCreative currentAd;//应用内当前用于展示的最新广告offer资源，只缓存一个
    /**
     * Shared-preferences key for the cached JSON; the same key with a "_TIME" suffix holds the
     * last update time in milliseconds.
     */
    private String cacheKey;//广告缓存的key
    /**
     * Listeners are notified only when their getKey() equals this value, so nothing is announced
     * while it is null.
     */
    private String trigger;//通知回调时使用的触发点
    private String requestTag;//请求数据时使用的触发点
    private String adsId;
    /**
     * Holds at most three creatives: loopProcessPreloadAds adds only while the size is below
     * three, and evictPreloadAd frees a slot when it is full.
     */
    private CopyOnWriteArrayList<AdCreative> preloadList = new CopyOnWriteArrayList<>();//一次性最多预载入的广告资源，存放于内存中
    private CopyOnWriteArrayList<CreativeListener> listeners;
    /**
     * Creatives that were offered to the preload list, plus those cacheAd stores;
     * pickNextPreCachedAd chooses only from this list.
     */
    private CopyOnWriteArrayList<AdCreative> assetsPreCachedList = new CopyOnWriteArrayList<>();//本地缓存中的所有广告资源列表
    /**
     * Only the first cachePreloadAdsList call sorts explicitly; the TreeSet copy used there is
     * already in ascending order.
     */
    private boolean levelsSorted = false;
    /**
     * Counted up by handler messages 1002 to 1004 and reset to zero together with batchSize
     * whenever a batch is reported done.
     */
    private int completedCount = 0;
    private int batchSize = 0;
    private BatchCallback batchCallback = null;
    /**
     * True until the first batchDownload returns; that first call announces creatives that can
     * already be preloaded, and later calls announce only currentAd.
     */
    private boolean initialLoad = true;

    /**
     * 回调预载入就绪的广告offer资源列表，最多保留3个
     */
    private interface PreloadCallback {
        /**
         * cachePreloadAdsList calls this synchronously and passes the live preload list, not a
         * copy.
         */
        void onPreloadListReady(List<AdCreative> ads);
    }

    /**
     * 批量下载完成的回调
     */
    private interface BatchCallback {
        /**
         * Fired either when onBatchItemDone reaches the last index, or from the handler when
         * completedCount reaches batchSize.
         */
        void onBatchDone();
    }

    /**
     * Rebuilds sortedLevels in ascending rank order from the current map keys, for example keys
     * {3, 1, 2} give [1, 2, 3]; a null map leaves the previous list untouched.
     */
    private void sortLevels() {
        if (null == dfpCustomPromoMap) {
            return;
        }
        sortedLevels = new ArrayList<>(dfpCustomPromoMap.keySet());
        Collections.sort(sortedLevels, new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                return o1 > o2 ? 1 : -1;
            }
        });
    }

    /**
     * 1.预载入过滤资源的有效性，确保每一条资源都处于可预载的状态；
     * 2.预载入资源队列按照最大只保留3个资源来处理
     */
    private void filterPreloadList() {
        // Keeps only creatives whose canPreload() is true; if none qualify, the old list is kept
        // rather than emptied. evictPreloadAd then frees one slot if exactly three remain. For
        // example, three entries with one invalid become two and nothing is evicted.
        if (null != preloadList && !preloadList.isEmpty()) {
            CopyOnWriteArrayList<AdCreative> tmpList = new CopyOnWriteArrayList<>();
            for (int i = 0; i < preloadList.size(); i++) {
                AdCreative preloadItem = preloadList.get(i);
                TLog.i(logTag, "mPreloadList, preloadItem = " + preloadItem);
                boolean canPreload = preloadItem.canPreload();
                if (canPreload) {
                    tmpList.add(preloadItem);
                }
            }
            TLog.i(logTag, "----cachePreloadAdsList--tmpList size=" + tmpList.size());
            //如果有效的预载不为空，则替换为有效的预载列表
            if (tmpList.size() > 0) {
                preloadList = tmpList;
            }
            evictPreloadAd();
        }
    }

    /**
     * 将去重的广告数据全集保存至本地缓存
     */
    private void saveCachedData() {
        // Wraps the whole deduplicated list in CachedCreativeData and overwrites the cached JSON;
        // the timestamp is not touched here, so saving does not extend the 24-hour window.
        ensureGson();
        CachedCreativeData cachedData = new CachedCreativeData();
        cachedData.cachedDfpCustomPromoList = dfpCustomPromoList;
        //将数据存入本地json缓存
        saveCacheJson(gson.toJson(cachedData));
    }

    /**
     * Clears every pending message; afterwards loadAd and onAdDownloadResult skip posting because
     * they see a null handler, and only initialize creates a new one.
     */
    public void releaseHandler() {
        if (null != handler) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
    }

    /**
     * 下载当前展示广告的资源文件，按广告类型依次下载素材
     */
    @Deprecated
    public void downloadCurrentAd() {
        // Follows the same type dispatch as loadAd, but results go to onCurrentDownloadResult,
        // which posts message 1000 on failure and so re-enters this method until
        // isUnderShowLimit() turns false.
        if (null == currentAd) {
            return;
        }
        String logInfo = currentAd.getAdType() + ": Level-" + currentAd.getRank() + ":" + currentAd.getStoreId() + "[" + currentAd.getRequestId() + "]";
        // A creative already marked shown is announced with the flag true and is not downloaded
        // again.
        if (currentAd.isShown()) {
            TLog.i(logTag, logInfo + " 广告资源已经下载。");
            for (CreativeListener listener : listeners) {
                if (null != listener && null != trigger && trigger.equals(listener.getKey())) {
                    listener.onCreativeUpdated(currentAd, requestTag, true);
                }
            }
            return;
        } else {
            boolean isUnderShowLimit = currentAd.isUnderShowLimit();
            boolean gifBanner = AdCreative.TYPE_BANNER.equals(currentAd.getAdType());
            boolean banner2 = AdCreative.TYPE_BANNER2.equals(currentAd.getAdType());
            if (isUnderShowLimit) {
                if (gifBanner) {
                    //GIF + Banner型的广告只有gif素材
                    BaseInternalManager.getInstance().getThreadPool().execute(new Runnable() {
                        @Override
                        public void run() {
                            final String gifUrl = currentAd.getGifDownloadUrl();
                            downloadFile(AdCreative.TYPE_BANNER, gifUrl, new DownloadCallback() {
                                @Override
                                public void onDownloadResult(boolean success, boolean isFromCache) {
                                    onCurrentDownloadResult(!success);
                                }
                            });
                        }
                    });
                } else {
                    // The icon download starts on the calling thread, and the gif download starts
                    // from the icon callback whatever its result; a retry is requested only when
                    // both fail. For example, icon failed and gif succeeded gives needRetry false.
                    if (banner2) {
                        String iconUrl = currentAd.getIconDownloadUrl();
                        final String gifUrl = currentAd.getGifDownloadUrl();
                        //icon + gif型的广告依次下载，两者均失败时才重试
                        downloadFile(AdCreative.TYPE_BANNER2, iconUrl, new DownloadCallback() {
                            @Override
                            public void onDownloadResult(boolean success, boolean isFromCache) {
                                downloadFile(AdCreative.TYPE_BANNER2, gifUrl, new DownloadCallback() {
                                    @Override
                                    public void onDownloadResult(boolean gifSuccess, boolean gifFromCache) {
                                        onCurrentDownloadResult(!success && !gifSuccess);
                                    }
                                });
                            }
                        });
                    } else {
                        //mp4 + image 型，先下载图片再下载视频
                        BaseInternalManager.getInstance().getThreadPool().execute(new Runnable() {
                            @Override
                            public void run() {
                                final String videoUrl = currentAd.getVideoDownloadUrl();
                                String imageUrl = currentAd.getImageDownloadUrl();
                                downloadFile(AdCreative.TYPE_VITAL, imageUrl, new DownloadCallback() {
                                    @Override
                                    public void onDownloadResult(boolean success, boolean isFromCache) {
                                        downloadFile(AdCreative.TYPE_VITAL, videoUrl, new DownloadCallback() {
                                            @Override
                                            public void onDownloadResult(boolean videoSuccess, boolean videoFromCache) {
                                                onCurrentDownloadResult(!success && !videoSuccess);
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                }
            } else {
                // Once the show limit is used up, the current ad is abandoned and a new preload
                // round starts with the same trigger.
                TLog.e(logTag, logInfo + " 广告资源下载重试次数已经超过3次。return");
                setTriggerAndPreload(trigger);
                return;
            }
        }
    }

    /**
     * Checks the install state again for every creative that is not yet dismissed and has a store
     * id. One that is now installed becomes dismissed, is saved through cacheAd, and causes an
     * update notice for this cache key. Creatives that are already dismissed are never reset to
     * false here.
     */
    public void refreshInstalledState() {
        if (null == dfpCustomPromoMap || dfpCustomPromoMap.isEmpty()) {
            return;
        }
        Set<Integer> keySet = dfpCustomPromoMap.keySet();
        Iterator<Integer> iterator = keySet.iterator();
        while (iterator.hasNext()) {
            Integer level = iterator.next();
            List<AdCreative> srcList = dfpCustomPromoMap.get(level);
            if (null == srcList || srcList.isEmpty()) {
                continue;
            }
            for (int i = 0; i < srcList.size(); i++) {
                AdCreative item = srcList.get(i);
                String storeId = item.getStoreId();
                if (TextUtils.isEmpty(storeId)) {
                    continue;
                }
                boolean installed = InternalInterfaceManager.getInstance().checkAppInstalled(storeId);
                //不处于dismiss状态才进行
                if (!item.isDismissed()) {
                    item.setDismissed(installed);
                    if (installed) {
                        cacheAd(item);
                        PromoAdCreativeManager.getInstance().notifyUpdate(cacheKey, trigger);
                    }
                }
            }
        }
    }

    public void saveLastUpdateTime() {
        // Stored as a decimal string of epoch milliseconds, which isCacheExpired parses back.
        BaseInternalManager.saveLocalValueToSP(cacheKey + "_TIME", System.currentTimeMillis() + "");
    }

    /**
     * Builds the preload list and starts its downloads in one pass; the method returns false in
     * every case, and results arrive only through listeners.
     */
    public boolean preloadAllAds() {
        cachePreloadAdsList(new PreloadCallback() {
            @Override
            public void onPreloadListReady(List<AdCreative> ads) {
                batchDownload(ads, new BatchCallback() {
                    @Override
                    public void onBatchDone() {
                        //一次性全部下载完成，重置计数
                        TLog.i(logTag, "onBatchPreloadFinished------");
                        // Clears the counters so that the handler's count for the next batch
                        // starts from zero.
                        completedCount = 0;
                        batchSize = 0;
                    }
                });
            }
        });
        return false;
    }

    private void ensureGson() {
        if (gson == null) {
            // Created once and reused by saveCachedData and by the cached-data parse in
            // initialize.
            gson = new GsonBuilder().create();
        }
    }

    public void saveCacheJson(String json) {
        // Overwrites any earlier JSON stored under the current cache key.
        BaseInternalManager.saveLocalValueToSP(cacheKey, json);
    }

    /**
     * 对应cacheKey的缓存是否已经过期，有效期24小时
     * @return 24小时的判断有效期结果
     */
    public boolean isCacheExpired() {
        // A missing timestamp counts as not expired. The age is cut to whole hours by integer
        // division, so 23 h 59 min gives 23 and stays valid, while 24 h 0 min gives 24 and
        // expires.
        boolean expired = false;
        String lastTimeString = BaseInternalManager.getLocalValueFromSP(cacheKey + "_TIME");
        if (!TextUtils.isEmpty(lastTimeString)) {
            long oldTime = Long.parseLong(lastTimeString);
            long seconds = (System.currentTimeMillis() - oldTime) / 1000;
            long hours = seconds / 3600;
            TLog.i(logTag, "check expired: delta =  " + hours + " hour(s)");
            if (hours >= 24) {
                expired = true;
            }
        }
        return expired;
    }

    /**
     * 从已经缓存至本地的广告资源中，按level升序，随机选取一个可预载的广告资源，作为当前最新的将要展示的资源
     *
     * @return 可以预载入的广告资源，如果所有的都不满足条件，那么就返回null
     */
    public AdCreative pickNextPreCachedAd() {
        // Groups assetsPreCachedList by rank into fresh lists, visits the ranks in ascending
        // order, and returns the first random pick that can be preloaded. Because the groups are
        // copies, removals inside pickRandomAvailableAd never shrink assetsPreCachedList. For
        // example, with rank 1 = [B, C] and rank 2 = [A], rank 1 is always tried first.
        AdCreative randomItem = null;
        if (!assetsPreCachedList.isEmpty()) {
            ConcurrentHashMap<Integer, List<AdCreative>> smallMap = new ConcurrentHashMap<>();
            for (int i = 0; i < assetsPreCachedList.size(); i++) {
                AdCreative item = assetsPreCachedList.get(i);
                TLog.i(logTag, "mAssetsPreCachedList item = " + item);
                Integer key = item.getRank();
                if (!smallMap.containsKey(key)) {
                    List<AdCreative> levelList = new ArrayList<>();
                    levelList.add(item);
                    smallMap.put(key, levelList);
                } else {
                    List<AdCreative> levelList = smallMap.get(key);
                    // The branch runs only when containsKey was true, and list values are never
                    // null.
                    assert levelList != null;
                    levelList.add(item);
                }
            }
            if (!smallMap.isEmpty()) {
                Set<Integer> levelSet = smallMap.keySet();
                List<Integer> mLevels = new ArrayList<>(levelSet);
                //按level升序依次选取
                Collections.sort(mLevels, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer o1, Integer o2) {
                        return o1 > o2 ? 1 : -1;
                    }
                });
                for (int i = 0; i < mLevels.size(); i++) {
                    List<AdCreative> targetList = smallMap.get(mLevels.get(i));
                    if (null != targetList) {
                        AdCreative tmpItem = pickRandomAvailableAd(targetList);
                        if (null != tmpItem) {
                            randomItem = tmpItem;
                            break;
                        }
                    }
                }
            }
        }
        return randomItem;
    }

    /**
     * Returns the distinct cache keys in first-seen order, and an empty list for null or empty
     * input. The order matters because computeMixedKey hashes the keys as one concatenated string.
     */
    private List<String> collectAdIds(List<AdCreative> list) {
        List<String> idsList = new ArrayList<>();
        if (null == list || list.isEmpty()){
            return idsList;
        }
        for (int i = 0; i < list.size(); i++) {
            AdCreative item = list.get(i);
            String cacheKey = item.getCacheKey();
            if (!idsList.contains(cacheKey)){
                idsList.add(cacheKey);
            }
        }
        return idsList;
    }

    public AdCreative getCurrentAd() {
        // When nothing can be preloaded, the previous currentAd is returned unchanged, which may
        // be null.
        AdCreative candidate = pickNextPreCachedAd();
        if (null != candidate) {
            currentAd = candidate;
        }
        return currentAd;
    }

    //供下载任务类调用
    static void downloadFile(PromoAdCacheManager manager, String adType, String downloadUrl, DownloadCallback callback) {
        // Package-level static bridges that give other code in the package access to this
        // instance's private download and result handlers.
        manager.downloadFile(adType, downloadUrl, callback);
    }

    static void onBatchItemDone(PromoAdCacheManager manager, List<AdCreative> list, int index, boolean success) {
        manager.onBatchItemDone(list, index, success);
    }

    private String computeMixedKey(List<String> list) {
        // Joins the keys with no separator and returns their MD5 hash; the same ids in a different
        // order produce a different key.
        StringBuilder builder = new StringBuilder();
        if (null != list) {
            for (int i = 0; i < list.size(); i++) {
                String key = list.get(i);
                builder.append(key);
            }
        }
        return MD5Util.encodeByMD5(builder.toString());
    }

    static void onAdDownloadResult(PromoAdCacheManager manager, AdCreative item, boolean needRetry) {
        manager.onAdDownloadResult(item, needRetry);
    }

    /**
     * 初始化启动数据请求的广告创意资源，有3种情况：
     * 1.本地缓存的key不存在；
     * 2.本地缓存的key对应的值存在，但是已经过期，需要重新解析并缓存；
     * 3.缓存key存在，也没有过期，此时需要判断请求到的json资源列表和
     * 本地缓存中资源列表之间的diff，合并后更新缓存
     *
     * @param tag 请求数据时使用的触发点
     * @param dfpCustomJson 广告数据json
     * @param adsId 广告id，同时作为缓存key
     */
    public void initialize(String tag, String dfpCustomJson, String adsId) {
        // An empty JSON string returns before any field or collection is set up.
        if (TextUtils.isEmpty(dfpCustomJson)) {
            return;
        }
        // An empty adsId keeps the previous adsId and cache key, so the cache lookups below use
        // whatever was set before.
        if (!TextUtils.isEmpty(adsId)) {
            this.adsId = adsId;
        }
        if (!TextUtils.isEmpty(adsId)) {
            this.cacheKey = adsId;
        }
        this.requestTag = tag;
        logTag += "_id:" + adsId;
        if (null == listeners) {
            listeners = new CopyOnWriteArrayList<>();
        }
        //初始化map
        if (null == dfpCustomPromoMap) {
            dfpCustomPromoMap = new ConcurrentHashMap<>();
        }
        //排序层级列表
        if (null == sortedLevels) {
            sortedLevels = new ArrayList<>();
        }
        // The handler must exist before any download starts, because retry and counting messages
        // are posted to it.
        ensureHandler();
        //先从缓存广告数据中看看是否已经存在当前的广告数据列表
        String cachedJson = BaseInternalManager.getLocalValueFromSP(cacheKey);
        // A fresh parse is done when the timestamp is 24 or more hours old or when nothing is
        // cached; otherwise the cached and new lists are merged.
        boolean expired = isCacheExpired();
        if (expired || TextUtils.isEmpty(cachedJson)) {
            TLog.i(logTag, tag + "--> new data:" + dfpCustomJson);
            //解析新数据并录入map
            try {
                JsonArray jsonArray = new JsonParser().parse(dfpCustomJson).getAsJsonArray();
                Gson gson = new Gson();
                long startTime = System.currentTimeMillis();
                for (JsonElement element : jsonArray) {
                    // Each creative is marked dismissed if its app is already installed. It is
                    // added to its rank list and to the flat list only if equals finds no
                    // duplicate there.
                    AdCreative dfpCustomPromoSerialEntity = gson.fromJson(element, AdCreative.class);
                    if (isSelfPackage(dfpCustomPromoSerialEntity.getStoreId())) {
                        continue;
                    }
                    boolean installedState = InternalInterfaceManager.getInstance().checkAppInstalled(dfpCustomPromoSerialEntity.getStoreId());
                    dfpCustomPromoSerialEntity.setDismissed(installedState);
                    List<AdCreative> levelList = dfpCustomPromoMap.get(dfpCustomPromoSerialEntity.getRank());
                    if (null == levelList) {
                        levelList = new ArrayList<>();
                    }
                    if (!levelList.contains(dfpCustomPromoSerialEntity)) {
                        levelList.add(dfpCustomPromoSerialEntity);
                    }
                    dfpCustomPromoMap.put(dfpCustomPromoSerialEntity.getRank(), levelList);
                    if (null == dfpCustomPromoList) {
                        dfpCustomPromoList = new CopyOnWriteArrayList<>();
                    }
                    if (!dfpCustomPromoList.contains(dfpCustomPromoSerialEntity)) {
                        dfpCustomPromoList.add(dfpCustomPromoSerialEntity);
                    }
                }
                TLog.i(logTag, "Promo ads json, parse json (loop json array) total cost:" + (System.currentTimeMillis() - startTime) + " ms");

                startTime = System.currentTimeMillis();
                //记录更新时间并保存
                saveLastUpdateTime();
                saveCachedData();
                TLog.i(logTag, "Promo ads json, save json cost:" + (System.currentTimeMillis() - startTime) + " ms");
            } catch (Exception e) {
                TLog.e(logTag, e.getMessage());
            }
        } else {
            if (!TextUtils.isEmpty(cachedJson)) {
                TLog.i(logTag, "数据在24小时有效期内，开始相关处理逻辑---->>>");
                CopyOnWriteArrayList<AdCreative> tmpCachedList = new CopyOnWriteArrayList<>();
                CopyOnWriteArrayList<AdCreative> newList = new CopyOnWriteArrayList<>();
                if (null == dfpCustomPromoList) {
                    dfpCustomPromoList = new CopyOnWriteArrayList<>();
                }
                //初始化旧有的cachedDfpCustomPromoList数据
                System.out.println(tag + "--> cached data:" + cachedJson);
                CachedCreativeData internalCache = null;
                try {
                    ensureGson();
                    // If the cached JSON cannot be read, tmpCachedList stays empty and every new
                    // id is treated as new.
                    internalCache = gson.fromJson(cachedJson, CachedCreativeData.class);
                    if (null != internalCache) {
                        tmpCachedList.addAll(internalCache.cachedDfpCustomPromoList);
                    }
                } catch (Exception e) {
                    TLog.e(logTag, e.getMessage());
                }
                //组装最新的广告数据列表
                try {
                    // The new list is deduplicated the same way; if it cannot be parsed, the
                    // cached list takes its place, so the mixed keys match and no update happens.
                    JsonArray jsonArray = new JsonParser().parse(dfpCustomJson).getAsJsonArray();
                    Gson gson = new Gson();
                    List<AdCreative> tmpList = new ArrayList<>();
                    for (JsonElement element : jsonArray) {
                        AdCreative dfpCustomPromoSerialEntity = gson.fromJson(element, AdCreative.class);
                        if (isSelfPackage(dfpCustomPromoSerialEntity.getStoreId())) {
                            continue;
                        }
                        boolean installState = InternalInterfaceManager.getInstance().checkAppInstalled(dfpCustomPromoSerialEntity.getStoreId());
                        dfpCustomPromoSerialEntity.setDismissed(installState);
                        if (!tmpList.contains(dfpCustomPromoSerialEntity)) {
                            tmpList.add(dfpCustomPromoSerialEntity);
                        }
                    }
                    newList.addAll(tmpList);
                } catch (Exception e) {
                    TLog.e(logTag, e.getMessage());
                    newList.addAll(tmpCachedList);
                }
                //两份广告资源列表建立混合Key
                List<String> oldAdIds = collectAdIds(tmpCachedList);
                List<String> newAdIds = collectAdIds(newList);
                boolean needUpdate = false;
                String oldMixedKey = computeMixedKey(oldAdIds);
                TLog.i(logTag, "oldMixedKey:" + oldMixedKey);
                String newMixedKey = computeMixedKey(newAdIds);
                TLog.i(logTag, "newMixedKey:" + newMixedKey);
                if (!TextUtils.isEmpty(oldMixedKey) && !TextUtils.isEmpty(newMixedKey)) {
                    //第一步：混合Key判断，决定是否更新；
                    if (!oldMixedKey.equals(newMixedKey)) {
                        needUpdate = true;
                        //第二步：取相交ID集合；
                        List<String> intersectIdsList = intersectIdLists(oldAdIds, newAdIds);
                        //第三步：合并集合；
                        List<String> mergeIdsList = mergeIdLists(intersectIdsList, newAdIds);
                        if (null != mergeIdsList && !mergeIdsList.isEmpty()) {
                            //第四步：根据ID转换为广告数据
                            for (int i = 0; i < mergeIdsList.size(); i++) {
                                String id = mergeIdsList.get(i);
                                //根据ID优先从缓存数据中查找，找不到再从最新数据中查找
                                AdCreative tmpItem = findAdById(tmpCachedList, id);
                                if (null == tmpItem) {
                                    tmpItem = findAdById(newList, id);
                                }
                                if (null != tmpItem) {
                                    dfpCustomPromoList.add(tmpItem);
                                }
                            }
                        }
                    }
                    if (!needUpdate) {
                        // With identical key sets, the cached creatives are used unchanged and the
                        // new ones are ignored.
                        dfpCustomPromoList.addAll(tmpCachedList);
                    }
                    // Rebuilds the rank map from the merged flat list, skipping duplicates per
                    // rank.
                    for (int i = 0; i < dfpCustomPromoList.size(); i++) {
                        AdCreative item = dfpCustomPromoList.get(i);
                        if (null != item) {
                            List<AdCreative> levelList = dfpCustomPromoMap.get(item.getRank());
                            if (null == levelList) {
                                levelList = new ArrayList<>();
                            }
                            if (!levelList.contains(item)) {
                                levelList.add(item);
                            }
                            dfpCustomPromoMap.put(item.getRank(), levelList);
                        }
                    }
                    // Saved only when the key set changed; the timestamp is left alone, so the
                    // window still runs from the last full parse.
                    if (needUpdate) {
                        //保存更新后的列表
                        TLog.i(logTag, "To Update CacheJson");
                        saveCachedData();
                    }
                }
            }
        }
        TLog.i(logTag, "mDfpCustomPromoMap size = " + dfpCustomPromoMap.size());
        // Runs on every path that got past the empty-JSON check, including after parse failures.
        sortLevels();
    }

    public List<String> mergeIdLists(List<String> oldIds, List<String> newIds) {
        // Keeps oldIds in their order and appends the ids from newIds not already present. For
        // example, [a, c] and [c, d, a] give [a, c, d].
        List<String> result = new ArrayList<>(oldIds);
        List<String> tmpList = new ArrayList<>(newIds);
        tmpList.removeAll(result);
        result.addAll(tmpList);
        return result;
    }

    private void ensureHandler() {
        if (null == handler) {
            // Bound to the main looper, so message handling and the batch counters always run on
            // the main thread. Code 1000 retries the current ad, 1002 loads an item and then
            // counts it, 1003 and 1004 only count, and 1005 reloads an item without counting.
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 1000:
                            downloadCurrentAd();
                            break;
                        case 1002:
                            AdCreative item = (AdCreative) msg.obj;
                            loadAd(item);
                            //不中断，继续计入完成数
                        case 1003:
                        case 1004:
                            completedCount++;
                            // The batch completes once the count reaches batchSize. batchSize is
                            // only ever assigned 0 in this class, so with it at 0 the first
                            // counted message already fires the callback and resets both counters.
                            if (completedCount >= batchSize) {
                                //重置
                                completedCount = 0;
                                batchSize = 0;
                                if (null != batchCallback) {
                                    batchCallback.onBatchDone();
                                }
                            }
                            break;
                        case 1005:
                            TLog.i(logTag, "-------MSG_BATCH_PRELOAD-------");
                            AdCreative target = (AdCreative) msg.obj;
                            loadAd(target);
                            break;
                        default:
                            break;
                    }
                }
            };
        }
    }

    /**
     * Returns false when no application context is available or the id is empty; otherwise
     * compares against this app's package name.
     */
    private boolean isSelfPackage(String targetPackage) {
        boolean self = false;
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (null == context || TextUtils.isEmpty(targetPackage)) {
            return false;
        }
        String selfPackage = context.getApplicationInfo().packageName;
        if (targetPackage.equals(selfPackage)) {
            self = true;
        }
        return self;
    }

    public void cacheAd(AdCreative item) {
        // Replaces the entry with the same cache key in both lists, or appends it, and then saves
        // the whole flat list.
        upsertAd(assetsPreCachedList, item);
        upsertAd(dfpCustomPromoList, item);
        saveCachedData();
    }


    /**
     * Returns 1 for images, 2 for mp4, 3 for gif and -1 for anything else or a missing extension.
     * The lower-cased extension is compared with its dotted form, so ".JPG" gives 1.
     */
    private int getMediaType(String url) {
        int type = -1;
        if (TextUtils.isEmpty(url)) {
            return type;
        }
        String ext = AppUtils.getFileExtFromUrl(url);
        if (TextUtils.isEmpty(ext)) {
            return type;
        }
        if (".mp4".equals(ext.toLowerCase())) {
            type = 2;
        } else if (".png".equals(ext.toLowerCase())) {
            type = 1;
        } else if (".jpg".equals(ext.toLowerCase())) {
            type = 1;
        } else if (".jpeg".equals(ext.toLowerCase())) {
            type = 1;
        } else if (".gif".equals(ext.toLowerCase())) {
            type = 3;
        }
        return type;
    }

    /**
     * Picks a random index; a creative that cannot be preloaded is removed from the caller's list
     * and the pick is repeated. The method ends with the first preloadable creative, or null once
     * the list is empty.
     */
    public AdCreative pickRandomAvailableAd(List<AdCreative> list) {
        AdCreative randomItem = null;
        if (null != list && !list.isEmpty()) {
            int selectIndex = new Random().nextInt(list.size());
            randomItem = list.get(selectIndex);
            if (null != randomItem) {
                TLog.i(logTag, "     ===>>> try to pickAvailableFromPreloadAdsList For next show: " +
                        "in level: " + randomItem.getRank() + ", index = " + selectIndex + ", showed times = " +
                        randomItem.getClickCount() + ",frequency = " + randomItem.getFrequency());
                if (randomItem.canPreload()) {
                    TLog.i(logTag, "     ===>>> pickAvailableFromPreloadAdsList For next show: [SUCCESSFULLY] " +
                            "in level: " + randomItem.getRank() + ", index = " + selectIndex + ", showed times = " +
                            randomItem.getClickCount() + ",frequency = " + randomItem.getFrequency() +
                            ",random item =" + randomItem);
                    return randomItem;
                } else {
                    list.remove(randomItem);
                }
            }
            return pickRandomAvailableAd(list);
        }
        return null;
    }

    /**
     * Tops up the preload list from one rank. It allows at most min(free slots, sum of
     * frequencies) draws, for example one entry already present and frequencies 2 + 1 give min(2,
     * 3) = 2. It then recurses on the same rank while slots remain.
     */
    private void loopProcessPreloadAds(List<AdCreative> list, int srcLevel) {
        TLog.d(logTag, "loopProcessPreloadAdsList: rank:" + srcLevel);
        if (null != list && !list.isEmpty()) {
            TLog.i(logTag, "loopProcessPreloadAdsList, rank" + srcLevel + " srcList size =" + list.size());
            int preloadMax = 3;//预载入的最大容量
            int showLimit = 0;
            int showTimes = 0;
            for (int i = 0; i < list.size(); i++) {
                AdCreative item = list.get(i);
                showLimit += item.getFrequency();
                showTimes += item.getClickCount();
            }
            //预载入的容量是3个，如果当前preloadList小于3，那么
            //就考虑补充，但是不能超过频次总额showLimit
            int loopTimes = Math.min(preloadMax - preloadList.size(), showLimit);
            if (loopTimes > 0) {
                TLog.i(logTag, "loopProcessPreloadAdsList, loopTimes = " + loopTimes);
                // The list is shuffled and an index is also drawn at random; accepted creatives
                // stay in the list and can be drawn again up to their frequency.
                Collections.shuffle(list);
                for (int i = 0; i < loopTimes; i++) {
                    //只有preloadList不满的情况下才处理
                    if (preloadList.size() < preloadMax && !list.isEmpty()) {
                        AdCreative randomItem = list.get(new Random().nextInt(list.size()));
                        TLog.i(logTag, "loopProcessPreloadAdsList, randomItem  = " + randomItem);
                        boolean allowedAdd = tryAddPreload(randomItem);
                        if (!allowedAdd) {
                            // A rejected creative leaves this rank's list; if it can already be
                            // preloaded, it is still recorded so pickNextPreCachedAd can show it.
                            if (randomItem.canPreload() && !containsAd(assetsPreCachedList, randomItem)) {
                                assetsPreCachedList.add(randomItem);
                            }
                            list.remove(randomItem);
                            continue;
                        }
                        if (!containsAd(assetsPreCachedList, randomItem)) {
                            assetsPreCachedList.add(randomItem);
                        }
                    }
                }
                TLog.i(logTag, "loopProcessPreloadAdsList, mPreloadList size = " + preloadList.size());
                int deltaPreloadMax = preloadMax - preloadList.size();
                // Recurses only while the free slots are fewer than the remaining show budget. For
                // example, a limit of 3 with 1 shown leaves 2, so one free slot recurses; the
                // recursion also ends once the list is empty.
                if (deltaPreloadMax > 0 && deltaPreloadMax < showLimit - showTimes) {
                    loopProcessPreloadAds(list, srcLevel);
                } else {
                    TLog.w(logTag, "loopProcessPreloadAdsList, rank" + srcLevel + " 跳出递归");
                }
            } else {
                TLog.w(logTag, "loopProcessPreloadAdsList, rank" + srcLevel + " mPreloadList is full，skip！");
            }
        }

    }

    /**
     * 加载单个广告的资源文件，按广告类型分派下载任务；
     * 超出重试次数时通知批量下载失败
     *
     * @param item 广告资源
     */
    public void loadAd(AdCreative item) {
        // Dispatches one creative by ad type to a retrying download task; gif banners and
        // mp4-plus-image creatives run on the thread pool, while the banner2 icon download starts
        // on the calling thread.
        if (item == null) {
            return;
        }
        String logInfo = item.getAdType() + ": Level-" + item.getRank() + ":" + item.getStoreId() + "[" + item.getRequestId() + "]";
        // An already shown creative is announced with the flag true and no download is started.
        if (item.isShown()) {
            TLog.i(logTag, logInfo + " 广告资源已经下载。");
            for (CreativeListener listener : listeners) {
                if (null != listener && null != trigger && trigger.equals(listener.getKey())) {
                    listener.onCreativeUpdated(item, requestTag, true);
                }
            }
            return;
        } else {
            boolean isUnderShowLimit = item.isUnderShowLimit();
            boolean gifBanner = AdCreative.TYPE_BANNER.equals(item.getAdType());
            boolean banner2 = AdCreative.TYPE_BANNER2.equals(item.getAdType());
            if (isUnderShowLimit) {
                if (gifBanner) {
                    //GIF + Banner型的广告只有gif素材
                    BaseInternalManager.getInstance().getThreadPool().execute(new GifRetryTask(this, item));
                } else {
                    if (banner2) {
                        String iconUrl = item.getIconDownloadUrl();
                        final String gifUrl = item.getGifDownloadUrl();
                        //icon + gif型的广告依次下载
                        downloadFile(AdCreative.TYPE_BANNER2, iconUrl, new Banner2RetryLoader(this, gifUrl, item));
                    } else {
                        //mp4 + image 型
                        BaseInternalManager.getInstance().getThreadPool().execute(new ImageRetryTask(this, item));
                    }
                }
            } else {
                TLog.e(logTag, logInfo + " 广告资源下载重试次数已经超过3次。return");
                // Posting 1004 lets the handler's completion count still advance for a creative
                // whose retries are used up.
                Handler tmpHandler = handler;
                if (null != tmpHandler) {
                    Message message = tmpHandler.obtainMessage();
                    message.what = 1004;
                    tmpHandler.sendMessage(message);
                }
                return;
            }
        }
    }

    public List<String> intersectIdLists(List<String> oldIds, List<String> newIds) {
        // Keeps the elements of oldIds that also appear in newIds, in oldIds order, for example
        // [a, b, c] and [c, d, a] give [a, c].
        List<String> result = new ArrayList<>(oldIds);
        List<String> tmpList = new ArrayList<>(newIds);
        result.retainAll(tmpList);
        return result;
    }

    /**
     * Returns the first creative whose cache key equals the id, or null for a null or empty list
     * or no match.
     */
    private AdCreative findAdById(List<AdCreative> list, String id) {
        if (null == list || list.isEmpty()) {
            return null;
        }
        AdCreative item = null;
        for (int i = 0; i < list.size(); i++) {
            AdCreative tmpItem = list.get(i);
            if (tmpItem.getCacheKey().equals(id)) {
                item = tmpItem;
                break;
            }
        }
        return item;
    }

    /**
     * Replaces the first creative with the same cache key at its position, so list order is kept;
     * if none matches, the creative is appended.
     */
    private void upsertAd(CopyOnWriteArrayList<AdCreative> srcList, AdCreative item) {
        int index = -1;
        for (int i = 0; i < srcList.size(); i++) {
            AdCreative oldItem = srcList.get(i);
            boolean same = oldItem.getCacheKey().equals(item.getCacheKey());
            if (same) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            srcList.set(index, item);
        } else {
            srcList.add(item);
        }
    }

    public void addListener(CreativeListener listener) {
        // Needs initialize to have run, since the listener list is created there; a listener that
        // is already present by equals is not added again.
        if (null != listener && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Keeps creatives that are under their show limit and not yet cached, in their original order.
     */
    private List<AdCreative> filterDownloadable(List<AdCreative> srcList) {
        List<AdCreative> targetList = new ArrayList<>();
        for (int i = 0; i < srcList.size(); i++) {
            AdCreative item = srcList.get(i);
            boolean underLimit = item.isUnderShowLimit();
            if (underLimit) {
                boolean cached = item.isCached();
                if (!cached) {
                    TLog.i(logTag, "Batch to load item:" + item + ",rank = " + item.getRank() + ",frequency = " + item.getFrequency());
                    targetList.add(item);
                }
            }
        }
        return targetList;
    }

    /**
     * 设置trigger同时开始依赖于trigger变量的批量下载操作
     *
     * @param trigger 通知回调时使用的触发点
     */
    public void setTriggerAndPreload(String trigger) {
        // The trigger must be set before preloading, because every listener notification during
        // the batch compares against it.
        this.trigger = trigger;
        preloadAllAds();
    }

    private boolean containsAd(List<AdCreative> allAds, AdCreative item) {
        // Matches by isSameCreative rather than equals; a null item is never contained.
        boolean contains = false;
        for (int i = 0; i < allAds.size(); i++) {
            AdCreative tmpEntity = allAds.get(i);
            if (null != item && tmpEntity.isSameCreative(item)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Acts only when the list holds exactly three. It removes the first creative that is cached
     * and has been clicked, or else the entry at index 0. For example, [A uncached, B cached with
     * 2 clicks, C] loses B; the result is true whenever the list was full.
     */
    private boolean evictPreloadAd() {
        boolean removed = false;
        if (null != preloadList && preloadList.size() == 3) {
            for (int i = 0; i < 3; i++) {
                AdCreative item = preloadList.get(i);
                boolean suitable = item.isCached() && item.getClickCount() > 0;
                if (suitable) {
                    preloadList.remove(i);
                    removed = true;
                    break;
                }
            }
            if (!removed) {
                removed = true;
                preloadList.remove(0);
            }
        }
        return removed;
    }

    /**
     * 按level顺序从各个level中生成预载入的资源列表，完成后回调
     *
     * @param callback 预载入列表就绪的回调
     */
    private void cachePreloadAdsList(PreloadCallback callback) {
        // Drops stale entries first, then visits ranks in ascending order until three creatives
        // are held, offering each rank only its creatives whose canShowAd() is true.
        TLog.i(logTag, "---------cachePreloadAdsList----");
        //将过期的资源过滤掉
        filterPreloadList();
        TLog.i(logTag, "----cachePreloadAdsList--mPreloadList size=" + preloadList.size());
        //取数据中各个level执行生成预载入的资源列表
        List<Integer> mLevels = new ArrayList<>(new TreeSet<>(dfpCustomPromoMap.keySet()));
        if (!levelsSorted) {
            Collections.sort(mLevels, new Comparator<Integer>() {
                @Override
                public int compare(Integer o1, Integer o2) {
                    return o1 > o2 ? 1 : -1;
                }
            });
            levelsSorted = true;
        }
        for (int i = 0; i < mLevels.size() && preloadList.size() < 3; i++) {
            int level = mLevels.get(i);
            List<AdCreative> targetItem = dfpCustomPromoMap.get(level);
            if (null != targetItem) {
                // A per-rank copy, so removals in loopProcessPreloadAds leave the rank map's lists
                // unchanged.
                List<AdCreative> tmpList = new ArrayList<>();
                for (int j = 0; j < targetItem.size(); j++) {
                    //满足展示条件的资源
                    AdCreative item = targetItem.get(j);
                    if (null != item) {
                        boolean canBeAdd = item.canShowAd();
                        if (canBeAdd) {
                            tmpList.add(item);
                        }
                    }
                }
                if (!tmpList.isEmpty()) {
                    loopProcessPreloadAds(tmpList, level);
                }
            }
        }
        if (null != callback) {
            callback.onPreloadListReady(preloadList);
        }
    }

    /**
     * Counts how many times this exact object is already in the list and accepts it while that
     * count is below its frequency and it is not cached. For example, frequency 2 lets the same
     * uncached object appear twice.
     */
    private boolean tryAddPreload(AdCreative item) {
        if (null == preloadList) {
            preloadList = new CopyOnWriteArrayList<>();
        }
        int count = 0;
        for (int j = 0; j < preloadList.size(); j++) {
            if (preloadList.get(j) == item) {
                count++;
            }
        }
        if (count < item.getFrequency() && !item.isCached()) {
            //只需要预载入加入列表，下载由后续操作执行
            preloadList.add(item);
            return true;
        }
        return false;
    }

    interface DownloadCallback {
        /**
         * isCache is true only when the file already existed on disk and no network request was
         * made.
         */
        void onDownloadResult(boolean success, boolean isCache);
    }

    /**
     * 广告创意的媒体资源文件的下载保存
     */
    private synchronized void downloadFile(final String adType, final String downloadUrl, final DownloadCallback callback) {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            return;
        }
        String savePath = context.getFilesDir().getAbsolutePath();
        if (!TextUtils.isEmpty(downloadUrl)) {
            final String fileName = MD5Util.encodeByMD5(downloadUrl) + AppUtils.getFileExtFromUrl(downloadUrl);
            final String realFilePath = savePath + File.separator + fileName;
            final File realFile = new File(realFilePath);
            // A zero-length file is deleted so that it is downloaded again instead of being
            // reported as cached.
            if (null != realFile && realFile.exists() && realFile.length() == 0) {
                Log.e(logTag, "File is empty, deleted");
                realFile.delete();
            }
            final String file = AppUtils.getFileNameFromUrl(downloadUrl);
            final int type = getMediaType(downloadUrl);
            // An existing file reports success synchronously, on the caller's thread.
            if (realFile.exists()) {
                if (null != callback) {
                    callback.onDownloadResult(true, true);
                }
                return;
            }
            TLog.d(logTag, "File downloading,url:" + downloadUrl);
            final long downStartTime = System.currentTimeMillis();
            PRDownloader.download(downloadUrl, savePath, fileName)
                    .build()
                    .start(new OnDownloadListener() {
                        @Override
                        public void onDownloadComplete() {
                            // Image files that fail the bitmap check report failure and log no
                            // success event; types other than 1, 2 and 3 go straight to success.
                            switch (type) {
                                case 1:
                                    if (!Utils.isValidBitmap(realFilePath)) {
                                        if (null != callback) {
                                            callback.onDownloadResult(false, false);
                                        }
                                        return;
                                    }
                                    Bundle imageBundle = new Bundle();
                                    imageBundle.putString("ads_id", adsId);
                                    imageBundle.putString("image_name", file);
                                    imageBundle.putString("download_time", (System.currentTimeMillis() - downStartTime) / 1000.0f + "");
                                    Analytics.logEvent(AdCreative.TYPE_VITAL.equals(adType) ? "moki_vitial_image_download_success" : "moki_banner_image_download_success", imageBundle);
                                    break;
                                case 2:
                                    Bundle videoBundle = new Bundle();
                                    videoBundle.putString("ads_id", adsId);
                                    videoBundle.putString("video_name", file);
                                    // The video time is the difference of whole seconds, while
                                    // images and gifs use fractional milliseconds over 1000. For
                                    // example, a start at 1999 ms and an end at 3001 ms give "2"
                                    // for a video and "1.002" for an image.
                                    videoBundle.putString("download_time", ((System.currentTimeMillis() / 1000) - (downStartTime / 1000)) + "");
                                    Analytics.logEvent("moki_vitial_video_download_success", videoBundle);
                                    break;
                                case 3:
                                    Bundle gifBundle = new Bundle();
                                    gifBundle.putString("ads_id", adsId);
                                    gifBundle.putString("image_name", file);
                                    gifBundle.putString("download_time", (System.currentTimeMillis() - downStartTime) / 1000.0f + "");
                                    Analytics.logEvent("moki_banner_gif_download_success", gifBundle);
                                    break;
                            }
                            TLog.d(logTag, "file is downloaded,url:" + downloadUrl);
                            if (null != callback) {
                                callback.onDownloadResult(true, false);
                            }
                        }

                        @Override
                        public void onError(com.downloader.Error error) {
                            if (null != callback) {
                                callback.onDownloadResult(false, false);
                            }
                        }
                    });
            // The start event is logged right after the download is queued, before any completion
            // callback can arrive.
            Bundle bundle = new Bundle();
            bundle.putString("ads_id", adsId);
            String eventName = "";
            switch (type) {
                case 1:
                    bundle.putString("image_name", file);
                    eventName = AdCreative.TYPE_VITAL.equals(adType) ? "moki_vitial_image_download_start" : "moki_banner_image_download_start";
                    break;
                case 2:
                    bundle.putString("video_name", file);
                    eventName = AdCreative.TYPE_VITAL.equals(adType) ? "moki_vitial_video_download_start" : "";
                    break;
                case 3:
                    bundle.putString("image_name", file);
                    eventName = AdCreative.TYPE_VITAL.equals(adType) ? "" : "moki_banner_gif_download_start";
                    break;
            }
            Analytics.logEvent(eventName, bundle);
        } else if (null != callback) {
            // An empty url is reported as a failed, non-cached download.
            callback.onDownloadResult(false, false);
        }
    }


    /**
     * 批量下载需要下载的广告资源
     *
     * @param allAds 预载入的广告资源列表
     * @param callback 批量下载完成的回调
     */
    public void batchDownload(List<AdCreative> allAds, BatchCallback callback) {
        //归零，重新计数
        completedCount = 0;
        //过滤出需要下载的资源
        List<AdCreative> targetList = filterDownloadable(allAds);
        // Stored before any download starts so that onBatchItemDone and the handler can fire it
        // later.
        batchCallback = callback;
        // On the first call only, every creative in the preload list that can already be preloaded
        // is announced with the flag true, before any download.
        if (initialLoad) {
            //首次回调已经可预载的资源
            for (int i = 0; i < allAds.size(); i++) {
                AdCreative tmpItem = allAds.get(i);
                boolean downloaded = tmpItem.canPreload();
                if (downloaded) {
                    for (CreativeListener listener : listeners) {
                        if (null != listener && null != trigger && trigger.equals(listener.getKey())) {
                            TLog.i(logTag, "call loaded callback");
                            listener.onCreativeUpdated(tmpItem, requestTag, true);
                        }
                    }
                }
            }
        }
        if (!targetList.isEmpty()) {
            TLog.i(logTag, "Batch to download " + targetList.size() + " objects");
            // Downloads run strictly one at a time: each creative's result arrives in
            // onBatchItemDone, which starts the next index.
            downloadItemAt(targetList, 0);
        } else {
            TLog.w(logTag, "Batch to download is not need! mPreloadList size = " + allAds.size());
            // With nothing to download, an already downloaded creative is chosen. It is announced
            // only on calls after the first, since the first call has already announced such
            // creatives above.
            if (null == currentAd) {
                currentAd = pickNextPreCachedAd();
            }
            if (!initialLoad && null != currentAd && currentAd.canPreload()) {
                for (CreativeListener listener : listeners) {
                    if (null != listener && null != trigger && trigger.equals(listener.getKey())) {
                        listener.onCreativeUpdated(currentAd, requestTag, true);
                    }
                }
            }
        }
        //结束，清除首次标记
        initialLoad = false;
    }

    private void onBatchItemDone(List<AdCreative> list, int index, boolean success) {
        // The index must lie within the list; failed creatives still advance the chain, so one
        // failure does not stop the batch.
        AdCreative item = list.get(index);
        if (null == item) {
            return;
        }
        if (success) {
            // Only successes are marked shown and announced, with the flag false.
            item.setShown(true);
            for (CreativeListener listener : listeners) {
                if (null != listener && null != trigger && trigger.equals(listener.getKey())) {
                    listener.onCreativeUpdated(item, requestTag, false);
                }
            }
        }
        if (index == list.size() - 1) {
            //最后一个处理完成
            if (batchCallback != null) {
                batchCallback.onBatchDone();
            }
        } else {
            //继续遍历递归下载其余item
            downloadItemAt(list, index + 1);
        }
    }

    /**
     * 按广告类型下载列表中指定位置的广告资源
     *
     * @param list 待下载的广告资源列表
     * @param index 当前下载的位置
     */
    public void downloadItemAt(List<AdCreative> list, int index) {
        // Chooses the download task by ad type; the banner2 icon download starts on the calling
        // thread, the other types on the thread pool.
        AdCreative item = list.get(index);
        if (null == item) {
            return;
        }
        boolean gifBanner = AdCreative.TYPE_BANNER.equals(item.getAdType());
        boolean banner2 = AdCreative.TYPE_BANNER2.equals(item.getAdType());
        if (gifBanner) {
            BaseInternalManager.getInstance().getThreadPool().execute(new GifDownloadTask(this, item, list, index));
        } else if (banner2) {
            String iconUrl = item.getIconDownloadUrl();
            String gifUrl = item.getGifDownloadUrl();
            //icon + gif型的广告依次下载
            downloadFile(AdCreative.TYPE_BANNER2, iconUrl, new Banner2Loader(this, gifUrl, list, index));
        } else {
            BaseInternalManager.getInstance().getThreadPool().execute(new ImageDownloadTask(this, item, list, index));
        }
    }

    @Deprecated
    private void onCurrentDownloadResult(boolean needRetry) {
        // On failure, recordShow raises the count that isUnderShowLimit checks, and message 1000
        // runs downloadCurrentAd again; this repeats until the limit stops it.
        if (null != currentAd) {
            String logInfo = currentAd.getAdType() + ": Level-" + currentAd.getRank() + ":" + currentAd.getStoreId() + "[" + currentAd.getRequestId() + "]";
            if (needRetry) {
                currentAd.recordShow();
                currentAd.setShown(false);
                Handler tmpHandler = handler;
                if (null != tmpHandler) {
                    Message message = tmpHandler.obtainMessage();
                    message.what = 1000;
                    tmpHandler.sendMessage(message);
                }
                TLog.i(logTag, logInfo + " 广告资源下载失败，重试:" + currentAd.getShowCount());
            } else {
                // A count of zero selects the first-attempt log message; otherwise the count is
                // inserted into the retry message.
                int count = currentAd.getShowCount();
                String msgSuffix = " --->>\u5e7f\u544a\u8d44\u6e90\u5728\u7b2c1\u6b21\u8bf7\u6c42\u4e0b\u8f7d\u6210\u529f\u3002";
                if (count != 0) {
                    msgSuffix = " --->>\u5e7f\u544a\u8d44\u6e90\u5728\u7b2c" + count + "\u6b21\u91cd\u8bd5\u8bf7\u6c42\u4e0b\u8f7d\u6210\u529f\u3002";
                }
                TLog.i(logTag, logInfo + msgSuffix);
                currentAd.setShown(true);
                if (null != currentAd) {
                    for (CreativeListener listener : listeners) {
                        TLog.w(logTag, "PromoAdStateListener ,mTrigger : " + trigger + ", listener =" + listener);
                        if (null != listener && null != trigger && trigger.equals(listener.getKey())) {
                            listener.onCreativeUpdated(currentAd, requestTag, false);
                        }
                    }
                }
            }
        }
    }


    /**
     * 单个广告资源下载结果的处理：失败时记录并重试，成功时通知完成并回调监听者
     *
     * @param adInfo 广告资源
     * @param needRetry 是否需要重试
     */
    private void onAdDownloadResult(AdCreative adInfo, boolean needRetry) {
        // On failure, the attempt is recorded and message 1005 reloads the creative through loadAd
        // without counting toward the batch. On success, message 1003 counts it, and then it is
        // marked shown and announced.
        if (null != adInfo) {
            String logInfo = adInfo.getAdType() + ": Level-" + adInfo.getRank() + ":" + adInfo.getStoreId() + "[" + adInfo.getRequestId() + "]";
            if (needRetry) {
                adInfo.recordShow();
                adInfo.setShown(false);
                Handler tmpHandler = handler;
                if (null != tmpHandler) {
                    Message message = tmpHandler.obtainMessage();
                    message.what = 1005;
                    message.obj = adInfo;
                    tmpHandler.sendMessage(message);
                }
                TLog.i(logTag, logInfo + " 广告资源下载失败，重试:" + adInfo.getShowCount());
            } else {
                int count = adInfo.getShowCount();
                String msgSuffix = " --->>\u5e7f\u544a\u8d44\u6e90\u5728\u7b2c1\u6b21\u8bf7\u6c42\u4e0b\u8f7d\u6210\u529f\u3002";
                if (count != 0) {
                    msgSuffix = " --->>\u5e7f\u544a\u8d44\u6e90\u5728\u7b2c" + count + "\u6b21\u91cd\u8bd5\u8bf7\u6c42\u4e0b\u8f7d\u6210\u529f\u3002";
                }
                TLog.i(logTag, logInfo + msgSuffix);
                // The count message is posted before the listeners are notified, but it is handled
                // later on the main thread.
                Handler tmpHandler = handler;
                if (null != tmpHandler) {
                    Message message = tmpHandler.obtainMessage();
                    message.what = 1003;
                    message.obj = adInfo;
                    tmpHandler.sendMessage(message);
                }
                adInfo.setShown(true);
                for (CreativeListener listener : listeners) {
                    if (null != listener && null != trigger && trigger.equals(listener.getKey())) {
                        listener.onCreativeUpdated(adInfo, requestTag, false);
                    }
                }
            }
        }
    }
}
