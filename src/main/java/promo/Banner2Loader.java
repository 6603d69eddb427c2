package promo;

import java.util.List;

import ad.AdCreative;

/**
 * 下载回调触发后再下载banner2资源
 */
class Banner2Loader implements PromoAdCacheManager.DownloadCallback{

    final String url;


    final List ids;
    final int index;
    final PromoAdCacheManager manager;
    Banner2Loader(PromoAdCacheManager manager, String iconUrl, List ids, int index) {
        this.manager = manager;
        this.url = iconUrl;
        this.ids = ids;
        this.index = index;
    }

    @Override
    public void onDownloadResult(boolean success , boolean exit) {
        PromoAdCacheManager.downloadFile(manager, AdCreative.TYPE_BANNER2, url, new Banner2LoadCallback(this));
    }
}
