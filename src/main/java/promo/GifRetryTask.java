/*
 * Runnable that re-downloads one creative's GIF as a banner-type file through
 * PromoAdCacheManager.downloadFile.
 */
package promo;

import ad.AdCreative;

/**
 * 单个banner资源缓存后的重试任务
 **/
class GifRetryTask implements Runnable {
    final PromoAdCacheManager manager;
    final AdCreative ad;

    GifRetryTask(PromoAdCacheManager manager, AdCreative ad) {
        this.manager = manager;
        this.ad = ad;
    }

    /**
     * 重新缓存单个banner资源异步任务
     */
    @Override
    public void run() {

        String gifDownloadUrl = ad.getGifDownloadUrl();
        // The callback receives this task, giving it access to manager and ad.
        PromoAdCacheManager.downloadFile(manager, AdCreative.TYPE_BANNER, gifDownloadUrl, new GifRetryCallback(this));
    }



}
