/*
 * Second link of the batch vital chain: once the image download finishes, whether or not it
 * succeeded, it starts the video download and passes the image result to
 * ImageDownloadInnerCallback.
 */
package promo;

import ad.AdCreative;

class ImageDownloadCallback implements PromoAdCacheManager.DownloadCallback{
    final String videoUrl;
    final ImageDownloadTask task;
    ImageDownloadCallback(ImageDownloadTask task, String videoUrl) {
        this.task = task;
        this.videoUrl = videoUrl;
    }


    /**
     * 图片下载回调,触发视频下载
     * @param success 是否下载成功
     */
    @Override
    public void onDownloadResult(boolean success , boolean isFromCache) {
        PromoAdCacheManager.downloadFile(task.manager, AdCreative.TYPE_VITAL, videoUrl, new ImageDownloadInnerCallback(this, success));
    }
}
