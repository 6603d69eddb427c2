/*
 * Reports a batch banner item's gif download success, with the task's list and index, to
 * onBatchItemDone.
 */
package promo;

/**
 * 批量banner资源下载任务完成回调
 **/
class GifDownloadCallback implements PromoAdCacheManager.DownloadCallback{
    private final GifDownloadTask task;
    GifDownloadCallback(GifDownloadTask task) {
        this.task = task;
    }


    /**
     * 下载完一个广告资源后的回调
     * @param success 成功还是失败
     */
    @Override
    public void onDownloadResult(boolean success , boolean isFromCache) {
        PromoAdCacheManager.onBatchItemDone(task.manager, task.list, task.index, success);
    }
}
