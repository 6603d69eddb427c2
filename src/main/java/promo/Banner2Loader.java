/*
 * Second link of a batch banner2 load: once the first download reports, it fetches the gif URL as
 * a banner2 file and carries the list and index on to Banner2LoadCallback.
 */
package promo;

import java.util.List;

import ad.AdCreative;

/**
 * 下载回调触发后再下载banner2资源
 */
class Banner2Loader implements PromoAdCacheManager.DownloadCallback{

    final String gifUrl;


    final List list;
    final int index;
    final PromoAdCacheManager manager;
    Banner2Loader(PromoAdCacheManager manager, String gifUrl, List list, int index) {
        this.manager = manager;
        this.gifUrl = gifUrl;
        this.list = list;
        this.index = index;
    }

    @Override
    public void onDownloadResult(boolean success , boolean isFromCache) {
        // The success flag is ignored, so the gif is fetched even when the first download failed.
        PromoAdCacheManager.downloadFile(manager, AdCreative.TYPE_BANNER2, gifUrl, new Banner2LoadCallback(this));
    }
}
