package promo;

import ad.AdCreative;

/**
 * 下载回调触发后再重新下载banner2资源
 */
class Banner2RetryLoader implements PromoAdCacheManager.DownloadCallback{
    final AdCreative ad;
    final String url;
    final PromoAdCacheManager manager;

    Banner2RetryLoader(PromoAdCacheManager manager, String iconUrl, AdCreative ad) {
        this.manager = manager;
        this.url = iconUrl;
        this.ad = ad;
    }

    @Override
    public void onDownloadResult(boolean success , boolean exit) {

        PromoAdCacheManager.downloadFile(manager, AdCreative.TYPE_BANNER2, url, new Banner2RetryCallback(this, success));
    }
}
