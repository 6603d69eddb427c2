/*
 * Retry form of the banner2 chain for a single ad: after the first download reports, it fetches
 * the gif URL and hands the first result on to Banner2RetryCallback.
 */
package promo;

import ad.AdCreative;

/**
 * 下载回调触发后再重新下载banner2资源
 */
class Banner2RetryLoader implements PromoAdCacheManager.DownloadCallback{
    final AdCreative ad;
    final String gifUrl;
    final PromoAdCacheManager manager;

    Banner2RetryLoader(PromoAdCacheManager manager, String gifUrl, AdCreative ad) {
        this.manager = manager;
        this.gifUrl = gifUrl;
        this.ad = ad;
    }

    @Override
    public void onDownloadResult(boolean success , boolean isFromCache) {

        PromoAdCacheManager.downloadFile(manager, AdCreative.TYPE_BANNER2, gifUrl, new Banner2RetryCallback(this, success));
    }
}
