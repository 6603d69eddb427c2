/*
 * Runnable that downloads one ad's gif URL as a banner file during a batch load.
 * GifDownloadCallback then reports the outcome for this task's list and index.
 */
package promo;

import java.util.List;

import ad.AdCreative;

/**
 * 批量banner资源下载任务
 **/
class GifDownloadTask implements Runnable {
    final PromoAdCacheManager manager;
    final AdCreative ad;
    final List list;
    final int index;

    GifDownloadTask(PromoAdCacheManager manager, AdCreative ad, List list, int index) {
        this.manager = manager;
        this.ad = ad;
        this.list = list;
        this.index = index;
    }

    /**
     * 下载该广告的gif资源
     */
    @Override
    public void run() {
        String gifDownloadUrl = ad.getGifDownloadUrl();
        PromoAdCacheManager.downloadFile(manager, AdCreative.TYPE_BANNER, gifDownloadUrl, new GifDownloadCallback(this));
    }


}
