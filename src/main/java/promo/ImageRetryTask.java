/*
 * Runnable that re-downloads one creative's image as a TYPE_VITAL file through
 * PromoAdCacheManager.downloadFile.
 */
package promo;

import ad.AdCreative;

/**
 * 单个大图资源(图片和视频)缓存后的重试任务
 **/
class ImageRetryTask implements Runnable {
    final PromoAdCacheManager manager;
    final AdCreative ad;

    ImageRetryTask(PromoAdCacheManager manager, AdCreative ad) {
        this.manager = manager;
        this.ad = ad;
    }


    /**
     * 重新缓存单个大图资源异步任务
     */
    @Override
    public void run() {

        //获取广告素材
        String videoDownloadUrl = ad.getVideoDownloadUrl();
        String imageDownloadUrl = ad.getImageDownloadUrl();
        // Only the image is fetched here. The video URL is not downloaded; it is handed to
        // ImageRetryCallback together with this task.
        PromoAdCacheManager.downloadFile(manager, AdCreative.TYPE_VITAL, imageDownloadUrl, new ImageRetryCallback(this, videoDownloadUrl));
    }
}
