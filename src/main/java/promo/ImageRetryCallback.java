/*
 * Retry form of the vital chain: after the image download finishes, either way, it downloads the
 * video and passes the image result to ImageRetryInnerCallback.
 */
package promo;

import ad.AdCreative;

class ImageRetryCallback implements PromoAdCacheManager.DownloadCallback{
    final String videoUrl;
    final ImageRetryTask task;
    ImageRetryCallback(ImageRetryTask task, String videoUrl) {
        this.task = task;
        this.videoUrl = videoUrl;
    }


    /**
     * 图片下载回调,触发视频下载
     * @param success 是否下载成功
     */
    @Override
    public void onDownloadResult(boolean success, boolean isFromCache) {
        PromoAdCacheManager.downloadFile(task.manager, AdCreative.TYPE_VITAL, videoUrl, new ImageRetryInnerCallback(this , success));

    }
}
