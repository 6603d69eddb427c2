/*
 * Runnable that starts a batch vital load for one ad. It downloads the image first, and
 * ImageDownloadCallback then downloads the video, so the two fetches run one after the other. The
 * list and index travel along to the final report.
 */
package promo;

import java.util.List;

import ad.AdCreative;

/**
 * 批量大图(图片和视频)资源下载任务
 **/
class ImageDownloadTask implements Runnable {
    final PromoAdCacheManager manager;
    final AdCreative ad;
    final List list;
    final int index;

    /**
     * 构造函数
     * @param ad 广告对象
     */
    ImageDownloadTask(PromoAdCacheManager manager, AdCreative ad, List list, int index) {
        this.manager = manager;
        this.ad = ad;
        this.list = list;
        this.index = index;
    }



    /**
     * 下载图片,完成后再下载视频
     */
    @Override
    public void run() {

        // Both URLs are read up front; the video URL rides in the image callback until the image
        // finishes.
        String videoDownloadUrl = ad.getVideoDownloadUrl();
        String imageDownloadUrl = ad.getImageDownloadUrl();

        //先下载图片
        PromoAdCacheManager.downloadFile(manager, AdCreative.TYPE_VITAL, imageDownloadUrl, new ImageDownloadCallback(this, videoDownloadUrl));
    }


}
