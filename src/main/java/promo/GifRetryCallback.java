/*
 * Reports a retried gif download to onAdDownloadResult, passing true when the download failed;
 * this is the opposite sense from the batch callbacks.
 */
package promo;

class GifRetryCallback implements PromoAdCacheManager.DownloadCallback{
    private final GifRetryTask task;
    GifRetryCallback(GifRetryTask task) {
        this.task = task;
    }

    /**
     * 下载banner资源的回调
     * @param success 成功还是失败
     */
    @Override
    public void onDownloadResult(boolean success , boolean isFromCache) {
        PromoAdCacheManager.onAdDownloadResult(task.manager, task.ad, !success);
    }
}
