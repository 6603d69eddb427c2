/*
 * Closes the banner2 retry chain by calling onAdDownloadResult with true only when both the first
 * download and the gif download failed. For example, a failed first download with a successful gif
 * gives false.
 */
package promo;

/**
 * banner2重新缓存回调
 */
class Banner2RetryCallback implements PromoAdCacheManager.DownloadCallback{

    private final boolean iconDownloadResult;
    private final Banner2RetryLoader task;
    Banner2RetryCallback( Banner2RetryLoader task, boolean success) {
        this.iconDownloadResult = success;
        this.task = task;
    }


    /**
     * 处理重新下载的回调
     * @param success 成功还是失败
     */
    @Override
    public void onDownloadResult(boolean success ,boolean isFromCache) {
        PromoAdCacheManager.onAdDownloadResult(task.manager, task.ad, !iconDownloadResult && !success);
    }
}
