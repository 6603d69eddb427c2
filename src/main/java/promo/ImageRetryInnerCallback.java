/*
 * Reports a retried vital ad to onAdDownloadResult with true only when both the image and the
 * video failed; one success out of two gives false.
 */
package promo;

class ImageRetryInnerCallback implements PromoAdCacheManager.DownloadCallback{


    private final ImageRetryCallback callback;
    private final boolean imageSuccess;
    ImageRetryInnerCallback(ImageRetryCallback callback, boolean success) {
        this.callback = callback;
        this.imageSuccess = success;
    }



    /**
     * 视频下载回调,图片和视频都下载失败时才报告失败
     * @param success 是否下载成功
     */
    @Override
    public void onDownloadResult(boolean success, boolean isFromCache) {

        PromoAdCacheManager.onAdDownloadResult(callback.task.manager, callback.task.ad, !imageSuccess && !success);
    }
}
